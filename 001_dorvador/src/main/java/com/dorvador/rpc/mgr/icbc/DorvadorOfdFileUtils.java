/*
 * Static client for a remote document-generation service that builds OFD, PDF, image and zip
 * outputs, adds seals and signatures, and makes encrypted envelopes. init stores the server URL
 * and one shared Consumer, so it must run before any operation; if it has not, the null consumer
 * throws inside the try blocks and the caller gets a code-1 result. Each operation validates its
 * input with check and turns bill data into form fields with assemble, or builds a multipart body.
 * It then posts through the consumer and reads element 0 of the reply as a JSON Reply. On code 0
 * it downloads the named result to a local file, returns the server message, or writes a QR code.
 * Failures are logged and returned as ICBCResult code 1 with the message, and success is code 0.
 */
package com.dorvador.rpc.mgr.icbc;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dorvador.rpc.mgr.model.api.ApiParams;
import com.dorvador.rpc.mgr.model.api.Signature;
import com.dorvador.rpc.mgr.utils.JsonToXml;
import com.dorvador.rpc.mgr.utils.Utils;
import com.dorvador.sdk.invoice.Consumer;
import com.dorvador.sdk.invoice.Extend;
import com.dorvador.sdk.invoice.InvoiceHelper;
import com.dorvador.sdk.invoice.Reply;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OFD文件工具类
 */
public class DorvadorOfdFileUtils {

    /**
     * Sentinel shared with String.indexOf results, so the index helpers and parseXML can compare
     * against it directly.
     */
    private static final int NOT_FOUND = -1;

    public static final char EXTENSION_SEPARATOR = '.';

    public static final char UNIX_SEPARATOR = '/';


    public static final char WINDOWS_SEPARATOR = '\\';

    private static SAXParserFactory factory = SAXParserFactory.newInstance();


    private static Logger log = LoggerFactory
            .getLogger(DorvadorOfdFileUtils.class);
    /**
     * MessageFormat pattern for each entry parsed from "finfo": {0} receives the key with a
     * trailing colon and {1} the value.
     */
    private static final String FINFO_TPL = "!CDATA<Item Font=\"宋体\" FontSize=\"9\" Weight=\"900\">{0}</Item><Item>{1}</Item>";
    /**
     * Set only by init; encryptCreate reads it to build the envelope address in the QR code.
     */
    private static URL url;
    private static final String ENVELOPE = "envelope";
    /**
     * Endpoint paths relative to the server URL; some calls post to one path and download the
     * result from another.
     */
    static final String X2Y_URL = "x2y/convert";
    static final String UP_EAP = "tpl/icbc";
    static final String ACTION = "tpl/icbc/compound";
    public static final String SSI = "sealInfo";


    /**
     * Shared by every operation for posts and downloads; replaced on each init call and closed by
     * destroy.
     */
    private static Consumer consumer;

    private DorvadorOfdFileUtils() {
    }


    /**
     * 初始化生成器
     *
     * @param serverURL    生成器跟路径
     * @param maxLockCount 最大线程数
     */

    public static void init(URL serverURL, int maxLockCount) {
        // Each call overwrites both fields, so the most recent init decides where all later
        // requests go.
        url = serverURL;
        consumer = new Consumer(serverURL.toString(), maxLockCount);

    }

    public static void destroy() {
        // Safe to call before init; it does nothing in that case and leaves the field set after
        // shutdown.
        if (consumer != null)
            consumer.shutdown();
    }


    static Gson gson = Utils.gainGson();

    /**
     * Preconditions for every assemble-based operation; an empty datas list is rejected like a
     * null one, and all failures surface as NullPointerException caught by the callers.
     */
    private static void check(InParams inParams) {

        if (inParams == null)
            throw new NullPointerException("inParams = null");
        if (inParams.datas == null || inParams.datas.isEmpty())
            throw new NullPointerException("inParams.datas = null");
        if (inParams.tplId == null)
            throw new NullPointerException("inParams.tplId = null");

    }

    /**
     * Builds the form fields shared by the template endpoints: one XML "data" field per bill map,
     * the template "id", and a JSON "extend" carrying seals, envelope, method name and, for PDF,
     * the result type.
     */
    private static List<NameValuePair> assemble(InParams inParams, String methodName) {
        List<NameValuePair> bnvps = new ArrayList<>();
        String[] datas = new String[inParams.datas.size()];
        int i = 0;
        for (Map<String, Object> map : inParams.datas) {
            // revise mutates the caller's map in place before it is serialized, so the maps in
            // inParams change after this call.
            revise(map);
            datas[i++] = gson.toJson(map);
        }

        Extend extend = new Extend();
        if (inParams.es != null && inParams.es.size() > 0)
            for (Extend.EleSeal e : inParams.es)
                extend.setEleSeals(e);
        if (inParams.envelope != null)
            extend.setEnvelope(inParams.envelope);
        extend.setMethod(methodName);

        for (String data : datas)
            bnvps.add(new BasicNameValuePair("data", new JsonToXml(data).convert()));

        // With exactly one map an extra empty "data" field is added, so the request always carries
        // at least two "data" values; with two or more maps nothing is added.
        if (datas.length == 1)
            bnvps.add(new BasicNameValuePair("data", ""));


        bnvps.add(new BasicNameValuePair("id", inParams.tplId));
        // inParams.format must be non-null here because check does not test it; any value other
        // than "pdf", in any case, leaves the result type unset.
        if ("pdf".equals(inParams.format.toLowerCase()))
            extend.setResultType(Extend.createPDFResultType());

        bnvps.add(new BasicNameValuePair("extend",
                gson.toJson(extend)));
        return bnvps;
    }

    /**
     * 生成ofd
     *
     * @param inParams 单据基本信息
     * @param fileName 生成文件名
     */
    public static ICBCResult create(InParams inParams, String fileName) {
        try {
            check(inParams);
            List<NameValuePair> bnvps = assemble(inParams, "create");
            // ret[0] holds the JSON reply, and ret[1] is handed back to down together with the
            // reply name to fetch the generated file.
            String[] ret = consumer.post(ACTION, bnvps);
            Reply reply = gson.fromJson(ret[0], Reply.class);

            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            log.info("name = {}", reply.getName());
            // The target file is created only after a successful reply, so a server error leaves
            // no file behind; the stream is closed in finally even if the download fails.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
            try {
                InvoiceHelper.copy(consumer.down(ACTION, reply.getName(), ret[1]), out);
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        }
        return new ICBCResult(0, "succeed");
    }

    /**
     * 批量生成上EAP版单据
     *
     * @param inParams 单据配置信息
     * @param fileName 生成文件名
     * @param pkg      是否打包生成
     * @param params   额外参数
     */
    public static ICBCResult batchCreateUpEAP(InParams inParams, String fileName, boolean pkg, String... params) {
        // The extra params are required and checked before the try, so this failure is returned
        // without being logged.
        if (params == null || params.length == 0)
            return new ICBCResult(1, "params = null");

        try {
            check(inParams);

            List<NameValuePair> bnvps = assemble(inParams, "batchCreateUpEAP");
            bnvps.add(new BasicNameValuePair("target", fileName));
            bnvps.add(new BasicNameValuePair("pkg", String.valueOf(pkg)));
            for (String param : params)
                bnvps.add(new BasicNameValuePair("params", param));

            // No download follows; on success the server message itself is returned as the result
            // text.
            String[] ret = consumer.post(UP_EAP, bnvps);
            Reply reply = gson.fromJson(ret[0], Reply.class);
            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            return new ICBCResult(0, reply.getMsg());
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        }
    }

    /**
     * 批量生成ofd 并打包
     *
     * @param inParams 单据配置信息
     * @param filePath 待生成文件路径
     */
    public static ICBCResult batchCreatePack(InParams inParams, String filePath) {
        try {
            check(inParams);

            List<NameValuePair> bnvps = assemble(inParams, "batchCreatePack");
            // The server-side target name is fixed to "pack.zip", and "up" is false; the zip is
            // then downloaded to the caller's filePath.
            bnvps.add(new BasicNameValuePair("target", "pack.zip"));
            bnvps.add(new BasicNameValuePair("pkg", String.valueOf(true)));
            bnvps.add(new BasicNameValuePair("up", String.valueOf(false)));

            String[] ret = consumer.post(UP_EAP, bnvps);
            Reply reply = gson.fromJson(ret[0], Reply.class);
            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
            try {
                InvoiceHelper.copy(consumer.down(UP_EAP, reply.getName(), ret[1]), out);
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        }
        return new ICBCResult(0, "succeed");
    }

    /**
     * 生成压缩包
     *
     * @param inParams 单据配置信息
     * @param filePath 待生成文件路径
     * @param itemPath 需要压缩的内容
     */
    public static ICBCResult batchCollectCreatePack(InParams inParams, String filePath, String itemPath) {

        try {
            check(inParams);

            List<NameValuePair> bnvps = assemble(inParams, "batchCollectCreatePack");
            bnvps.add(new BasicNameValuePair("pkg", String.valueOf(true)));
            bnvps.add(new BasicNameValuePair("target", "pack.zip"));
            bnvps.add(new BasicNameValuePair("itemPath", itemPath));
            bnvps.add(new BasicNameValuePair("up", String.valueOf(false)));
            // "collect" and "itemPath" are sent only by the two collect variants, which otherwise
            // mirror batchCreatePack and batchCreateUpEAP.
            bnvps.add(new BasicNameValuePair("collect", "true"));

            String[] ret = consumer.post(UP_EAP, bnvps);

            Reply reply = gson.fromJson(ret[0], Reply.class);
            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(filePath));
            try {
                InvoiceHelper.copy(consumer.down(UP_EAP, reply.getName(), ret[1]), out);
            } finally {
                out.close();
            }
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        }
        return new ICBCResult(0, "succeed");

    }

    /**
     * 批量生成 上EAP 并打包
     *
     * @param inParams 单据配置信息
     * @param fileName 生成文件路径
     * @param itemPath 需要压缩的内容
     * @param params   额外参数
     */
    public static ICBCResult batchCollectCreateUpEap(InParams inParams, boolean pkg, String fileName, String itemPath, String... params) {
        if (params == null || params.length == 0)
            return new ICBCResult(1, "params = null");

        try {
            check(inParams);

            List<NameValuePair> bnvps = assemble(inParams, "batchCollectCreateUpEap");
            bnvps.add(new BasicNameValuePair("pkg", String.valueOf(pkg)));
            bnvps.add(new BasicNameValuePair("target", fileName));
            bnvps.add(new BasicNameValuePair("itemPath", itemPath));
            for (String param : params)
                bnvps.add(new BasicNameValuePair("params", param));
            bnvps.add(new BasicNameValuePair("collect", "true"));

            String[] ret = consumer.post(UP_EAP, bnvps);
            Reply reply = gson.fromJson(ret[0], Reply.class);
            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }

            return new ICBCResult(0, reply.getMsg());
        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        }
    }

    /**
     * 生成签章加密包
     *
     * @param inParams 单据基本信息
     * @param qrPath   二维码存储本地地址
     */
    public static ICBCResult encryptCreate(InParams inParams, String qrPath) {
        try {
            check(inParams);

            List<NameValuePair> bnvps = assemble(inParams, "encryptCreate");
            // The fixed "envelope" target name is reused below in the download path encoded into
            // the QR code.
            bnvps.add(new BasicNameValuePair("target", ENVELOPE));


            String[] ret = consumer.post(ACTION, bnvps);
            Reply reply = gson.fromJson(ret[0], Reply.class);

            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            log.info("name = {}", reply.getName());

            // String.concat binds before +, so this yields url +
            // "/tpl/compound/envelope?delete=false&name=" + reply name; the QR code therefore
            // points at that endpoint on the configured server.
            String path = url + "/".concat("tpl/compound").concat("/" + ENVELOPE) + "?delete=false&name=" + reply.getName();


            Map<EncodeHintType, Object> hints = new HashMap<>();

            //指定字符编码为“utf-8”
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

            //指定二维码的纠错等级为高级
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            //设置图片的边距
            hints.put(EncodeHintType.MARGIN, 1);

            // The QR code is 128 by 128 pixels; level H error correction and a margin of 1 are set
            // in the hints above.
            BitMatrix bitMatrix = new QRCodeWriter().encode(path, BarcodeFormat.QR_CODE, 128, 128, hints);

            // Written as PNG to qrPath; an I/O failure here is caught below and reported as code 1
            // even though the server side already succeeded.
            MatrixToImageWriter.writeToFile(bitMatrix, "png", new File(qrPath));


        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        }

        return new ICBCResult(0, "succeed");

    }

    /**
     * 给已有的ofd盖章并加密
     *
     * @param ofd            文件路径
     * @param targetFilePath 目标文件路径
     * @param envelope       信封
     * @param seal           电子印章
     */
    public static ICBCResult ofdSealAndEncrypt(String ofd, String targetFilePath, Extend.Envelope envelope, Extend.EleSeal seal) {
        log.info("start ofdSealAndEncrypt template = {}", ofd);
        InputStream in = null;
        try {
            Extend extend = new Extend();

            extend.setMethod("ofdSealAndEncrypt");
            extend.setEleSeals(seal);
            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            // The assignment keeps a handle on the input stream so the finally block can close it
            // whatever path the method takes.
            meb.addPart("file", new InputStreamBody(in = new FileInputStream(ofd), ContentType.DEFAULT_BINARY, "file"));
            extend.setEnvelope(envelope);
            meb.addTextBody("extend", gson.toJson(extend));
            // Posts the multipart body to "x2y/convert/operate", but the result is downloaded
            // through the ACTION path below.
            String[] ret = consumer.post(X2Y_URL.concat("/".concat("operate")), meb.build());
            Reply reply = gson.fromJson(ret[0], Reply.class);

            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            log.info("name = {}", reply.getName());

            OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFilePath));
            try {
                InvoiceHelper.copy(consumer.down(ACTION, reply.getName(), ret[1]), out);
            } finally {
                out.close();
            }

        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return new ICBCResult(0, "succeed");
    }


    /**
     * 文件格式转换
     *
     * @param originFilePath 原文件路径
     * @param targetFilePath 目标文件路径
     */
    public static ICBCResult transfer(String originFilePath, String targetFilePath) {
        // 得到源文件格式
        String souFormat = getExtension(originFilePath).toLowerCase().trim();
        // These two lines run before the try, so a null path throws a NullPointerException to the
        // caller instead of returning a code-1 result.
        String tarFormat = getExtension(targetFilePath).toLowerCase().trim();
        try {
            Extend.ResultType ert = null;
            boolean zip = false;
            // Chooses the result type from the target extension; for example a target of "out.pdf"
            // gives the PDF result type and no zip suffix.
            if ("ofd".equals(tarFormat))
                ert = Extend.createOFDResultType();
            else if ("pdf".equals(tarFormat))
                ert = Extend.createPDFResultType();
            else if ("jpg".equals(tarFormat)) {
                ert = Extend.createImageResultType(Extend.ImageType.jpg);
                // Image outputs come back as an archive, so zip makes the file be written as the
                // target path plus ".zip", for example "b.jpg" becomes "b.jpg.zip".
                zip = true;
            } else if ("html".equals(tarFormat)) {
                ert = Extend.createImageResultType(Extend.ImageType.html);
                zip = true;
            } else
                log.warn("target type {} inoperative !", tarFormat);

            String[] ret;
            // For an http source no stream is sent and the source path itself goes into the
            // sFormat field of the request.
            if (originFilePath.startsWith("http")) {
                ret = x2y(null, originFilePath, "transfer", ert);
            } else {
                // A local file without an extension gives an empty souFormat, so x2y returns null
                // and the method reports "result is null".
                ret = x2y(new FileInputStream(originFilePath), souFormat, "transfer", ert);
            }

            if (ret == null) {
                log.error("result is null ");
                return new ICBCResult(1, "result is null ");
            }
            Reply reply = gson.fromJson(ret[0], Reply.class);
            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFilePath + (zip ? ".zip" : "")));
            try {
                InvoiceHelper.copy(consumer.down(ACTION, reply.getName(), ret[1]), out);
            } finally {
                out.close();
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new ICBCResult(1, e.getMessage());
        }

        return new ICBCResult(0, "succeed");

    }


    /**
     * 转化xml格式
     */
    private static void revise(Map<String, Object> data) {
        // String.valueOf turns a missing key into the text "null", which has no tags, so parseXML
        // adds nothing in that case.
        String finfo = String.valueOf(data.remove("finfo"));
        if (finfo != null) {

            Map<String, String> map = new LinkedHashMap<>();
            parseXML(finfo, map);
            // Numbering starts at 1 and follows the parse order kept by the LinkedHashMap; for
            // example "<a>1</a><b>2</b>" yields finfo1 and finfo2.
            int i = 1;
            for (Map.Entry<String, String> entry : map.entrySet())
                data.put("finfo".concat(String.valueOf(i++)), MessageFormat.format(FINFO_TPL,
                        entry.getKey().concat(":"), entry.getValue()));
        }

        Object ebillKeyImg = data.get("ebillKeyImg");
        // Only byte arrays are encoded; a value that is already a string is left unchanged.
        if (ebillKeyImg != null && ebillKeyImg instanceof byte[]) {
            byte[] bs = (byte[]) ebillKeyImg;
            String base64 = Base64.getEncoder().encodeToString(bs);
            data.put("ebillKeyImg", base64);
        }

    }

    /**
     * Posts a conversion request to X2Y_URL with the source format, method and result types;
     * returns null without posting when sf is null or empty, and always closes the stream.
     */
    static String[] x2y(InputStream in, String sf, String method, Extend.ResultType... formats) throws Exception {
        if (sf == null || sf.length() == 0) {
            log.error("src file format is null !");
            IOUtils.closeQuietly(in);
            return null;
        }


        try {

            MultipartEntityBuilder meb = MultipartEntityBuilder.create();
            if (in != null)
                meb.addPart("file", new InputStreamBody(in, ContentType.DEFAULT_BINARY, "file"));
            else
                meb.addPart("file", new InputStreamBody(new ByteArrayInputStream(new byte[]{1}), ContentType.DEFAULT_BINARY, "file"));
            meb.addTextBody("sFormat", sf);
            meb.addTextBody("extend", gson.toJson(new Extend().setMethod(method).setResultType(formats)));
            return consumer.post(X2Y_URL, meb.build());

        } finally {
            IOUtils.closeQuietly(in);
        }
    }


    /**
     * Minimal tag scanner that collects leaf elements into map as name to trimmed text. For
     * "<a>1</a><b>2</b>": the first "<" is at 0, ">" at 2, "</" at 4 and its ">" at 7, so a maps
     * to "1" and parsing continues on "<b>2</b>".
     */
    static void parseXML(String str, Map<String, String> map) {
        String SIGNL = "<";
        String SIGNR = ">";
        String SPLI = "/";

        int startSignL = str.indexOf(SIGNL);
        int startSignR = str.indexOf(SIGNR);
        int endSignL = str.indexOf(SIGNL + SPLI, startSignR);
        int endSignR = str.indexOf(SIGNR, endSignL);
        // The first "/" anywhere in the string; when it sits right after the first "<" the text
        // starts with a closing tag, and scanning stops there.
        int spli = str.indexOf(SPLI);

        if (startSignL == NOT_FOUND || startSignR == NOT_FOUND || endSignL == NOT_FOUND || endSignR == NOT_FOUND)
            return;
        if (startSignL + 1 == spli)
            return;

        String head = str.substring(startSignL + 1, startSignR);
        String value = str.substring(startSignR + 1, endSignL);

        // A value that still contains tags belongs to an outer element, so parsing re-enters just
        // after its opening tag. For "<r><a>1</a></r>" it continues on "<a>1</a></r>", records a,
        // then stops at "</r>".
        if (value.indexOf(SIGNL) != NOT_FOUND && value.indexOf(SIGNR) != NOT_FOUND) {
            parseXML(str.substring(startSignR + 1), map);

        } else {
            map.put(head, value.trim());
            parseXML(str.substring(endSignR + 1), map);
        }


    }


    /**
     * Returns the text after the last dot without the dot, "" when there is none, or null for a
     * null name; for example "a/b.ofd" gives "ofd".
     */
    static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int index = indexOfExtension(filename);
        if (index == NOT_FOUND) {
            return "";
        } else {
            return filename.substring(index + 1);
        }
    }


    static int indexOfExtension(String filename) {
        if (filename == null) {
            return NOT_FOUND;
        }

        // Check that no directory separator occurs after the last dot
        int extensionPos = filename.lastIndexOf(EXTENSION_SEPARATOR);
        int lastSeparator = indexOfLastSeparator(filename);
        // A dot before the last separator belongs to a directory name: for "v1.2/file" the dot is
        // at 2 and the slash at 4, so there is no extension.
        return lastSeparator > extensionPos ? NOT_FOUND : extensionPos;
    }


    static int indexOfLastSeparator(String filename) {
        if (filename == null) {
            return NOT_FOUND;
        }
        int lastUnixPos = filename.lastIndexOf(UNIX_SEPARATOR);
        int lastWindowsPos = filename.lastIndexOf(WINDOWS_SEPARATOR);
        // Both separator styles are checked, so mixed paths work; it returns -1 when neither
        // occurs.
        return Math.max(lastUnixPos, lastWindowsPos);
    }

    /**
     * 给單据签字
     *
     * @param file           文件路径
     * @param targetFilePath OFD文件路径
     * @param signature      签名信息
     */
    public static ICBCResult signature(String file, String targetFilePath, Signature... signature) {
        InputStream in = null;
        try {
            MultipartEntityBuilder meb = MultipartEntityBuilder.create();

            // The assignment keeps the stream reachable for the finally block, which closes it on
            // every path.
            meb.addPart("file", new InputStreamBody(in = new FileInputStream(file), ContentType.DEFAULT_BINARY, "file"));

            String format = "ofd";     //默认格式
            try {
                // Unlike getExtension this keeps the leading dot, giving for example ".ofd"; with
                // no dot substring(-1) throws, and the default "ofd" is kept.
                format = file.substring(file.lastIndexOf(".")).toLowerCase();
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
            meb.addTextBody("sFormat", format);


            // The "extend" field is sent only when at least one signature is given; each signature
            // is added to the ApiParams in order.
            if (signature != null && signature.length > 0) {
                ApiParams apiParams = new ApiParams();
                for (Signature s : signature) {
                    apiParams.addParams(s);
                }
                meb.addTextBody("extend", gson.toJson(apiParams));
            }


            // Posts to the "api" path, while the signed file is downloaded through X2Y_URL below.
            String[] ret = consumer.post("api", meb.build());
            Reply reply = gson.fromJson(ret[0], Reply.class);

            if (reply.getCode() != 0) {
                log.error(reply.getMsg());
                return new ICBCResult(1, reply.getMsg());
            }
            log.info("name = {}", reply.getName());

            OutputStream out = new BufferedOutputStream(new FileOutputStream(targetFilePath));
            try {
                InvoiceHelper.copy(consumer.down(X2Y_URL, reply.getName(), ret[1]), out);
            } finally {
                out.close();
            }

        } catch (Throwable t) {
            log.error(t.getMessage(), t);
            return new ICBCResult(1, t.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
        return new ICBCResult(0, "succeed");
    }

}
