/*
 * Holds the outcome of a refund query as immutable fields: refund counts and a list of per-refund
 * details. Each detail is a RefundDetailInfo holding its refund numbers, amounts, status and
 * accounts.
 */
package com.briroria.quicker.payment.wechat.domain;

import java.util.Collections;
import java.util.List;

/**
 * 退款查询结果
 */
public class RefundInfo {

    // 退款笔数
    private final int refundCount;
    // 订单总共已发生的退款次数
    private final int totalRefundCount;
    // 退款明细
    private final List<RefundDetailInfo> refundDetails;

    /**
     * Supplies an empty, immutable list, so with this constructor getRefundDetails never returns
     * null, and adding to that list throws.
     */
    public RefundInfo(int refundCount, int totalRefundCount) {
        this(refundCount, totalRefundCount, Collections.emptyList());
    }

    /**
     * The list is stored as given, not copied, so later changes the caller makes to it show
     * through getRefundDetails; a null list stays null.
     */
    public RefundInfo(int refundCount, int totalRefundCount, List<RefundDetailInfo> refundDetails) {
        this.refundCount = refundCount;
        this.totalRefundCount = totalRefundCount;
        this.refundDetails = refundDetails;
    }

    /**
     * The two counts are stored independently of each other and of the detail list; nothing here
     * makes them agree with its size.
     */
    public int getRefundCount() {
        return refundCount;
    }

    public int getTotalRefundCount() {
        return totalRefundCount;
    }

    public List<RefundDetailInfo> getRefundDetails() {
        return refundDetails;
    }

    /**
     * 退款明细，金额单位为分
     */
    public static class RefundDetailInfo {
        // 商户退款单号
        private final String outRefundNo;
        // 微信退款单号
        private final String refundId;
        // 退款渠道
        private final String refundChannel;
        // 申请退款金额
        private final int refundFee;
        // 退款金额
        private final int settlementRefundFee;
        // 代金券退款金额
        private final int couponRefundFee;
        // 代金券退款数量
        private final int couponRefundCount;
        // 退款状态
        private final String refundStatus;
        // 退款资金来源
        private final String refundAccount;
        // 退款入账账户
        private final String refundRecvAccout;
        // 退款成功时间
        private final String refundSuccessTime;

        /**
         * Takes the eleven values in field order. The three amounts in cents and the coupon count
         * are stored without any check, so zero or negative values pass through.
         */
        public RefundDetailInfo(String outRefundNo, String refundId, String refundChannel, int refundFee,
                                int settlementRefundFee, int couponRefundFee, int couponRefundCount,
                                String refundStatus, String refundAccount, String refundRecvAccout,
                                String refundSuccessTime) {
            this.outRefundNo = outRefundNo;
            this.refundId = refundId;
            this.refundChannel = refundChannel;
            this.refundFee = refundFee;
            this.settlementRefundFee = settlementRefundFee;
            this.couponRefundFee = couponRefundFee;
            this.couponRefundCount = couponRefundCount;
            this.refundStatus = refundStatus;
            this.refundAccount = refundAccount;
            this.refundRecvAccout = refundRecvAccout;
            this.refundSuccessTime = refundSuccessTime;
        }

        public String getOutRefundNo() {
            return outRefundNo;
        }

        public String getRefundId() {
            return refundId;
        }

        public String getRefundChannel() {
            return refundChannel;
        }

        public int getRefundFee() {
            return refundFee;
        }

        public int getSettlementRefundFee() {
            return settlementRefundFee;
        }

        public int getCouponRefundFee() {
            return couponRefundFee;
        }

        public int getCouponRefundCount() {
            return couponRefundCount;
        }

        public String getRefundStatus() {
            return refundStatus;
        }

        public String getRefundAccount() {
            return refundAccount;
        }

        public String getRefundRecvAccout() {
            return refundRecvAccout;
        }

        /**
         * Kept as the string received; nothing here parses it into a time.
         */
        public String getRefundSuccessTime() {
            return refundSuccessTime;
        }
    }
}
