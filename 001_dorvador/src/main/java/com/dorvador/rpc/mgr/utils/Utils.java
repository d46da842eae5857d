/*
 * Hands out one shared Gson instance, created once when the class loads.
 */
package com.dorvador.rpc.mgr.utils;

import com.google.gson.Gson;

/**
 * 公共工具集
 *
 */
public class Utils {
    private static final Gson GSON = new Gson();

    private Utils() {
    }

    public static Gson gainGson() {
        return GSON;
    }
}
