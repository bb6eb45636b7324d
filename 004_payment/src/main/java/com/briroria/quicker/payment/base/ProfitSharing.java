/*
 * Profit-sharing flags, each constant carrying the value sent as profit_sharing.
 */
package com.briroria.quicker.payment.base;

/**
 * 分账标志，code为接口的profit_sharing取值
 */
public enum ProfitSharing {

    /**
     * 需要分账
     */
    Yes("Y");

    private final String code;

    ProfitSharing(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
