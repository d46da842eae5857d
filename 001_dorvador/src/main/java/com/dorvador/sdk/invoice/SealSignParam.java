/*
 * Read-only record of one seal to sign: its id, name, an index and its x, y position, filled
 * reflectively since it has getters only.
 */
package com.dorvador.sdk.invoice;

/**
 * 服务端已放置、待调用方签名的电子印章.
 */
public class SealSignParam {
    private String sealID;
    private String name;
    private int index;
    private float x;
    private float y;

    public String getSealID() {
        return sealID;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
