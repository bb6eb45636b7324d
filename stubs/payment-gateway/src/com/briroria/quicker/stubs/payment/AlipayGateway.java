/*
 * Stand-in, not product code: Alipay's open API gateway (gateway.do) inside PaymentGateway, for
 * alipay.trade.pay, .query and .refund. It checks each request's RSA2 signature with the app public
 * key it is given, keeps trades in memory, and signs its answers with a key pair of its own, whose
 * public key is what AliPay.init receives as the Alipay public key. Like the billing service it
 * takes no money itself: a pay leaves the trade WAIT_BUYER_PAY, and only markPaid, called by the
 * tests in the buyer's place, settles it.
 */
package com.briroria.quicker.stubs.payment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AlipayGateway implements HttpHandler {

    private final String appId;
    private final PublicKey appKey;
    private final KeyPair keys;
    private final Map<String, Trade> trades = new TreeMap<>();
    private final AtomicLong sequence = new AtomicLong();

    /**
     * @param appId        the app that may call
     * @param appPublicKey its public key (Base64 X.509), which checks the request signatures
     */
    public AlipayGateway(String appId, String appPublicKey) throws GeneralSecurityException {
        this.appId = appId;
        this.appKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(appPublicKey)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keys = generator.generateKeyPair();
    }

    /**
     * The gateway's public key (Base64 X.509): the Alipay public key the app is given.
     */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /**
     * Settles the trade as the buyer's payment would, and answers the asynchronous notification
     * Alipay then posts to the notify_url, signed with the gateway key (sign_type left out).
     */
    public synchronized Map<String, String> markPaid(String outTradeNo) {
        Trade trade = trades.get(outTradeNo);
        trade.status = "TRADE_SUCCESS";
        Map<String, String> notify = new TreeMap<>();
        notify.put("notify_time", now());
        notify.put("notify_type", "trade_status_sync");
        notify.put("notify_id", UUID.randomUUID().toString().replace("-", ""));
        notify.put("app_id", appId);
        notify.put("charset", "UTF-8");
        notify.put("version", "1.0");
        notify.put("trade_no", trade.tradeNo);
        notify.put("out_trade_no", outTradeNo);
        notify.put("trade_status", trade.status);
        notify.put("total_amount", trade.total.toPlainString());
        notify.put("gmt_payment", now());
        notify.put("sign", sign(content(notify)));
        notify.put("sign_type", "RSA2");
        return notify;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(PaymentGateway.read(exchange), params);
        String method = params.getOrDefault("method", "");
        String node = method.isEmpty() ? "error_response" : method.replace('.', '_') + "_response";
        // the answer's signature covers the exact text of its response node
        String content = JSON.toJSONString(answer(method, params));
        PaymentGateway.reply(exchange, "application/json;charset=UTF-8",
                "{\"" + node + "\":" + content + ",\"sign\":\"" + sign(content) + "\"}");
    }

    private synchronized Map<String, Object> answer(String method, Map<String, String> params) {
        if (!appId.equals(params.get("app_id"))) {
            return error("40002", "Invalid Arguments", "isv.invalid-app-id", "无效的AppID参数");
        }
        if (!"RSA2".equals(params.get("sign_type")) || !verify(params)) {
            return error("40002", "Invalid Arguments", "isv.invalid-signature", "验签出错");
        }
        JSONObject biz = JSON.parseObject(params.getOrDefault("biz_content", "{}"));
        switch (method) {
            case "alipay.trade.pay":
                return pay(biz);
            case "alipay.trade.query":
                return query(biz);
            case "alipay.trade.refund":
                return refund(biz);
            default:
                return error("40002", "Invalid Arguments", "isv.invalid-method", "不存在的方法名");
        }
    }

    private Map<String, Object> pay(JSONObject biz) {
        BigDecimal amount = biz.getBigDecimal("total_amount");
        if (Stream.of("out_trade_no", "scene", "auth_code", "subject").anyMatch(key -> isEmpty(biz.getString(key)))
                || amount == null || amount.signum() <= 0) {
            return fail("ACQ.INVALID_PARAMETER", "参数无效");
        }
        String outTradeNo = biz.getString("out_trade_no");
        if (trades.containsKey(outTradeNo)) {
            return fail("ACQ.CONTEXT_INCONSISTENT", "交易信息被篡改");
        }
        String tradeNo = new SimpleDateFormat("yyyyMMdd").format(new Date())
                + String.format("%020d", sequence.incrementAndGet());
        Trade trade = new Trade(outTradeNo, tradeNo, amount);
        trades.put(outTradeNo, trade);
        // the buyer has yet to confirm on the phone
        return result("10003", "order success pay inprocess", trade);
    }

    private Map<String, Object> query(JSONObject biz) {
        Trade trade = find(biz);
        if (trade == null) {
            return fail("ACQ.TRADE_NOT_EXIST", "交易不存在");
        }
        Map<String, Object> result = result("10000", "Success", trade);
        result.put("trade_status", trade.status);
        return result;
    }

    private Map<String, Object> refund(JSONObject biz) {
        Trade trade = find(biz);
        if (trade == null) {
            return fail("ACQ.TRADE_NOT_EXIST", "交易不存在");
        }
        if (!"TRADE_SUCCESS".equals(trade.status)) {
            return fail("ACQ.TRADE_STATUS_ERROR", "交易状态不合法");
        }
        BigDecimal amount = biz.getBigDecimal("refund_amount");
        if (amount == null || amount.signum() <= 0 || trade.refunded.add(amount).compareTo(trade.total) > 0) {
            return fail("ACQ.REFUND_AMT_NOT_EQUAL_TOTAL", "退款金额超限");
        }
        trade.refunded = trade.refunded.add(amount);
        if (trade.refunded.compareTo(trade.total) == 0) {
            trade.status = "TRADE_CLOSED";
        }
        Map<String, Object> result = result("10000", "Success", trade);
        result.put("fund_change", "Y");
        result.put("refund_fee", trade.refunded.toPlainString());
        return result;
    }

    private Trade find(JSONObject biz) {
        return trades.values().stream()
                .filter(t -> t.outTradeNo.equals(biz.getString("out_trade_no")) || t.tradeNo.equals(biz.getString("trade_no")))
                .findFirst().orElse(null);
    }

    private static Map<String, Object> result(String code, String msg, Trade trade) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("trade_no", trade.tradeNo);
        result.put("out_trade_no", trade.outTradeNo);
        result.put("total_amount", trade.total.toPlainString());
        return result;
    }

    private static Map<String, Object> fail(String subCode, String subMsg) {
        return error("40004", "Business Failed", subCode, subMsg);
    }

    private static Map<String, Object> error(String code, String msg, String subCode, String subMsg) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        result.put("sub_code", subCode);
        result.put("sub_msg", subMsg);
        return result;
    }

    /**
     * The signed text: the non-empty parameters but sign, sorted by name, as k=v joined by &amp;.
     */
    private static String content(Map<String, String> params) {
        return new TreeMap<>(params).entrySet().stream()
                .filter(e -> !"sign".equals(e.getKey()) && !isEmpty(e.getValue()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining("&"));
    }

    private boolean verify(Map<String, String> params) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(appKey);
            signature.update(content(params).getBytes(StandardCharsets.UTF_8));
            return !isEmpty(params.get("sign")) && signature.verify(Base64.getDecoder().decode(params.get("sign")));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private String sign(String content) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void decode(String raw, Map<String, String> params) {
        if (isEmpty(raw)) {
            return;
        }
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static class Trade {
        final String outTradeNo;
        final String tradeNo;
        final BigDecimal total;
        BigDecimal refunded = BigDecimal.ZERO;
        String status = "WAIT_BUYER_PAY";

        Trade(String outTradeNo, String tradeNo, BigDecimal total) {
            this.outTradeNo = outTradeNo;
            this.tradeNo = tradeNo;
            this.total = total;
        }
    }
}
