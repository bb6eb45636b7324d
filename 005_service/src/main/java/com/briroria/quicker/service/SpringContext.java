/*
 * Keeps the Spring ApplicationContext in a static field so code outside injection can look up
 * beans through static calls. Spring calls setApplicationContext when it creates this component,
 * and until then the field is null.
 */
package com.briroria.quicker.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring上下文处理器
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(SpringContext.class);

    private static ApplicationContext applicationContext = null;


    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        SpringContext.applicationContext = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Any failure is logged as a warning and returns null, so callers must null-check. This
     * includes a call made before the context is set, where the null field causes a
     * NullPointerException that is caught here.
     */
    public static <T> T getBean(Class<T> type) {
        try {
            return applicationContext.getBean(type);
        } catch (Exception ex) {
            logger.warn(String.format("未找到类型, %s", type.getName()), ex);
            return null;
        }
    }

    public static <T> T getBean(String name, Class<T> baseType) {
        try {
            return applicationContext.getBean(name, baseType);
        } catch (Exception ex) {
            logger.warn(String.format("未找到类型, name:%s, baseType:%s", name, baseType.getName()), ex);
            return null;
        }
    }

}
