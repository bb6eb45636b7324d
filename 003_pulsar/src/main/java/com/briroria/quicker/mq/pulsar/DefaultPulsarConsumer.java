package com.briroria.quicker.mq.pulsar;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.PreDestroy;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.ConsumerBuilder;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.apache.pulsar.client.api.SubscriptionType;
import org.apache.pulsar.client.api.schema.SchemaDefinition;
import org.apache.pulsar.client.internal.DefaultImplementation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认 Pulsar 消费端实现
 *
 * @param <T> 消息类型
 */
public class DefaultPulsarConsumer<T> implements IConsumer<T> {

  private static final Logger logger = LoggerFactory.getLogger(DefaultPulsarConsumer.class);

  /** 消费端 */
  private Consumer<T> consumer;
  /** 消息接收方式 */
  private ConsumeMode consumeMode;
  /** 消息接收执行方法 */
  private Function<T, Boolean> receiver;

  private final PulsarClient client;
  private int executorCount = 0;
  private ExecutorService executorService;

  /**
   * 消费端初始化
   *
   * @param client {@link PulsarClient} 对象
   */
  public DefaultPulsarConsumer(PulsarClient client) {
    this.client = client;
  }

  /**
   * 初始化消息 Consumer
   *
   * @param entryType 消息类型
   * @param topic 消息主题
   * @param subscriptionType 订阅类型
   * @param subscribe 消息订阅名
   */
  @Override
  public void init(
      @NotNull Class<T> entryType,
      @NotBlank String topic,
      SubscriptionType subscriptionType,
      @NotBlank String subscribe) {
    this.initConsumer(entryType, topic, subscriptionType, subscribe);
  }

  /**
   * 消息消费（长久方式消费，单线程阻塞方式），需等待 {@link #receiver} 处理消息完成后才会接着消费
   *
   * @param receiver 消息接收执行方法
   */
  @Override
  public void start(@NotNull Function<T, Boolean> receiver) {
    this.start(receiver, ConsumeMode.Longtime, 1, 0, 0);
  }

  /**
   * 消息消费（长久方式消费，多线程阻塞方式），需等待 {@link #receiver} 处理消息完成后才会接着消费
   *
   * @param receiver 消息接收执行方法
   * @param executorCount 使用线程池容量
   */
  @Override
  public void start(@NotNull Function<T, Boolean> receiver, int executorCount) {
    this.start(receiver, ConsumeMode.Longtime, executorCount, 0, 0);
  }

  /**
   * 消息消费（周期性消费方式，单线程方式，可设定消费周期）。
   *
   * <p>使用消息消费调度周期没变时一样的线程消费消息
   *
   * @param receiver 消息接收执行方法
   * @param initialDelay 第一次消费调度执行前初始化的延时（秒），这里就是启动消费后多久开始第一次消息消费动作
   * @param period 消费调度周期（秒）
   */
  @Override
  public void start(@NotNull Function<T, Boolean> receiver, long initialDelay, long period) {
    this.start(receiver, ConsumeMode.Scheduled, 0, initialDelay, period);
  }

  /**
   * 消息消费
   *
   * @param receiver 消息接收执行方法
   * @param consumeMode 消息消费方式
   * @param executorCount 如果是计划方式，这里传入 0，如果是长久方式，则这里传入线程池容量
   * @param initialDelay 只在计划消费方式起作用，为第一次消费调度执行前初始化的延时（秒），这里就是启动消费后多久开始第一次消息消费动作
   * @param period 只在计划消费方式起作用，表示消费调度周期（秒）
   */
  @Override
  public void start(
      @NotNull Function<T, Boolean> receiver,
      ConsumeMode consumeMode,
      int executorCount,
      long initialDelay,
      long period) {
    // init() must run before start, or this throws.
    if (consumer == null) {
      throw new RuntimeException("Please call init() method first");
    }
    this.receiver = receiver;
    this.setExecutorService(consumeMode, executorCount);
    // Test the normalized field, not the parameter: a null mode has become Longtime. The cast
    // holds because Scheduled always gets a scheduled pool.
    if (ConsumeMode.Scheduled == this.consumeMode) {
      // Negative delays become 0 and a non-positive period becomes 1 second, since
      // scheduleAtFixedRate rejects a period of zero or less.
      if (initialDelay < 0) initialDelay = 0;
      if (period <= 0) period = 1;
      ((ScheduledExecutorService) executorService)
          .scheduleAtFixedRate(this::receiveEntry, initialDelay, period, TimeUnit.SECONDS);
      return;
    }
    // Starts one receive loop per thread, so each thread blocks on its own receive call. A loop
    // ends when its own pool is shut down (close, or start again); while the consumer is not
    // connected it waits a second between rounds.
    ExecutorService pool = executorService;
    for (int i = 0; i < this.executorCount; i++) {
      pool.execute(
          () -> {
            while (!pool.isShutdown()) {
              receiveEntry();
              if (!consumer.isConnected()) {
                try {
                  TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                  return;
                }
              }
            }
          });
    }
  }

  /**
   * 停止消费
   *
   * @throws IOException IO 异常
   */
  @Override
  @PreDestroy
  public void close() throws IOException {
    // shutdownNow interrupts the threads waiting in receive, so their loops end.
    if (executorService != null) {
      executorService.shutdownNow();
    }
    if (consumer != null) {
      consumer.close();
    }
  }

  /**
   * 实例化消息 Consumer
   *
   * @param entryType 消息类型
   * @param topic 消息主题
   * @param subscriptionType 订阅类型
   * @param subscribe 消息订阅名
   */
  private void initConsumer(
      Class<T> entryType, String topic, SubscriptionType subscriptionType, String subscribe) {
    // A second init keeps the first consumer and only logs.
    if (consumer != null) {
      logger.warn(
          "consumer has initialize, entryType:{}, topic:{}, subscriptionType:{}, subscribe:{}",
          entryType,
          topic,
          subscriptionType,
          subscribe);
      return;
    }
    // A null type falls back to Shared, the same default as PulsarConsumerConfig.
    if (subscriptionType == null) {
      subscriptionType = SubscriptionType.Shared;
    }
    Schema<T> schema =
        DefaultImplementation.newJSONSchema(SchemaDefinition.builder().withPojo(entryType).build());
    try {
      ConsumerBuilder<T> consumerBuilder = client.newConsumer(schema).topic(topic);
      // An empty name is not passed to the builder.
      if (StringUtils.isNotEmpty(subscribe)) {
        consumerBuilder.subscriptionName(subscribe);
      }
      consumer =
          consumerBuilder
              .subscriptionType(subscriptionType)
              .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest)
              .subscribe();
    } catch (PulsarClientException e) {
      logger.error(
          "create consumer with exception, topic:{}, subscribe:{}", topic, subscribe, e);
      throw new RuntimeException("create consumer with exception", e);
    }
  }

  /**
   * 设置消费线程池
   *
   * @param consumeMode 消息消费方式
   * @param executorCount 使用线程池数量
   */
  private void setExecutorService(ConsumeMode consumeMode, int executorCount) {
    this.consumeMode = consumeMode == null ? ConsumeMode.Longtime : consumeMode;
    // executorCount is clamped to 1..availableProcessors. For example, 16 requested on 8 cores
    // gives 8, and 0 or less gives 1.
    int max = Runtime.getRuntime().availableProcessors();
    if (executorCount <= 0) {
      this.executorCount = 1;
    } else {
      this.executorCount = Math.min(max, executorCount);
    }
    // Calling start again replaces the pool. shutdownNow() interrupts the old pool's threads, so
    // its receive loops end.
    if (executorService != null) {
      logger.info("reset consumer executorService, shutdown old pool");
      executorService.shutdownNow();
    }
    logger.info(
        "set consumer executorService, consumeMode:{}, executorCount:{}",
        this.consumeMode,
        this.executorCount);
    // The scheduled pool is sized to the processor count; executorCount has no effect there.
    executorService =
        this.consumeMode == ConsumeMode.Longtime
            ? Executors.newWorkStealingPool(this.executorCount)
            : Executors.newScheduledThreadPool(max);
  }

  /** 接收消息，调用接收实现方法进行处理 */
  private void receiveEntry() {
    // A disconnected consumer ends this round without receiving; in Longtime mode the loop waits a
    // second before the next round.
    if (!consumer.isConnected()) {
      logger.error("pulsar client already closed");
      return;
    }
    Message<T> message;
    try {
      message = consumer.receive();
    } catch (Throwable e) {
      logger.error("receive message with exception", e);
      return;
    }

    T entry;
    // Messages whose value is null are skipped without acknowledgement.
    if ((entry = message.getValue()) == null) {
      logger.error("get message entry error, entry is null, messageKey:{}", message.getKey());
      return;
    }
    boolean isProcessed = false;
    try {
      isProcessed = receiver.apply(entry);
    } catch (Throwable e) {
      logger.error(
          "process message entry with exception, messageKey:{}, entry:{}",
          message.getKey(),
          entry,
          e);
    }
    // A false result or an exception from the receiver leaves the message unacknowledged.
    if (!isProcessed) {
      return;
    }
    this.acknowledgeConsume(message);
  }

  /**
   * 执行消息确认
   *
   * @param message Pulsar消息实体对象
   */
  private void acknowledgeConsume(Message<T> message) {
    try {
      consumer.acknowledge(message.getMessageId());
    } catch (Throwable e) {
      // If the acknowledgement fails, ask for redelivery; a failure here is ignored.
      try {
        consumer.negativeAcknowledge(message);
      } catch (Throwable ignore) {
      }
    }
  }
}
