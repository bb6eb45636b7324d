package com.briroria.quicker.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * 流辅助工具类
 */
public class StreamUtils {

    /**
     * 读取全部内容(UTF-8)
     *
     * @param inputStream 输入流, 读取后不关闭
     * @return 内容
     * @throws IOException 读取失败
     */
    public static String readString(InputStream inputStream) throws IOException {
        return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
    }
}
