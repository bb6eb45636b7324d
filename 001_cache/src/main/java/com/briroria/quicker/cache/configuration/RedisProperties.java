/*
 * Binds the spring.redis.* settings into plain getters and setters, defaulting to an
 * unauthenticated local server on port 6379, database 0, with two-second connect and read
 * timeouts. The nested Jedis and Pool objects are created eagerly and exposed only through
 * getters, so Spring Boot fills them in place from keys such as spring.redis.jedis.pool.max-total.
 * The pool defaults to 8 total and 8 idle connections with no minimum idle.
 */
package com.briroria.quicker.cache.configuration;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Redis配置(spring.redis.*), 默认为本机Redis
 */
@Component
@ConfigurationProperties(prefix = "spring.redis")
public class RedisProperties {
    /** 主机 */
    private String host = "localhost";
    /** 端口 */
    private int port = 6379;
    /** 数据库 */
    private int database = 0;
    /** 密码 */
    private String password;
    /** 连接超时 */
    private Duration connectTimeout = Duration.ofSeconds(2);
    /** 读取超时 */
    private Duration readTimeout = Duration.ofSeconds(2);
    /** Jedis配置 */
    private final Jedis jedis = new Jedis();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Spring Boot converts values such as "500ms" or "5s" into a Duration; a bare number is read
     * as milliseconds.
     */
    public Duration getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Duration getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Duration readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * There is no setter for jedis; the binder reaches the nested pool settings through this
     * getter, so it must not return null.
     */
    public Jedis getJedis() {
        return jedis;
    }

    /**
     * Jedis配置
     */
    public static class Jedis {
        /** 连接池 */
        private final Pool pool = new Pool();

        /**
         * Same pattern as getJedis: the final pool instance is bound in place.
         */
        public Pool getPool() {
            return pool;
        }
    }

    /**
     * 连接池配置
     */
    public static class Pool {
        /** 最大连接数 */
        private int maxTotal = 8;
        /** 最大空闲连接数 */
        private int maxIdle = 8;
        /** 最小空闲连接数 */
        private int minIdle = 0;

        public int getMaxTotal() {
            return maxTotal;
        }

        public void setMaxTotal(int maxTotal) {
            this.maxTotal = maxTotal;
        }

        public int getMaxIdle() {
            return maxIdle;
        }

        public void setMaxIdle(int maxIdle) {
            this.maxIdle = maxIdle;
        }

        /**
         * The default of 0 means no idle connections are kept open ahead of demand.
         */
        public int getMinIdle() {
            return minIdle;
        }

        public void setMinIdle(int minIdle) {
            this.minIdle = minIdle;
        }
    }
}
