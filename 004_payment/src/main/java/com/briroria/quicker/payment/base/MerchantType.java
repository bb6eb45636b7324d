package com.briroria.quicker.payment.base;

/**
 * 商户类型
 */
public enum MerchantType {

    /**
     * 普通商户
     */
    Merchant,

    /**
     * 服务商
     */
    Service
}
