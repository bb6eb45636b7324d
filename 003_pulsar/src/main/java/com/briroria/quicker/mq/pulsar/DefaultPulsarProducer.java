package com.briroria.quicker.mq.pulsar;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.ProducerBuilder;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.TypedMessageBuilder;
import org.apache.pulsar.client.api.schema.SchemaDefinition;
import org.apache.pulsar.client.internal.DefaultImplementation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认 Pulsar 生产端实现
 *
 * @param <T> 消息类型
 */
public class DefaultPulsarProducer<T> implements IProducer<T> {

  private static final Logger logger = LoggerFactory.getLogger(DefaultPulsarProducer.class);

  /** 生产端 */
  private Producer<T> producer;

  private final PulsarClient client;

  /**
   * 生产端初始化
   *
   * @param client {@link PulsarClient} 对象
   */
  public DefaultPulsarProducer(PulsarClient client) {
    this.client = client;
  }

  /**
   * 消息生产者初始化
   *
   * @param entryType 消息类型
   * @param topic 消息主题
   * @param producerName 消息生产者名称
   */
  @Override
  public void init(@NotNull Class<T> entryType, @NotBlank String topic, String producerName) {
    // The same JSON schema as DefaultPulsarConsumer, so both ends of a topic agree.
    Schema<T> schema =
        DefaultImplementation.newJSONSchema(SchemaDefinition.builder().withPojo(entryType).build());
    try {
      ProducerBuilder<T> producerBuilder = client.newProducer(schema).topic(topic);
      // An empty name is not passed to the builder, so Pulsar generates one.
      if (StringUtils.isNotEmpty(producerName)) {
        producerBuilder.producerName(producerName);
      }
      producer = producerBuilder.create();
    } catch (PulsarClientException e) {
      logger.error(
          "create producer with exception, topic:{}, producerName:{}", topic, producerName, e);
      throw new RuntimeException("create producer with exception", e);
    }
  }

  /**
   * 消息发送
   *
   * @param entry 消息实体对象
   * @return 是否成功
   */
  @Override
  public boolean send(@NotNull T entry) {
    return this.sendMessage(producer.newMessage().value(entry));
  }

  /**
   * 延时消息发送
   *
   * @param entry 消息实体对象
   * @param delay 延时值
   * @param unit 延时单位
   * @return 是否成功
   */
  @Override
  public boolean sendAfter(@NotNull T entry, long delay, TimeUnit unit) {
    return this.sendMessage(producer.newMessage().value(entry).deliverAfter(delay, unit));
  }

  /**
   * 指定时间消息发送
   *
   * @param entry 消息实体对象
   * @param delayTimestamp 消息投递时间戳
   * @return 是否成功
   */
  @Override
  public boolean sendAt(@NotNull T entry, long delayTimestamp) {
    return this.sendMessage(producer.newMessage().value(entry).deliverAt(delayTimestamp));
  }

  /**
   * 关闭生产端
   *
   * @throws IOException IO 异常
   */
  @Override
  @PreDestroy
  public void close() throws IOException {
    if (producer != null) {
      producer.close();
    }
  }

  /**
   * 同步发送消息，broker 确认收到即为成功
   *
   * @param message 待发送消息
   * @return 是否成功
   */
  private boolean sendMessage(TypedMessageBuilder<T> message) {
    try {
      message.send();
      return true;
    } catch (PulsarClientException e) {
      logger.error("send message with exception, topic:{}", producer.getTopic(), e);
      return false;
    }
  }
}
