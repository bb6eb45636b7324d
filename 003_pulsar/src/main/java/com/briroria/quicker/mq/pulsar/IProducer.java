package com.briroria.quicker.mq.pulsar;

import java.io.Closeable;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * Pulsar 生产端接口
 *
 * @param <T> 消息类型
 */
public interface IProducer<T> extends Closeable {

  /**
   * 消息生产者初始化
   *
   * @param entryType 消息类型
   * @param topic 消息主题
   * @param producerName 消息生产者名称
   */
  void init(@NotNull Class<T> entryType, @NotBlank String topic, String producerName);

  /**
   * 消息发送
   *
   * @param entry 消息实体对象
   * @return 是否成功
   */
  boolean send(@NotNull T entry);

  /**
   * 延时消息发送
   *
   * @param entry 消息实体对象
   * @param delay 延时值
   * @param unit 延时单位
   * @return 是否成功
   */
  boolean sendAfter(@NotNull T entry, long delay, TimeUnit unit);

  /**
   * 指定时间消息发送
   *
   * @param entry 消息实体对象
   * @param delayTimestamp 消息投递时间戳
   * @return 是否成功
   */
  boolean sendAt(@NotNull T entry, long delayTimestamp);
}
