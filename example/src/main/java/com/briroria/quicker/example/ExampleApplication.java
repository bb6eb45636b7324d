/*
 * Starts the example service with ApplicationConfiguration passed ahead of this class. At startup
 * it puts a fixed user with role admin into the Redis auth cache, under the token from
 * example.token. Requests that send that token in Authorization then get this user as their
 * session through ExampleAuthHandler.
 */
package com.briroria.quicker.example;

import com.briroria.quicker.cache.base.CachePortal;
import com.briroria.quicker.cache.provider.RedisCache;
import com.briroria.quicker.data.jpa.BaseDaoFactoryBean;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.web.configuration.ApplicationConfiguration;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 示例应用: 以ApplicationConfiguration为基础, Note的增删改查(H2内存库, 本机Redis)
 */
@SpringBootApplication
@EnableJpaRepositories(repositoryFactoryBeanClass = BaseDaoFactoryBean.class)
public class ExampleApplication {

    public static void main(String[] args) {
        // ApplicationConfiguration须在前: 它扫描的SpringContext要先于服务与控制器创建(二者在字段初始化时经SpringContext取Bean)
        SpringApplication.run(new Class<?>[]{ApplicationConfiguration.class, ExampleApplication.class}, args);
    }

    /**
     * 启动时将示例用户以令牌放入认证缓存
     *
     * @param userCache 用户缓存
     * @param token     令牌
     * @return CommandLineRunner
     */
    @Bean
    public CommandLineRunner putExampleUser(RedisCache<UserInfo> userCache, @Value("${example.token}") String token) {
        // Runs once the context has started; each start writes the same token entry again.
        return args -> {
            UserInfo user = new UserInfo();
            user.setId("u1");
            user.setName("example");
            // Role admin lets this user pass routes guarded by roles = "admin".
            user.setRoles(Collections.singletonList("admin"));
            // Stored under CachePortal.Auth, the portal that ExampleAuthHandler reads tokens from.
            userCache.set(CachePortal.Auth, token, user, null);
        };
    }
}
