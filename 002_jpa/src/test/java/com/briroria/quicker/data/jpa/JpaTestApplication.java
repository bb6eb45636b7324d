package com.briroria.quicker.data.jpa;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * 测试配置: 仓储经BaseDaoFactoryBean创建(与库的用法相同), 数据库为@DataJpaTest的内存H2
 */
@SpringBootApplication
@EnableJpaRepositories(repositoryFactoryBeanClass = BaseDaoFactoryBean.class)
public class JpaTestApplication {
}
