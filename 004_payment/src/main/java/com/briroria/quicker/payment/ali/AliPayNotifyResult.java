/*
 * Immutable result of checking an Alipay notification: whether it succeeded, the trade status code
 * and a message.
 */
package com.briroria.quicker.payment.ali;

/**
 * 支付宝回调验证结果
 */
public class AliPayNotifyResult {

    /**
     * 是否支付成功
     */
    private final boolean success;
    /**
     * 交易状态码（trade_status），验签失败时为空
     */
    private final String code;
    /**
     * 结果说明
     */
    private final String message;

    /**
     * Leaves code null, for results that carry no trade status.
     */
    public AliPayNotifyResult(boolean success, String message) {
        this(success, null, message);
    }

    public AliPayNotifyResult(boolean success, String code, String message) {
        this.success = success;
        this.code = code;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
