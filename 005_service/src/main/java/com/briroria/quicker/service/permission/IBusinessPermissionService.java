package com.briroria.quicker.service.permission;

/**
 * 业务权限服务(由应用实现并注册为Bean)
 */
public interface IBusinessPermissionService {
}
