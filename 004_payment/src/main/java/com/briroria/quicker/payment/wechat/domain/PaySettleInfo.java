/*
 * Carries the two settlement flags, serialized as the JSON booleans profit_sharing and
 * subsidy_amount. Both fields are primitive, so a missing key reads as false and both keys are
 * always written out.
 */
package com.briroria.quicker.payment.wechat.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PaySettleInfo {

    /**
     * 订单金额是否需要分帐
     * (boolean，是否分账，true：需要分账 false：不需要分账）
     */
    @JsonProperty("profit_sharing")
    private boolean profitSharing;
    /**
     * 是否补差
     */
    @JsonProperty("subsidy_amount")
    private boolean subsidyAmount;

    public boolean isProfitSharing() {
        return profitSharing;
    }

    public void setProfitSharing(boolean profitSharing) {
        this.profitSharing = profitSharing;
    }

    public boolean isSubsidyAmount() {
        return subsidyAmount;
    }

    public void setSubsidyAmount(boolean subsidyAmount) {
        this.subsidyAmount = subsidyAmount;
    }
}
