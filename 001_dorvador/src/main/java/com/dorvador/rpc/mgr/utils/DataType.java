/*
 * Turns incoming text into XML: XML passes through unchanged, while JSON goes through JsonToXml,
 * which requires a JSON object.
 */
package com.dorvador.rpc.mgr.utils;

public enum DataType {

    XML{
        @Override
        public String convert(String data) {
            return data;
        }
    },
    JSON{
        @Override
        public String convert(String data) {
            return new JsonToXml(data).convert();
        }
    };

    /**
     * 转为XML
     *
     * @param data 原始数据
     *
     * @return XML数据
     */
    public abstract String convert(String data);
}
