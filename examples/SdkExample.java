/*
 * Command-line demo that initialises two SDK clients against the same server URL, runs three calls
 * in turn and prints each one's result code and message. It creates a document from a template and
 * one data record, converts the XML file with the template into a form whose result bytes are
 * copied to a file, and transfers the created file to PDF. The transfer depends on create.ofd from
 * the first step, and both clients are destroyed at the end.
 */
import com.dorvador.rpc.mgr.icbc.DorvadorOfdFileUtils;
import com.dorvador.rpc.mgr.icbc.ICBCResult;
import com.dorvador.rpc.mgr.icbc.InParams;
import com.dorvador.sdk.invoice.InvoiceHelper;
import com.dorvador.sdk.invoice.Result;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the SDK against a document server: args are its URL, a template id, an XML data file and an
 * output folder. create writes create.ofd, convertForm + copyResult writes form.ofd, and transfer
 * converts create.ofd to transfer.pdf.
 */
public class SdkExample {
    public static void main(String[] args) throws Exception {
        URL server = new URL(args[0]);
        String tplId = args[1];
        String xml = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
        File out = new File(args[3]);
        out.mkdirs();
        // Both clients must be initialised before any of the calls below.
        DorvadorOfdFileUtils.init(server, 5);
        InvoiceHelper.init(server, 5);

        // A single record holding an accounting date and an XML fragment of field tags.
        Map<String, Object> record = new HashMap<>();
        record.put("acctdate", "2020-07-13");
        record.put("finfo", "<指令编号>123</指令编号><提交人>456</提交人>");
        File created = new File(out, "create.ofd");
        ICBCResult c = DorvadorOfdFileUtils.create(new InParams().setTplId(tplId).addDatas(record), created.getPath());
        System.out.println("create: " + c.getCode() + " " + c.getMsg() + " -> " + created);

        Result r = InvoiceHelper.convertForm(xml, tplId);
        File form = new File(out, "form.ofd");
        // try-with-resources closes form.ofd after copyResult has written the result bytes into
        // it, and the printed count is the number it returns.
        try (OutputStream o = new FileOutputStream(form)) {
            System.out.println("convertForm: " + r.getReturnCode() + " " + r.getReturnMsg()
                    + ", copyResult wrote " + InvoiceHelper.copyResult(r, o) + " bytes -> " + form);
        }

        File pdf = new File(out, "transfer.pdf");
        // Reads create.ofd, so it must run after create has written that file.
        ICBCResult t = DorvadorOfdFileUtils.transfer(created.getPath(), pdf.getPath());
        System.out.println("transfer: " + t.getCode() + " " + t.getMsg() + " -> " + pdf);

        DorvadorOfdFileUtils.destroy();
        InvoiceHelper.destroy();
    }
}
