/*
 * Response envelope holding a status, a message and data. Every public constructor with arguments
 * funnels into the private three-argument one. Those without a message take the status's default
 * message, and those taking an int code first map it to a RestResultStatus.
 */
package com.briroria.quicker.domain.web;

import com.briroria.quicker.base.web.RestResultStatus;

import java.util.Arrays;

/**
 * REST结果
 *
 * @param <T> 数据类型
 */
public class RestResult<T> {
    /** 状态 */
    private RestResultStatus status;
    /** 消息 */
    private String message;
    /** 数据 */
    private T data;

    public RestResult() {
    }

    /**
     * The status must not be null, because its default message is read here.
     */
    public RestResult(RestResultStatus status) {
        this(status, status.getMessage(), null);
    }

    public RestResult(RestResultStatus status, String message) {
        this(status, message, null);
    }

    public RestResult(RestResultStatus status, T data) {
        this(status, status.getMessage(), data);
    }

    public RestResult(int status, String message) {
        this(valueOf(status), message, null);
    }

    public RestResult(int status, T data) {
        // valueOf runs twice, once for the status and once for its message, and both calls give
        // the same result.
        this(valueOf(status), valueOf(status).getMessage(), data);
    }

    public RestResult(int status, String message, T data) {
        this(valueOf(status), message, data);
    }

    private RestResult(RestResultStatus status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    /** 状态值对应的状态, 未知值视为Failed */
    private static RestResultStatus valueOf(int value) {
        // Linear search over the eight statuses: 204 gives NoData, while 302 matches none and
        // falls back to Failed.
        return Arrays.stream(RestResultStatus.values())
                .filter(status -> status.getValue() == value)
                .findFirst()
                .orElse(RestResultStatus.Failed);
    }

    public RestResultStatus getStatus() {
        return status;
    }

    public void setStatus(RestResultStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
