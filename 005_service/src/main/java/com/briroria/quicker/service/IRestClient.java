package com.briroria.quicker.service;

import com.alibaba.fastjson.TypeReference;
import com.briroria.quicker.base.KeyValuePair;

import java.util.List;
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

}
