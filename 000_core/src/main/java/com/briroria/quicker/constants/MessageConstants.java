package com.briroria.quicker.constants;

import com.briroria.quicker.base.KeyValuePair;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 处理消息
 */
public class MessageConstants {

    /**
     * 参数错误消息
     *
     * @param action 处理名称
     * @param msg    错误内容
     * @return 消息
     */
    public static String paramError(String action, String msg) {
        return String.format("%s, 参数错误: %s", action, msg);
    }

    /**
     * 参数错误消息
     *
     * @param action 处理名称
     * @param errors 字段错误(字段, 消息)列表, 可为NULL
     * @return 消息
     */
    public static String paramError(String action, List<KeyValuePair<String, String>> errors) {
        return paramError(action, errors == null ? "" : errors.stream()
                .map(error -> String.format("%s %s", error.getKey(), error.getValue()))
                .collect(Collectors.joining("; ")));
    }

    /**
     * 处理错误消息
     *
     * @param action 处理名称
     * @param msg    错误内容
     * @return 消息
     */
    public static String processError(String action, String msg) {
        return String.format("%s, 处理错误: %s", action, msg);
    }

    /**
     * 处理异常消息
     *
     * @param action 处理名称
     * @return 消息
     */
    public static String processException(String action) {
        return String.format("%s, 处理异常", action);
    }

    /**
     * 处理异常消息
     *
     * @param action 处理名称
     * @param msg    异常内容
     * @return 消息
     */
    public static String processException(String action, String msg) {
        return String.format("%s, 处理异常: %s", action, msg);
    }
}
