/*
 * Runs a Pulsar broker in a child JVM and shares it among test classes. beforeAll puts the result
 * of start into the root store, so the first class starts the broker and later classes reuse it;
 * the store closes it after all tests. start reads the broker's service URL from the child's
 * output into serviceUrl, which newClient then uses, so newClient must not be called before
 * beforeAll has run.
 */
package com.briroria.quicker.mq.pulsar;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the real Pulsar broker once for all tests of this module, through the launcher of stubs/pulsar-broker, in a
 * second JVM (the broker's jars clash with the shaded pulsar-client). It is stopped when all tests have run.
 */
public class PulsarBroker implements BeforeAllCallback {

  /**
   * Each package is opened to the unnamed module of the child JVM, through one --add-opens pair
   * per entry.
   */
  private static final String[] OPENS = {
    "java.base/java.lang", "java.base/java.io", "java.base/java.nio", "java.base/sun.nio.ch",
    "java.base/jdk.internal.misc", "java.base/java.util.zip", "java.base/sun.net",
    "java.management/sun.management", "jdk.management/com.sun.management.internal"
  };

  static String serviceUrl;

  @Override
  public void beforeAll(ExtensionContext context) {
    // getOrComputeIfAbsent on the GLOBAL namespace of the root context runs start at most once per
    // run. The CloseableResource it returns is closed when the root context closes.
    context
        .getRoot()
        .getStore(ExtensionContext.Namespace.GLOBAL)
        .getOrComputeIfAbsent(PulsarBroker.class, key -> start());
  }

  static PulsarClient newClient() throws PulsarClientException {
    return PulsarClient.builder().serviceUrl(serviceUrl).build();
  }

  private static ExtensionContext.Store.CloseableResource start() {
    Process process = null;
    try {
      File stub = new File(System.getProperty("pulsar.broker.stub"));
      String classpath =
          new File(stub, "classes")
              + File.pathSeparator
              + Files.readString(new File(stub, "broker.classpath").toPath()).trim();
      List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Xmx512m"));
      for (String open : OPENS) {
        command.add("--add-opens");
        command.add(open + "=ALL-UNNAMED");
      }
      command.addAll(
          List.of("-cp", classpath, "com.briroria.quicker.stubs.PulsarBrokerLauncher", "target/pulsar-broker"));
      // stderr is merged into stdout so that one reader sees all of the child's output. A line
      // 'READY x' yields the URL 'x', the text after the six characters of 'READY '.
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      CompletableFuture<String> ready = new CompletableFuture<>();
      BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
      Thread reader =
          new Thread(
              () -> {
                try {
                  for (String line; (line = output.readLine()) != null; ) {
                    if (line.startsWith("READY ")) {
                      ready.complete(line.substring(6));
                    } else {
                      System.err.println("[broker] " + line);
                    }
                  }
                } catch (Exception ignore) {
                }
                // Reached when the output ends or fails. If READY was already seen this does
                // nothing; otherwise the wait below fails at once instead of after 120 s.
                ready.completeExceptionally(new IllegalStateException("broker exited"));
              });
      // A daemon thread, so a reader blocked on the child's output does not keep the test JVM
      // alive.
      reader.setDaemon(true);
      reader.start();
      serviceUrl = ready.get(120, TimeUnit.SECONDS);
      Process broker = process;
      // Closing the resource writes 'stop' to the child's stdin and closes it, then waits up to 30
      // s before killing the process.
      return () -> {
        broker.getOutputStream().write("stop\n".getBytes());
        broker.getOutputStream().close();
        if (!broker.waitFor(30, TimeUnit.SECONDS)) {
          broker.destroyForcibly();
        }
      };
    } catch (Exception e) {
      // A timeout, a missing property or an unreadable classpath file all end here. A child that
      // was already started is killed, so it does not outlive the failed start.
      if (process != null) {
        process.destroyForcibly();
      }
      throw new IllegalStateException("pulsar broker did not start", e);
    }
  }
}
