/*
 * Pairs one template id with the data records to fill it; both setters return this, so a request
 * builds in one chain.
 */
package com.dorvador.rpc.mgr.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 单个模板及其数据, sent as JSON in templateInfo.
 */
public class TemplateInfo {

    String tplId;
    List<Map<String, Object>> datas;

    public TemplateInfo setTplId(String tplId) {
        this.tplId = tplId;
        return this;
    }

    /**
     * The list is created even when no maps are passed, so addDatas() leaves datas empty rather
     * than null, and a null array adds nothing.
     */
    public TemplateInfo addDatas(Map<String, Object>... datas) {
        if (this.datas == null) {
            this.datas = new ArrayList<>();
        }
        if (datas != null) {
            for (Map<String, Object> data : datas) {
                this.datas.add(data);
            }
        }
        return this;
    }
}
