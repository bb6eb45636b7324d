/*
 * Serves a byte array already held in memory as a servlet input stream, so a request body can be
 * read again. Only blocking reads are supported: isReady is always true and registering a read
 * listener throws. isFinished is true once every byte has been read, and at once for an empty
 * array.
 */
package com.briroria.quicker.web.filter;

import java.io.ByteArrayInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * 缓存内容输入流
 */
public class BufferedServletInputStream extends ServletInputStream {

    private final ByteArrayInputStream inputStream;

    public BufferedServletInputStream(byte[] buffer) {
        this.inputStream = new ByteArrayInputStream(buffer);
    }

    @Override
    public boolean isFinished() {
        return inputStream.available() == 0;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int read() {
        return inputStream.read();
    }
}
