/*
 * Reads the whole request body into memory once, when the wrapper is built, and serves it again to
 * every later reader, so the body can be consumed more than once.
 */
package com.briroria.quicker.web.filter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * 缓存多次读取请求流
 */
public class BufferedServletRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] buffer;

    public BufferedServletRequestWrapper(HttpServletRequest request)
            throws IOException {
        super(request);
        // Drains the original stream to its end in 1024-byte chunks and closes it; after this the
        // wrapper is the only source of the body.
        try (InputStream originInputStream = request.getInputStream()) {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                byte[] buff = new byte[1024];
                int read;
                while ((read = originInputStream.read(buff)) > 0) {
                    outputStream.write(buff, 0, read);
                }
                buffer = outputStream.toByteArray();
            }
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // A new stream over the buffered bytes on each call, so each caller reads the body
        // independently.
        return new BufferedServletInputStream(buffer);
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // The same bytes, decoded in the request's charset (ISO-8859-1 when none is set).
        String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding == null ? "ISO-8859-1" : encoding));
    }

}
