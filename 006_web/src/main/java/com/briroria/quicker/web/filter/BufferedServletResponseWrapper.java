/*
 * Makes the response write through a BufferedServletOutputStream, so whatever the handler writes,
 * by stream or by writer, also lands in an in-memory copy that later code can read.
 */
package com.briroria.quicker.web.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 缓存返回值输出流
 */
public class BufferedServletResponseWrapper extends HttpServletResponseWrapper {

    private final BufferedServletOutputStream outputStream;
    private PrintWriter writer;

    public BufferedServletResponseWrapper(final HttpServletResponse response)
            throws IOException {
        super(response);
        // The real stream is taken here, and the servlet API lets a response hand out either its
        // stream or its writer but not both, which is why getWriter below writes through this
        // stream instead of the wrapped writer.
        this.outputStream = new BufferedServletOutputStream(response.getOutputStream());
    }

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        // The writer encodes into the same copying stream, in the response's charset as it is at
        // the first call, and keeps nothing back, so the copy holds what it wrote.
        if (writer == null) {
            final String encoding = getCharacterEncoding();
            writer = new PrintWriter(new Writer() {
                @Override
                public void write(char[] buf, int off, int len) throws IOException {
                    outputStream.write(new String(buf, off, len).getBytes(encoding));
                }

                @Override
                public void flush() throws IOException {
                    outputStream.flush();
                }

                @Override
                public void close() throws IOException {
                    outputStream.close();
                }
            });
        }
        // Cached, so every call returns the same writer.
        return writer;
    }

}
