/*
 * Holds the request fields for a face-to-face payment call, each tied to a JSON key through
 * fastjson's JSONField name, with ordinal fixing the order of the numbered keys when the object is
 * serialized. Every constructor presets the product code to "FACE_TO_FACE_PAYMENT" and the timeout
 * to "90m". The two argument-taking constructors also fill the scene, auth code, trade number,
 * subject and body. The amount is rounded half-up to AliPayConfig.Scale by both of those
 * constructors and by setTotalAmount. Regex rules from Validation and the javax Min bound sit on
 * the fields for whatever code checks them.
 */
package com.briroria.quicker.payment.ali.params;

import com.alibaba.fastjson.annotation.JSONField;
import com.briroria.quicker.base.Validation;
import com.briroria.quicker.payment.ali.AliPayConfig;
import com.briroria.quicker.payment.ali.AliPayScene;

import java.math.BigDecimal;

import javax.validation.constraints.Min;

public class PayParam {
    /**
     * Fields without an ordinal keep fastjson's default of 0, so when serialized they sort ahead
     * of the numbered keys.
     */
    @JSONField(name = "advance_payment_type")
    private String advancePaymentType;
    @JSONField(name = "auth_code", ordinal = 3)
    @Validation(regex = "^(25|26|27|28|29|30)\\d{16,24}$")
    private String authCode;
    @JSONField(name = "auth_confirm_mode")
    private String authConfirmMode;
    @JSONField(name = "body", ordinal = 11)
    @Validation(require = false, regex = "^[\\S]{0,128}$")
    private String body;
    @JSONField(name = "buyer_id", ordinal = 6)
    private String buyerId;
    @JSONField(name = "discountable_amount")
    private String discountableAmount;
    @JSONField(name = "operator_id", ordinal = 13)
    @Validation(require = false, regex = "^[\\S]{0,28}$")
    private String operatorId;
    @JSONField(name = "out_trade_no", ordinal = 1)
    @Validation(regex = "^[\\S]{8,64}$")
    private String outTradeNo;
    @JSONField(name = "product_code", ordinal = 4)
    private String productCode;
    @JSONField(name = "scene", ordinal = 2)
    @Validation(regex = "^(bar_code|wave_code)$")
    private String scene;
    @JSONField(name = "seller_id", ordinal = 7)
    private String sellerId;
    @JSONField(name = "settle_currency", ordinal = 10)
    private String settleCurrency;
    @JSONField(name = "store_id", ordinal = 14)
    @Validation(require = false, regex = "^[\\S]{0,32}$")
    private String storeId;
    @JSONField(name = "subject", ordinal = 5)
    @Validation(regex = "^[\\S]{0,256}$")
    private String subject;
    @JSONField(name = "terminal_id", ordinal = 15)
    @Validation(require = false, regex = "^[\\S]{0,32}$")
    private String terminalId;
    @JSONField(name = "terminal_params")
    private String terminalParams;
    @JSONField(name = "timeout_express", ordinal = 16)
    private String timeoutExpress;
    @JSONField(name = "total_amount", ordinal = 8)
    @Min(0)
    private BigDecimal totalAmount;
    @JSONField(name = "trans_currency", ordinal = 9)
    private String transCurrency;
    @JSONField(name = "undiscountable_amount")
    private String undiscountableAmount;

    /**
     * Only the product code and timeout are set here, so scene, amount and the other fields stay
     * null until their setters run.
     */
    public PayParam() {
        productCode = "FACE_TO_FACE_PAYMENT";
        timeoutExpress = "90m";
    }

    /**
     * The scene is fixed to the code of AliPayScene.QRCode. A null amount throws a
     * NullPointerException at setScale. With a scale of 2, an amount of 12.345 is stored as 12.35.
     */
    public PayParam(String authCode, String outTradeNo, BigDecimal amount, String subject, String body) {
        this.scene = AliPayScene.QRCode.getCode();
        this.authCode = authCode;
        this.outTradeNo = outTradeNo;
        this.totalAmount = amount.setScale(AliPayConfig.Scale, BigDecimal.ROUND_HALF_UP);
        this.subject = subject;
        this.body = body;
        this.productCode = "FACE_TO_FACE_PAYMENT";
        this.timeoutExpress = "90m";
    }

    /**
     * Same as the constructor above, except that the scene comes from the caller; a null scene or
     * a null amount throws a NullPointerException.
     */
    public PayParam(AliPayScene scene, String authCode, String outTradeNo, BigDecimal amount, String subject, String body) {
        this.scene = scene.getCode();
        this.authCode = authCode;
        this.outTradeNo = outTradeNo;
        this.totalAmount = amount.setScale(AliPayConfig.Scale, BigDecimal.ROUND_HALF_UP);
        this.subject = subject;
        this.body = body;
        this.productCode = "FACE_TO_FACE_PAYMENT";
        this.timeoutExpress = "90m";
    }

    public String getAdvancePaymentType() {
        return advancePaymentType;
    }

    public void setAdvancePaymentType(String advancePaymentType) {
        this.advancePaymentType = advancePaymentType;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthConfirmMode() {
        return authConfirmMode;
    }

    public void setAuthConfirmMode(String authConfirmMode) {
        this.authConfirmMode = authConfirmMode;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBuyerId() {
        return buyerId;
    }

    public void setBuyerId(String buyerId) {
        this.buyerId = buyerId;
    }

    public String getDiscountableAmount() {
        return discountableAmount;
    }

    public void setDiscountableAmount(String discountableAmount) {
        this.discountableAmount = discountableAmount;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSellerId() {
        return sellerId;
    }

    public void setSellerId(String sellerId) {
        this.sellerId = sellerId;
    }

    public String getSettleCurrency() {
        return settleCurrency;
    }

    public void setSettleCurrency(String settleCurrency) {
        this.settleCurrency = settleCurrency;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalParams() {
        return terminalParams;
    }

    public void setTerminalParams(String terminalParams) {
        this.terminalParams = terminalParams;
    }

    public String getTimeoutExpress() {
        return timeoutExpress;
    }

    public void setTimeoutExpress(String timeoutExpress) {
        this.timeoutExpress = timeoutExpress;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * The amount is rounded the same way as in the constructors, so a value set here matches one
     * passed at construction; a null argument throws rather than clearing the field.
     */
    public void setTotalAmount(BigDecimal amount) {
        this.totalAmount = amount.setScale(AliPayConfig.Scale, BigDecimal.ROUND_HALF_UP);
    }

    public String getTransCurrency() {
        return transCurrency;
    }

    public void setTransCurrency(String transCurrency) {
        this.transCurrency = transCurrency;
    }

    public String getUndiscountableAmount() {
        return undiscountableAmount;
    }

    public void setUndiscountableAmount(String undiscountableAmount) {
        this.undiscountableAmount = undiscountableAmount;
    }
}
