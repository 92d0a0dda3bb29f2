package com.my.onlinevarsity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/** A multipart body that reports the bytes written so far to its listener while it is sent. */
public class CustomMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long bytesWritten);
    }

    private final ProgressListener listener;

    public CustomMultiPartEntity(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(new FilterOutputStream(out) {
            private long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                written += len;
                listener.transferred(written);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                written++;
                listener.transferred(written);
            }
        });
    }
}
