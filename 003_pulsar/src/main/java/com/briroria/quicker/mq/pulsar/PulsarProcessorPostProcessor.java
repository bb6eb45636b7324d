/*
 * For each bean whose class carries @PulsarProcessor, fills the fields marked with a consumer or
 * producer config annotation with a newly built and initialised Pulsar consumer or producer. It
 * runs before the bean's own initialisation callbacks, so these can already use the injected
 * objects. Topic, subscription and producer names come from the annotation, or from an Environment
 * property named by its key attribute.
 */
package com.briroria.quicker.mq.pulsar;

import java.io.Closeable;
import java.lang.reflect.Field;

import org.apache.commons.lang3.StringUtils;
import org.apache.pulsar.client.api.PulsarClient;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.ResolvableType;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

import com.briroria.quicker.mq.pulsar.annotations.PulsarConsumerConfig;
import com.briroria.quicker.mq.pulsar.annotations.PulsarProcessor;
import com.briroria.quicker.mq.pulsar.annotations.PulsarProducerConfig;

/**
 * Pulsar 处理器注解解析：为标注 {@link PulsarProcessor} 的 Bean 中标注 {@link PulsarConsumerConfig}、
 * {@link PulsarProducerConfig} 的字段注入已初始化的 {@link DefaultPulsarConsumer}、{@link DefaultPulsarProducer}
 */
@Component
public class PulsarProcessorPostProcessor
    implements BeanPostProcessor, BeanFactoryAware, EnvironmentAware {

  private BeanFactory beanFactory;
  private Environment environment;

  @Override
  public void setBeanFactory(BeanFactory beanFactory) {
    this.beanFactory = beanFactory;
  }

  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Object postProcessBeforeInitialization(Object bean, String beanName)
      throws BeansException {
    if (!bean.getClass().isAnnotationPresent(PulsarProcessor.class)) {
      return bean;
    }
    // doWithFields also visits inherited fields; a field carrying both annotations gets only a
    // consumer, because the consumer branch is checked first.
    ReflectionUtils.doWithFields(
        bean.getClass(),
        field -> {
          PulsarConsumerConfig consumerConfig = field.getAnnotation(PulsarConsumerConfig.class);
          PulsarProducerConfig producerConfig = field.getAnnotation(PulsarProducerConfig.class);
          if (consumerConfig != null) {
            // The PulsarClient bean is looked up here, not injected, so it is created as a normal bean.
            IConsumer consumer = new DefaultPulsarConsumer(beanFactory.getBean(PulsarClient.class));
            // The message type comes from the field's generic argument, e.g. a field
            // IConsumer<Note> yields Note.class for the JSON schema.
            consumer.init(
                entryType(field, bean),
                value(consumerConfig.topic(), consumerConfig.topicKey()),
                consumerConfig.subscriptionType(),
                value(consumerConfig.subscribe(), consumerConfig.subscribeKey()));
            setField(field, bean, beanName, consumer);
          } else if (producerConfig != null) {
            IProducer producer = new DefaultPulsarProducer(beanFactory.getBean(PulsarClient.class));
            producer.init(
                entryType(field, bean),
                value(producerConfig.topic(), producerConfig.topicKey()),
                value(producerConfig.producerName(), producerConfig.producerNameKey()));
            setField(field, bean, beanName, producer);
          }
        });
    return bean;
  }

  /** 字段泛型参数 T，即消息类型 */
  private static Class<?> entryType(Field field, Object bean) {
    // Reads the first type argument of the field's declared type, resolved against the bean's
    // class so a type variable bound in a subclass still resolves; resolve() gives null when it
    // cannot.
    return ResolvableType.forField(field, bean.getClass()).getGeneric(0).resolve();
  }

  /** 直接给出的值优先，否则取配置键名对应的配置值 */
  private String value(String value, String key) {
    // Example: value "orders" wins even when a key is set; with value "" and key "mq.topic" the
    // property mq.topic is read, null if undefined; with both empty the empty value is returned.
    return StringUtils.isNotEmpty(value) || StringUtils.isEmpty(key)
        ? value
        : environment.getProperty(key);
  }

  /** 注入字段值，并登记为随容器关闭而关闭 */
  private void setField(Field field, Object bean, String beanName, Closeable value) {
    ReflectionUtils.makeAccessible(field);
    // The cast below requires the bean factory to be a DefaultSingletonBeanRegistry; the name
    // beanName.fieldName keeps each field's close registration distinct, so the container closes
    // every injected object on shutdown.
    ReflectionUtils.setField(field, bean, value);
    ((DefaultSingletonBeanRegistry) beanFactory)
        .registerDisposableBean(beanName + "." + field.getName(), value::close);
  }
}
