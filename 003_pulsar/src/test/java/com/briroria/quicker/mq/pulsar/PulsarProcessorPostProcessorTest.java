/*
 * Checks that PulsarProcessorPostProcessor, registered in a Spring context, fills the annotated
 * consumer and producer fields of a @PulsarProcessor bean from topic and name keys in the
 * environment. It also checks that such fields on a bean without that annotation stay null, and
 * that what it made is closed with the context. The client bean comes from PulsarBroker, and the
 * test closes it itself after the context.
 */
package com.briroria.quicker.mq.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.MapPropertySource;

import com.briroria.quicker.mq.pulsar.annotations.PulsarConsumerConfig;
import com.briroria.quicker.mq.pulsar.annotations.PulsarProcessor;
import com.briroria.quicker.mq.pulsar.annotations.PulsarProducerConfig;

@ExtendWith(PulsarBroker.class)
class PulsarProcessorPostProcessorTest {

  static class Config {
    /** Left open by the context, so that closing the client cannot close what it made. */
    @Bean(destroyMethod = "")
    PulsarClient pulsarClient() throws PulsarClientException {
      return PulsarBroker.newClient();
    }
  }

  @PulsarProcessor
  static class Processor {
    /**
     * Both fields resolve their topic through the key mq.topic, so the producer and the consumer
     * meet on one topic, 'annotated' in the test below.
     */
    @PulsarConsumerConfig(topicKey = "mq.topic", subscribe = "s")
    IConsumer<Note> consumer;

    @PulsarProducerConfig(topicKey = "mq.topic", producerNameKey = "mq.producer")
    IProducer<Note> producer;
  }

  /** No @PulsarProcessor on the class: its fields stay empty. */
  static class Plain {
    @PulsarProducerConfig(topic = "unused")
    IProducer<Note> producer;
  }

  @Test
  void fillsAnnotatedFieldsThatTalkToEachOtherAndCloseWithTheContext() throws Exception {
    Processor processor;
    PulsarClient client;
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      // addFirst gives these values precedence over every other property source; they must be in
      // place before refresh resolves the keys.
      context
          .getEnvironment()
          .getPropertySources()
          .addFirst(new MapPropertySource("test", Map.of("mq.topic", "annotated", "mq.producer", "p1")));
      context.register(Config.class, PulsarProcessorPostProcessor.class, Processor.class, Plain.class);
      context.refresh();

      assertNull(context.getBean(Plain.class).producer);
      processor = context.getBean(Processor.class);
      client = context.getBean(PulsarClient.class);
      BlockingQueue<String> received = new LinkedBlockingQueue<>();
      // The consumer is started before the send, and 'hello' is then awaited on the queue for up
      // to 10 s.
      processor.consumer.start(note -> received.add(note.text));
      assertTrue(processor.producer.send(Note.of("hello")));
      assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
    }
    // After the context has closed, the producer it filled answers false. The client, left open
    // through destroyMethod, still has to be closed by hand.
    assertFalse(processor.producer.send(Note.of("closed")));
    client.close();
  }
}
