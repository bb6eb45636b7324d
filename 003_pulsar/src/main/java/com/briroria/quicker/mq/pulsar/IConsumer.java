package com.briroria.quicker.mq.pulsar;

import java.io.Closeable;
import java.util.function.Function;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.pulsar.client.api.SubscriptionType;

/**
 * Pulsar 消费端接口
 *
 * @param <T> 消息类型
 */
public interface IConsumer<T> extends Closeable {

  /**
   * 初始化消息 Consumer
   *
   * @param entryType 消息类型
   * @param topic 消息主题
   * @param subscriptionType 订阅类型
   * @param subscribe 消息订阅名
   */
  void init(
      @NotNull Class<T> entryType,
      @NotBlank String topic,
      SubscriptionType subscriptionType,
      @NotBlank String subscribe);

  /**
   * 消息消费（长久方式消费，单线程消费）。
   *
   * <p>需等待 {@code receiver} 处理消息完成后才会接着消费
   *
   * @param receiver 消息接收方法
   */
  void start(@NotNull Function<T, Boolean> receiver);

  /**
   * 消息消费（长久方式消费，多线程消费）。
   *
   * <p>需等待 {@code receiver} 处理消息完成后才会接着消费
   *
   * @param receiver 消息接收方法
   * @param executorCount 使用线程池容量
   */
  void start(@NotNull Function<T, Boolean> receiver, int executorCount);

  /**
   * 消息消费（计划方式消费，使用一般单个消费线程，可设定消费调度周期）。
   *
   * <p>使用消息消费调度周期没变时一样的线程消费消息
   *
   * @param receiver 消息接收方法
   * @param initialDelay 第一次消费调度执行前初始化的延时（秒），这里就是启动消费后多久开始第一次消息消费动作
   * @param period 消费调度周期（秒）
   */
  void start(@NotNull Function<T, Boolean> receiver, long initialDelay, long period);

  /**
   * 消息消费
   *
   * @param receiver 消息接收方法
   * @param consumeMode 消息消费方式
   * @param executorCount 如果是计划方式，这里传入 0，如果是长久方式，则这里传入执行消息接收方法的线程池容量
   * @param initialDelay 只在计划消费方式起作用，为第一次消费调度执行前初始化的延时（秒），这里就是启动消费后多久开始第一次消息消费动作
   * @param period 只在计划消费方式起作用，表示消费调度周期（秒）
   */
  void start(
      @NotNull Function<T, Boolean> receiver,
      ConsumeMode consumeMode,
      int executorCount,
      long initialDelay,
      long period);
}
