/*
 * Holds the outcome of one remote call, meaning the code, message, produced file name, formats and
 * seal parameters. It keeps the Consumer and flag that InvoiceHelper sets, so fetch can download
 * the produced file.
 */
package com.dorvador.sdk.invoice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class Result {
    public static final int CODE_OK  = 0;
    /**
     * Package-private and filled in by InvoiceHelper; fetch needs both to download.
     */
    Consumer consumer;
    String flag;

    String name;
    int returnCode;
    String returnMsg;
    String[] formats;
    SealSignParam[] sealSignParam;

    public String getName() {
        return name;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getReturnMsg() {
        return returnMsg;
    }

    public SealSignParam[] getSealSignParam() {
        return sealSignParam;
    }

    public String[] getFormats() {
        return formats;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Deprecated
    public InputStream getOFDFile() throws IOException {
        return fetch();
    }

    InputStream fetch() throws IOException {
        // Nothing is downloaded unless the call succeeded and named a file; otherwise callers get
        // null.
        if (name == null || returnCode != Result.CODE_OK) {
            return null;
        }
        return consumer.down(InvoiceHelper.ACTION, name, flag);
    }

    @Override
    public String toString() {
        return "Result{" +
                "returnCode=" + returnCode +
                ", returnMsg='" + returnMsg + '\'' +
                ", sealSignParam=" + Arrays.toString(sealSignParam) +
                ", formats=" + Arrays.toString(formats) +
                '}';
    }
}
