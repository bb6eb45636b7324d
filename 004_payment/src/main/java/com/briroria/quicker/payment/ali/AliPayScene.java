/*
 * Alipay face-to-face payment scenes, each carrying the value sent as the scene parameter.
 */
package com.briroria.quicker.payment.ali;

/**
 * 支付宝当面付场景，code为接口的scene取值
 */
public enum AliPayScene {

    /**
     * 条码支付（扫用户付款码）
     */
    QRCode("bar_code");

    private final String code;

    AliPayScene(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
