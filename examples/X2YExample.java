import com.dorvador.rpc.x2y.X2Y;
import com.dorvador.rpc.x2y.X2YException;

import java.io.File;

/**
 * Converts a file through X2Y: args are a source file and an output folder. Run it with
 * -Dsw.rpc.x2y=examples/x2y, whose config starts the stand-in master and converter programs.
 */
public class X2YExample {
    public static void main(String[] args) throws Exception {
        String source = args[0];
        File out = new File(args[1]);
        out.mkdirs();
        X2Y x2y = X2Y.instance();
        for (String name : x2y.names()) {
            System.out.println("program " + name + ", maxCount " + x2y.maxCount(name));
        }
        File byName = new File(out, "shift.pdf");
        x2y.shift("ofd2pdf", source, byName.getPath());
        System.out.println("shift(ofd2pdf) wrote " + byName.length() + " bytes -> " + byName);
        File byType = new File(out, "shiftWithType.pdf");
        x2y.shiftWithType("xml", source, byType.getPath());
        System.out.println("shiftWithType(xml) wrote " + byType.length() + " bytes -> " + byType);
        try {
            x2y.shiftWithType("doc", source, new File(out, "none").getPath());
        } catch (X2YException e) {
            System.out.println("shiftWithType(doc): " + e.getMessage());
        }
        x2y.shutdown();
        System.out.println("shut down");
    }
}
