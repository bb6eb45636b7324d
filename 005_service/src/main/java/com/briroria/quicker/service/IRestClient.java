package com.briroria.quicker.service;

import com.alibaba.fastjson.TypeReference;
import com.briroria.quicker.base.KeyValuePair;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

/**
 * REST客户端接口
 */
public interface IRestClient {

    <TResult> TResult post(@NotNull String uri,
                           @NotNull Class<TResult> resultClass);

    <TEntry, TResult> TResult post(@NotNull String uri,
                                   TEntry entry,
                                   @NotNull Class<TResult> resultClass);

    <TEntry, TResult> TResult post(@NotNull String uri,
                                   String authorization,
                                   TEntry entry,
                                   List<KeyValuePair<String, String>> header,
                                   @NotNull Class<TResult> resultClass);

    <TResult> TResult post(String uri,
                           String authorization,
                           String content,
                           List<KeyValuePair<String, String>> header,
                           Class<TResult> resultClass);

    <TResult> TResult post(@NotNull String uri,
                           @NotNull Supplier<TypeReference<TResult>> typeSupplier);

    <TEntry, TResult> TResult post(@NotNull String uri,
                                   TEntry entry,
                                   @NotNull Supplier<TypeReference<TResult>> typeSupplier);

    <TEntry, TResult> TResult post(@NotNull String uri,
                                   String authorization,
                                   TEntry entry,
                                   List<KeyValuePair<String, String>> header,
                                   @NotNull Supplier<TypeReference<TResult>> typeSupplier);

    <TResult> TResult post(@NotNull String uri,
                           String authorization,
                           String content,
                           List<KeyValuePair<String, String>> header,
                           @NotNull Supplier<TypeReference<TResult>> typeSupplier);

    /**
     * POST JSON, 返回响应内容
     *
     * @param host    主机
     * @param path    路径
     * @param entry   请求对象(String时视为JSON)
     * @param headers 附加请求头
     * @return 响应内容, 失败时为NULL
     */
    <TEntry> String json(@NotNull String host,
                         String path,
                         TEntry entry,
                         List<KeyValuePair<String, String>> headers);

    /**
     * POST JSON, 将响应解析为指定类型
     */
    <TEntry, TResult> Optional<TResult> json(@NotNull String host,
                                             String path,
                                             TEntry entry,
                                             List<KeyValuePair<String, String>> headers,
                                             @NotNull Class<TResult> resType);

    /**
     * POST JSON, 将响应解析为指定泛型类型
     */
    <TEntry, TResult> Optional<TResult> jsonGeneric(@NotNull String host,
                                                    String path,
                                                    TEntry entry,
                                                    List<KeyValuePair<String, String>> headers,
                                                    @NotNull com.fasterxml.jackson.core.type.TypeReference<TResult> resTypeReference);
}
