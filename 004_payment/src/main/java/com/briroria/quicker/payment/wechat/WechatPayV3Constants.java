/*
 * Holds string constants for WeChat Pay API v3: a User-Agent, the Authorization header name and
 * scheme, response header names, the host, route paths and a default currency. Each
 * direct-merchant route has a partner twin with a "/partner" segment, used in service-provider
 * mode. The two close routes are format strings whose %s must be filled before use.
 */
package com.briroria.quicker.payment.wechat;

import okhttp3.internal.Version;

public class WechatPayV3Constants {

  /**
   * Computed once when the class loads, from JVM system properties and okhttp's own user-agent
   * string. If a property is missing, String.format inserts the text "null" in its place.
   */
  public static final String USER_AGENT = String.format("WechatPay-API-v3 (%s %s %s) Java/%s %s",
      System.getProperty("os.arch"), System.getProperty("os.name"), System.getProperty("os.version"),
      System.getProperty("java.version"), Version.userAgent());

  // 签名方式，固定为WECHATPAY2-SHA256-RSA2048
  public static final String AUTH_KEY = "Authorization";
  public static final String AUTH_SCHEMA = "WECHATPAY2-SHA256-RSA2048";

  // 数据加密算法
  public static final String RESOURCE_ALGORITHM = "AEAD_AES_256_GCM";

  // 请求头
  /**
   * 请求头：请求ID
   */
  public static final String HEADER_KEY_REQUEST_ID = "Request-ID";

  /**
   * 请求头：随机串
   */
  public static final String HEADER_KEY_NONCE = "Wechatpay-Nonce";

  /**
   * 请求头：微信平台证书序列号
   */
  public static final String HEADER_KEY_SERIAL = "Wechatpay-Serial";

  /**
   * 请求头：时间戳
   */
  public static final String HEADER_KEY_TIMESTAMP = "Wechatpay-Timestamp";

  /**
   * 请求头：数字签名
   */
  public static final String HEADER_KEY_SIGNATURE = "Wechatpay-Signature";

  // 请求Host、Route相关
  public static final String HOST = "https://api.mch.weixin.qq.com";
  public static final String ROURE_CERTS = "/v3/certificates";
  public static final String ROUTE_QUERY_TRANSACTION = "/v3/pay/transactions/id";
  /**
   * Partner twin of ROUTE_QUERY_TRANSACTION. The same direct/partner pairing holds for each route
   * below, except ROUTE_PROFIT_SHARING.
   */
  public static final String ROUTE_SERVICE_QUERY_TRANSACTION = "/v3/pay/partner/transactions/id";
  public static final String ROUTE_QUERY_ORDER = "/v3/pay/transactions/out-trade-no";
  public static final String ROUTE_SERVICE_QUERY_ORDER = "/v3/pay/partner/transactions/out-trade-no";
  public static final String ROUTE_APP_PAY = "/v3/pay/transactions/app";
  public static final String ROUTE_SERVICE_APP_PAY = "/v3/pay/partner/transactions/app";
  public static final String ROUTE_JSAPI_PAY = "/v3/pay/transactions/jsapi";
  public static final String ROUTE_SERVICE_JSAPI_PAY = "/v3/pay/partner/transactions/jsapi";
  public static final String ROUTE_NATIVE_PAY = "/v3/pay/transactions/native";
  public static final String ROUTE_SERVICE_NATIVE_PAY = "/v3/pay/partner/transactions/native";
  /**
   * The placeholder takes the merchant order number. For example,
   * String.format(ROUTE_CLOSE_TRANSACTION, "A123") gives
   * "/v3/pay/transactions/out-trade-no/A123/close".
   */
  public static final String ROUTE_CLOSE_TRANSACTION = "/v3/pay/transactions/out-trade-no/%s/close";
  public static final String ROUTE_SERVICE_CLOSE_TRANSACTION = "/v3/pay/partner/transactions/out-trade-no/%s/close";
  public static final String ROUTE_PROFIT_SHARING = "/v3/ecommerce/profitsharing/orders";

  /**
   * ISO 4217 code for renminbi.
   */
  public static final String DEFAULT_CURRENCY = "CNY";
}
