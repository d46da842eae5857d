/*
 * Pooled slaver that runs one conversion as an "rpcx2y" call, passing the source, the target and
 * the joined arguments under keys x, y and z. It turns a nonzero errcode reply, an empty target
 * file or a call failure into an X2YException.
 */
package com.dorvador.rpc.x2y;

import com.dorvador.rpc.CallException;
import com.dorvador.rpc.Master;
import com.dorvador.rpc.Slaver;
import com.dorvador.rpc.utils.TimeoutSupervisor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class X2YLaborer extends Slaver {
    public X2YLaborer(Master mgr, String name) {
        super(mgr, name);
    }

    void labor(String source, String target, String...args) throws X2YException, TimeoutException {
        Map<String, String> cmd = new HashMap<>();
        cmd.put("x", source);
        cmd.put("y", target);
        cmd.put("z", Master.argument(args));
        // The wait limit comes from this laborer's name and the source file size. For a missing
        // source file, length() returns 0.
        long time = TimeoutSupervisor.maxWaitTime(name, new File(source).length());
        try {
            Object ret = labor("rpcx2y", time, cmd);
            @SuppressWarnings("rawtypes")
            Map map = (Map) ret;
            Integer code = (Integer)map.get("errcode");
            String message = (String)map.get("errmsg");
            if(code != null && code != 0) {
                throw new X2YException(code, message);
            }
            // A missing target or a directory passes this check. Only an existing regular file of
            // zero length is rejected.
            if(new File(target).isFile() && new File(target).length() == 0) {
                throw new X2YException("Result is empty!");
            }
        } catch (CallException e) {
            throw new X2YException(e);
        }
    }
}
