/*
 * Holds a server reply: status code and message, a result name, seals still to be signed and the
 * output formats; with getters only, its private fields are filled reflectively.
 */
package com.dorvador.sdk.invoice;

import java.util.List;

/**
 * 服务端应答, read from the JSON reply by Gson.
 */
public class Reply {
    private int code;
    private String msg;
    private String name;
    private List<SealSignParam> sealInfos;
    private List<String> formats;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getName() {
        return name;
    }

    public List<SealSignParam> getSealInfos() {
        return sealInfos;
    }

    public List<String> getFormats() {
        return formats;
    }
}
