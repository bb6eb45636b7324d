/*
 * Fixed set of REST result states, each pairing an HTTP status code with the default message
 * RestResult uses when none is given.
 */
package com.briroria.quicker.base.web;

/**
 * REST结果状态, 值与HTTP状态码对应
 */
public enum RestResultStatus {
    Success(200, "成功"),
    NoData(204, "无数据"),
    ParamError(400, "参数错误"),
    NoAuth(401, "未认证"),
    NoPermission(403, "无权限"),
    NotFound(404, "未找到"),
    NotAcceptable(406, "不允许访问"),
    /**
     * Failed is also the state RestResult falls back to for an int code that matches no entry.
     */
    Failed(500, "失败");

    /** 值 */
    private final int value;
    /** 消息 */
    private final String message;

    RestResultStatus(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
