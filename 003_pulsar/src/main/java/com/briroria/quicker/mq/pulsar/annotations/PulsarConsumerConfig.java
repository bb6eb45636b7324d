package com.briroria.quicker.mq.pulsar.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.pulsar.client.api.SubscriptionType;

/**
 * Pulsar 消费端配置定义注解类
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PulsarConsumerConfig {

  /** 配置键名 */
  String value() default "";

  /** 消息主题名 */
  String topic() default "";

  /** 消息主题名配置键名 */
  String topicKey() default "";

  /** 订阅类型 */
  SubscriptionType subscriptionType() default SubscriptionType.Shared;

  /** 消息订阅名 */
  String subscribe() default "";

  /** 消息订阅名配置键名 */
  String subscribeKey() default "";
}
