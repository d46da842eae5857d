/*
 * Fluent parameter holder with template id, data maps, output format, seals and envelope. Every
 * setter and adder returns this for chaining, and the lists are created lazily.
 */
package com.dorvador.rpc.mgr.icbc;

import com.dorvador.sdk.invoice.Extend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InParams {

	String tplId;
	List<Map<String, Object>> datas;
	//默认值，可以不设置
	String format = Type.ofd.name();
	List<Extend.EleSeal> es;
	Extend.Envelope envelope;

	public InParams setTplId(String tplId) {
		this.tplId = tplId;
		return this;
	}

	/**
	 * The list is created even when no maps are passed, so datas is non-null after any call.
	 */
	public InParams addDatas(Map<String, Object> ...datas) {
		if(this.datas == null){
			this.datas = new ArrayList<>();
		}
		if(datas != null && datas.length > 0) {
			for (Map<String, Object> data : datas) {
				this.datas.add(data);
			}
		}
		return this;
	}

	/**
	 * Stores the enum name, so format is always "ofd" or "pdf" after this call.
	 */
	public InParams setFormat(Type format) {
		this.format = format.name();
		return this;
	}

	public InParams addSeal(Extend.EleSeal es) {
		if(this.es == null){
			this.es = new ArrayList<>();
		}
		this.es.add(es);
		return this;
	}

	public InParams setEnvelope(Extend.Envelope envelope) {
		this.envelope = envelope;
		return this;
	}

	public enum Type {
		ofd,
		pdf

	}
}
