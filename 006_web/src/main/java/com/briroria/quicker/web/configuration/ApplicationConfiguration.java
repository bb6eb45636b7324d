/*
 * Boots the Spring application, scanning the cache, message, security, service and web packages,
 * and makes JPA repositories use BaseDao as their base class. It also publishes the static
 * CmMessages instance and a RestTemplate for outgoing REST calls.
 */
package com.briroria.quicker.web.configuration;

import com.briroria.quicker.data.jpa.BaseDao;
import com.briroria.quicker.message.CmMessages;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.web.client.RestTemplate;

/**
 * 应用配置
 */
@Configuration
@SpringBootApplication(scanBasePackages = {
        "com.briroria.quicker.cache",
        "com.briroria.quicker.message",
        "com.briroria.quicker.security",
        "com.briroria.quicker.service",
        "com.briroria.quicker.web"
})
@EnableJpaRepositories(repositoryBaseClass = BaseDao.class)
public class ApplicationConfiguration {

    /**
     * 初始化CmMessage单例，保证其工作正常
     *
     * @param cmMessages 管理器
     * @return CommandLineRunner
     */
    @Bean
    public CommandLineRunner setCmMessages(final CmMessages cmMessages) {
        // Runs once after the context has started, so code that reads CmMessages.instance before
        // then doesn't see this bean.
        return args -> CmMessages.instance = cmMessages;
    }

    /**
     * RestClient使用的RestTemplate
     *
     * @return RestTemplate
     */
    @Bean
    public RestTemplate restTemplate() {
        // A plain RestTemplate with default settings and the default error handler.
        return new RestTemplate();
    }

}
