/*
 * Kinds of payment request, each with a display name that log messages use.
 */
package com.briroria.quicker.payment.base;

/**
 * 支付处理类型
 */
public enum PayAction {

    QRPay("付款码支付"),
    QueryOrder("查询订单"),
    Refund("申请退款"),
    QueryRefund("查询退款");

    private final String name;

    PayAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
