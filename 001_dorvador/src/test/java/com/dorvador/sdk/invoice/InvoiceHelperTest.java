/*
 * Exercises InvoiceHelper against the local document server: form conversion from XML and JSON
 * with seals and result types, copying a result to one stream or to a stream per item, format
 * conversions, and failure codes. Each conversion returns a Result naming a stored file, which
 * copyResult then downloads; the last test drives Consumer directly with its static credible flag
 * switched off.
 */
package com.dorvador.sdk.invoice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvador.DocServer;
import com.dorvador.rpc.mgr.utils.DataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class InvoiceHelperTest {
    private static final byte[] SOURCE = "%OFD source bytes".getBytes(StandardCharsets.UTF_8);

    @BeforeAll
    static void init() throws Exception {
        InvoiceHelper.init(DocServer.url(), 5);
    }

    /**
     * copyResult to a single stream returns a positive value on success and -1 when the result
     * carries no file.
     */
    private static String download(Result result) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(InvoiceHelper.copyResult(result, out) > 0);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Collects every item copyResult hands out, by name. */
    private static Map<String, String> items(Result result) throws IOException {
        Map<String, String> items = new TreeMap<>();
        // Each item is recorded only when copyResult closes its stream, under the key type:name,
        // so an item left open is not collected.
        InvoiceHelper.copyResult(result, (type, name) -> new ByteArrayOutputStream() {
            @Override
            public void close() {
                items.put(type + ":" + name, new String(toByteArray(), StandardCharsets.UTF_8));
            }
        });
        return items;
    }

    @Test
    void convertFormXmlThenCopyResultToStream() throws Exception {
        Result result = InvoiceHelper.convertForm("<bill><no>42</no></bill>", "T1");
        assertEquals(Result.CODE_OK, result.getReturnCode(), result.getReturnMsg());
        String doc = download(result);
        assertTrue(doc.contains("template: T1"), doc);
        assertTrue(doc.contains("<bill><no>42</no></bill>"), doc);
    }

    @Test
    void convertFormJsonWithSealAndPdf() throws Exception {
        // setLocation(5, 6) comes back as x = 5 in the reply's seal parameters, and the seal id
        // returns unchanged.
        Extend.EleSeal seal = new Extend.EleSeal().setSealID("S9").setName("seal").setSign(true).setLocation(5, 6);
        Extend extend = new Extend().setEleSeals(seal).setResultType(Extend.createPDFResultType());
        Result result = InvoiceHelper.convertForm("{\"bill\":{\"no\":[1,2]}}", "T2", null, extend, DataType.JSON);
        assertEquals(0, result.getReturnCode(), result.getReturnMsg());
        assertArrayEquals(new String[]{"pdf"}, result.getFormats());
        assertEquals("S9", result.getSealSignParam()[0].getSealID());
        assertEquals(5f, result.getSealSignParam()[0].getX());
        // JSON input is turned into XML under a Root element, with the array giving one <no>
        // element per value.
        assertTrue(download(result).contains("<Root><bill><no>1</no><no>2</no></bill></Root>"));
    }

    @Test
    void copyResultToItemsSingleAndZip() throws Exception {
        Result single = InvoiceHelper.convertForm("<a/>", "T3", Extend.createPDFResultType());
        // A single format is copied as one item named result plus the format's extension.
        assertEquals("[pdf:result.pdf]", items(single).keySet().toString());

        // Two formats come back as several items; the image item is named by a digit, the OFD one
        // result.ofd.
        Result several = InvoiceHelper.convertForm("<a/>", "T3", Extend.createOFDResultType(),
                Extend.createImageResultType(Extend.ImageType.jpg));
        Map<String, String> items = items(several);
        assertEquals(2, items.size(), items.toString());
        for (String item : items.values()) {
            assertTrue(item.contains("template: T3"), item);
        }
        // TreeMap keys sort jpg: before ofd:, so the regex can fix their order.
        assertTrue(new ArrayList<>(items.keySet()).toString().matches(".*jpg:\\d\\.jpg.*ofd:result\\.ofd.*"), items.toString());
    }

    @Test
    void copyResultWithoutFile() throws Exception {
        // An empty template id makes the server fail with code 2, so the result has no file: the
        // stream form returns -1 and the per-item form throws IOException.
        Result failed = InvoiceHelper.convertForm("<a/>", "");
        assertEquals(2, failed.getReturnCode());
        assertEquals("template id is missing", failed.getReturnMsg());
        assertEquals(-1, InvoiceHelper.copyResult(failed, new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> InvoiceHelper.copyResult(failed, (t, n) -> new ByteArrayOutputStream()));
    }

    @Test
    void formatConversions() throws Exception {
        Result pdf = InvoiceHelper.ofd2Other(new ByteArrayInputStream(SOURCE), Extend.createPDFResultType());
        assertEquals(new String(SOURCE, StandardCharsets.UTF_8), download(pdf));

        // The source may also be given as Base64 text; the PNG item 0.png holds the source bytes
        // unchanged.
        Result png = InvoiceHelper.ofd2Other(Base64.getEncoder().encodeToString(SOURCE),
                Extend.createImageResultType(Extend.ImageType.png, 96));
        assertEquals(new String(SOURCE, StandardCharsets.UTF_8), items(png).get("png:0.png"));

        Result ofd = InvoiceHelper.pdf2ofd(new ByteArrayInputStream(SOURCE));
        assertArrayEquals(new String[]{"ofd"}, ofd.getFormats());
        assertEquals(new String(SOURCE, StandardCharsets.UTF_8), download(ofd));
    }

    @Test
    void untrustedDownloadsCloseTheOldest() throws Exception {
        Result result = InvoiceHelper.convertForm("<a/>", "T4");
        Consumer consumer = new Consumer(DocServer.url().toString(), 1);
        // credible is static, so it is reset in finally to keep other tests on the trusted path.
        Consumer.credible = false;
        try {
            InputStream[] streams = new InputStream[11];
            for (int i = 0; i < streams.length; i++) {
                // Opens eleven downloads of the same result without closing any; afterwards the
                // first stream fails to read while the second still reads, so the oldest was
                // closed once too many were open.
                streams[i] = consumer.down(InvoiceHelper.ACTION, result.getName(), null);
            }
            assertThrows(IOException.class, () -> streams[0].read());
            assertTrue(streams[1].read() >= 0);
        } finally {
            Consumer.credible = true;
            consumer.shutdown();
        }
    }
}
