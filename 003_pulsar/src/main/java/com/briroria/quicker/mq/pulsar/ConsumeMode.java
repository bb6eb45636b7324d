package com.briroria.quicker.mq.pulsar;

/**
 * 消息消费方式
 *
 */
public enum ConsumeMode {
  /** 长久消费 */
  Longtime,
  /** 计划消费 */
  Scheduled
}
