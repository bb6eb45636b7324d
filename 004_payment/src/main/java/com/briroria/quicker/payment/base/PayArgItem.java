/*
 * Immutable description of one request argument: its key, whether it is required, an optional
 * group, and the pattern a given value must match in full, as checkParams applies it.
 */
package com.briroria.quicker.payment.base;

/**
 * 支付参数项：参数名、是否必需、所属组（组内任一参数即满足必需）及取值格式（正则表达式）
 */
public class PayArgItem {

    private final String key;
    private final boolean required;
    private final String group;
    private final String regex;

    /**
     * No group here, so a required item built this way is satisfied only by its own value.
     */
    public PayArgItem(String key, boolean required, String regex) {
        this(key, required, null, regex);
    }

    public PayArgItem(String key, boolean required, String group, String regex) {
        this.key = key;
        this.required = required;
        this.group = group;
        this.regex = regex;
    }

    public String getKey() {
        return key;
    }

    public boolean isRequired() {
        return required;
    }

    public String getGroup() {
        return group;
    }

    public String getRegex() {
        return regex;
    }
}
