package com.briroria.quicker.app;

import com.briroria.quicker.data.jpa.BaseDaoFactoryBean;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Test application built on ApplicationConfiguration (both are passed to the test context, ApplicationConfiguration
 * first): Book entity, repository, service and controller over H2.
 */
@SpringBootApplication
@EnableJpaRepositories(repositoryFactoryBeanClass = BaseDaoFactoryBean.class)
public class TestApp {
}
