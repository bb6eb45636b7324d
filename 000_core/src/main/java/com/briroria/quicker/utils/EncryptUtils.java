/*
 * Hashing, signing and symmetric encryption helpers built on the JDK crypto providers. md5 and
 * hmacSha256 hex-encode their output through hex. aesEncode and aesDecode share aesKey, so the
 * same key string always derives the same 128-bit AES key. Their byte layout must stay in step: a
 * 12-byte random IV followed by the GCM ciphertext with its 128-bit tag, all Base64-encoded. Each
 * public method catches its exceptions, logs them and returns null.
 */
package com.briroria.quicker.utils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加密辅助工具类
 */
public class EncryptUtils {
    private static final Logger logger = LoggerFactory.getLogger(EncryptUtils.class);
    /**
     * IV length in bytes; aesDecode relies on it to split the IV from the ciphertext.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Authentication tag length in bits, appended by the cipher after the ciphertext.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * Shared source of the random IVs.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * MD5摘要(小写十六进制)
     *
     * @param content 内容(UTF-8)
     * @return 摘要, 失败时为NULL
     */
    public static String md5(String content) {
        try {
            // A null content throws NullPointerException here, which the catch turns into null.
            return hex(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            logger.error("md5 exception", e);
            return null;
        }
    }

    /**
     * HMAC-SHA256签名(小写十六进制)
     *
     * @param content 内容(UTF-8)
     * @param key     密钥(UTF-8)
     * @return 签名, 失败时为NULL
     */
    public static String hmacSha256(String content, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key's UTF-8 bytes are used directly as the HMAC key, with no hashing first.
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            logger.error("hmacSha256 exception", e);
            return null;
        }
    }

    /**
     * AES-GCM加密, 密钥为key的SHA-256摘要的前16字节; 结果为Base64(IV + 密文)
     *
     * @param content 内容
     * @param key     密钥
     * @return 密文, 失败时为NULL
     */
    public static String aesEncode(String content, String key) {
        try {
            byte[] iv = new byte[GCM_IV_LENGTH];
            // A fresh random IV on every call means encrypting the same text twice gives different
            // output.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(GCM_TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // Worked size: 5 bytes of UTF-8 text give 5 ciphertext bytes plus 16 tag bytes; adding
            // the 12 IV bytes makes 33 bytes, which Base64 turns into 44 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (Exception e) {
            logger.error("aes encode exception", e);
            return null;
        }
    }

    /**
     * AES-GCM解密(aesEncode的逆处理)
     *
     * @param key     密钥
     * @param content 密文
     * @return 内容, 密钥不符或密文无效时为NULL
     */
    public static String aesDecode(String key, String content) {
        try {
            byte[] data = Base64.getDecoder().decode(content);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 decoded bytes are read back as the IV; the rest is the ciphertext with
            // its tag.
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH));
            // doFinal verifies the tag, so a wrong key or altered data throws, and input shorter
            // than the IV also fails; each case ends in the catch and returns null.
            return new String(cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Only the exception message is logged, at warn level, with no stack trace.
            logger.warn("aes decode failed: {}", e.getMessage());
            return null;
        }
    }

    private static SecretKeySpec aesKey(String key) throws Exception {
        // The SHA-256 digest of the key string is cut to its first 16 bytes, giving an AES-128 key
        // from a key string of any length.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits; a negative byte is printed unsigned, so
            // -1 gives ff.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
