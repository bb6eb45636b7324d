/*
 * Jackson fills the four private fields directly from the JSON keys named in @JsonProperty, since
 * there are no setters. A key missing from the JSON leaves its field null, and the getters only
 * read the fields.
 */
package com.briroria.quicker.payment.wechat.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 加密数据（v3接口的encrypt_certificate、resource），算法见WechatPayV3Constants.RESOURCE_ALGORITHM
 */
public class ResourceEntry {

    // 加密算法
    @JsonProperty(value = "algorithm")
    private String algorithm;

    // 随机串
    @JsonProperty(value = "nonce")
    private String nonce;

    // 附加数据
    @JsonProperty(value = "associated_data")
    private String associatedData;

    // Base64编码的密文
    @JsonProperty(value = "ciphertext")
    private String ciphertext;

    public String getAlgorithm() {
        return algorithm;
    }

    public String getNonce() {
        return nonce;
    }

    public String getAssociatedData() {
        return associatedData;
    }

    public String getCiphertext() {
        return ciphertext;
    }
}
