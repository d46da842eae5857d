/*
 * Runs one document operation per JMeter sample against the service at the configured URL and
 * times it. getDefaultParameters declares the inputs; setupTest, run before the thread's samples,
 * initialises the static OFD utilities with the URL and lock count and maps the "method" text to
 * methodIndex. runTest switches on that index, builds the input (template data, seal or envelope
 * settings), calls the matching utility method and records success from its result code.
 * methodIndex is the only state carried from setupTest to runTest, and pushVarMap4Ebill supplies
 * the fixed field values for both create variants.
 */
package com.dorvador.jm;

import com.dorvador.rpc.mgr.icbc.ICBCResult;
import com.dorvador.rpc.mgr.icbc.InParams;
import com.dorvador.rpc.mgr.icbc.DorvadorOfdFileUtils;
import com.dorvador.sdk.invoice.Extend;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;

/**
 * 描述: Jmeter测试model
 */
public class Run extends AbstractJavaSamplerClient {

    /**
     * 创建
     */
    private static final int METHOD_CREATE = 0;
    /**
     * 批量生成
     */
    private static final int METHOD_COLLECT_CREATE = 1;
    /**
     * 转换
     */
    private static final int METHOD_TRANSFER = 2;
    /**
     * 普通印章
     */
    private static final int METHOD_SEAL = 3;
    /**
     * 电子签章
     */
    private static final int METHOD_SIGN = 4;
    /**
     * 数字信封
     */
    private static final int METHOD_ENVELOPE = 5;

    /**
     * 方法类型
     */
    private int methodIndex;

    /**
     * 设定需要传入的参数和默认值
     * @return Arguments
     */
    @Override
    public Arguments getDefaultParameters() {
        // These are defaults that each sampler can override; "method" must be one of create,
        // batchCollectCreate, transfer, sign, seal or envelope, and only batchCollectCreate reads
        // collectCount.
        Arguments as = new Arguments();
        as.addArgument("ip", "http://127.0.0.1:8090");
        as.addArgument("maxLockCount", "30");
        as.addArgument("method", "create");
        as.addArgument("template", "电子回单");
        as.addArgument("output", "Output");
        as.addArgument("collectCount", "500");
        return as;
    }

    /**
     * 初始化测试
     * @param context 上下文参数对象
     */
    @Override
    public void setupTest(JavaSamplerContext context) {
        String ip = context.getParameter("ip");
        String max = context.getParameter("maxLockCount");
        try {
            // A malformed "ip" throws IllegalArgumentException, and a non-numeric "maxLockCount"
            // NumberFormatException, out of setupTest.
            DorvadorOfdFileUtils.init(new URL(ip), Integer.parseInt(max));
        } catch (MalformedURLException e) {
            // setupTest declares no checked exceptions, so the checked exception is wrapped to let
            // the failure leave setupTest.
            throw new IllegalArgumentException(e);
        }
        // Matching is case-sensitive; an unknown or missing value matches no branch and leaves
        // methodIndex at its default 0, so the sampler runs create.
        String method = context.getParameter("method");
        if ("create".equals(method)) {
            methodIndex = METHOD_CREATE;
        } else if ("batchCollectCreate".equals(method)) {
            methodIndex = METHOD_COLLECT_CREATE;
        } else if ("transfer".equals(method)) {
            methodIndex = METHOD_TRANSFER;
        } else if ("sign".equals(method)) {
            methodIndex = METHOD_SIGN;
        } else if ("seal".equals(method)) {
            methodIndex = METHOD_SEAL;
        } else if ("envelope".equals(method)) {
            methodIndex = METHOD_ENVELOPE;
        }
    }

    /**
     * 执行测试
     *  @param context 上下文参数对象
     * @return SampleResult
     */
    @Override
    public SampleResult runTest(JavaSamplerContext context) {
        String tpl = context.getParameter("template");
        String output = context.getParameter("output");
        SampleResult sr = new SampleResult();
        ICBCResult ret = null;
        try {
            sr.sampleStart();//开始统计响应时间标记
            switch (methodIndex) {
                case METHOD_CREATE:
                    Map<String, Object> varMap = new HashMap<>();
                    pushVarMap4Ebill(varMap);
                    // One data map is added, with tpl as the template ID and OFD as the output
                    // format.
                    InParams inParams = new InParams().addDatas(varMap).setTplId(tpl).setFormat(InParams.Type.ofd);
                    ret = DorvadorOfdFileUtils.create(inParams,output);
                    sr.setResponseData("执行create完毕", "UTF-8");
                    break;
                case METHOD_COLLECT_CREATE:
                    String cc = context.getParameter("collectCount");
                    Map<String, Object> varMap2 = new HashMap<>();
                    pushVarMap4Ebill(varMap2);
                    InParams inParams1 = new InParams().setTplId(tpl).setFormat(InParams.Type.ofd);
                    // The count is parsed on every pass and the same map object is added that many
                    // times, 500 with the defaults; a non-numeric count throws
                    // NumberFormatException, which the catch below turns into a failed sample.
                    for(int i = 0; i < Integer.parseInt(cc); i++){
                        inParams1.addDatas(varMap2);
                    }
                    ret = DorvadorOfdFileUtils.create(inParams1,output);
                    sr.setResponseData("执行batchCollectCreate完毕", "UTF-8");
                    break;
                case METHOD_TRANSFER:
                    // For transfer, seal, sign and envelope, the template parameter is passed
                    // straight through as the first argument rather than wrapped in InParams.
                    ret = DorvadorOfdFileUtils.transfer(tpl, output);
                    sr.setResponseData("执行transfer完毕", "UTF-8");
                    break;
                case METHOD_SEAL://盖普通章
                    Extend.EleSeal ees = new Extend.EleSeal();
                    ees.setName("Dorvador_SDK")
                            .setPassword("123456")
                            .setSealID("101")
                            .setLocation(123.04F, 184.89F, 26.000F, 26.000F)
                            .setType(Extend.EleSeal.Type.All);
                    // Null goes in the envelope position and the seal in the last; the envelope
                    // branch swaps which one is null.
                    ret = DorvadorOfdFileUtils.ofdSealAndEncrypt(tpl, output, null, ees);
                    sr.setResponseData("执行seal完毕", "UTF-8");
                    break;
                case METHOD_SIGN://盖电子签章
                    Extend.EleSeal ees2 = new Extend.EleSeal();
                    // Unlike the seal branch, this seal sets no location or type, uses another
                    // seal ID and is marked with setSign(true).
                    ees2.setName("Dorvador_SDK")
                            .setPassword("123456")
                            .setSealID("9a6fe709143103ff")
                            .setSign(true);
                    ret = DorvadorOfdFileUtils.ofdSealAndEncrypt(tpl, output, null, ees2);
                    sr.setResponseData("执行sign完毕", "UTF-8");
                    break;
                case METHOD_ENVELOPE://添加数字信封
                    Extend.Envelope envelope = new Extend.Envelope();
                    envelope.setPassword("123456");
                    envelope.setStart(new Date());
                    // The validity window opens now and closes 10,000,000 ms later, about 2.78
                    // hours (10,000,000 / 3,600,000).
                    envelope.setEnd(new Date(System.currentTimeMillis() + 10000000L));
                    ret = DorvadorOfdFileUtils.ofdSealAndEncrypt(tpl, output, envelope, null);
                    sr.setResponseData("执行envelope完毕", "UTF-8");
                    break;
                default:
                    break;
            }
            // ret is null only if no case assigned it; otherwise only a code of 0 counts as
            // success.
            sr.setSuccessful(ret == null || ret.getCode() == 0);// 设置运行结果, 接口返回失败时为false
        } catch (Throwable e) {// 设置运行结果为false
            // Any throwable from the utilities or from parsing fails the sample without reaching
            // JMeter; the finally block still calls sampleEnd before this return completes.
            sr.setSuccessful(false);
            return sr;
        } finally {
            sr.sampleEnd();// 与sampleStart成对存在
        }
        return sr;
    }

    /**
     * Fills the template fields with fixed sample values. It also stores an EleSeal object under
     * sealInfo, which is why the map holds Object values.
     */
    private static void pushVarMap4Ebill(Map<String, Object> varMap) {
        varMap.put("acctdate", "2020-07-13");
        varMap.put("transerialno", "0020000488");
        varMap.put("busno", "YzewMOuLrQHs52VQsIvfm0FK1b1kc3eJjsWU0c+fZWA=");
        varMap.put("debitsign", "借款");
        varMap.put("payDepName", "待清算商户款项");
        varMap.put("payDepAcc", "029100310000050900001");
        varMap.put("paybankname", "中国建设银行股份有限公司北京兴融支行");
        varMap.put("recDepName", "甲乙丙商贸集团");
        varMap.put("recDepAcc", "0200002109200055860");
        varMap.put("recbankname", "珠市口大栅栏支行");
        varMap.put("accountCur", "人民币(本位币)");
        varMap.put("payamt1", "拾伍元圆整");
        varMap.put("payamt2", "15.00");
        varMap.put("type", "123456");
        varMap.put("vouchtype", "凭证种类");
        varMap.put("vouchno", "凭证号");
        varMap.put("summary", "摘要");
        varMap.put("useSum", "用途");
        varMap.put("organno", "0020000260");
        varMap.put("areacode", "00200");
        varMap.put("netcode", "00260");
        varMap.put("tellerno", "00023");
        varMap.put("trxcode", "52093");
        varMap.put("cnltype", "网银");
        varMap.put("finfo",
                "<指令编号>123</指令编号><提交人>456</提交人><最终授权人>789</最终授权人><流水号>000</流水号>");
        varMap.put("accno", "029100310000050900001");
        varMap.put("custidno", "029100310000050900001");
        varMap.put("ebillSeq", "029100310000050900001");
        varMap.put("ebillKey", "029100310000050900001");

        Extend.EleSeal ees = new Extend.EleSeal();
        ees.setName("Dorvador_SDK")
                .setPassword("123456")
                .setSealID("101")
                .setLocation(123.04F, 184.89F, 26.000F, 26.000F)
                .setType(Extend.EleSeal.Type.All);
        // Here the seal travels inside the data map instead of as a separate argument, as it does
        // in the seal branch.
        varMap.put("sealInfo", ees);
        // The ${...} marker is plain text to Java and is stored unexpanded.
        String qrcodeText = "<pub><rd><QT>1</QT><Q><X>1</X><T>4</T><P>4</P><I>${EBBC_EBILL_DOWNLOAD_INSTR.EBILLNO}</I></Q><INFO></INFO></rd></pub>";
        varMap.put("ebillKeyQRStr", qrcodeText);
    }

}
