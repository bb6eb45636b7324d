/*
 * Maps the trade state strings found in payment responses to constants, each with a display name.
 * parse turns text into a constant case-insensitively, and the String overload of equals compares
 * one constant against raw text.
 */
package com.briroria.quicker.payment.wechat;

import com.briroria.quicker.utils.StringUtils;

public enum TradeState {
    Success("支付成功", "SUCCESS"),
    Refund("转入退款", "REFUND"),
    NotPay("未支付", "NOTPAY"),
    Closed("已关闭", "CLOSED"),
    Revoked("已撤销", "REVOKED"),
    UserPaying("用户支付中", "USERPAYING"),
    PayError("支付失败", "PAYERROR");

    private final String name;
    private final String value;

    TradeState(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * This overloads Object.equals for String arguments. A null value gives false, because
     * equalsIgnoreCase returns false for null.
     */
    public boolean equals(String value) {
        return this.value.equalsIgnoreCase(value);
    }

    /**
     * Matching ignores case, so "userpaying" gives UserPaying. Blank or unknown text returns null
     * rather than a default constant, so callers must check for null.
     */
    public static TradeState parse(String value) {
        if (StringUtils.isNotBlank(value)) {
            if (Success.value.equalsIgnoreCase(value)) {
                return Success;
            }
            if (Refund.value.equalsIgnoreCase(value)) {
                return Refund;
            }
            if (NotPay.value.equalsIgnoreCase(value)) {
                return NotPay;
            }
            if (Closed.value.equalsIgnoreCase(value)) {
                return Closed;
            }
            if (Revoked.value.equalsIgnoreCase(value)) {
                return Revoked;
            }
            if (UserPaying.value.equalsIgnoreCase(value)) {
                return UserPaying;
            }
            if (PayError.value.equalsIgnoreCase(value)) {
                return PayError;
            }
        }
        return null;
    }
}
