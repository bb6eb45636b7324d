package com.briroria.quicker.service;

import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.RestResult;

/**
 * 访问记录服务(由应用实现并注册为Bean)
 */
public interface IAccessRecordService {

    /**
     * 保存访问记录
     *
     * @param accessType   访问类型
     * @param accessName   访问名称
     * @param method       请求方法
     * @param agent        User-Agent
     * @param ip           客户端IP
     * @param uri          请求URI
     * @param requestBody  请求内容
     * @param responseBody 响应内容
     * @param responseData 响应结果
     * @param userInfo     会话用户, 可为NULL
     */
    void save(String accessType, String accessName, String method, String agent, String ip, String uri,
              String requestBody, String responseBody, RestResult responseData, UserInfo userInfo);
}
