/*
 * Immutable outcome of a processing step: a success flag, an optional message and optional data of
 * type T, all set once and never changed.
 */
package com.briroria.quicker.base;

/**
 * 处理结果
 *
 * @param <T> 结果数据类型
 */
public class ProcessResult<T> {
    /** 是否成功 */
    private final boolean success;
    /** 消息 */
    private final String message;
    /** 结果数据 */
    private final T data;

    /**
     * The message and data stay null; both shorter constructors delegate to the three-argument
     * one.
     */
    public ProcessResult(boolean success) {
        this(success, null, null);
    }

    public ProcessResult(boolean success, T data) {
        this(success, null, data);
    }

    public ProcessResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
