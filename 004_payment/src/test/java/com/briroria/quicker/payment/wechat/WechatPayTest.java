/*
 * Tests the WechatPay entry points and the WechatPayUtils argument checks against the in-process
 * TestGateway fake, signing every request with the merchant key. The helpers build ordered,
 * mutable key/value lists in layers: the merchant base, then the service base that adds
 * sub_mch_id, then the payment fields. Each test drives the gateway's shared state through
 * TestGateway.WECHAT, using markPaid to move a trade on, trade to read back what was stored, and
 * forgeAnswers to change the key its answers are signed with. Because that gateway object is
 * shared, each test uses its own order numbers, and the signing key is restored in a finally
 * block.
 */
package com.briroria.quicker.payment.wechat;

import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.payment.TestGateway;
import com.briroria.quicker.payment.base.MerchantType;
import com.briroria.quicker.payment.base.PayAction;
import com.briroria.quicker.payment.base.PayArgItem;
import com.briroria.quicker.payment.base.SignType;
import com.briroria.quicker.payment.wechat.domain.RefundInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WechatPayTest {

    /**
     * The same key signs requests and checks answer signatures: when the gateway signs with any
     * other key, answerSignedWithAnotherKeyIsRefused expects a signature failure.
     */
    private static final String KEY = TestGateway.MCH_KEY;

    /** KEY and MCH_ID are inlined constants: load TestGateway, which starts the gateway, before the first call */
    @BeforeAll
    static void startGateway() {
        assertNotNull(TestGateway.WECHAT);
    }

    /** pairs from "key=value" texts */
    private static List<KeyValuePair<String, String>> args(String... pairs) {
        // split with limit 2 keeps any later '=' in the value, so "a=b=c" gives key a and value
        // "b=c"; a text with no '=' gives a one-element array, and kv[1] then throws. The list is
        // collected into an ArrayList so callers can still call addAll and removeIf on it.
        return Arrays.stream(pairs)
                .map(pair -> pair.split("=", 2))
                .map(kv -> new KeyValuePair<>(kv[0], kv[1]))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Always starts with appid, mch_id and nonce_str in that order, followed by the extra pairs,
     * in a new list on each call.
     */
    private static List<KeyValuePair<String, String>> merchant(String... pairs) {
        List<KeyValuePair<String, String>> args = args("appid=wx2421b1c4370ec43b", "mch_id=" + TestGateway.MCH_ID,
                "nonce_str=5K8264ILTKCH16CQ2502SI8ZNMTM67VS");
        args.addAll(args(pairs));
        return args;
    }

    /**
     * For example, service("refund_id=5") yields appid, mch_id, nonce_str, sub_mch_id and
     * refund_id.
     */
    private static List<KeyValuePair<String, String>> service(String... pairs) {
        List<KeyValuePair<String, String>> args = merchant("sub_mch_id=1900000110");
        args.addAll(args(pairs));
        return args;
    }

    /**
     * Appends to the given list and returns that same list, so the base list passed in is changed.
     * checkParamsNeedsRequiredAndWellFormedArguments later removes auth_code from it or adds a
     * second total_fee.
     */
    private static List<KeyValuePair<String, String>> pay(List<KeyValuePair<String, String>> base, String orderNo) {
        base.addAll(args("body=coffee", "out_trade_no=" + orderNo, "total_fee=100",
                "spbill_create_ip=127.0.0.1", "auth_code=134567890123456789"));
        return base;
    }

    @Test
    void merchantPayLeavesOrderUserPaying() {
        // a value that ends in a space is sent as it was signed
        PeymentResult result = WechatPay.merchantPay(pay(merchant("detail=one cup "), "WX100001"), KEY);
        // The gateway answered and the answer verified, which is why isSendSuccess is true; the
        // trade itself stays in USERPAYING, so isSuccess is false.
        assertFalse(result.isSuccess());
        assertTrue(result.isSendSuccess());
        assertEquals("USERPAYING", result.getProcessErrorCode());
    }

    @Test
    void servicePayWithProfitSharingThenQueryFollowsPayment() {
        // Passing true as the last argument is what leaves profit_sharing set to "Y" on the stored
        // trade, as the assertion below checks.
        PeymentResult pay = WechatPay.process(MerchantType.Service, PayAction.QRPay, SignType.MD5,
                pay(service(), "WX100002"), KEY, null, null, true);
        assertEquals("USERPAYING", pay.getProcessErrorCode());
        // the gateway took the flag, so it was signed with the rest
        assertEquals("Y", TestGateway.WECHAT.trade("WX100002").get("profit_sharing"));

        // The transaction_id from the pay answer is the key used for every query that follows.
        String transactionId = KeyValuePair.findValue(pay.getResArgs(), "transaction_id");
        PeymentResult unpaid = WechatPay.serviceQueryOrder(service("transaction_id=" + transactionId), KEY);
        assertFalse(unpaid.isSuccess());
        assertEquals("USERPAYING", unpaid.getTradeState());

        // Until markPaid runs, the query reports the trade state USERPAYING; after it, the same
        // query succeeds.
        TestGateway.WECHAT.markPaid("WX100002");
        assertTrue(WechatPay.serviceQueryOrder(service("transaction_id=" + transactionId), KEY).isSuccess());
        // The query is signed with HMAC-SHA256 and also carries sign_type=HMAC-SHA256 among the
        // signed arguments, and the gateway still accepts it.
        PeymentResult hmac = WechatPay.process(MerchantType.Service, PayAction.QueryOrder, SignType.HMAC_SHA256,
                service("transaction_id=" + transactionId, "sign_type=HMAC-SHA256"), KEY, null, null, false);
        assertTrue(hmac.isSuccess());
    }

    @Test
    void serviceRefundNeedsCertificatePathAndPassword() {
        List<KeyValuePair<String, String>> refund = service("transaction_id=1", "out_trade_no=WX100009",
                "out_refund_no=RF100009", "total_fee=100", "refund_fee=10");
        // A null path fails first, with the message that no certificate path was given; a path to
        // a file that does not exist fails with the message that the path is wrong.
        assertTrue(WechatPay.serviceRefund(refund, KEY, null, null).getMessage().endsWith("未提供证书文件地址"));
        assertTrue(WechatPay.serviceRefund(refund, KEY, TestGateway.CERT_PATH + ".missing", null)
                .getMessage().endsWith("证书文件地址错误"));
        // Once mch_id is removed and the password argument is null, no password is left, so the
        // password check is the one that fails.
        refund.removeIf(arg -> "mch_id".equals(arg.getKey()));
        assertTrue(WechatPay.serviceRefund(refund, KEY, TestGateway.CERT_PATH, null).getMessage().endsWith("未提供证书密码"));
    }

    @Test
    void serviceRefundsWithCertificateAreReadBack() {
        // The trade must be marked paid before refunding; both refunds below come out of the
        // total_fee of 100.
        PeymentResult pay = WechatPay.servicePay(pay(service(), "WX100003"), KEY);
        String transactionId = KeyValuePair.findValue(pay.getResArgs(), "transaction_id");
        TestGateway.WECHAT.markPaid("WX100003");

        // the certificate password comes from the mch_id, then from the argument
        assertTrue(WechatPay.serviceRefund(service("transaction_id=" + transactionId, "out_trade_no=WX100003",
                "out_refund_no=RF100031", "total_fee=100", "refund_fee=30"), KEY, TestGateway.CERT_PATH, null).isSuccess());
        // This second refund passes MCH_ID as the password explicitly instead of relying on the
        // mch_id argument.
        assertTrue(WechatPay.serviceRefund(service("transaction_id=" + transactionId, "out_trade_no=WX100003",
                "out_refund_no=RF100032", "total_fee=100", "refund_fee=20"), KEY, TestGateway.CERT_PATH, TestGateway.MCH_ID).isSuccess());

        // Querying by out_trade_no alone returns both refunds, 30 and then 20, in the order they
        // were made.
        RefundInfo info = WechatPay.getRefundInfo(WechatPay.serviceQueryRefund(service("out_trade_no=WX100003"), KEY));
        assertEquals(2, info.getRefundCount());
        assertEquals(Arrays.asList("RF100031", "RF100032"), info.getRefundDetails().stream()
                .map(RefundInfo.RefundDetailInfo::getOutRefundNo).collect(Collectors.toList()));
        assertEquals(Arrays.asList(30, 20), info.getRefundDetails().stream()
                .map(RefundInfo.RefundDetailInfo::getRefundFee).collect(Collectors.toList()));
    }

    @Test
    void answerSignedWithAnotherKeyIsRefused() {
        // The gateway now signs its answers with a key other than KEY, so merchantPay reports the
        // signature failure rather than any trade state.
        TestGateway.WECHAT.forgeAnswers("00000000000000000000000000000000");
        try {
            assertEquals("返回结果签名失败", WechatPay.merchantPay(pay(merchant(), "WX100004"), KEY).getMessage());
        } finally {
            // Restored in finally so that a failed assertion cannot leave the shared gateway
            // signing with the wrong key for later tests.
            TestGateway.WECHAT.forgeAnswers(KEY);
        }
    }

    @Test
    void checkParamsNeedsRequiredAndWellFormedArguments() {
        List<PayArgItem> items = WechatPayUtils.getProcessArgItems(MerchantType.Merchant, PayAction.QRPay);
        List<KeyValuePair<String, String>> args = pay(merchant(), "WX100005");
        assertTrue(WechatPayUtils.checkParams(MerchantType.Merchant, PayAction.QRPay, items, args));
        // A hyphen in out_trade_no still passes the check.
        assertTrue(WechatPayUtils.checkParams(MerchantType.Merchant, PayAction.QRPay, items, pay(merchant(), "WX-100005")));
        // Without auth_code, merchantPay stops at the parameter check. The same list, still
        // without auth_code, is reused in the last assertion of this test.
        args.removeIf(arg -> "auth_code".equals(arg.getKey()));
        assertTrue(WechatPay.merchantPay(args, KEY).getMessage().endsWith("参数检查失败"));
        assertFalse(WechatPayUtils.checkParams(MerchantType.Merchant, PayAction.QRPay, items,
                pay(merchant("attach=two words"), "WX100005")));
        // pay() then appends total_fee=100 after this total_fee=0, so the list holds the key
        // twice, and the check still fails.
        assertFalse(WechatPayUtils.checkParams(MerchantType.Merchant, PayAction.QRPay, items,
                pay(merchant("total_fee=0"), "WX100005")));

        // one of the order_id group is enough
        List<PayArgItem> query = WechatPayUtils.getProcessArgItems(MerchantType.Service, PayAction.QueryRefund);
        // The base service arguments name no refund to look up, so the check fails; a single
        // refund_id on its own is enough.
        assertFalse(WechatPayUtils.checkParams(MerchantType.Service, PayAction.QueryRefund, query, service()));
        assertTrue(WechatPayUtils.checkParams(MerchantType.Service, PayAction.QueryRefund, query, service("refund_id=5")));

        // process refuses Merchant together with QueryOrder and answers with the unsupported-type
        // message.
        assertTrue(WechatPay.process(MerchantType.Merchant, PayAction.QueryOrder, SignType.MD5, args, KEY, null, null, false)
                .getMessage().endsWith("支付类型不支持"));
    }
}
