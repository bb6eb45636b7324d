/*
 * Integration tests that run DefaultPulsarConsumer against the broker supplied by the PulsarBroker
 * extension, sending through DefaultPulsarProducer on a shared client. Listeners push received
 * texts into a queue that the tests poll with a ten-second timeout. They cover each start
 * overload, redelivery of unacknowledged messages to a new consumer on the same subscription,
 * receive loops that idle without spinning and end on close, and start before init.
 */
package com.briroria.quicker.mq.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.SubscriptionType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(PulsarBroker.class)
class DefaultPulsarConsumerTest {

  private static PulsarClient client;
  /**
   * JUnit creates a new instance per test method, so texts left over from one test never answer a
   * poll in another.
   */
  private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

  @BeforeAll
  static void connect() throws Exception {
    client = PulsarBroker.newClient();
  }

  @AfterAll
  static void disconnect() throws Exception {
    client.close();
  }

  @Test
  void consumesInEachStartMode() throws Exception {
    // received.add returns true, so each of these listeners reports success for every message.
    List<Consumer<IConsumer<Note>>> starts =
        List.of(
            consumer -> consumer.start(note -> received.add(note.text)),
            consumer -> consumer.start(note -> received.add(note.text), 3),
            consumer -> consumer.start(note -> received.add(note.text), 0, 1));
    for (int mode = 0; mode < starts.size(); mode++) {
      // A new topic per mode keeps a message from an earlier mode from answering a later poll.
      String topic = "consume-mode-" + mode;
      try (IConsumer<Note> consumer = new DefaultPulsarConsumer<>(client);
          IProducer<Note> producer = new DefaultPulsarProducer<>(client)) {
        consumer.init(Note.class, topic, SubscriptionType.Shared, "s");
        producer.init(Note.class, topic, null);
        starts.get(mode).accept(consumer);
        producer.send(Note.of(topic));
        // poll gives null after the timeout, so a lost message fails the equality.
        assertEquals(topic, received.poll(10, TimeUnit.SECONDS));
      }
    }
  }

  @Test
  void unacknowledgedMessagesComeAgainAndCloseStopsConsuming() throws Exception {
    String topic = "consume-ack";
    Set<String> firstSaw = ConcurrentHashMap.newKeySet();
    try (IProducer<Note> producer = new DefaultPulsarProducer<>(client)) {
      producer.init(Note.class, topic, null);
      IConsumer<Note> first = new DefaultPulsarConsumer<>(client);
      first.init(Note.class, topic, SubscriptionType.Shared, "s");
      // "done" is acknowledged, "refused" answers false, "failed" throws. One thread takes them in order,
      // so "done" is acknowledged before "failed" arrives.
      first.start(
          note -> {
            firstSaw.add(note.text);
            received.add(note.text);
            if ("failed".equals(note.text)) {
              throw new IllegalStateException("receiver failed");
            }
            return "done".equals(note.text);
          });
      for (String text : List.of("done", "refused", "failed")) {
        producer.send(Note.of(text));
      }
      for (int i = 0; i < 3; i++) {
        received.poll(10, TimeUnit.SECONDS);
      }
      // Closing without acknowledging refused and failed leaves them pending on subscription s.
      first.close();

      // Serves as an end marker: the loop below collects everything the second consumer receives
      // before it.
      producer.send(Note.of("after close"));
      try (IConsumer<Note> second = new DefaultPulsarConsumer<>(client)) {
        second.init(Note.class, topic, SubscriptionType.Shared, "s");
        second.start(note -> received.add(note.text));
        Set<String> secondSaw = new HashSet<>();
        // A null from a timeout enters the body and fails assertNotNull instead of looping
        // forever.
        for (String text; !"after close".equals(text = received.poll(10, TimeUnit.SECONDS)); ) {
          assertNotNull(text);
          secondSaw.add(text);
        }
        // Only the unacknowledged messages come again; done was acknowledged by the first
        // consumer.
        assertEquals(Set.of("refused", "failed"), secondSaw);
      }
    }
    assertEquals(Set.of("refused", "failed", "done"), firstSaw);
  }

  /** the threads now running a receive loop, but those given */
  private static List<Thread> loopThreads(List<Thread> others) {
    // Matches threads whose current stack holds any DefaultPulsarConsumer frame, leaving out the
    // given ones so threads already present before the test are not counted.
    return Thread.getAllStackTraces().entrySet().stream()
        .filter(e -> !others.contains(e.getKey()))
        .filter(e -> Arrays.stream(e.getValue())
            .anyMatch(frame -> frame.getClassName().equals(DefaultPulsarConsumer.class.getName())))
        .map(e -> e.getKey())
        .collect(Collectors.toList());
  }

  @Test
  void disconnectedLoopsWaitAndCloseEndsLoops() throws Exception {
    List<Thread> others = loopThreads(List.of());
    // the client is closed, so the consumer is never connected again
    PulsarClient closedClient = PulsarBroker.newClient();
    IConsumer<Note> disconnected = new DefaultPulsarConsumer<>(closedClient);
    disconnected.init(Note.class, "consume-disconnected", SubscriptionType.Shared, "s");
    // Closing the client after init leaves this consumer unable to receive anything.
    closedClient.close();
    disconnected.start(note -> true);
    IConsumer<Note> waiting = new DefaultPulsarConsumer<>(client);
    waiting.init(Note.class, "consume-waiting", SubscriptionType.Shared, "s");
    waiting.start(note -> true, 2);
    Thread.sleep(500);

    List<Thread> loops = loopThreads(others);
    // Three loops: one from the single-argument start on the closed client and two from start with
    // 2.
    assertEquals(3, loops.size());
    ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    // Over one idle second the loops together must use under 200 ms of CPU, so neither the
    // disconnected loop nor the loops on an empty topic busy-wait.
    long cpu = loops.stream().mapToLong(t -> threads.getThreadCpuTime(t.getId())).sum();
    Thread.sleep(1000);
    long busy = loops.stream().mapToLong(t -> threads.getThreadCpuTime(t.getId())).sum() - cpu;
    assertTrue(busy < TimeUnit.MILLISECONDS.toNanos(200), "busy " + busy);

    disconnected.close();
    waiting.close();
    // close must end every loop thread within five seconds.
    for (Thread loop : loops) {
      loop.join(5000);
      assertFalse(loop.isAlive());
    }
  }

  @Test
  void startBeforeInitThrows() {
    IConsumer<Note> consumer = new DefaultPulsarConsumer<>(client);
    // start before init has no Pulsar consumer to read from and must throw.
    assertThrows(RuntimeException.class, () -> consumer.start(note -> true));
  }
}
