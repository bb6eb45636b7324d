/*
 * Request body for a profit-sharing call: the paying app and sub-merchant, the WeChat transaction,
 * the merchant's sharing order number, the receiver list and a finish flag. The Bean Validation
 * annotations do nothing by themselves; they are checked only when a validator is run on the
 * object. The receivers list carries no @Valid, so the constraints inside Receiver are checked
 * only when a Receiver is validated directly. With no @JsonProperty, the list is written under its
 * field name "receivers".
 */
package com.briroria.quicker.payment.wechat.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * 请求分账
 */
public class ProfitSharingReq {

    /**
     * 分账出资商户的公众账号ID
     */
    @JsonProperty(value = "appid")
    @NotEmpty(message = "公众账号ID不能为空")
    private String appId;

    /**
     * 分账出资的二级商户号
     */
    @JsonProperty(value = "sub_mchid")
    @NotEmpty(message = "分账出资商户号不能为空")
    private String subMchId;

    /**
     * 微信订单号
     */
    @JsonProperty(value = "transaction_id")
    @NotEmpty(message = "微信订单号不能为空")
    private String transactionId;

    /**
     * 商户分账单号
     */
    @JsonProperty(value = "out_order_no")
    @NotEmpty(message = "商户分账单号不能为空")
    private String orderNo;

    /**
     * 分账接收方列表
     */
    @NotEmpty(message = "分账接收方列表不能为空")
    private List<Receiver> receivers;

    /**
     * 是否完结该订单的分账
     */
    @JsonProperty(value = "finish")
    private boolean finish;

    /**
     * Leaves the strings and list null and finish false, so Jackson or the setters can fill the
     * object later.
     */
    public ProfitSharingReq() {
    }

    /**
     * Assigns every argument as given. The parameter annotations are enforced only if method
     * validation is active, so this constructor does no checking. It keeps the caller's list
     * reference, so later changes to that list show up here.
     */
    public ProfitSharingReq(@NotEmpty(message = "公众账号ID不能为空") String appId,
                            @NotEmpty(message = "二级商户号不能为空") String subMchId,
                            @NotEmpty(message = "微信订单号不能为空") String transactionId,
                            @NotEmpty(message = "商户分账单号不能为空") String orderNo,
                            @NotEmpty(message = "分账接收方列表不能为空") List<Receiver> receivers,
                            boolean finish) {
        this.appId = appId;
        this.subMchId = subMchId;
        this.transactionId = transactionId;
        this.orderNo = orderNo;
        this.receivers = receivers;
        this.finish = finish;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSubMchId() {
        return subMchId;
    }

    public void setSubMchId(String subMchId) {
        this.subMchId = subMchId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public List<Receiver> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<Receiver> receivers) {
        this.receivers = receivers;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /**
     * value equals the constant's own name, so Jackson's default enum output (by name) writes the
     * same string. getName returns the Chinese label, while the built-in name() still returns
     * "MERCHANT_ID" or "PERSONAL_OPENID".
     */
    public static enum ReceiverType {
        MERCHANT_ID("商户", "MERCHANT_ID"),
        PERSONAL_OPENID("个人", "PERSONAL_OPENID");

        private final String name;
        private final String value;

        private ReceiverType(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return this.name;
        }

        public String getValue() {
            return this.value;
        }
    }

    public static class Receiver {
        /**
         * 类型
         */
        @NotNull(message = "分账接收方类型不能为空")
        private ReceiverType type;

        /**
         * 分账接收方账号
         */
        @JsonProperty(value = "receiver_account")
        @NotEmpty(message = "分账接收方账号不能为空")
        private String receiverAccount;

        /**
         * 分账的金额
         */
        @Min(value = 1, message = "分账金额需大于零")
        private int amount;

        /**
         * 分账描述
         */
        @NotEmpty(message = "分账描述不能为空")
        private String description;

        /**
         * 分账个人的姓名
         */
        @JsonProperty(value = "receiver_name")
        @JsonInclude(value = JsonInclude.Include.NON_NULL)
        private String receiverName;

        public Receiver() {
        }

        /**
         * Assigns the fields without checking any of them. receiverName may be null, in which case
         * it is left out when serialized.
         */
        public Receiver(@NotEmpty(message = "分账接收方类型不能为空") ReceiverType type, @NotEmpty(message = "分账接收方账号不能为空") String receiverAccount, @Min(value = 1, message = "分账金额需大于零") int amount, @NotEmpty(message = "分账描述不能为空") String description, String receiverName) {
            this.type = type;
            this.receiverAccount = receiverAccount;
            this.amount = amount;
            this.description = description;
            this.receiverName = receiverName;
        }

        public ReceiverType getType() {
            return type;
        }

        public void setType(ReceiverType type) {
            this.type = type;
        }

        public String getReceiverAccount() {
            return receiverAccount;
        }

        public void setReceiverAccount(String receiverAccount) {
            this.receiverAccount = receiverAccount;
        }

        public int getAmount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public void setReceiverName(String receiverName) {
            this.receiverName = receiverName;
        }
    }

}
