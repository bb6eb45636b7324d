/*
 * Builds the Redis connection factory and the primary RedisTemplate used by the cache.
 * getRedisConnectionFactory turns the RedisProperties pool, host, port, database, password and
 * timeouts into a pooled Jedis connection factory. getRedisTemplate wires that factory into a
 * template that stores keys as plain strings and values as JSON.
 */
package com.briroria.quicker.cache.configuration;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Redis-Cache
 */
@Configuration
public class RedisConfiguration {
    /** Redis配置 */
    private final RedisProperties redisProperties;

    /**
     * 构造
     *
     * @param redisProperties Redis配置
     */
    public RedisConfiguration(RedisProperties redisProperties) {
        this.redisProperties = redisProperties;
    }

    /**
     * Redis连接工厂
     *
     * @return 连接工厂
     */
    @Bean
    public RedisConnectionFactory getRedisConnectionFactory() {
        // Pool sizes come from the jedis pool properties; the remaining pool settings are fixed
        // here.
        RedisProperties.Pool pool = this.redisProperties.getJedis().getPool();
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxIdle(pool.getMaxIdle());
        poolConfig.setMaxTotal(pool.getMaxTotal());
        poolConfig.setMinIdle(pool.getMinIdle());
        // When all MaxTotal connections are in use, a borrow waits up to 10000 ms (10 seconds)
        // before it fails.
        poolConfig.setMaxWaitMillis(10000);
        // Connections are validated when borrowed, when returned and while idle, so broken ones
        // are dropped from the pool instead of being handed out.
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);
        RedisStandaloneConfiguration redisConfig = new RedisStandaloneConfiguration(this.redisProperties.getHost(), this.redisProperties.getPort());
        redisConfig.setDatabase(this.redisProperties.getDatabase());
        // RedisPassword.of treats a null or empty password as no password.
        redisConfig.setPassword(RedisPassword.of(this.redisProperties.getPassword()));
        JedisClientConfiguration jedisConfig = JedisClientConfiguration.builder()
                .usePooling().poolConfig(poolConfig).and()
                .connectTimeout(this.redisProperties.getConnectTimeout())
                .readTimeout(this.redisProperties.getReadTimeout())
                .build();
        return new JedisConnectionFactory(redisConfig, jedisConfig);
    }

    /**
     * Redis模板
     *
     * @param <TValue> 值类型
     * @return 模板
     */
    @Bean
    @Primary
    public <TValue> RedisTemplate<String, TValue> getRedisTemplate() {
        // The JSON serializer records each value's class, so values read back as their stored
        // types; string keys keep the formatted cache keys readable in Redis.
        RedisSerializer jsonSerializer = new GenericJackson2JsonRedisSerializer();
        RedisSerializer stringSerializer = new StringRedisSerializer();
        RedisTemplate<String, TValue> template = new RedisTemplate<>();
        // Within a @Configuration class, this call returns the connection factory bean rather than
        // building a second pool.
        template.setConnectionFactory(this.getRedisConnectionFactory());
        template.setKeySerializer(stringSerializer);
        template.setHashKeySerializer(stringSerializer);
        template.setValueSerializer(jsonSerializer);
        template.setHashValueSerializer(jsonSerializer);
        // Initializes the template before it is returned and fails if no connection factory is
        // set.
        template.afterPropertiesSet();
        return template;
    }
}
