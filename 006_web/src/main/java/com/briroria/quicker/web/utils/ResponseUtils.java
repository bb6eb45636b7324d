/*
 * Reads back what was written to a response and writes a JSON RestResult for a given status.
 * Reading works only when the output stream is a BufferedServletOutputStream that keeps written
 * content; any other stream yields null.
 */
package com.briroria.quicker.web.utils;

import com.briroria.quicker.base.web.RestResultStatus;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.web.filter.BufferedServletOutputStream;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http Response Utils
 *
 */
public class ResponseUtils {

    private static final Logger logger = LoggerFactory.getLogger(ResponseUtils.class);

    /**
     * 获取返回内容
     *
     * @param response HttpServletResponse
     * @return response Body
     */
    public static String getResponseBody(@NotNull HttpServletResponse response) {
        ServletOutputStream outputStream;
        try {
            outputStream = response.getOutputStream();
            // A plain container stream keeps nothing, so null means the content is not retained
            // rather than an empty body.
            if (!(outputStream instanceof BufferedServletOutputStream)) {
                return null;
            }
            return ((BufferedServletOutputStream) outputStream).getWrittenContent();
        } catch (Exception e) {
            logger.error("get response body with exception", e);
            return null;
        }
    }

    /**
     * 设置响应数据
     *
     * @param response {@link HttpServletResponse}
     * @param status {@link RestResultStatus}
     */
    public static void setResponseJsonResult(@NotNull HttpServletResponse response,
                                             @NotNull RestResultStatus status) {
        // The HTTP status code is status.getValue(), and the body is the same status serialized as
        // RestResult JSON in UTF-8.
        response.setStatus(status.getValue());
        response.addHeader("Content-Type", "application/json; charset=utf-8");

        String responseBody = EntryUtils.toString(new RestResult(status));
        // Closing the stream commits the response, so nothing more can be written afterwards.
        try (OutputStream outStream = response.getOutputStream()) {
            outStream.write(responseBody.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("set response body with exception", e);
        }
    }

}
