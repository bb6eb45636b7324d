package com.briroria.quicker.web.filter;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存返回值输出流
 */
public class BufferedServletResponseWrapper extends HttpServletResponseWrapper {

    private final BufferedServletOutputStream outputStream;

    public BufferedServletResponseWrapper(final HttpServletResponse response)
            throws IOException {
        super(response);
        // The copying stream is built once, so every getOutputStream call returns the same
        // instance and all bytes written through it are captured.
        this.outputStream = new BufferedServletOutputStream(response.getOutputStream());
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return outputStream;
    }

}
