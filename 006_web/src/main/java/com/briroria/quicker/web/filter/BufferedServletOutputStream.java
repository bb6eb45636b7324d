/*
 * Passes every byte through to the real servlet stream while keeping a copy in memory, so the
 * written body can be read back as text afterwards.
 */
package com.briroria.quicker.web.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * 缓存输出流
 */
public class BufferedServletOutputStream extends ServletOutputStream {

    private final ServletOutputStream servletOutStream;
    private final ByteArrayOutputStream textOutStream =
            new ByteArrayOutputStream();

    public BufferedServletOutputStream(final ServletOutputStream servletOutputStream) {
        this.servletOutStream = servletOutputStream;
    }

    @Override
    public boolean isReady() {
        return servletOutStream.isReady();
    }

    @Override
    public void setWriteListener(final WriteListener writeListener) {
        servletOutStream.setWriteListener(writeListener);
    }

    @Override
    public void write(int b) throws IOException {
        // Only this single-byte write is overridden, so inherited bulk writes arrive here byte by
        // byte and both streams get the same bytes in the same order.
        textOutStream.write(b);
        servletOutStream.write(b);
    }

    @Override
    public void flush() throws IOException {
        servletOutStream.flush();
    }

    public void close() throws IOException {
        try {
            // Closing a ByteArrayOutputStream has no effect, so the copy stays readable after
            // close.
            textOutStream.close();
        } catch (Exception ignore) {}
        servletOutStream.close();
    }

    public String getWrittenContent() {
        try {
            // Decodes the copy as UTF-8, whatever charset the response declared.
            return textOutStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
