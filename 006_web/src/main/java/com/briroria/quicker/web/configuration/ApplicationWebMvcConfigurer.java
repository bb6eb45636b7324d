/*
 * Sets up the web layer: optional CORS on every path driven by the cors.enable and cors.origin
 * properties, a servlet filter that wraps each request and response in buffering copies, and the
 * session interceptor on every path. Filters run outside the dispatcher, so the wrappers are
 * already in place when the interceptor reads the request body or the written response.
 */
package com.briroria.quicker.web.configuration;

import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.StringUtils;
import com.briroria.quicker.web.filter.BufferedServletRequestWrapper;
import com.briroria.quicker.web.filter.BufferedServletResponseWrapper;
import com.briroria.quicker.web.interceptor.SessionInterceptor;

import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * mvc配置
 */
@Configuration
public class ApplicationWebMvcConfigurer implements WebMvcConfigurer {

    private static final String CORS_ORIGIN_DEFAULT = "*";
    private static final String CORS_HEADER_DEFAULT = "*";
    private static final String[] CORS_METHOD_DEFAULT = {
            HttpMethod.GET.name(), HttpMethod.HEAD.name(),
            HttpMethod.OPTIONS.name(), HttpMethod.POST.name(),
            HttpMethod.DELETE.name()
    };

    /**
     * CORS stays off unless cors.enable is true; cors.origin is a semicolon-separated list of
     * origins and defaults to empty.
     */
    @Value("${cors.enable:false}")
    private boolean corsEnable;
    @Value("${cors.origin:}")
    private String corsOrigin;

    @Override
    public void addCorsMappings(final CorsRegistry registry) {
        if (!corsEnable) return;
        String[] corsOrigins = null;
        if (StringUtils.isNotBlank(corsOrigin)) {
            // Empty pieces are dropped: "a.com;;b.com" yields [a.com, b.com], while a blank
            // property or one made only of separators falls back to the wildcard below.
            corsOrigins = Arrays.stream(corsOrigin.split(";"))
                    .filter(StringUtils::isNotEmpty)
                    .toArray(String[]::new);
        }

        if (CollectionUtils.isEmpty(corsOrigins)) {
            corsOrigins = new String[] { CORS_ORIGIN_DEFAULT };
        }

        // Credentials are allowed only when no origin is the wildcard, since CORS forbids
        // credentialed responses with a wildcard allowed origin; so "a.com" gets credentials but
        // the default "*" does not.
        final boolean allowCredentials = Arrays.stream(corsOrigins)
                .noneMatch(CORS_ORIGIN_DEFAULT::equals);

        registry.addMapping("/**")
                .allowCredentials(allowCredentials)
                .allowedHeaders(CORS_HEADER_DEFAULT)
                .allowedOrigins(corsOrigins)
                .allowedMethods(CORS_METHOD_DEFAULT);
    }

    /**
     * 以缓存包装请求与响应, 使请求内容可多次读取、响应内容可在拦截器中读取
     *
     * @return Filter
     */
    @Bean
    public Filter bufferedServletFilter() {
        // The casts assume HTTP requests; the request wrapper reads the whole body as soon as it
        // is built.
        return (request, response, chain) -> chain.doFilter(
                new BufferedServletRequestWrapper((HttpServletRequest) request),
                new BufferedServletResponseWrapper((HttpServletResponse) response));
    }

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // Created with new rather than as a bean, so the interceptor looks up its own services
        // when it is constructed here.
        registry.addInterceptor(new SessionInterceptor())
                .addPathPatterns("/**");
    }

}
