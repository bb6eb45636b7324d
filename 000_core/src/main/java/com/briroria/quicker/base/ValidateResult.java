/*
 * Wraps a list of (field, message) validation errors, where an empty list means the check passed.
 */
package com.briroria.quicker.base;

import java.util.Collections;
import java.util.List;

/**
 * 校验结果
 */
public class ValidateResult {
    /** 校验错误(字段, 消息)列表 */
    private final List<KeyValuePair<String, String>> messages;

    /**
     * 构造
     *
     * @param messages 校验错误列表, 为空表示校验通过
     */
    public ValidateResult(List<KeyValuePair<String, String>> messages) {
        // A null list is replaced by an immutable empty list, so isValidated then returns true and
        // getMessages never returns null.
        this.messages = messages == null ? Collections.emptyList() : messages;
    }

    /**
     * 是否校验通过
     *
     * @return 无校验错误时为true
     */
    public boolean isValidated() {
        return messages.isEmpty();
    }

    public List<KeyValuePair<String, String>> getMessages() {
        return messages;
    }
}
