/*
 * Defines the endpoint URLs, HTTP timeouts, request and response parameter names and the success
 * code for the non-v3 WeChat Pay calls. It also builds five parameter-rule lists of PayArgItem,
 * one for each request kind. Each entry gives a parameter name, a required flag and an anchored
 * regex the value must match. The lists are built once in the static initializer when the class
 * loads. They are package-private, so only classes in this package can read them. Arrays.asList
 * makes them fixed-size, but entries can still be replaced with set().
 */
package com.briroria.quicker.payment.wechat;

import com.briroria.quicker.payment.base.PayArgItem;

import java.util.Arrays;
import java.util.List;

/**
 * 微信支付接口常量，支付参数的必要性及取值的格式（正则表达式）
 */
public class WechatPayConstants {

  /**
   * 微信支付接口地址：提交付款码支付
   */
  public static final String URL_PAY = "https://api.mch.weixin.qq.com/pay/micropay";
  /**
   * 微信支付接口地址：查询订单
   */
  public static final String URL_QUERYORDER = "https://api.mch.weixin.qq.com/pay/orderquery";
  /**
   * 微信支付接口地址：申请退款
   */
  public static final String URL_REFUND = "https://api.mch.weixin.qq.com/secapi/pay/refund";
  /**
   * 微信支付接口地址：退款查询
   */
  public static final String URL_QUERY_REFUND = "https://api.mch.weixin.qq.com/pay/refundquery";

  /**
   * http请求连接超时时间
   */
  public static final int TIMEOUT_CONN = 6_000;
  /**
   * http请求读取超时时间
   */
  public static final int TIMEOUT_READ = 8_000;

  /**
   * 签名密钥（secret）的参数名
   */
  public static final String KEY_SECRET = "key";

  /**
   * 签名的参数名
   */
  public static final String KEY_SIGN = "sign";
  /**
   * 签名算法方式的参数名
   */
  public static final String KEY_SIGN_TYPE = "sign_type";
  /**
   * 微信商户号的参数名
   */
  public static final String KEY_MCH_ID = "mch_id";

  /**
   * 分账标志
   */
  public static final String KEY_PROFIT_SHARING = "profit_sharing";

  /**
   * 微信支付订单号的参数名
   */
  public static final String KEY_TRANSACTION_ID = "transaction_id";

  /**
   * 返回状态码
   */
  public static final String KEY_RETURN_CODE = "return_code";
  /**
   * 返回信息
   */
  public static final String KEY_RETURN_MSG = "return_msg";
  /**
   * 业务结果
   */
  public static final String KEY_RESULT_CODE = "result_code";
  /**
   * 错误代码
   */
  public static final String KEY_ERR_CODE = "err_code";
  /**
   * 错误代码描述
   */
  public static final String KEY_ERR_CODE_DES = "err_code_des";
  /**
   * 交易状态
   */
  public static final String KEY_TRADE_STATE = "trade_state";
  /**
   * 交易类型
   */
  public static final String KEY_TRADE_TYPE = "trade_type";

  /**
   * 成功码
   */
  public static final String CODE_SUCCESS = "SUCCESS";

  /**
   * Rules for a direct merchant barcode payment. auth_code must be 18 digits starting with 10 to
   * 15, so "134567890123456789" passes. total_fee accepts 1 to 999999999 with no leading zero, so
   * "100" passes and "0100" or "0" fail. Here out_trade_no needs 8 to 32 characters.
   */
  static final List<PayArgItem> ARG_ITEMS_PAY;
  /**
   * Same rules as ARG_ITEMS_PAY plus a required sub_mch_id. The other difference is that
   * out_trade_no may be 0 to 32 characters rather than 8 to 32.
   */
  static final List<PayArgItem> ARG_ITEMS_SERVICE_PAY;
  /**
   * Order query for service-provider mode, which identifies the order only by transaction_id. Here
   * sub_appid is the one optional entry.
   */
  static final List<PayArgItem> ARG_ITEMS_SERVICE_QUERYORDER;
  /**
   * Refund rules for service-provider mode. out_trade_no and out_refund_no also accept '@'.
   * refund_fee has the same 1 to 999999999 range as total_fee. Nothing here compares the two
   * amounts.
   */
  static final List<PayArgItem> ARG_ITEMS_SERVICE_REFUND;
  /**
   * Refund query rules. The four order identifiers use the four-argument constructor with the same
   * extra value "order_id", while the other entries use three arguments. transaction_id is capped
   * at 28 characters here, not 32. offset accepts 1 to 999.
   */
  static final List<PayArgItem> ARG_ITEMS_SERVICE_QUERY_REFUND;

  static {
    // 付款参数列表
    ARG_ITEMS_PAY = Arrays.asList(
        new PayArgItem("appid", true, "^[\\S]{0,32}$"),
        new PayArgItem("attach", false, "^[\\S]{0,127}$"),
        new PayArgItem("auth_code", true, "^(10|11|12|13|14|15)\\d{16}$"),
        new PayArgItem("body", true, "^[\\S]{0,127}$"),
        new PayArgItem("device_info", false, "^[\\d]{0,32}$"),
        new PayArgItem("mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("nonce_str", true, "^[\\S]{0,32}$"),
        new PayArgItem("out_trade_no", true, "^[\\dA-Za-z_\\-|*]{8,32}$"),
        new PayArgItem("spbill_create_ip", true, "^[\\S]{0,64}$"),
        new PayArgItem("total_fee", true, "^[1-9]\\d{0,8}$")
    );

    // 服务商付款参数列表
    ARG_ITEMS_SERVICE_PAY = Arrays.asList(
        new PayArgItem("appid", true, "^[\\S]{0,32}$"),
        new PayArgItem("attach", false, "^[\\S]{0,127}$"),
        new PayArgItem("auth_code", true, "^(10|11|12|13|14|15)\\d{16}$"),
        new PayArgItem("body", true, "^[\\S]{0,127}$"),
        new PayArgItem("device_info", false, "^[\\d]{0,32}$"),
        new PayArgItem("mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("nonce_str", true, "^[\\S]{0,32}$"),
        new PayArgItem("out_trade_no", true, "^[\\dA-Za-z_\\-|*]{0,32}$"),
        new PayArgItem("spbill_create_ip", true, "^[\\S]{0,64}$"),
        new PayArgItem("sub_mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("total_fee", true, "^[1-9]\\d{0,8}$")
    );

    // 服务商查询订单参数列表
    ARG_ITEMS_SERVICE_QUERYORDER = Arrays.asList(
        new PayArgItem("appid", true, "^[\\S]{0,32}$"),
        new PayArgItem("sub_appid", false, "^[\\S]{0,32}$"),
        new PayArgItem("mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("sub_mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("transaction_id", true, "^[\\S]{0,32}$"),
        new PayArgItem("nonce_str", true, "^[\\S]{0,32}$")
    );

    // 服务商退款参数列表
    ARG_ITEMS_SERVICE_REFUND = Arrays.asList(
        new PayArgItem("appid", true, "^[\\S]{0,32}$"),
        new PayArgItem("mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("sub_appid", false, "^[\\S]{0,32}$"),
        new PayArgItem("sub_mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("nonce_str", true, "^[\\S]{0,32}$"),
        new PayArgItem("transaction_id", true, "^[\\S]{0,32}$"),
        new PayArgItem("out_trade_no", true, "^[\\dA-Za-z_\\-|*@]{0,32}$"),
        new PayArgItem("out_refund_no", true, "^[\\dA-Za-z_\\-|*@]{0,64}$"),
        new PayArgItem("total_fee", true, "^[1-9]\\d{0,8}$"),
        new PayArgItem("refund_fee", true, "^[1-9]\\d{0,8}$"),
        new PayArgItem("refund_fee_type", false, "^[\\S]{0,8}$"),
        new PayArgItem("refund_desc", false, "^[\\S]{0,80}$"),
        new PayArgItem("refund_account", false, "^[\\S]{0,80}$"),
        new PayArgItem("notify_url", false, "^[\\S]{0,256}$")
    );

    // 服务商退款查询参数列表
    ARG_ITEMS_SERVICE_QUERY_REFUND = Arrays.asList(
        new PayArgItem("appid", true, "^[\\S]{0,32}$"),
        new PayArgItem("mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("sub_appid", false, "^[\\S]{0,32}$"),
        new PayArgItem("sub_mch_id", true, "^[\\d]{0,32}$"),
        new PayArgItem("nonce_str", true, "^[\\S]{0,32}$"),
        new PayArgItem("transaction_id", true, "order_id", "^[\\S]{0,28}$"),
        new PayArgItem("out_trade_no", true, "order_id", "^[\\dA-Za-z_\\-|*@]{0,32}$"),
        new PayArgItem("out_refund_no", true, "order_id", "^[\\dA-Za-z_\\-|*@]{0,64}$"),
        new PayArgItem("refund_id", true, "order_id", "^[\\S]{0,32}$"),
        new PayArgItem("offset", false, "^[1-9]\\d{0,2}$")
    );
  }
}
