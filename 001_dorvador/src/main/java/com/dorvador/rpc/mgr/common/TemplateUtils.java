/*
 * Sends template data to a remote compose service and saves the resulting document to a local
 * file. Both public entry points wrap their input in a list and build two form fields:
 * "templateInfo" (the list as JSON) and "extend" (the method name and optional result type as
 * JSON). They post these to PATH through the shared static Consumer, read ret[0] as a Reply, and
 * on code 0 download the reply's named file from DOWN into fileName. init must run first so that
 * the consumer exists, and destroy shuts it down.
 */
package com.dorvador.rpc.mgr.common;

import com.google.gson.Gson;
import com.dorvador.rpc.mgr.utils.Utils;
import com.dorvador.sdk.invoice.Consumer;
import com.dorvador.sdk.invoice.Extend;
import com.dorvador.sdk.invoice.InvoiceHelper;
import com.dorvador.sdk.invoice.Reply;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多模版下载客户端
 *
 */
public class TemplateUtils {
	
	private static final int NOT_FOUND = -1;
	
	/**
	 * The extension separator character.
	 */
	public static final char EXTENSION_SEPARATOR = '.';
    public static final char UNIX_SEPARATOR = '/';

	/**
	 * The Windows separator character.
	 */
	public static final char WINDOWS_SEPARATOR = '\\';
	
	private static SAXParserFactory factory = SAXParserFactory.newInstance();
	
	private static Logger log = LoggerFactory.getLogger(TemplateUtils.class);
	
	private static final String FINFO_TPL = "!CDATA<Item Font=\"宋体\" FontSize=\"9\" Weight=\"900\">{0}</Item><Item>{1}</Item>";
	
	private static URL url;
	
	private static final String ENVELOPE = "envelope";
	
	// 下载接口路径
	static final String DOWN = "/tpl/compound";
	
	static final String PATH = "/tpl/compound/multiple";
	
	private static Consumer consumer;
	
    private TemplateUtils() { }
	
	/**
	 * Replaces the static url and consumer; maxLockCount goes straight to the Consumer
	 * constructor.
	 */
	public static void init(URL serverURL, int maxLockCount) {
		url = serverURL;
		consumer = new Consumer(serverURL.toString(), maxLockCount);
	}
	
	/**
	 * Does nothing if init was never called.
	 */
	public static void destroy() {
		if(consumer != null) {
			consumer.shutdown();
		}
	}
	
	static Gson gson = Utils.gainGson();
	
	/**
	 * An empty list is rejected with the same NullPointerException as a null one.
	 */
	private static void check(List<TemplateInfo> info) {
		if(info == null || info.size() == 0) {
			throw new NullPointerException("inParams = null");
		}
	}
	
	/**
	 * Format is compared case-insensitively, so "PDF" and "pdf" both set the PDF result type. Any
	 * other value leaves only the method name in extend. A null format throws here.
	 */
	private static List<NameValuePair> assemble(List<TemplateInfo> infos, String format, String methodName) {
		List<NameValuePair> bnvps = new ArrayList<>();
		Extend extend = new Extend();
		extend.setMethod(methodName);
		
		bnvps.add(new BasicNameValuePair("templateInfo", gson.toJson(infos)));
		if("pdf".equals(format.toLowerCase())) {
			extend.setResultType(Extend.createPDFResultType());
		}
		bnvps.add(new BasicNameValuePair("extend", gson.toJson(extend)));
		return bnvps;
	}
	
	/**
	 * Every failure, whether a non-zero reply code or any Throwable from the post, parse, download
	 * or file I/O, becomes code 1 with the message. Only a full download returns code 0 with
	 * "succeed".
	 */
	private static CompoundResult compound(List<NameValuePair> bnvps, String fileName) {
		try {
			// ret[0] holds the reply JSON, and ret[1] is passed back unchanged to the download
			// call.
			String[] ret = consumer.post(PATH, bnvps);
			Reply reply = gson.fromJson(ret[0], Reply.class);
			if(reply.getCode() != 0) {
				log.error(reply.getMsg());
				return new CompoundResult(1, reply.getMsg());
			}
			log.info("name = {}", reply.getName());
			//打开文件流
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
			try {
				InvoiceHelper.copy(consumer.down(DOWN, reply.getName(), ret[1]), out);
			} finally {
				//一定要关闭文件流
				out.close();
			}
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			return new CompoundResult(1, e.getMessage());
		}
		return new CompoundResult(0, "succeed");
	}
	
	public static CompoundResult multipleTemplates(List<TemplateInfo> inParams, String fileName) {
		check(inParams);
		List<NameValuePair> nps = assemble(inParams, "ofd", "multipleTemplates");
		return compound(nps, fileName);
	}
	
	/**
	 * Builds a one-element list and uses the same method name and "ofd" format as
	 * multipleTemplates.
	 */
	public static CompoundResult oneTemplates(TemplateInfo inParams, String fileName) {
		if(inParams == null) {
			throw new NullPointerException("TemplateInfo = null");
		}
		List<TemplateInfo> list = new ArrayList<>();
		list.add(inParams);
		List<NameValuePair> nps = assemble(list, "ofd", "multipleTemplates");
		return compound(nps, fileName);
	}
}
