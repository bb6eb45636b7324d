/*
 * Jackson-bound shape of a certificate-list response: a top-level "data" array of entries. Each
 * entry carries validity times, a serial number and an encrypted certificate resource. certContent
 * has no JSON name override, so Jackson fills it only from a key literally named "certContent".
 * Otherwise it stays null until setCertContent is called.
 */
package com.briroria.quicker.payment.wechat.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class CertsResult {

    private List<CertsResultEntry> data;

    public List<CertsResultEntry> getData() {
        return data;
    }

    public void setData(List<CertsResultEntry> data) {
        this.data = data;
    }

    /**
     * Both date fields use a pattern with a literal "+08:00" suffix and a GMT+8 zone. A timestamp
     * written with any other offset, such as "Z", does not match the pattern.
     */
    public static class CertsResultEntry {
        // 生效时间
        @JsonProperty(value = "effective_time")
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss+08:00", timezone = "GMT+8")
        private Date effectiveTime;

        @JsonProperty(value = "encrypt_certificate")
        private ResourceEntry encryptCertificate;

        // 失效时间
        @JsonProperty(value = "expire_time")
        @JsonFormat(pattern = "yyyy-MM-dd'T'HH:mm:ss+08:00", timezone = "GMT+8")
        private Date expireTime;

        /**
         * Bound from the JSON key "serial_no", not "serial".
         */
        @JsonProperty(value = "serial_no")
        private String serial;

        // X509证书内容
        private String certContent;

        public Date getEffectiveTime() {
            return effectiveTime;
        }

        public void setEffectiveTime(Date effectiveTime) {
            this.effectiveTime = effectiveTime;
        }

        public ResourceEntry getEncryptCertificate() {
            return encryptCertificate;
        }

        public void setEncryptCertificate(ResourceEntry encryptCertificate) {
            this.encryptCertificate = encryptCertificate;
        }

        public Date getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(Date expireTime) {
            this.expireTime = expireTime;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public String getCertContent() {
            return certContent;
        }

        public void setCertContent(String certContent) {
            this.certContent = certContent;
        }
    }
}
