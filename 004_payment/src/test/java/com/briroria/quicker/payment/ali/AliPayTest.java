/*
 * Exercises AliPay's static API against the local gateway: paying, parameter validation, querying,
 * refunding, building a signed app order and verifying notifications. Only the first test has
 * @Order, so it runs before the others, and it is the test that calls AliPay.init. The other tests
 * rely on that shared state. Each test uses its own order number so that no two tests touch the
 * same trade.
 */
package com.briroria.quicker.payment.ali;

import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.alipay.api.response.AlipayTradePayResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.briroria.quicker.base.ProcessResult;
import com.briroria.quicker.payment.TestGateway;
import com.briroria.quicker.payment.ali.params.PayParam;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AliPayTest {

    private static PayParam param(String orderNo) {
        return new PayParam("281234567890123456", orderNo, new BigDecimal("12.5"), "coffee", null);
    }

    @Test
    @Order(1)
    void payNeedsInitThenLeavesTradeWaitingForBuyer() {
        ProcessResult<AlipayTradePayResponse> before = AliPay.pay(param("AP100001"), null);
        assertFalse(before.isSuccess());
        assertTrue(before.getMessage().contains(AliPayMessage.MESSAGE_UNINIT));

        AliPay.init(TestGateway.APP_ID,
                Base64.getEncoder().encodeToString(TestGateway.APP_KEYS.getPrivate().getEncoded()),
                TestGateway.ALIPAY.publicKey());
        ProcessResult<AlipayTradePayResponse> result = AliPay.pay(param("AP100001"), "https://shop.example/notify");
        assertTrue(result.isSuccess());
        assertEquals("10003", result.getData().getCode());
        assertEquals("AP100001", result.getData().getOutTradeNo());
        // The amount 12.5 from param comes back with two decimals, as 12.50.
        assertEquals("12.50", result.getData().getTotalAmount());
    }

    @Test
    void payRefusesInvalidParamListingTheFields() {
        ProcessResult<AlipayTradePayResponse> result = AliPay.pay(
                new PayParam("12345", "AP1", new BigDecimal("-1"), "coffee", "two words"), null);
        assertFalse(result.isSuccess());
        assertNull(result.getData());
        for (String field : Arrays.asList("authCode", "outTradeNo", "totalAmount", "body")) {
            assertTrue(result.getMessage().contains(field), field);
        }
    }

    @Test
    void queryFollowsPaymentAndRefundNeedsAmount() {
        AliPay.pay(param("AP100002"), null);
        AlipayTradeQueryResponse unpaid = AliPay.query("AP100002", null).getData();
        assertEquals("WAIT_BUYER_PAY", unpaid.getTradeStatus());
        assertFalse(AliPay.isPaySuccess(unpaid));

        TestGateway.ALIPAY.markPaid("AP100002");
        // The second query looks the trade up by the gateway's trade number rather than the order
        // number, so both ways of finding it are covered.
        AlipayTradeQueryResponse paid = AliPay.query(null, unpaid.getTradeNo()).getData();
        assertEquals("TRADE_SUCCESS", paid.getTradeStatus());
        assertTrue(AliPay.isPaySuccess(paid));

        // A zero amount is refused, while 10.004 is brought to two decimals and refunded as 10.00.
        assertFalse(AliPay.refund("AP100002", null, BigDecimal.ZERO).isSuccess());
        AlipayTradeRefundResponse refund = AliPay.refund("AP100002", null, new BigDecimal("10.004")).getData();
        assertEquals("10.00", refund.getRefundFee());
        assertEquals("Y", refund.getFundChange());
    }

    @Test
    void appPayIsSignedWithAppKeyAndNotifyIsVerified() throws Exception {
        AlipayTradeAppPayResponse app = AliPay.appPay("AP100003", new BigDecimal("8.80"), "coffee", null, null);
        // The body is a query string. Each pair is split at its first '=' only and its value
        // URL-decoded, so values that contain '=' stay whole.
        Map<String, String> order = Arrays.stream(app.getBody().split("&"))
                .map(pair -> pair.split("=", 2))
                .collect(Collectors.toMap(kv -> kv[0], kv -> URLDecoder.decode(kv[1], StandardCharsets.UTF_8)));
        assertEquals("alipay.trade.app.pay", order.get("method"));
        assertTrue(order.get("biz_content").contains("\"out_trade_no\":\"AP100003\""));
        // The order must verify with the app's own public key, which shows it was signed with the
        // private key given to init.
        assertTrue(AlipaySignature.rsaCheckV2(order, TestGateway.APP_PUBLIC_KEY, "UTF-8", "RSA2"));

        AliPay.pay(param("AP100004"), null);
        // markPaid returns the notification parameters for the paid trade. A copy is verified, so
        // the tampered map below starts from the same values.
        Map<String, String> notify = TestGateway.ALIPAY.markPaid("AP100004");
        AliPayNotifyResult verified = AliPay.verifyNotify(new HashMap<>(notify));
        assertTrue(verified.isSuccess());
        assertEquals("TRADE_SUCCESS", verified.getCode());

        Map<String, String> tampered = new HashMap<>(notify);
        // Changing one signed value must make verification fail.
        tampered.put("total_amount", "0.01");
        assertFalse(AliPay.verifyNotify(tampered).isSuccess());
    }
}
