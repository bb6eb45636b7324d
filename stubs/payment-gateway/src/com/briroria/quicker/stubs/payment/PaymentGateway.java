/*
 * Stand-in, not product code: one HTTPS server on 127.0.0.1:443 for the two billing services that
 * 004_payment calls, Alipay's open API gateway (AlipayGateway) and WeChat Pay's v2 XML API
 * (WechatGateway). The payment code keeps its real URLs: the test JVM maps the gateway hosts to
 * 127.0.0.1 (-Djdk.net.hosts.file=stubs/payment-gateway/hosts) and trusts this server's
 * self-signed certificate (-Djavax.net.ssl.trustStore); 004_payment's pom makes the keys and sets
 * both. The server asks every client for a certificate and trusts only the merchant's.
 */
package com.briroria.quicker.stubs.payment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class PaymentGateway {

    /**
     * Starts the server; it runs until the JVM ends.
     *
     * @param keyStore       PKCS12 file with the server's key and self-signed certificate
     * @param password       its password
     * @param clientCert     the merchant's PKCS12 client certificate, the only one trusted
     * @param clientPassword its password
     */
    public static void start(String keyStore, String password, String clientCert, String clientPassword,
                             AlipayGateway alipay, WechatGateway wechat) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keyStore, password), password.toCharArray());
        KeyStore client = load(clientCert, clientPassword);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("merchant", client.getCertificate(client.aliases().nextElement()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = context.getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/gateway.do", alipay);
        server.createContext("/pay/", wechat);
        server.createContext("/secapi/", wechat);
        server.start();
    }

    private static KeyStore load(String file, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }

    static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
