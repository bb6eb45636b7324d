/*
 * Builds, once per JVM in its static initialiser, the merchant identity the payment tests use and
 * starts the local gateway with it. Reading any field of this class first therefore starts the
 * gateway.
 */
package com.briroria.quicker.payment;

import com.briroria.quicker.stubs.payment.AlipayGateway;
import com.briroria.quicker.stubs.payment.PaymentGateway;
import com.briroria.quicker.stubs.payment.WechatGateway;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/**
 * The gateway stand-in (stubs/payment-gateway), started once per test JVM on 127.0.0.1:443 with the
 * keys that the pom makes in target/payment-gateway, and the merchant data it is given.
 */
public final class TestGateway {

    public static final String APP_ID = "2021000000000001";
    /**
     * A fresh 2048-bit RSA pair on each run. Its public half, as Base64 of the encoded key, is
     * given to the Alipay gateway, so signatures made with the private half verify there.
     */
    public static final KeyPair APP_KEYS;
    public static final String APP_PUBLIC_KEY;
    /** also the password of the merchant certificate */
    public static final String MCH_ID = "1900000109";
    public static final String MCH_KEY = "8934e7d15453e97507ef794cf7b0519d";
    public static final String CERT_PATH = System.getProperty("payment.gateway.dir") + "/apiclient_cert.p12";
    public static final AlipayGateway ALIPAY;
    public static final WechatGateway WECHAT;

    static {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            APP_KEYS = generator.generateKeyPair();
            APP_PUBLIC_KEY = Base64.getEncoder().encodeToString(APP_KEYS.getPublic().getEncoded());
            ALIPAY = new AlipayGateway(APP_ID, APP_PUBLIC_KEY);
            WECHAT = new WechatGateway(MCH_ID, MCH_KEY);
            // Runs after both gateway objects exist, since start receives them. Any failure
            // becomes ExceptionInInitializerError, and later uses of the class fail as well.
            PaymentGateway.start(System.getProperty("payment.gateway.dir") + "/gateway.p12",
                    System.getProperty("payment.gateway.storepass"), CERT_PATH, MCH_ID, ALIPAY, WECHAT);
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestGateway() {
    }
}
