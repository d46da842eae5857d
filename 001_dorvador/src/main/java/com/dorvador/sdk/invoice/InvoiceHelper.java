/*
 * Converts invoice data and document files through a remote service reached via one shared static
 * Consumer, which init must create before any other call. Every convertForm overload funnels into
 * the five-argument form, which posts name/value pairs to "invoice/compound". The x2y family posts
 * multipart bodies to "x2y/convert" instead. Each parses the first reply string as JSON into a
 * Result and keeps the second as a flag. The Result holds the Consumer and flag so its produced
 * file can be downloaded later. The copyResult overloads then stream that download to one
 * OutputStream, or split a zip of several outputs into per-entry streams from a caller callback.
 */
package com.dorvador.sdk.invoice;

import com.google.gson.Gson;
import com.dorvador.rpc.mgr.utils.DataType;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoiceHelper {
    private static Logger log = LoggerFactory.getLogger(InvoiceHelper.class);
    
    /**
     * Relative action paths handed to Consumer.post; ACTION is also the path Result.fetch passes
     * when downloading.
     */
    static final String ACTION = "invoice/compound";
    static final String X2Y_URL  = "x2y/convert";
    /**
     * Null until init runs; each init call assigns a new instance that every later request uses.
     */
    private static Consumer consumer;
    private static Gson gson = new Gson();


    /**
     * 初始化
     *
     * @param serverURL
     * @param maxLockCount
     */
    public static void init(URL serverURL, int maxLockCount) {
        consumer = new Consumer(serverURL.toString(), maxLockCount);
    }

    public static void destroy() {
        // Guard makes destroy before init a no-op; the field is not cleared afterwards.
        if(consumer!=null){
            consumer.shutdown();
        }
    }

    /**
     * 版式转换
     *
     * @param data 原始XML数据
     * @param id   模板编号
     * @param dt   数据类型
     * @return
     */
    public static Result convertForm(String data, String id, Extend extend, DataType dt) {
        return convertForm(data, id, null, extend, dt);
    }

    /**
     * 版式转换
     *
     * @param data 原始XML数据
     * @param id   模板编号
     * @param meta 版式元数据
     * @param dt   数据类型
     * @return
     */
    public static Result convertForm(String data, String id, String meta,
                                     Extend extend, DataType dt) {
        // A null dt sends data unchanged; otherwise the DataType rewrites it before anything else
        // happens.
        if (dt != null) {
            data = dt.convert(data);
        }

        return convertForm(data, id, meta, extend);
    }

    /**
     * 版式转换
     *
     * @param data 原始XML数据
     * @param id   模板编号
     * @param meta 版式元数据
     * @return
     */
    public static Result convertForm(String data, String id, String meta,Extend extend) {
        // Delegates with a null areaCode, so no "areaCode" pair is sent.
        return convertForm(data, id, meta, null, extend);
    }

    /**
     * 版式转换
     *
     * @param data     原始XML数据
     * @param id       模板编号
     * @param meta     版式元数据
     * @param areaCode 地区代码
     * @return
     */
    public static Result convertForm(String data, String id, String meta,String areaCode,Extend extend) {
        Result result = new Result();
        try {
            // The capacity of 3 is only a starting size; the list holds two to five pairs
            // depending on which optional values are present.
            List<BasicNameValuePair> bnvps = new ArrayList<BasicNameValuePair>(3);
            bnvps.add(new BasicNameValuePair("data", data));
            bnvps.add(new BasicNameValuePair("id", id));
            // An empty string is treated like null, so the parameter is left out of the request
            // entirely rather than sent blank.
            if (meta != null && meta.length() > 0) {
                bnvps.add(new BasicNameValuePair("meta", meta));
            }
            if (areaCode != null && areaCode.length() > 0) {
                bnvps.add(new BasicNameValuePair("areaCode", areaCode));
            }
            if(extend != null){
                bnvps.add(new BasicNameValuePair("extend", gson.toJson(extend)));
            }
            // ret[0] holds the reply JSON and ret[1] a flag; both are needed, the flag later going
            // back to Consumer.down in Result.fetch.
            String[] ret = consumer.post(ACTION,
                    bnvps.toArray(new BasicNameValuePair[bnvps.size()]));
            Reply reply = gson.fromJson(ret[0], Reply.class);
            // Storing the consumer on the Result lets Result.fetch download without going through
            // this class.
            result.consumer = consumer;
            result.flag = ret[1];

            result.name = reply.getName();
            result.returnCode = reply.getCode();
            result.returnMsg = reply.getMsg();
            // Absent lists in the reply stay null on the Result rather than becoming empty arrays.
            result.sealSignParam = reply.getSealInfos() == null ? null :
                    reply.getSealInfos().toArray(new SealSignParam[0]);
            result.formats = reply.getFormats() == null ? null : reply.getFormats().toArray(new String[reply.getFormats().size()]);
        } catch (Throwable e) {
            log.error(e.getMessage(), e);
            result.returnCode = 1;
            result.returnMsg = e.getMessage();
        }
        return result;
    }

    public static Result convertForm(String data, String id, String meta, String areaCode,Extend.EleSeal es,Extend.ResultType... formats) {
        // Wraps the seal and target formats into a fresh Extend, so these overloads always send an
        // "extend" pair.
        return convertForm(data,id,meta,areaCode,new Extend().setEleSeals(es).setResultType(formats));
    }

    public static Result convertForm(String data, String id, String areaCode, Extend.EleSeal es,Extend.ResultType... formats) {
        return convertForm(data,id,null,areaCode,es,formats);
    }

    public static Result convertForm(String data, String id,  String areaCode,Extend.ResultType... formats) {
        return convertForm(data,id,null,areaCode,null,formats);
    }

    public static Result convertForm(String data, String id, Extend.ResultType... formats) {
        return convertForm(data,id,null,null,null,formats);
    }

    public static Result convertForm(String data, String id) {
        return convertForm(data, id, null);
    }

    /**
     * 暂未实现，始终返回 null
     *
     * @return
     */
    public static Map<String, ?> info() {
        return null;
    }

    /**
     * @param in  InputStream
     * @param sf  源文件格式(eg:pdf、ofd)
     * @param formats 目标文件格式
     * @return
     */
    static Result x2y(InputStream in,String sf,Extend.ResultType... formats) {
        Result result = new Result();
        // A missing source format is rejected locally with returnCode 1 before any request is
        // built.
        if(sf==null || sf.length() == 0){
            result.returnCode = 1;
            result.returnMsg = "src file format is null !";
            return result;
        }
        try {
            MultipartEntityBuilder meb = MultipartEntityBuilder
                    .create()
                    .addPart("file",
                            new InputStreamBody(in, ContentType.DEFAULT_BINARY, "file"));
            meb.addTextBody("sFormat", sf);
            // Target formats travel inside Extend JSON, the same shape convertForm sends.
            meb.addTextBody("extend", gson.toJson(new Extend().setResultType(formats)));
            String[] ret = consumer.post(X2Y_URL, meb.build());
            Reply reply = gson.fromJson(ret[0], Reply.class);
            result.consumer = consumer;
            result.flag = ret[1];
            result.name = reply.getName();
            result.returnCode = reply.getCode();
            result.returnMsg = reply.getMsg();
            result.sealSignParam = reply.getSealInfos() == null ? null :
                    reply.getSealInfos().toArray(new SealSignParam[0]);
            result.formats = reply.getFormats() == null ? null : reply.getFormats().toArray(new String[reply.getFormats().size()]);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            result.returnCode = 1;
            result.returnMsg = e.getMessage();
        }
        return result;
    }

    /**
     * @param base64  源文件Base64
     * @param sf  源文件格式(eg:pdf、ofd)
     * @param formats 目标文件格式
     * @return
     */
    static Result x2yBase64(String base64,String sf,Extend.ResultType... formats) {
        Result result = new Result();
        if(sf==null || sf.length() == 0){
            result.returnCode = 1;
            result.returnMsg = "src file format is null !";
            return result;
        }
        try {
            MultipartEntityBuilder meb = MultipartEntityBuilder
                    .create();
            // The file arrives as Base64 text in a form field and goes to the "/base64" sub-path
            // instead of a binary part.
            meb.addTextBody("base64", base64);
            meb.addTextBody("sFormat", sf);
            meb.addTextBody("extend", gson.toJson(new Extend().setResultType(formats)));
            String[] ret = consumer.post(X2Y_URL+"/base64", meb.build());
            Reply reply = gson.fromJson(ret[0], Reply.class);
            result.consumer = consumer;
            result.flag = ret[1];
            result.name = reply.getName();
            result.returnCode = reply.getCode();
            result.returnMsg = reply.getMsg();
            result.sealSignParam = reply.getSealInfos() == null ? null :
                    reply.getSealInfos().toArray(new SealSignParam[0]);
            result.formats = reply.getFormats() == null ? null : reply.getFormats().toArray(new String[reply.getFormats().size()]);
        }catch (Exception e){
            log.error(e.getMessage(), e);
            result.returnCode = 1;
            result.returnMsg = e.getMessage();
        }
        return result;
    }

    /**
     *
     * @param in  InputStream
     * @param formats 目标文件格式 !!! must
     * @return
     */
    public static Result ofd2Other(InputStream in,Extend.ResultType... formats) {
        // Fixes the source format to "ofd"; the caller supplies the targets.
        return x2y(in,"ofd",formats);
    }
    /**
     *
     * @param in  源文件Base64
     * @param formats 目标文件格式 !!! must
     * @return
     */
    public static Result ofd2Other(String in,Extend.ResultType... formats) {
        return x2yBase64(in,"ofd",formats);
    }

    /**
     *
     * @param in  InputStream
     * @return
     */
    public static Result pdf2ofd(InputStream in) {
        // Source is fixed to "pdf" and the target set comes from Extend.createOFDResultType.
        return x2y(in,"pdf",Extend.createOFDResultType());
    }

    /**
     * 把API接口返回的result 拿到的文件输出到out
     * @param result 接口返回的result
     * @param output OutputStream out
     * @return
     * @throws IOException
     */
    public static int copyResult(Result result, OutputStream output) throws IOException{
        // fetch returns null when the Result has no name or a non-OK code; -1 keeps that apart
        // from a successful zero-byte copy.
        InputStream in = result.fetch();
        if(in == null){
            return -1;
        }
        return copy(in,output);
    }

    /**
     * 将输入流的内容写入输出流，结束后关闭输入流
     * @param inputStream InputStream in
     * @param out OutputStream
     * @return 写入的字节数
     * @throws IOException
     */
    public static int copy(InputStream inputStream, OutputStream out) throws IOException {
        try {
            // 8 << 10 gives an 8192-byte buffer.
            byte[] bytes = new byte[8 << 10];
            int len = -1;
            int total = 0;
            while ((len = inputStream.read(bytes)) != -1) {
                out.write(bytes, 0, len);
                total += len;
            }
            // Output is flushed but left open for the caller; the finally block closes the input
            // even when a write fails.
            out.flush();
            return total;
        } finally {
            inputStream.close();
        }
    }
    public interface ItemStoreable  {
        //type(.ofd,.jpg,.tif,.other) name(result.ofd,0.jpg,0.tif,0.other)
        //说明: type和name为了方便用户存储
        //返回的OutputStream不能为null 否则抛出异常 NullPointException
        //@param type 根据type 不同 调用不同的方法 存储到不同的地方
        //@param  name in zip entry
        public OutputStream getOutputStream(String type,String name);
    }
    public static void copyResult(Result result, ItemStoreable output) throws IOException{
        InputStream in = result.fetch();
        if(in == null){
            // Unlike the OutputStream overload, which returns -1, this overload throws when there
            // is nothing to download.
            throw new IOException("result stream is null !");
        }
        // Every stream opened below goes into this set so the finally block can close all of them
        // wherever a failure occurs.
        Set<Closeable> closeables = new HashSet<Closeable>();
        closeables.add(in);
        File c = null;
        try{
            String[]  rs = result.getFormats();
            // A lone format that is a substring of "ofdpdftiff", such as "pdf" or "ofd", means one
            // file to copy directly; several formats mean the download is a zip.
            if(rs == null  || rs.length == 0 || (rs.length == 1  && "ofdpdftiff".contains(rs[0].toLowerCase().trim())) ){
                // With no formats listed the single output is treated as OFD, e.g. handed to the
                // callback as type "ofd", name "result.ofd".
                String format = "ofd";
                if(rs != null  && rs.length != 0){
                    format  = rs[0].toLowerCase().trim();
                }
                OutputStream callout = output.getOutputStream(format,"result."+format);
                if(callout == null) {throw new NullPointerException("getOutputStream is null type = ofd name = result.ofd !");}
                closeables.add(callout);
                IOUtils.copy(in, callout);
            }else{
                // 多个结果以zip返回，先缓存到临时文件再逐项输出
                c = File.createTempFile("cache_",".c");
                OutputStream out = new FileOutputStream(c);
                closeables.add(out);
                copy(in, out);
                ZipFile zip = new ZipFile(c, "utf-8");
                closeables.add(zip);
                Enumeration<ZipArchiveEntry> ez = zip.getEntries();
                while (ez.hasMoreElements()) {
                    ZipArchiveEntry zae = ez.nextElement();
                    InputStream zfin =  zip.getInputStream(zae);
                    closeables.add(zfin);
                    String name = zae.getName();
                    // Type is the lowercased text after the last dot, e.g. "0.JPG" gives "jpg"; a
                    // name with no dot yields the whole lowercased name.
                    String type = name.toLowerCase().substring(name.lastIndexOf(".")+1);
                    OutputStream callout = output.getOutputStream(type,name);
                    if(callout == null) {throw new NullPointerException("getOutputStream is null type = "+type+" name = "+name+" !");}
                    closeables.add(callout);
                    IOUtils.copy(zfin, callout);
                    // Each entry stream is closed as soon as it is copied; closing it again in the
                    // finally block is harmless because closeQuietly ignores errors.
                    zfin.close();
                }
            }

        }finally {
            // closeQuietly swallows close errors so they do not replace an exception already
            // thrown from the try block.
            for(Closeable closeable:closeables){
                IOUtils.closeQuietly(closeable);
            }
            // The temporary file is deleted only after the zip holding it has been closed above.
            if(c != null ) {c.delete();}
        }
    }
}
