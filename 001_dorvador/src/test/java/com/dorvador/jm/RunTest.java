package com.dorvador.jm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvador.DocServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sampler driven as JMeter drives it: setupTest, then runTest, over its default parameters. */
class RunTest {
    @TempDir
    File dir;

    /** Runs one sample of method over the defaults, with ip at the stand-in; true when it succeeds. */
    private static boolean sample(String method, String collectCount, File output) throws Exception {
        Run run = new Run();
        Arguments args = run.getDefaultParameters();
        String[][] set = {{"ip", DocServer.url().toString()}, {"method", method},
                {"collectCount", collectCount}, {"output", output.getPath()}};
        for (String[] kv : set) {
            args.removeArgument(kv[0]);
            args.addArgument(kv[0], kv[1]);
        }
        JavaSamplerContext context = new JavaSamplerContext(args);
        run.setupTest(context);
        return run.runTest(context).isSuccessful();
    }

    @Test
    void batchCollectCreateWritesEveryRecord() throws Exception {
        File out = new File(dir, "batch.ofd");
        assertTrue(sample("batchCollectCreate", "3", out));
        String doc = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(doc.startsWith("template: 电子回单\n"), doc);
        assertTrue(doc.contains("record 3: ") && doc.contains("<finfo1>"), doc);
    }

    @Test
    void aThrownErrorOrAFailedResultFailsTheSample() throws Exception {
        File out = new File(dir, "none.ofd");
        assertFalse(sample("batchCollectCreate", "many", out));
        // The default template names no file, so transfer returns code 1.
        assertFalse(sample("transfer", "1", out));
        assertFalse(out.exists());
    }
}
