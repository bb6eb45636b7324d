/*
 * Turns each access record into a single info log line instead of storing it. The line keeps type,
 * name, method, uri, ip, user id and result status; agent and both bodies are left out.
 */
package com.briroria.quicker.example;

import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.service.IAccessRecordService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 访问记录: 写入日志
 */
@Service
public class ExampleAccessRecordService implements IAccessRecordService {

    private static final Logger logger = LoggerFactory.getLogger(ExampleAccessRecordService.class);

    @Override
    public void save(String accessType, String accessName, String method, String agent, String ip, String uri,
                     String requestBody, String responseBody, RestResult responseData, UserInfo userInfo) {
        // A null user or result is logged as null instead of failing, e.g. for a call without a
        // session.
        logger.info("access record, type:{}, name:{}, {} {}, ip:{}, user:{}, status:{}", accessType, accessName,
                method, uri, ip, userInfo == null ? null : userInfo.getId(),
                responseData == null ? null : responseData.getStatus());
    }
}
