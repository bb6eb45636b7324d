/*
 * Checks a producer against a live broker. One test sends an immediate, a delayed and a scheduled
 * message on one topic and compares when a consumer on that topic sees each. The other closes a
 * producer before sending and expects false rather than an exception. Both use the one client
 * opened before all tests and closed after them.
 */
package com.briroria.quicker.mq.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.SubscriptionType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The extension's beforeAll runs before connect, so PulsarBroker.newClient already has a service
 * URL.
 */
@ExtendWith(PulsarBroker.class)
class DefaultPulsarProducerTest {

  private static PulsarClient client;

  @BeforeAll
  static void connect() throws Exception {
    client = PulsarBroker.newClient();
  }

  @AfterAll
  static void disconnect() throws Exception {
    client.close();
  }

  @Test
  void sendsAtOnceAndDelayedNotBeforeTheirTime() throws Exception {
    String topic = "produce";
    Map<String, Long> arrivals = new ConcurrentHashMap<>();
    try (IConsumer<Note> consumer = new DefaultPulsarConsumer<>(client);
        IProducer<Note> producer = new DefaultPulsarProducer<>(client)) {
      consumer.init(Note.class, topic, SubscriptionType.Shared, "s");
      // Records the arrival time of each text. The lambda answers true only the first time a text
      // arrives, since put returns null only for a new key.
      consumer.start(note -> arrivals.put(note.text, System.currentTimeMillis()) == null);
      producer.init(Note.class, topic, "named-producer");

      long sentAt = System.currentTimeMillis();
      // The delayed and scheduled sends go first and the immediate one last, so 'now' arriving
      // before 'at' shows that 'at' was held back and did not simply follow the sending order.
      assertTrue(producer.sendAfter(Note.of("after"), 2, TimeUnit.SECONDS));
      assertTrue(producer.sendAt(Note.of("at"), sentAt + 1500));
      assertTrue(producer.send(Note.of("now")));

      // Polls every 50 ms for up to 15 s until all three texts have arrived; if they have not, the
      // size check below prints what did arrive.
      long deadline = System.currentTimeMillis() + 15000;
      while (arrivals.size() < 3 && System.currentTimeMillis() < deadline) {
        Thread.sleep(50);
      }
      assertEquals(3, arrivals.size(), arrivals::toString);
      assertTrue(arrivals.get("now") < arrivals.get("at"), arrivals::toString);
      assertTrue(arrivals.get("at") >= sentAt + 1500, arrivals::toString);
      assertTrue(arrivals.get("after") >= sentAt + 2000, arrivals::toString);
    }
  }

  @Test
  void sendAnswersFalseWhenTheBrokerDoesNotTakeIt() throws Exception {
    IProducer<Note> producer = new DefaultPulsarProducer<>(client);
    // Init with no producer name, then close before any send: both kinds of send must answer false
    // rather than throw.
    producer.init(Note.class, "produce-closed", null);
    producer.close();
    assertFalse(producer.send(Note.of("lost")));
    assertFalse(producer.sendAfter(Note.of("lost"), 1, TimeUnit.SECONDS));
  }
}
