/*
 * Helpers for one WeChat Pay v2 request. getProcessUrl and getProcessArgItems pick the endpoint
 * and the argument definitions for an action, and checkParams validates the caller's key-value
 * arguments against those definitions. request then posts the XML over HTTPS, using a client
 * certificate when isProcessNeedCert says so, with a password from getCertPassword. The lookups
 * give null for unsupported cases and request gives null on failure, so callers test for null
 * instead of catching.
 */
package com.briroria.quicker.payment.wechat;

import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.payment.base.MerchantType;
import com.briroria.quicker.payment.base.PayAction;
import com.briroria.quicker.payment.base.PayArgItem;
import com.briroria.quicker.utils.StringUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信支付（v2 XML接口）处理工具：接口地址、证书、参数检查及请求发送
 */
class WechatPayUtils {
    private static final Logger logger = LoggerFactory.getLogger(WechatPayUtils.class);

    /**
     * 获取接口地址
     *
     * @param payAction 支付处理类型
     * @return 接口地址，不支持的类型为null
     */
    static String getProcessUrl(PayAction payAction) {
        // Every PayAction constant has a case, so default returns null for none of them. A null
        // payAction makes the switch throw NullPointerException.
        switch (payAction) {
            case QRPay:
                return WechatPayConstants.URL_PAY;
            case QueryOrder:
                return WechatPayConstants.URL_QUERYORDER;
            case Refund:
                return WechatPayConstants.URL_REFUND;
            case QueryRefund:
                return WechatPayConstants.URL_QUERY_REFUND;
            default:
                return null;
        }
    }

    /**
     * 是否需要商户证书：申请退款（/secapi/下的接口），普通商户与服务商相同
     *
     * @param merchantType 商户类型
     * @param payAction    支付处理类型
     * @return 是否需要证书
     */
    static boolean isProcessNeedCert(MerchantType merchantType, PayAction payAction) {
        // merchantType is not consulted: only Refund needs the certificate, for either type.
        return PayAction.Refund == payAction;
    }

    /**
     * 获取证书密码：未提供时使用商户号（微信支付证书的密码为mch_id）
     *
     * @param certPassword 证书密码
     * @param args         参数列表
     * @return 证书密码
     */
    static String getCertPassword(String certPassword, List<KeyValuePair<String, String>> args) {
        // A non-empty certPassword wins; otherwise the merchant id is looked up in args, so
        // request still gets a password when none was configured.
        return StringUtils.isNotEmpty(certPassword)
                ? certPassword
                : KeyValuePair.findValue(args, WechatPayConstants.KEY_MCH_ID);
    }

    /**
     * 获取参数列表定义
     *
     * @param merchantType 商户类型
     * @param payAction    支付处理类型
     * @return 参数列表定义，不支持的组合为null
     */
    static List<PayArgItem> getProcessArgItems(MerchantType merchantType, PayAction payAction) {
        // An ordinary merchant supports only QRPay and gets null for every other action; a service
        // provider has a list for each of the four actions.
        if (MerchantType.Merchant == merchantType) {
            return PayAction.QRPay == payAction ? WechatPayConstants.ARG_ITEMS_PAY : null;
        }
        switch (payAction) {
            case QRPay:
                return WechatPayConstants.ARG_ITEMS_SERVICE_PAY;
            case QueryOrder:
                return WechatPayConstants.ARG_ITEMS_SERVICE_QUERYORDER;
            case Refund:
                return WechatPayConstants.ARG_ITEMS_SERVICE_REFUND;
            case QueryRefund:
                return WechatPayConstants.ARG_ITEMS_SERVICE_QUERY_REFUND;
            default:
                return null;
        }
    }

    /**
     * 检查参数：必需参数均已提供（同组参数提供其一即可），已提供的参数均符合格式
     *
     * @param merchantType 商户类型
     * @param payAction    支付处理类型
     * @param items        参数列表定义
     * @param args         参数列表
     * @return 是否通过
     */
    static boolean checkParams(MerchantType merchantType, PayAction payAction, List<PayArgItem> items, List<KeyValuePair<String, String>> args) {
        // Items are checked in list order and the first failure returns false, so only that one
        // problem is logged.
        for (PayArgItem item : items) {
            String value = KeyValuePair.findValue(args, item.getKey());
            if (StringUtils.isEmpty(value)) {
                // A missing required item passes only if another item in the same non-null group
                // has a value. Example: required A and B in group g, with args holding only B. A
                // is empty but B has a value in g, so A passes. With neither given, A fails first.
                if (item.isRequired() && items.stream().noneMatch(other -> item.getGroup() != null
                        && item.getGroup().equals(other.getGroup())
                        && StringUtils.isNotEmpty(KeyValuePair.findValue(args, other.getKey())))) {
                    logger.error("{}处理, 缺少参数:{}, 商户类型:{}", payAction.getName(), item.getKey(), merchantType);
                    return false;
                }
            } else if (!value.matches(item.getRegex())) {
                logger.error("{}处理, 参数格式错误, {}:{}, 商户类型:{}", payAction.getName(), item.getKey(), value, merchantType);
                return false;
            }
        }
        return true;
    }

    /**
     * 发送HTTPS POST请求
     *
     * @param url          接口地址
     * @param xml          请求内容
     * @param connTimeout  连接超时（毫秒）
     * @param readTimeout  读取超时（毫秒）
     * @param needCert     是否使用商户证书
     * @param certPassword 证书密码
     * @param certPath     证书（PKCS12）路径
     * @return 响应内容，失败时为null
     */
    static String request(String url, String xml, int connTimeout, int readTimeout, boolean needCert, String certPassword, String certPath) {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            // The same password opens the PKCS12 file and its key. The key managers go into a TLS
            // context used only by this connection, and null trust managers keep the default trust
            // store.
            if (needCert) {
                char[] password = certPassword.toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(certPath)) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, password);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kmf.getKeyManagers(), null, null);
                conn.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            conn.setConnectTimeout(connTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw, and the catch turns that into null;
            // the body is decoded as UTF-8.
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ex) {
            // Any exception, including a null password when a certificate is needed, is logged by
            // its message only.
            logger.error("请求发送异常, url:{}, msg:{}", url, ex.getMessage());
            return null;
        }
    }
}
