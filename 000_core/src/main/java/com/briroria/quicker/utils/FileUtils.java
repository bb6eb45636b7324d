package com.briroria.quicker.utils;

import java.io.File;

/**
 * 文件辅助工具类
 */
public class FileUtils {

    /**
     * 路径为空或文件不存在
     *
     * @param path 文件路径
     * @return 路径为空或文件不存在时为true
     */
    public static boolean isNotExist(String path) {
        return StringUtils.isEmpty(path) || !new File(path).exists();
    }
}
