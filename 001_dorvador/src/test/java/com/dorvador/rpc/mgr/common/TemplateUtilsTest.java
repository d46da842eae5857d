/*
 * Checks TemplateUtils against the local document server: two templates combined into one file, a
 * single template, and a template without data, which must return code 1; TemplateUtils.init runs
 * once with the server URL before any test.
 */
package com.dorvador.rpc.mgr.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvador.DocServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateUtilsTest {
    @TempDir
    static File dir;

    @BeforeAll
    static void init() throws Exception {
        TemplateUtils.init(DocServer.url(), 2);
    }

    /**
     * Builds a one-record TemplateInfo whose only field is no, so the expected output stays a
     * single short line.
     */
    private static TemplateInfo info(String id, String no) {
        Map<String, Object> data = Collections.singletonMap("no", no);
        return new TemplateInfo().setTplId(id).addDatas(data);
    }

    @Test
    void multipleAndOneTemplate() throws Exception {
        File out = new File(dir, "multi.ofd");
        CompoundResult r = TemplateUtils.multipleTemplates(Arrays.asList(info("A", "1"), info("B", "2")), out.getPath());
        assertEquals(0, r.getCode(), r.getMsg());
        String doc = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // Expected layout: a template header line, then one record line per data map, with
        // numbering restarting at 1 for each template, in list order.
        assertTrue(doc.matches("(?s)template: A\nrecord 1: \\{\"no\": \"1\"}\ntemplate: B\nrecord 1: \\{\"no\": \"2\"}\n"), doc);

        File one = new File(dir, "one.ofd");
        assertEquals(0, TemplateUtils.oneTemplates(info("C", "3"), one.getPath()).getCode());
        assertTrue(new String(Files.readAllBytes(one.toPath()), StandardCharsets.UTF_8).startsWith("template: C\n"));

        // No addDatas call, so datas stays null.
        CompoundResult failed = TemplateUtils.oneTemplates(new TemplateInfo().setTplId("D"), new File(dir, "x").getPath());
        assertEquals(1, failed.getCode());
        assertEquals("template id or data is missing", failed.getMsg());
    }
}
