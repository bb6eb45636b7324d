/*
 * Maps Alipay trade status codes from notifications to enum constants, each carrying a Chinese
 * display name.
 */
package com.briroria.quicker.payment.ali;

public enum AliPayTradeStatus {

    Closed("TRADE_CLOSED", "交易关闭"),
    Finished("TRADE_FINISHED", "交易完结"),
    Success("TRADE_SUCCESS", "支付成功"),
    WaitBuyerPay("WAIT_BUYER_PAY", "交易创建")
    ;

    private String code;
    private String name;

    private AliPayTradeStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Compares ignoring case, for example "trade_success" gives Success; an unknown code or null
     * returns null, because equalsIgnoreCase on null is false.
     */
    public static AliPayTradeStatus parse(String val) {
        if (Closed.code.equalsIgnoreCase(val)) {
            return Closed;

        } else if (Finished.code.equalsIgnoreCase(val)) {
            return Finished;

        } else if (Success.code.equalsIgnoreCase(val)) {
            return Success;

        } else if (WaitBuyerPay.code.equalsIgnoreCase(val)) {
            return WaitBuyerPay;

        }

        return null;
    }

    public String getCode(){
        return code;
    }

    public String getName() {
        return name;
    }

}
