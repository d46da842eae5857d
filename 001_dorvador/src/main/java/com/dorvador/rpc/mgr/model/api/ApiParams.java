/*
 * Collects API calls as JSON strings. Each Params subclass supplies its payload and method name,
 * addParams serializes it through toJson into a list created on first use, and getParams returns
 * that list itself, which is null until the first add.
 */
package com.dorvador.rpc.mgr.model.api;

import com.dorvador.rpc.mgr.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiParams {
    private List<String> params;

    public void addParams(ApiParams.Params<?> params) {
        if (this.params == null) {
            this.params = new ArrayList<>();
        }
        String json = params.toJson();
        this.params.add(json);
    }

    public List<String> getParams() {
        return this.params;
    }

    /** 参数实体 */
    public abstract static class Params<T> {
        /** 获取参数 */
        protected abstract T getParam();

        /** 获取方法名 */
        public abstract String getMethodName();

        /**
         * The payload is serialized first and stored as a string value, so the outer JSON holds it
         * escaped rather than nested.
         */
        String toJson() {
            Map<String, String> map = new HashMap<>();
            map.put("param", Utils.gainGson().toJson(getParam()));
            map.put("methodName", getMethodName());
            return Utils.gainGson().toJson(map);
        }
    }
}
