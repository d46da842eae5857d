/*
 * Drives DorvadorOfdFileUtils end to end against the local document server, which writes
 * plain-text documents so each test can read the output back and look for the template name, one
 * <key>value</key> tag per record field, and seal or envelope JSON. The tests cover template
 * creation and its local argument checks, hand-off and zip packing of batches, QR links to
 * encrypted results, sealing an existing file, format transfer and signing; init runs once before
 * all tests.
 */
package com.dorvador.rpc.mgr.icbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvador.DocServer;
import com.dorvador.rpc.mgr.model.api.Signature;
import com.dorvador.sdk.invoice.Extend;
import com.dorvador.sdk.invoice.InvoiceHelper;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DorvadorOfdFileUtilsTest {
    @TempDir
    static File dir;

    @BeforeAll
    static void init() throws Exception {
        DorvadorOfdFileUtils.init(DocServer.url(), 5);
    }

    private static Map<String, Object> record(String no) {
        Map<String, Object> map = new HashMap<>();
        map.put("no", no);
        return map;
    }

    /**
     * Every record shares template 电子回单 and differs only in no, so zip entries can be told apart
     * by their <no> tag.
     */
    private static InParams params(String... nos) {
        InParams in = new InParams().setTplId("电子回单");
        for (String no : nos) {
            in.addDatas(record(no));
        }
        return in;
    }

    private static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File file(String name) {
        return new File(dir, name);
    }

    /**
     * Passes the result's message as the failure text, so a server error shows up in the test
     * report.
     */
    private static void assertOk(ICBCResult result) {
        assertEquals(0, result.getCode(), result.getMsg());
    }

    @Test
    void createSplitsFinfoAndEncodesImage() throws Exception {
        Map<String, Object> data = record("7");
        // finfo holds several XML-like fields in one string; the output splits them into numbered
        // tags, here <finfo1> labelled 指令编号: with 123 and <finfo2> labelled 提交人: with 456.
        data.put("finfo", "<指令编号>123</指令编号><提交人>456</提交人>");
        // A byte array value, including a byte above 127, is written as its standard Base64 text
        // inside its tag.
        byte[] img = {1, 2, 3, (byte) 250};
        data.put("ebillKeyImg", img);
        File out = file("create.ofd");
        assertOk(DorvadorOfdFileUtils.create(new InParams().setTplId("电子回单").addDatas(data), out.getPath()));
        String doc = text(out);
        assertTrue(doc.contains("template: 电子回单"), doc);
        assertTrue(doc.matches("(?s).*<finfo1>[^\\n]*指令编号:[^\\n]*123[^\\n]*</finfo1>.*"), doc);
        assertTrue(doc.matches("(?s).*<finfo2>[^\\n]*提交人:[^\\n]*456[^\\n]*</finfo2>.*"), doc);
        assertTrue(doc.contains("<ebillKeyImg>" + Base64.getEncoder().encodeToString(img) + "</ebillKeyImg>"), doc);
        assertTrue(doc.contains("<no>7</no>"), doc);
    }

    @Test
    void createAsPdfWithSeal() throws Exception {
        File out = file("create.pdf");
        // Requests PDF output with one electronic seal; the seal shows up in the document as JSON
        // with its sealID.
        InParams in = params("1", "2").setFormat(InParams.Type.pdf).addSeal(new Extend.EleSeal().setSealID("101"));
        assertOk(DorvadorOfdFileUtils.create(in, out.getPath()));
        String doc = text(out);
        assertTrue(doc.contains("<no>1</no>") && doc.contains("<no>2</no>"), doc);
        assertTrue(doc.contains("\"sealID\": \"101\""), doc);
    }

    @Test
    void localChecksAndServerCodes() {
        // addDatas() with no arguments leaves an empty list, yet the check reports it as datas =
        // null with code 1.
        ICBCResult empty = DorvadorOfdFileUtils.create(new InParams().setTplId("t").addDatas(), file("x").getPath());
        assertEquals(1, empty.getCode());
        assertEquals("inParams.datas = null", empty.getMsg());
        ICBCResult noId = DorvadorOfdFileUtils.create(new InParams().addDatas(record("1")), file("x").getPath());
        assertEquals("inParams.tplId = null", noId.getMsg());
        // An empty tplId passes the local null check and reaches the server, whose message comes
        // back unchanged with code 1.
        ICBCResult server = DorvadorOfdFileUtils.create(params("1").setTplId(""), file("x").getPath());
        assertEquals(1, server.getCode());
        assertEquals("template id is missing", server.getMsg());
        // Calling batchCreateUpEAP without trailing params is refused with params = null.
        assertEquals("params = null", DorvadorOfdFileUtils.batchCreateUpEAP(params("1"), "t", true).getMsg());
        // None of the refused calls may leave an output file behind.
        assertTrue(!file("x").exists());
    }

    @Test
    void batchUpEapHandsRecordsOn() {
        // The hand-off writes no file; the server echoes record count, template, target name, pkg
        // flag and the params joined by commas.
        ICBCResult one = DorvadorOfdFileUtils.batchCreateUpEAP(params("1", "2", "3"), "eap.zip", true, "p1", "p2");
        assertOk(one);
        assertEquals("handed 3 records of 电子回单 to eap.zip (pkg=true, params=p1,p2)", one.getMsg());
        // The collect variant takes pkg before the target name and adds itemPath and collect=true
        // to the echo.
        ICBCResult collect = DorvadorOfdFileUtils.batchCollectCreateUpEap(params("1"), false, "c.zip", "items", "p");
        assertEquals("handed 1 records of 电子回单 to c.zip (pkg=false, params=p, itemPath=items, collect=true)", collect.getMsg());
    }

    @Test
    void batchPackDownloadsZip() throws Exception {
        File pack = file("pack.zip");
        assertOk(DorvadorOfdFileUtils.batchCreatePack(params("1", "2"), pack.getPath()));
        // Two records give a zip of two entries named by record number; entry 2.ofd holds only
        // record 2.
        assertEquals(Collections.singletonList("<no>2</no>"), entries(pack, 2, "2.ofd"));

        File collect = file("collect.zip");
        assertOk(DorvadorOfdFileUtils.batchCollectCreatePack(params("1", "2", "3"), collect.getPath(), "bills"));
        // The third argument becomes a folder inside the zip, so record 3 is stored as
        // bills/3.ofd.
        assertEquals(Collections.singletonList("<no>3</no>"), entries(collect, 3, "bills/3.ofd"));
    }

    /** The number tags of one zip entry, after checking the zip holds count entries, one per record. */
    private static List<String> entries(File zip, int count, String name) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(count, z.size());
            ZipEntry e = z.getEntry(name);
            String doc = new String(readAll(z.getInputStream(e)), StandardCharsets.UTF_8);
            List<String> nos = new ArrayList<>();
            // The lookahead splits just before each <no> without consuming it, so every piece
            // after the first begins with a tag; the +5 keeps the five characters of </no>.
            for (String s : doc.split("(?=<no>)")) {
                if (s.startsWith("<no>")) {
                    nos.add(s.substring(0, s.indexOf("</no>") + 5));
                }
            }
            return nos;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the stream itself is closed
            // by the try block.
            for (int n; (n = i.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    void encryptCreateWritesQrOfTheLink() throws Exception {
        File qr = file("qr.png");
        Extend.Envelope envelope = new Extend.Envelope();
        envelope.setPassword("pw");
        // For encryptCreate the output path receives a PNG QR code rather than the document; the
        // code decodes to a server link.
        assertOk(DorvadorOfdFileUtils.encryptCreate(params("9").setEnvelope(envelope), qr.getPath()));
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new BufferedImageLuminanceSource(ImageIO.read(qr))))).getText();
        // The link points at the envelope endpoint of the same server, with delete=false and the
        // stored result's name.
        assertTrue(link.startsWith(DocServer.url() + "/tpl/compound/envelope?delete=false&name="), link);
        // Fetching the link returns the record and the envelope password as JSON.
        String doc = new String(readAll(new URL(link).openStream()), StandardCharsets.UTF_8);
        assertTrue(doc.contains("<no>9</no>") && doc.contains("\"password\": \"pw\""), doc);
    }

    @Test
    void sealAndEncryptExistingFile() throws Exception {
        File ofd = file("in.ofd");
        // The input is arbitrary text, which the server copies to the start of the output before
        // appending a seal: line and an envelope: line.
        Files.write(ofd.toPath(), "ORIGINAL".getBytes(StandardCharsets.UTF_8));
        File out = file("sealed.ofd");
        Extend.Envelope envelope = new Extend.Envelope();
        envelope.setPassword("123456");
        assertOk(DorvadorOfdFileUtils.ofdSealAndEncrypt(ofd.getPath(), out.getPath(), envelope,
                new Extend.EleSeal().setSealID("101").setName("S")));
        String doc = text(out);
        assertTrue(doc.startsWith("ORIGINAL\nseal: "), doc);
        assertTrue(doc.contains("\"sealID\": \"101\""), doc);
        assertTrue(doc.contains("envelope: ") && doc.contains("\"password\": \"123456\""), doc);
    }

    @Test
    void transferByExtension() throws Exception {
        File src = file("src.pdf");
        Files.write(src.toPath(), "PDFDATA".getBytes(StandardCharsets.UTF_8));
        File ofd = file("out.ofd");
        assertOk(DorvadorOfdFileUtils.transfer(src.getPath(), ofd.getPath()));
        // With a .ofd target the server returns the source bytes unchanged.
        assertEquals("PDFDATA", text(ofd));

        // A .jpg target produces a zip at the target path plus .zip, whose first entry is 0.jpg.
        assertOk(DorvadorOfdFileUtils.transfer(src.getPath(), file("out.jpg").getPath()));
        try (ZipFile z = new ZipFile(file("out.jpg.zip"))) {
            assertEquals("0.jpg", z.entries().nextElement().getName());
        }

        // Stores REMOTE on the server first, so its returned name can be used in a URL source for
        // transfer.
        InvoiceHelper.init(DocServer.url(), 1);
        String stored = InvoiceHelper.pdf2ofd(new ByteArrayInputStream("REMOTE".getBytes(StandardCharsets.UTF_8))).getName();
        File remote = file("remote.ofd");
        assertOk(DorvadorOfdFileUtils.transfer(DocServer.url() + "/x2y/convert?name=" + stored, remote.getPath()));
        assertEquals("REMOTE", text(remote));

        File noExt = file("noext");
        Files.write(noExt.toPath(), new byte[]{1});
        // A source without an extension gives code 1 and the message result is null, with its
        // trailing space.
        ICBCResult bad = DorvadorOfdFileUtils.transfer(noExt.getPath(), file("y.ofd").getPath());
        assertEquals(1, bad.getCode());
        assertEquals("result is null ", bad.getMsg());
    }

    @Test
    void signatureThroughApi() throws Exception {
        File ofd = file("sign.ofd");
        Files.write(ofd.toPath(), "DOC".getBytes(StandardCharsets.UTF_8));
        File out = file("signed.ofd");
        // Builds the signature request in one chain; the output must start with the original
        // bytes, followed by a sign: line naming signature.Sign and S1.
        Signature s = new Signature().setOesName("oes").setSealID("S1").setXPos(10).setYPos(20).addPageRange(0);
        assertOk(DorvadorOfdFileUtils.signature(ofd.getPath(), out.getPath(), s));
        String doc = text(out);
        assertTrue(doc.startsWith("DOC\nsign: "), doc);
        assertTrue(doc.contains("signature.Sign") && doc.contains("S1"), doc);
    }
}
