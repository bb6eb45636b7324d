/*
 * Sends JSON POST requests through the injected RestTemplate and turns the replies into objects.
 * The overloads funnel into a few core methods: the Class-typed post chain lets RestTemplate
 * convert the body, the post chain taking a fastjson TypeReference supplier fetches the body as a
 * String and parses it with fastjson, and the json methods fetch a String and either return it or
 * parse it into an Optional. Every request carries JSON content-type and accept headers plus any
 * non-blank caller headers. Request failures are logged and come back as null or an empty Optional
 * instead of being thrown.
 */
package com.briroria.quicker.web.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.service.IRestClient;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.HttpUtils;
import com.briroria.quicker.utils.StringUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.client.RestTemplate;

/**
 * REST客户端
 */
@Component("RestClient")
public class RestClient implements IRestClient {

    private static final Logger logger = LoggerFactory.getLogger(RestClient.class);
    private static final String HEADER_KEY_ACCEPT = "Accept";

    private final RestTemplate restTemplate;

    @Autowired
    public RestClient(final RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public <TResult> TResult post(@NotNull final String host,
                                  @NotNull final Class<TResult> resultType) {
        // No path, no entry and no extra headers, so the request carries an empty body and only
        // the JSON headers.
        return post(host, null, null, null, resultType);
    }

    @Override
    public <TEntry, TResult> TResult post(@NotNull final String host, final TEntry entry,
                                          @NotNull final Class<TResult> resultType) {
        return post(host, null, entry, null, resultType);
    }

    @Override
    public <TEntry, TResult> TResult post(@NotNull String host, String path,
                                          TEntry entry, List<KeyValuePair<String, String>> headers,
                                          @NotNull final Class<TResult> resultType) {
        // Entries are serialized with fastjson; a null entry is sent as an empty string, not as
        // "null" or "{}".
        return post(host, path,
                entry == null ? "" : JSON.toJSONString(entry),
                headers, resultType);
    }

    @Override
    public <TResult> TResult post(@NotBlank final String host, final String path,
                                  final String content,
                                  final List<KeyValuePair<String, String>> headers,
                                  @NotNull final Class<TResult> resultType) {
        // These checks throw IllegalArgumentException before the try, so unlike request failures
        // they reach the caller.
        Assert.hasText(host, "请求地址不能为空");
        Assert.notNull(resultType, "返回类型不能为NULL");

        final String sendUrl = HttpUtils.wrapUrl(host, path);
        ResponseEntity<TResult> result = null;

        try {
            // RestTemplate's default error handler throws for 4xx and 5xx, so those statuses end
            // in the catch below.
            result = restTemplate.postForEntity(sendUrl,
                    new HttpEntity<>(content, getJsonHeaders(headers)), resultType);

            // Only 200 returns the body; any other status that doesn't throw, such as 201 or 204,
            // falls through, is logged as a failure and yields null.
            if (result.getStatusCode() == HttpStatus.OK) {
                return result.getBody();
            }
        } catch (Exception e) {
            logger.error(String.format("REST请求异常, Url:%s, SendContent:%s", sendUrl, content), e);
        }

        // Reached after an exception or a non-200 status; the status prints as null when the call
        // threw before result was set.
        logger.error(String.format("REST请求失败, Url:%s, SendContent:%s, HttpStatus:%s",
                sendUrl, content, result == null ? null : result.getStatusCode()));
        return null;
    }

    @Override
    public <TResult> TResult post(@NotNull final String host,
                                  @NotNull final Supplier<TypeReference<TResult>> typeSupplier) {
        return post(host, null, null, null, typeSupplier);
    }

    @Override
    public <TEntry, TResult> TResult post(@NotNull final String host, final TEntry entry,
                                          @NotNull final Supplier<TypeReference<TResult>> typeSupplier) {
        return post(host, null, entry, null, typeSupplier);
    }

    @Override
    public <TEntry, TResult> TResult post(@NotNull final String host,
                                          final String path, final TEntry entry,
                                          final List<KeyValuePair<String, String>> headers,
                                          @NotNull final Supplier<TypeReference<TResult>> typeSupplier) {
        // This chain serializes with EntryUtils.toString rather than the fastjson toJSONString
        // used by the Class-typed chain.
        return post(host, path,
                entry == null ? "" : EntryUtils.toString(entry),
                headers, typeSupplier);
    }

    @Override
    public <TResult> TResult post(@NotNull final String host, final String path,
                                  final String content,
                                  final List<KeyValuePair<String, String>> headers,
                                  @NotNull final Supplier<TypeReference<TResult>> typeSupplier) {
        Assert.hasText(host, "请求地址不能为空");
        Assert.notNull(typeSupplier, "返回对象解析处理不能为NULL");

        final String sendUrl = HttpUtils.wrapUrl(host, path);
        ResponseEntity<String> result = null;

        try {
            // Asks for the raw String body so it can be parsed with the caller's TypeReference;
            // the supplier is only called on a 200 reply.
            result = restTemplate.postForEntity(sendUrl,
                    new HttpEntity<>(content, getJsonHeaders(headers)), String.class);

            if (result.getStatusCode() == HttpStatus.OK) {
                final String resultBody = result.getBody();
                logger.debug(String.format("Send Url:%s, Json:%s, Res:%s", sendUrl, content, resultBody));
                // A body fastjson can't parse into the requested type throws into the catch, so
                // the result is null.
                return JSON.parseObject(resultBody, typeSupplier.get());
            }
        } catch (Exception e) {
            logger.error(String.format("REST间请求异常, Url:%s, SendContent:%s", sendUrl, content), e);
        }

        logger.error(String.format("REST请求失败, Url:%s, SendContent:%s, HttpStatus:%s",
                sendUrl, content, result == null ? null : result.getStatusCode()));
        return null;
    }

    @Override
    public <TEntry> String json(@NotNull final String host, final String path,
                                final TEntry entry,
                                final List<KeyValuePair<String, String>> headers) {
        final String sendUrl = HttpUtils.wrapUrl(host, path);
        final String content;
        // Null becomes "{}", a String is taken as ready-made JSON and sent unchanged, and anything
        // else goes through EntryUtils.toString; so the string {"a":1} is posted as it is.
        if (entry == null) {
            content = "{}";
        } else if (entry instanceof String) {
            content = (String) entry;
        } else {
            content = EntryUtils.toString(entry);
        }

        try {
            final ResponseEntity<String> result = restTemplate
                    .postForEntity(sendUrl,
                            new HttpEntity<>(content, getJsonHeaders(headers)), String.class);

            // Unlike post, a non-200, non-204 status is only logged and its body is still
            // returned; a 204 has no body, so null comes back.
            if (result.getStatusCode() != HttpStatus.OK && result.getStatusCode() != HttpStatus.NO_CONTENT) {
                logger.error("rest json req with error, url:{}, json:{}, res:{}",
                        sendUrl, content, result);
            }

            logger.debug("rest json req, url:{}, json:{}, res:{}",
                    sendUrl, content, result);

            return result.getBody();
        } catch (Exception e) {
            logger.error("rest json req with exception, url:{}, content:{}",
                    sendUrl, content, e);
        }

        return null;
    }

    @Override
    public <TEntry, TResult> Optional<TResult> json(@NotNull final String host,
                                                    final String path,
                                                    final TEntry entry,
                                                    final List<KeyValuePair<String, String>> headers,
                                                    @NotNull final Class<TResult> resType) {
        Assert.notNull(resType, "返回对象解析处理不能为NULL");
        // Delegates the request to the String json method above, so its entry handling, status
        // logging and null on failure all apply.
        final String content = json(host, path, entry, headers);

        // A null or empty reply, for example from a 204 or a failed request, gives an empty
        // Optional without parsing.
        if (StringUtils.isEmpty(content)) {
            logger.warn("rest json req error, res is empty, host:{}, path:{}, entry:{}, headers:{}",
                    host, path, EntryUtils.toString(entry), EntryUtils.toString(headers));
            return Optional.empty();
        }

        return EntryUtils.parseOptional(resType, content);
    }

    @Override
    public <TEntry, TResult> Optional<TResult> jsonGeneric(@NotNull final String host,
                                                           final String path,
                                                           final TEntry entry,
                                                           final List<KeyValuePair<String, String>> headers,
                                                           @NotNull final com.fasterxml.jackson.core.type.TypeReference<TResult> resTypeReference) {
        // Same flow as the Class-typed json method, but the target is a Jackson TypeReference so a
        // generic type such as a List of entries can be named; it is a different type from the
        // fastjson TypeReference the post overloads take.
        Assert.notNull(resTypeReference, "返回对象解析处理不能为NULL");
        final String content = json(host, path, entry, headers);

        if (StringUtils.isEmpty(content)) {
            logger.warn("rest json generic req error, res is empty, host:{}, path:{}, entry:{}, headers:{}",
                    host, path, EntryUtils.toString(entry), EntryUtils.toString(headers));
            return Optional.empty();
        }

        return EntryUtils.parseOptional(resTypeReference, content);
    }


    /**
     * Builds the headers for every request: Content-Type application/json with charset UTF-8 and
     * Accept application/json, then each caller pair whose key and value are both non-blank; add
     * appends, so a repeated key such as Accept ends up with several values instead of replacing
     * the default.
     */
    private HttpHeaders getJsonHeaders(final List<KeyValuePair<String, String>> headers) {
        final HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.parseMediaType(MediaType.APPLICATION_JSON_VALUE + "; charset=UTF-8"));
        httpHeaders.add(HEADER_KEY_ACCEPT, MediaType.APPLICATION_JSON.toString());
        if (CollectionUtils.isNotEmpty(headers)) {
            headers.stream().filter(a -> StringUtils.isNotBlank(a.getKey())
                    && StringUtils.isNotBlank(a.getValue()))
                    .forEach(a -> httpHeaders.add(a.getKey(), a.getValue()));
        }

        return httpHeaders;
    }

}
