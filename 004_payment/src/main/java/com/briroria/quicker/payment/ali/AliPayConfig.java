package com.briroria.quicker.payment.ali;

import com.briroria.quicker.base.OuterEnv;

/**
 * 支付宝配置
 *
 */
public class AliPayConfig {

    /**
     * 在线网关
     */
    public static final String Gateway_Online = "https://openapi.alipay.com/gateway.do";

    /**
     * 沙盒环境网关
     */
    public static final String Gateway_Sandbox = "https://openapi.alipaydev.com/gateway.do";

    /**
     * 计算精度 2位
     */
    public static final int Scale = 2;

    /**
     * 支付超时 90分钟
     */
    public static final String DefaultTimeout_Pay = "90m";

    public static final String AdvancePaymentType = "ENJOY_PAY_V2";

    /**
     * 支付产品码
     */
    public static final String Product_Code_F2F_Pay = "FACE_TO_FACE_PAYMENT";


    /**
     * 交易完成
     */
    public static final String STATUS_TRADE_SUCCESS = "TRADE_SUCCESS";

    /**
     * APP ID
     */
    String AppId;

    /**
     * 开发者私钥
     */
    String PrivateKey;

    /**
     * 支付宝公钥
     */
    String PublicKey;

    /**
     * 支付宝服务环境
     */
    OuterEnv AliPayEnv;

    /**
     * 默认构造函数
     */
    AliPayConfig() {
    }

    /**
     * 构造函数
     * <p/>
     * 默认使用正式联调环境
     *
     * @param appId      APP ID
     * @param privateKey 开发者私钥
     * @param publicKey  支付宝公钥
     */
    AliPayConfig(String appId, String privateKey, String publicKey) {
        // Defaults to the online environment, the same default AliPay.init applies.
        this(appId, privateKey, publicKey, OuterEnv.Online);
    }

    /**
     * 构造函数
     *
     * @param appId      APP ID
     * @param privateKey 开发者私钥
     * @param publicKey  支付宝公钥
     * @param aliPayEnv  支付宝服务环境
     */
    AliPayConfig(String appId, String privateKey, String publicKey, OuterEnv aliPayEnv) {
        // Values are stored as given, without the checks AliPay.init performs.
        AppId = appId;
        PrivateKey = privateKey;
        PublicKey = publicKey;
        AliPayEnv = aliPayEnv;
    }

    /**
     * 获取网关地址
     *
     * @return 网关地址
     */
    public String getGateway() {
        // Only OuterEnv.Sandbox selects the sandbox gateway. Online, any other value, and the null
        // left by the no-argument constructor all resolve to the online gateway.
        return OuterEnv.Sandbox == AliPayEnv
                ? Gateway_Sandbox
                : Gateway_Online;
    }

}
