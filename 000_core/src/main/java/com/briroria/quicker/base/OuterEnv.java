package com.briroria.quicker.base;

/**
 * 外部服务环境
 */
public enum OuterEnv {
    /**
     * 正式环境
     */
    Online,
    /**
     * 沙箱环境
     */
    Sandbox
}
