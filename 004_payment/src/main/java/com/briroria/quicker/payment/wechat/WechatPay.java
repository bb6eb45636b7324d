/*
 * Builds, signs and sends WeChat Pay XML requests, then checks the signed replies. Each public
 * entry point fixes a merchant type, an action and MD5 signing, and delegates to process. process
 * validates its inputs through WechatPayUtils, then copies and trims the args and appends a sign
 * from generateSign. It serializes the args with argsToXml, posts the XML and parses the reply
 * with xmlToArgs. It then checks return_code, the reply's sign, result_code and, for order
 * queries, trade_state. Failed checks come back as a PeymentResult carrying a message and, once a
 * reply exists, the raw reply text; getRefundInfo reads index-suffixed refund fields from a
 * successful result's parsed reply.
 */
package com.briroria.quicker.payment.wechat;

import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.base.ProcessResult;
import com.briroria.quicker.payment.base.MerchantType;
import com.briroria.quicker.payment.base.PayAction;
import com.briroria.quicker.payment.base.PayArgItem;
import com.briroria.quicker.payment.base.ProfitSharing;
import com.briroria.quicker.payment.base.SignType;
import com.briroria.quicker.payment.wechat.domain.RefundInfo;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EncryptUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.FileUtils;
import com.briroria.quicker.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 微信支付处理
 */
public class WechatPay {
    private static final Logger logger = LoggerFactory.getLogger(WechatPay.class);

    /**
     * 商户支付
     *
     * @param args       参数列表
     * @param secretKey  密钥
     * @return 支付结果
     */
    public static PeymentResult merchantPay(List<KeyValuePair<String, String>> args, String secretKey) {
        // Passes no certificate data, which works only while WechatPayUtils.isProcessNeedCert
        // reports no certificate for Merchant/QRPay; otherwise process would return the "no
        // certificate path" error.
        return process(MerchantType.Merchant,
                PayAction.QRPay,
                SignType.MD5,
                args,
                secretKey,
                null,
                null,
                false);
    }

    /**
     * 服务商支付
     *
     * @param args       参数列表
     * @param secretKey  密钥
     * @return 支付结果
     */
    public static PeymentResult servicePay(List<KeyValuePair<String, String>> args, String secretKey) {
        // Same as merchantPay but for a service provider; the profit-sharing flag is false, so
        // process never adds profit_sharing here.
        return process(MerchantType.Service,
                PayAction.QRPay,
                SignType.MD5,
                args,
                secretKey,
                null,
                null,
                false);
    }

    /**
     * 服务商查询订单
     *
     * @param args      参数列表
     * @param secretKey 密钥
     * @return 查询结果
     */
    public static PeymentResult serviceQueryOrder(List<KeyValuePair<String, String>> args, String secretKey) {
        // For QueryOrder, process also requires trade_state to be SUCCESS before it reports
        // success.
        return process(MerchantType.Service,
                PayAction.QueryOrder,
                SignType.MD5,
                args,
                secretKey,
                null,
                null,
                false);
    }

    /**
     * 服务商退款申请
     *
     * @param args         参数列表
     * @param secretKey    密钥
     * @param certPath     证书路径
     * @param certPassword 证书密码
     * @return 退款结果
     */
    public static PeymentResult serviceRefund(List<KeyValuePair<String, String>> args,
                                              String secretKey,
                                              String certPath,
                                              String certPassword) {
        // This is the only entry point here that forwards a certificate path and password; process
        // checks that the file exists and resolves the password before sending.
        return process(MerchantType.Service,
                PayAction.Refund,
                SignType.MD5,
                args,
                secretKey,
                certPath,
                certPassword,
                false);
    }

    /**
     * 服务商查询退款
     *
     * @param args      参数列表
     * @param secretKey 密钥
     * @return 查询结果
     */
    public static PeymentResult serviceQueryRefund(List<KeyValuePair<String, String>> args, String secretKey) {
        // A successful result from this call is what getRefundInfo expects, since it carries the
        // refund_count and index-suffixed refund fields.
        return process(MerchantType.Service,
                PayAction.QueryRefund,
                SignType.MD5,
                args,
                secretKey,
                null,
                null,
                false);
    }

    /**
     * 支付处理
     *
     * @param merchantType  商户类型
     * @param payAction     支付处理类型
     * @param signType      签名类型
     * @param args          参数列表
     * @param secretKey     密钥
     * @param certPath      证书路径（仅带证书的接口需要）
     * @param certPassword  证书密码（仅带证书的接口需要）
     * @param isProfitSharing 是否请求分账
     * @return 处理结果
     */
    public static PeymentResult process(MerchantType merchantType,
                                        PayAction payAction,
                                        SignType signType,
                                        @NotNull List<KeyValuePair<String, String>> args,
                                        @NotNull String secretKey,
                                        @Null String certPath,
                                        @Null String certPassword,
                                        boolean isProfitSharing) {
        // These Spring asserts throw IllegalArgumentException rather than returning a
        // PeymentResult; hasText also rejects a key made only of whitespace.
        Assert.notNull(args, "参数列表不能为NULL");
        Assert.hasText(secretKey, "密钥不能为空");
        if (merchantType == null) {
            merchantType = MerchantType.Merchant;
        }
        if (payAction == null) {
            payAction = PayAction.QRPay;
        }
        // SignType.None is treated like null, so a caller passing None gets MD5 signing, and the
        // same type is later used to verify the reply.
        if (signType == null || signType == SignType.None) {
            signType = SignType.MD5;
        }
        // The URL depends only on the action, so an empty result means the action has no endpoint,
        // whatever the merchant type.
        String url = WechatPayUtils.getProcessUrl(payAction);
        if (StringUtils.isEmpty(url)) {
            return new PeymentResult(String.format("%s处理, 参数错误, 支付处理类型错误", payAction.getName()));
        }
        // The password stays null when no certificate is needed, and request receives it that way
        // together with isNeedCert=false.
        String password = null;
        boolean isNeedCert = WechatPayUtils.isProcessNeedCert(merchantType, payAction);
        if (isNeedCert) {
            if (StringUtils.isEmpty(certPath)) {
                return new PeymentResult(String.format("%s处理, 参数错误, 未提供证书文件地址", payAction.getName()));
            }
            if (FileUtils.isNotExist(certPath)) {
                return new PeymentResult(String.format("%s处理, 参数错误, 证书文件地址错误", payAction.getName()));
            }
            // The value request receives is the one returned here, not certPassword itself; the
            // args are passed in as well.
            password = WechatPayUtils.getCertPassword(certPassword, args);
            if (StringUtils.isEmpty(password)) {
                return new PeymentResult(String.format("%s处理, 参数错误, 未提供证书密码", payAction.getName()));
            }
        }
        // These items are used only by checkParams; the sign below is computed without them, over
        // every non-empty arg.
        List<PayArgItem> items = WechatPayUtils.getProcessArgItems(merchantType, payAction);
        if (CollectionUtils.isEmpty(items)) {
            return new PeymentResult(String.format("%s处理, 支付类型不支持", payAction.getName()));
        }
        // 校验参数
        if (!WechatPayUtils.checkParams(merchantType, payAction, items, args)) {
            // Returns before anything is copied or signed, so a rejected call never reaches the
            // network.
            return new PeymentResult(String.format("%s处理, 参数检查失败", payAction.getName()));
        }
        // Copies the caller's list so that adding profit_sharing and sign never changes the list
        // passed in. Values are trimmed here, as argsToXml writes them, so the sign covers the
        // values that are sent.
        List<KeyValuePair<String, String>> validArgs = args.stream()
                .map(arg -> arg == null ? null : new KeyValuePair<>(arg.getKey(), EntryUtils.valueOf(arg.getValue(), String::trim)))
                .collect(Collectors.toCollection(ArrayList::new));
        // profit_sharing is added before signing so the sign covers it; none of the public entry
        // points here set the flag.
        if (merchantType == MerchantType.Service && isProfitSharing) {
            validArgs.add(new KeyValuePair<>("profit_sharing", ProfitSharing.Yes.getCode()));
        }
        // The sign must be computed before it is appended at the next step; generateSign also
        // skips any "sign" pair, so the order of these two steps keeps it out of its own input.
        ProcessResult<String> signResult = generateSign(signType, validArgs, secretKey);
        if (!signResult.isSuccess()) {
            return new PeymentResult(String.format("%s处理, 签名失败", payAction.getName()));
        }
        validArgs.add(new KeyValuePair<>("sign", signResult.getData()));
        // argsToXml returns null on any DOM or transform error, which ends up here as an XML
        // conversion failure.
        String xml = argsToXml(validArgs);
        if (StringUtils.isEmpty(xml)) {
            return new PeymentResult(String.format("%s处理, XML转换失败", payAction.getName()));
        }
        // isNeedCert decides whether the request uses the client certificate at certPath with the
        // resolved password.
        String res = WechatPayUtils.request(url, xml, WechatPayConstants.TIMEOUT_CONN, WechatPayConstants.TIMEOUT_READ, isNeedCert, password, certPath);
        if (StringUtils.isEmpty(res)) {
            return new PeymentResult(String.format("%s处理, 请求发送失败", payAction.getName()));
        }
        // xmlToArgs returns null when parsing fails and an empty list when the root has no child
        // elements; both cases land here.
        List<KeyValuePair<String, String>> resArgs = xmlToArgs(res);
        if (CollectionUtils.isEmpty(resArgs)) {
            return new PeymentResult(String.format("%s处理, 请求结果解析失败, 返回结果为空", payAction.getName()), res);
        }
        String returnCode = KeyValuePair.findValue(resArgs, "return_code");
        String returnMsg = KeyValuePair.findValue(resArgs, "return_msg");
        // return_code is checked before the sign, so a reply that failed at the communication
        // level is reported with its own code and message even if it carries no sign.
        if (!"SUCCESS".equals(returnCode)) {
            logger.error("{}处理失败, 状态码错误, returnCode:{}, returnMsg:{}, res:{}",
                    payAction.getName(),
                    returnCode,
                    returnMsg,
                    res);
            return new PeymentResult(returnCode, returnMsg, res);
        }
        String resSign = KeyValuePair.findValue(resArgs, "sign");
        if (StringUtils.isEmpty(resSign)) {
            return new PeymentResult(String.format("%s处理, 请求结果解析失败, 无签名字段", payAction.getName()), res);
        }
        // The reply is verified with the request's sign type and secret key; passing resArgs
        // unfiltered works because generateSign drops the sign field and empty values itself.
        ProcessResult<String> resSignResult = generateSign(signType, resArgs, secretKey);
        if (!resSignResult.isSuccess() || StringUtils.neq(resSign, resSignResult.getData())) {
            logger.error("{}处理失败, 返回结果签名失败, resSign:{}, resSignResult:{}, res:{}", payAction.getName(), resSign, resSignResult.getData(), res);
            return new PeymentResult("返回结果签名失败", res);
        }
        String resultCode = KeyValuePair.findValue(resArgs, "result_code");
        String errCode = KeyValuePair.findValue(resArgs, "err_code");
        String errCodeDes = KeyValuePair.findValue(resArgs, "err_code_des");
        // A business failure still returns the parsed reply args, so callers can read err_code and
        // other fields.
        if (!"SUCCESS".equals(resultCode)) {
            logger.error("{}处理失败, 业务结果错误, resultCode:{}, errCode:{}, errCodeDes:{}, res:{}", payAction.getName(), resultCode, errCode, errCodeDes, res);
            return new PeymentResult(returnCode, returnMsg, resultCode, errCode, errCodeDes, res, resArgs);
        }
        // Only order queries check trade_state; for the other actions, result_code SUCCESS is
        // enough.
        if (PayAction.QueryOrder == payAction) {
            String tradeState = KeyValuePair.findValue(resArgs, "trade_state");
            String tradeType = KeyValuePair.findValue(resArgs, "trade_type");
            if (!"SUCCESS".equals(tradeState)) {
                logger.error("{}处理失败, 交易状态错误, tradeState:{}, tradeType:{}, res:{}", payAction.getName(), tradeState, tradeType, res);
                return new PeymentResult(returnCode, returnMsg, resultCode, errCode, errCodeDes, tradeState, res, resArgs);
            }
        }
        // Reached only after return_code, the reply sign, result_code and, for QueryOrder,
        // trade_state all passed.
        return new PeymentResult(true, true, returnCode, true, resultCode, res, resArgs);
    }

    /**
     * 获取退款信息
     *
     * @param paymentResult 请求结果
     * @return 退款信息
     */
    public static RefundInfo getRefundInfo(PeymentResult paymentResult) {
        // Returns null when the result is null, not successful, or has no parsed reply args.
        List<KeyValuePair<String, String>> resArgs;
        if (null != paymentResult && paymentResult.isSuccess() && !CollectionUtils.isEmpty(resArgs = paymentResult.getResArgs())) {
            int refundCount = StringUtils.toInt(KeyValuePair.findValue(resArgs, "refund_count"));
            int totalRefundCount = StringUtils.toInt(KeyValuePair.findValue(resArgs, "total_refund_count"));
            // If either count is zero, the result has counts only and no detail list.
            if (refundCount == 0 || totalRefundCount == 0) {
                return new RefundInfo(refundCount, totalRefundCount);
            }
            List<RefundInfo.RefundDetailInfo> refundDetails = new ArrayList<>();
            // The loop is bounded by refund_count, not total_refund_count; for example,
            // refund_count=2 reads out_refund_no_0 and out_refund_no_1, refund_fee_0 and
            // refund_fee_1, and so on.
            for (int i = 0; i < refundCount; i++) {
                refundDetails.add(new RefundInfo.RefundDetailInfo(
                        KeyValuePair.findValue(resArgs, String.format("out_refund_no_%d", i)),                  // 商户退款单号
                        KeyValuePair.findValue(resArgs, String.format("refund_id_%d", i)),                      // 微信退款单号
                        KeyValuePair.findValue(resArgs, String.format("refund_channel_%d", i)),                 // 退款渠道
                        StringUtils.toInt(KeyValuePair.findValue(resArgs, String.format("refund_fee_%d", i))),  // 申请退款金额
                        StringUtils.toInt(KeyValuePair.findValue(resArgs, String.format("settlement_refund_fee_%d", i))),// 退款金额
                        StringUtils.toInt(KeyValuePair.findValue(resArgs, String.format("coupon_refund_fee_%d", i))),// 代金券退款金额
                        StringUtils.toInt(KeyValuePair.findValue(resArgs, String.format("coupon_refund_count_%d", i))),// 代金券退款数量
                        KeyValuePair.findValue(resArgs, String.format("refund_status_%d", i)),                  // 退款状态
                        KeyValuePair.findValue(resArgs, String.format("refund_account_%d", i)),                 // 退款资金来源
                        KeyValuePair.findValue(resArgs, String.format("refund_recv_accout_%d", i)),             // 退款入账账户
                        KeyValuePair.findValue(resArgs, String.format("refund_success_time_%d", i))));          // 退款成功时间
            }
            // Detail entries keep the reply's index order.
            return new RefundInfo(refundCount, totalRefundCount, refundDetails);
        }
        return null;
    }

    /**
     * 生成签名
     *
     * @param signType 签名类型
     * @param args     参数列表
     * @param key      密钥
     * @return 签名处理结果
     */
    private static ProcessResult<String> generateSign(SignType signType, List<KeyValuePair<String, String>> args, String key) {
        // Passing null items selects the branch that signs every non-empty arg; both calls in
        // process use this overload.
        return generateSign(signType, null, args, key);
    }

    /**
     * 生成签名
     *
     * @param signType 签名类型
     * @param items    需要签名的参数
     * @param args     参数列表
     * @param key      密钥
     * @return 签名处理结果
     */
    private static ProcessResult<String> generateSign(SignType signType, List<PayArgItem> items, List<KeyValuePair<String, String>> args, String key) {
        // Pairs with a null or empty key or value, and the sign field, never take part in the
        // signature (sign_type does: WeChat Pay signs it). This lets the same method recompute the
        // sign of a response that already carries one.
        List<String> ignoreKeys = Arrays.asList("sign");
        List<KeyValuePair<String, String>> validArgs;
        if (CollectionUtils.isEmpty(items)) {
            // Sorted by key with String's natural, case-sensitive order, so an uppercase key sorts
            // before any lowercase one.
            validArgs = args.stream()
                    .filter(arg -> {
                        if (arg == null || StringUtils.isEmpty(arg.getKey()) || StringUtils.isEmpty(arg.getValue()) || ignoreKeys.contains(arg.getKey())) {
                            return false;
                        }
                        return true;
                    })
                    .sorted(Comparator.comparing(KeyValuePair::getKey))
                    .collect(Collectors.toList());
        } else {
            // This branch matches items to args by key, ignoring case, and takes the first match.
            // Unlike the branch above, it neither drops empty values nor skips sign.
            validArgs = items.stream()
                    .map(item -> args.stream()
                            .filter(arg -> arg != null && StringUtils.equalsIgnoreCase(item.getKey(), arg.getKey()))
                            .findFirst()
                            .orElse(null))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(KeyValuePair::getKey))
                    .collect(Collectors.toList());
        }
        // Checked before the key is appended, so a list with nothing signable fails instead of
        // signing the key alone.
        if (CollectionUtils.isEmpty(validArgs)) {
            return new ProcessResult<>(false, "参数无效", null);
        }
        // The key is appended after sorting, so it is always the last pair; for example, args b=2
        // and a=1 with key K give "a=1&b=2&key=K".
        validArgs.add(new KeyValuePair<>("key", key));
        List<String> argPairs = validArgs.stream()
                .map(arg -> String.format("%s=%s", arg.getKey(), arg.getValue()))
                .collect(Collectors.toList());
        String signContent = StringUtils.concat(argPairs, "&");
        switch (signType) {
            case MD5: {
                // The secret reaches MD5 only through the trailing key pair in signContent; the
                // hex digest is uppercased before use and comparison.
                String sign = StringUtils.toUpper(EncryptUtils.md5(signContent));
                return new ProcessResult<>(StringUtils.isNotEmpty(sign), null, sign);
            }
            case HMAC_SHA256: {
                // The key is used twice here: it is the HMAC key and also still part of
                // signContent as the trailing key pair.
                String sign = StringUtils.toUpper(EncryptUtils.hmacSha256(signContent, key));
                return new ProcessResult<>(StringUtils.isNotEmpty(sign), null, sign);
            }
            default:
                // Any other sign type yields a failed ProcessResult, which process reports as a
                // signing failure.
                return new ProcessResult<>(false, "签名类型不支持", null);
        }
    }

    /**
     * 创建文档对象
     *
     * @return 文档对象
     * @throws ParserConfigurationException ParserConfigurationException
     */
    private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        // Each setFeature throws ParserConfigurationException if the parser does not support it;
        // both callers catch it and return null.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // With DOCTYPE declarations disallowed, any reply that contains one fails to parse, and
        // xmlToArgs returns null.
        documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);
        return documentBuilderFactory.newDocumentBuilder();
    }

    /**
     * XML转键值对
     *
     * @param strXML XML内容
     * @return 键值对
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<KeyValuePair<String, String>> xmlToArgs(String strXML) {
        try {
            List<KeyValuePair<String, String>> result = new ArrayList<>();
            // A new builder is made on each call, so no parser state is shared between calls.
            DocumentBuilder documentBuilder = newDocumentBuilder();
            InputStream stream = new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8));
            Document doc = documentBuilder.parse(stream);
            // normalize merges adjacent text nodes so getTextContent sees each value as a single
            // string.
            doc.getDocumentElement().normalize();
            // Only direct children of the root are read; a nested element's text is flattened into
            // its parent's value by getTextContent.
            NodeList nodeList = doc.getDocumentElement().getChildNodes();
            for (int idx = 0; idx < nodeList.getLength(); ++idx) {
                Node node = nodeList.item(idx);
                // Skips whitespace text nodes, such as the indentation that argsToXml writes
                // between elements.
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    // Values are kept as parsed, without trimming, so the reply sign is recomputed
                    // over exactly the received text; the raw KeyValuePair is why the warnings are
                    // suppressed.
                    result.add(new KeyValuePair(element.getNodeName(), element.getTextContent()));
                }
            }
            // Closing a ByteArrayInputStream has no effect, so ignoring a failure here loses
            // nothing.
            try {
                stream.close();
            } catch (Exception ex) {
                // do nothing
            }
            return result;
        } catch (Exception ex) {
            // Any failure, including a null strXML failing at getBytes, is logged with the input
            // and turned into null.
            logger.error("XML解析异常, msg:{}, xml:{}", ex.getMessage(), strXML);
            return null;
        }
    }

    /**
     * 键值对转XML
     *
     * @param args 键值对
     * @return XML内容
     */
    private static String argsToXml(List<KeyValuePair<String, String>> args) {
        try {
            // The builder is used only to create an empty DOM document; its parser features do not
            // affect writing.
            Document document = newDocumentBuilder().newDocument();
            Element root = document.createElement("xml");
            document.appendChild(root);
            // Null entries and entries with an empty key are skipped, but an empty value is still
            // written as an empty element.
            args.stream()
                    .filter(item -> item != null && !StringUtils.isEmpty(item.getKey()))
                    .forEach(item -> {
                        // createElement throws DOMException when a key is not a valid XML name,
                        // which the outer catch turns into null.
                        Element field = document.createElement(item.getKey());
                        // Values are written through String::trim; process signed them trimmed.
                        field.appendChild(document.createTextNode(EntryUtils.valueOf(item.getValue(), String::trim)));
                        root.appendChild(field);
                    });
            // With default settings the transformer also writes an XML declaration before the root
            // element.
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            DOMSource source = new DOMSource(document);
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Indenting adds whitespace between elements only, so element values are not changed.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            String output = writer.getBuffer().toString();
            try {
                // Closing a StringWriter has no effect, so the output is returned whether or not
                // close fails.
                writer.close();
            } catch (Exception ex) {
                logger.error("XML转换关闭字符流异常, msg:{}, args:{}", ex.getMessage(), EntryUtils.getEntryInfo(args));
                return output;
            }
            return output;
        } catch (Exception ex) {
            // Null tells process that the XML could not be built, and the request is not sent.
            logger.error("XML转换异常, msg:{}, args:{}", ex.getMessage(), EntryUtils.getEntryInfo(args));
            return null;
        }
    }
}
