/*
 * Records one audit entry per call from user, request and timing details passed as plain values.
 */
package com.briroria.quicker.service.log;

/**
 * 审计日志服务
 */
public interface IAuditLogService {

    void log(String userCode, String userName, String entity, String ref, String type,
             String clientIp, String api, String requestMethod, long duration, String content);

}
