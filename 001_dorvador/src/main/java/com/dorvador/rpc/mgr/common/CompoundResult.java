package com.dorvador.rpc.mgr.common;

/**
 * 生成结果: code 0 is success, 1 a failure described by msg.
 */
public class CompoundResult {
    private final int code;
    private final String msg;

    public CompoundResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
