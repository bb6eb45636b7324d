/*
 * Lists the signature algorithms with a wire code and a display name. Loose text is matched to
 * them by dropping "-" and "_" and then ignoring case.
 */
package com.briroria.quicker.payment.base;

import com.briroria.quicker.utils.StringUtils;

public enum SignType {
    None("", "未定义"),
    MD5("MD5", "MD5"),
    HMAC_SHA256("HMACSHA256", "HMAC-SHA256");

    private String code;
    private String name;

    SignType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * This overloads rather than overrides Object.equals, so it runs only when the argument is
     * statically a String.
     */
    public boolean equals(String code) {
        code = StringUtils.process(code, a -> a.replace("-", "").replace("_", ""));
        return this.code.equalsIgnoreCase(code);
    }

    /**
     * Both "hmac-sha256" and "HMAC_SHA256" reduce to HMACSHA256 and match; any other text falls
     * back to None instead of null.
     */
    public static SignType parse(String code) {
        code = StringUtils.process(code, a -> a.replace("-", "").replace("_", ""));
        if (SignType.MD5.code.equalsIgnoreCase(code)) {
            return SignType.MD5;
        }
        if (SignType.HMAC_SHA256.code.equalsIgnoreCase(code)) {
            return SignType.HMAC_SHA256;
        }
        return SignType.None;
    }
}
