package com.dorvador.rpc.mgr;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 关闭后回调的输入流: close() closes the wrapped stream, then calls afterClose().
 */
public class ACIS extends FilterInputStream {

    public ACIS(InputStream in) {
        super(in);
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            afterClose();
        }
    }

    /** 流关闭之后调用 */
    protected void afterClose() {
    }
}
