package com.briroria.quicker.mq.pulsar.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Pulsar 生产端配置定义注解类
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface PulsarProducerConfig {

  /** 配置键名 */
  String value() default "";

  /** 消息主题名 */
  String topic() default "";

  /** 消息主题名配置键名 */
  String topicKey() default "";

  /** 消息生产者名称 */
  String producerName() default "";

  /** 消息生产者名称配置键名 */
  String producerNameKey() default "";
}
