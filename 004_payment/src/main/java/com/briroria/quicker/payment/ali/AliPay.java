/*
 * Wraps the Alipay SDK behind static methods for card-style payment, order query, refund, app
 * payment and verification of asynchronous notifications. Every method reads one shared static
 * AliPayConfig that init fills in, so init must run before any other call; until then each method
 * refuses work. Each request builds a fresh DefaultAlipayClient from the current config, using
 * JSON, UTF-8 and RSA2 signing, so a later init takes effect on the next call. pay, query and
 * refund report failures as a ProcessResult holding a message, while appPay returns null and
 * verifyNotify returns an AliPayNotifyResult.
 */
package com.briroria.quicker.payment.ali;

import com.alipay.api.AlipayApiException;
import com.alipay.api.AlipayClient;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradeAppPayModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.domain.AlipayTradeRefundModel;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradeAppPayRequest;
import com.alipay.api.request.AlipayTradePayRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.request.AlipayTradeRefundRequest;
import com.alipay.api.response.AlipayTradeAppPayResponse;
import com.alipay.api.response.AlipayTradePayResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.alipay.api.response.AlipayTradeRefundResponse;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.base.OuterEnv;
import com.briroria.quicker.base.ProcessResult;
import com.briroria.quicker.constants.MessageConstants;
import com.briroria.quicker.payment.ali.params.PayParam;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.StringUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Null;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * 支付宝接口
 * 
 */
public class AliPay {

    private static final Logger logger = LoggerFactory.getLogger(AliPay.class);

    /**
     * Set to true only by a successful init, after every config field has been written; each
     * request method checks it first and fails fast while it is false.
     */
    private static boolean _IsInit;
    /**
     * The single shared merchant configuration, created empty in the static block so init can fill
     * its package-private fields directly.
     */
    private static AliPayConfig _Config;

    static {
        _Config = new AliPayConfig();
    }

    /**
     * 初始化支付宝商户信息
     * <p/>
     * 使用正式环境
     *
     * @param appId      APP ID
     * @param privateKey 开发者私钥
     * @param publicKey  支付宝公钥
     */
    public static synchronized void init(@NotEmpty String appId, @NotEmpty String privateKey, @NotEmpty String publicKey) {
        AliPay.init(appId, privateKey, publicKey, OuterEnv.Online);
    }

    /**
     * 初始化支付宝商户信息
     *
     * @param appId      APP ID
     * @param privateKey 开发者私钥
     * @param publicKey  支付宝公钥
     * @param aliPayEnv  支付宝服务环境
     */
    public static synchronized void init(@NotEmpty String appId, @NotEmpty String privateKey, @NotEmpty String publicKey, OuterEnv aliPayEnv) {
        // The three assertions throw IllegalArgumentException before any field is touched, so a
        // rejected init leaves the previous configuration and flag as they were.
        Assert.hasText(appId, "APP ID不能为空");
        Assert.hasText(privateKey, "私钥不能为空");
        Assert.hasText(publicKey, "公钥不能为空");

        _Config.AppId = appId;
        _Config.PrivateKey = privateKey;
        _Config.PublicKey = publicKey;
        // A null environment falls back to the live gateway, the same as the three-argument
        // overload.
        _Config.AliPayEnv = aliPayEnv == null ? OuterEnv.Online : aliPayEnv;
        _IsInit = true;
    }

    /**
     * 验证查询交易结果是否交易成功
     *
     * @param queryResponse 查询响应结果
     * @return 是否交易成功
     */
    public static boolean isPaySuccess(AlipayTradeQueryResponse queryResponse) {
        // Both the SDK call success flag and the trade status must hold; a response with status
        // TRADE_FINISHED, or a null response, counts as not paid.
        return queryResponse != null
                ? queryResponse.isSuccess() && AliPayConfig.STATUS_TRADE_SUCCESS.equals(queryResponse.getTradeStatus())
                : false;
    }

    /**
     * 统一收单交易支付
     *
     * @param param     支付参数
     * @param notifyUrl 异步通知URL
     * @return 处理结果
     */
    public static ProcessResult<AlipayTradePayResponse> pay(@NotNull PayParam param, @Null String notifyUrl) {
        if (!_IsInit) {
            return new ProcessResult<>(false, MessageConstants.paramError(
                    AliPayMessage.ACTION_TRADE_PAY, AliPayMessage.MESSAGE_UNINIT), null);
        }

        // validErrors stays null when param is null, because the validation call is skipped by the
        // short-circuit, so the error message is built from a null list in that case.
        List<KeyValuePair<String, String>> validErrors = null;
        if (param == null || CollectionUtils.isNotEmpty(validErrors = EntryUtils.validateJSR303(param))) {
            return new ProcessResult<>(false, MessageConstants.paramError(
                    AliPayMessage.ACTION_TRADE_PAY, validErrors), null);
        }

        // The validated parameter object is turned into the biz content string sent as the request
        // body; an empty result stops the call before any client is created.
        String bizContent = EntryUtils.getEntryInfo(param);
        if (StringUtils.isEmpty(bizContent)) {
            return new ProcessResult<>(false, MessageConstants.processError(
                    AliPayMessage.ACTION_TRADE_PAY, "参数处理结果为空"), null);
        }

        AlipayClient alipayClient = new DefaultAlipayClient(
                _Config.getGateway(), _Config.AppId, _Config.PrivateKey, "json", "UTF-8", _Config.PublicKey, "RSA2");
        AlipayTradePayRequest request = new AlipayTradePayRequest();
        request.setBizContent(bizContent);
        // The notify URL is optional; when empty, the request carries none.
        if (StringUtils.isNotEmpty(notifyUrl)) {
            request.setNotifyUrl(notifyUrl);
        }

        AlipayTradePayResponse response = null;
        try {
            // Only AlipayApiException is caught; a business-level rejection still comes back as a
            // response, and the result is reported as processed with that response for the caller
            // to inspect.
            response = alipayClient.execute(request);

        } catch (AlipayApiException e) {
            logger.error("{}, bizContent:{}, notifyUrl:{}",
                    MessageConstants.processException(AliPayMessage.ACTION_TRADE_PAY), bizContent, notifyUrl, e);
            return new ProcessResult<>(false, MessageConstants.processException(
                    AliPayMessage.ACTION_TRADE_PAY, e.getErrMsg()), null);
        }

        return new ProcessResult<>(true, response);
    }

    /**
     * 统一收单线下交易查询
     *
     * @param orderNo 商户订单号
     * @param tradeNo 支付宝交易号
     * @return 处理结果
     */
    public static ProcessResult<AlipayTradeQueryResponse> query(String orderNo, String tradeNo) {
        if (!_IsInit) {
            return new ProcessResult<>(false, MessageConstants.paramError(
                    AliPayMessage.ACTION_TRADE_QUERY, AliPayMessage.MESSAGE_UNINIT), null);
        }
        // At least one of the merchant order number and the Alipay trade number is required; both
        // are passed to the model even if one is empty.
        if (StringUtils.isEmpty(orderNo) && StringUtils.isEmpty(tradeNo)) {
            return new ProcessResult<>(false, MessageConstants.paramError(
                    AliPayMessage.ACTION_TRADE_QUERY, "商户订单号和支付宝交易号不能同时为空"), null);
        }

        AlipayClient alipayClient = new DefaultAlipayClient(
                _Config.getGateway(), _Config.AppId, _Config.PrivateKey, "json", "UTF-8", _Config.PublicKey, "RSA2");
        AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
        AlipayTradeQueryModel model = new AlipayTradeQueryModel();
        model.setOutTradeNo(orderNo);
        model.setTradeNo(tradeNo);
        request.setBizModel(model);

        AlipayTradeQueryResponse response = null;
        try {
            response = alipayClient.execute(request);

        } catch (AlipayApiException e) {
            logger.error("{}, orderNo:{}, tradeNo:{}",
                    MessageConstants.processException(AliPayMessage.ACTION_TRADE_QUERY), orderNo, tradeNo, e);
            return new ProcessResult<>(false, MessageConstants.processException(
                    AliPayMessage.ACTION_TRADE_QUERY, e.getErrMsg()), null);
        }

        return new ProcessResult<>(true, response);
    }

    /**
     * 统一收单交易退款
     *
     * @param orderNo      商户订单号
     * @param tradeNo      支付宝交易号
     * @param refundAmount 退款金额
     * @return 处理结果
     */
    public static ProcessResult<AlipayTradeRefundResponse> refund(String orderNo, String tradeNo, BigDecimal refundAmount) {
        if (!_IsInit) {
            return new ProcessResult<>(false, MessageConstants.paramError(
                    AliPayMessage.ACTION_TRADE_REFUND, AliPayMessage.MESSAGE_UNINIT), null);
        }
        if (StringUtils.isEmpty(orderNo) && StringUtils.isEmpty(tradeNo)) {
            return new ProcessResult<>(false, MessageConstants.paramError(
                    AliPayMessage.ACTION_TRADE_REFUND, "商户订单号和支付宝交易号不能同时为空"), null);
        }
        // compareTo returns -1, 0 or 1, so "less than 1" rejects zero and negative amounts alike.
        if (refundAmount == null || refundAmount.compareTo(new BigDecimal(0)) < 1) {
            return new ProcessResult<>(false, MessageConstants.paramError(
                    AliPayMessage.ACTION_TRADE_REFUND, "退款金额需大于0"), null);
        }

        AlipayClient alipayClient = new DefaultAlipayClient(
                _Config.getGateway(), _Config.AppId, _Config.PrivateKey, "json", "UTF-8", _Config.PublicKey, "RSA2");
        AlipayTradeRefundRequest request = new AlipayTradeRefundRequest();
        // The amount is rounded half-up to two decimals before sending, for example 10.005 becomes
        // 10.01 and 3 becomes 3.00.
        BigDecimal amount = refundAmount.setScale(AliPayConfig.Scale, BigDecimal.ROUND_HALF_UP);
        AlipayTradeRefundModel model = new AlipayTradeRefundModel();
        model.setOutTradeNo(orderNo);
        model.setTradeNo(tradeNo);
        model.setRefundAmount(amount.toString());
        request.setBizModel(model);

        AlipayTradeRefundResponse response = null;
        try {
            response = alipayClient.execute(request);

        } catch (AlipayApiException e) {
            logger.error("{}, orderNo:{}, tradeNo:{}, amount:{}",
                    MessageConstants.processException(AliPayMessage.ACTION_TRADE_REFUND), orderNo, tradeNo, amount, e);
            return new ProcessResult<>(false, MessageConstants.processException(
                    AliPayMessage.ACTION_TRADE_REFUND, e.getErrMsg()), null);
        }

        return new ProcessResult<>(true, response);
    }

    /**
     * APP外部商户支付宝支付
     *
     * @param orderNo   商户订单号
     * @param amount    金额
     * @param subject   商品标题
     * @param body      商品描述 可选
     * @param notifyUrl 支付宝回调接口
     * @return 支付返回信息
     */
    public static AlipayTradeAppPayResponse appPay(@NotEmpty String orderNo, @NotNull BigDecimal amount, @NotEmpty String subject, String body, String notifyUrl) {
        // These assertions throw rather than return null, unlike the initialisation and amount
        // checks below, which log and return null.
        Assert.hasText(orderNo, "订单编号不能为空");
        Assert.hasText(subject, "商品标题不能为空");
        Assert.notNull(amount, "金额不能为NULL");

        if (!_IsInit) {
            logger.error("支付宝商户信息为初始化");
            return null;
        }
        if (amount.compareTo(new BigDecimal(0)) <= 0) {
            logger.error("支付金额需大于0");
            return null;
        }

        AlipayClient alipayClient = new DefaultAlipayClient(AliPayConfig.Gateway_Online, _Config.AppId, _Config.PrivateKey, "json", "UTF-8", _Config.PublicKey, "RSA2");//获得初始化的AlipayClient
        AlipayTradeAppPayModel model = new AlipayTradeAppPayModel();
        model.setBody(body);
        model.setSubject(subject);
        model.setOutTradeNo(orderNo);
        // The order expires after a fixed 30 minutes, set here directly.
        model.setTimeoutExpress("30m");
        model.setTotalAmount(amount.toString());
        model.setProductCode("QUICK_MSECURITY_PAY");
        AlipayTradeAppPayRequest request = new AlipayTradeAppPayRequest();
        request.setBizModel(model);
        if (StringUtils.isNotEmpty(notifyUrl)) {
            request.setNotifyUrl(notifyUrl);
        }

        try {
            // Uses sdkExecute rather than execute; any AlipayApiException is logged and turned
            // into a null return.
            return alipayClient.sdkExecute(request);
        } catch (AlipayApiException e) {
            logger.error("支付宝支付处理异常, orderNo:{}, amount:{}, body:{}, subject:{}, NotifyUrl:{}", orderNo, amount, body, subject, notifyUrl, e);
            return null;
        }
    }

    /**
     * 验证支付宝支付回调参数
     *
     * @param notifyParams 回调参数
     * @return 验证结果
     */
    public static AliPayNotifyResult verifyNotify(@NotNull Map<String, String> notifyParams) {
        // A null map throws before the init check.
        Assert.notNull(notifyParams, "回调参数不能为NULL");

        if (!_IsInit) {
            logger.error("支付宝商户信息为初始化");
            return new AliPayNotifyResult(false, "支付宝商户信息为初始化");
        }

        boolean isVerify = false;
        try {
            // If signature checking throws, isVerify keeps its false value, so an exception is
            // reported the same way as a failed signature.
            isVerify = AlipaySignature.rsaCheckV1(notifyParams, _Config.PublicKey, "UTF-8", "RSA2");
        } catch (AlipayApiException e) {
            logger.error("支付宝回调验证异常, notifyParams:{}", notifyParams, e);
        }
        if (!isVerify) {
            return new AliPayNotifyResult(false, "回调结果验证失败");
        }

        String tradeStatusCode;
        // A missing trade_status key gives null, which parse treats as unrecognised.
        AliPayTradeStatus tradeStatus = AliPayTradeStatus.parse(tradeStatusCode = notifyParams.get("trade_status"));
        if (tradeStatus == null) {
            return new AliPayNotifyResult(false, tradeStatusCode, "交易状态未识别");
        }
        // Only TRADE_SUCCESS yields a positive result; closed, finished and waiting statuses
        // return false with their display name.
        if (tradeStatus == AliPayTradeStatus.Success) {
            return new AliPayNotifyResult(true, tradeStatusCode, tradeStatus.getName());
        }
        return new AliPayNotifyResult(false, tradeStatusCode, tradeStatus.getName());
    }

}
