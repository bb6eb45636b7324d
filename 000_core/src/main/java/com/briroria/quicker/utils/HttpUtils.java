package com.briroria.quicker.utils;

/**
 * HTTP辅助工具类
 */
public class HttpUtils {

    /**
     * 以单个'/'连接主机与路径, 路径为空时为主机
     *
     * @param host 主机
     * @param path 路径
     * @return URL, 路径为空时为主机
     */
    public static String wrapUrl(String host, String path) {
        if (StringUtils.isEmpty(path)) {
            return host;
        }
        return host.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
