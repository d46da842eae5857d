/*
 * Typed client for the process manager's XML-RPC methods, layered on one Caller. Every request
 * goes through execute, which sends zero arguments or exactly one: a struct built from a HashMap,
 * or a bare string. Replies are converted leniently: numbers through intVal fall back to 0, and
 * replies of an unexpected type become null, except queryProcessState, which throws. Transport and
 * server faults reach callers as CallException.
 */
package com.dorvador.rpc;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Master {
    private static Logger log = LoggerFactory.getLogger(Master.class);
    /**
     * maxcount used by registerProgram when no count is given.
     */
    private static final int MAX_COUNT = 100;
    private Caller caller;

    public Master(URL url) {
        super();
        log.info("Master url is {}", url);
        this.caller = new Caller(url);
    }

    public Master(URL url, int connectTimeout, int replyTimeout) {
        super();
        log.info("Master url is {}, timeout ->{}, <-{}", url, connectTimeout, replyTimeout);
        this.caller = new Caller(url, connectTimeout, replyTimeout);
    }

    public int connectTimeout() {
        return this.caller.getConnectTimeout();
    }

    public int replyTimeout() {
        return this.caller.getReplyTimeout();
    }

    /**
     * Joins the arguments with Struct.SPLIT. Null or no arguments give an empty string, and one
     * argument is returned without a separator.
     */
    public static String argument(String... args) {
        StringBuilder as = new StringBuilder();
        if (args != null) {
            for (String s : args) {
                if (as.length() > 0) {
                    as.append(Struct.SPLIT);
                }
                as.append(s);
            }
        }
        return as.toString();
    }

    /**
     * null and unparsable values become 0, and an Integer is returned directly. Anything else is
     * parsed from its string form: "42" gives 42, while a Double 3.0 gives "3.0", which fails to
     * parse and gives 0.
     */
    private int intVal(Object o) {
        if (o == null) {
            return 0;
        } else if (o instanceof Integer) {
            return (Integer) o;
        } else {
            try {
                return Integer.valueOf(String.valueOf(o));
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * A null param means the method is called with no arguments at all.
     */
    private Object execute(String name, Object param) throws CallException {
        return this.caller.call(name,
                param == null ? new Object[0] : new Object[] { param });
    }

    public void registerProgram(String name, String path, String... args)
            throws CallException {
        registerProgram(name, path, MAX_COUNT, args);
    }

    public void registerProgram(String name, String path, int maxCount, String... args)
            throws CallException {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("name", name);
        param.put("path", path);
        // Sent as an Integer; args is flattened into a single string by argument.
        param.put("maxcount", maxCount);
        param.put("args", argument(args));
        execute("RegisterProgram", param);
    }

    /**
     * UnregisterProgram：删除在管理程序中注册的程序信息。
     */
    public void unregisterProgram(String name) throws CallException {
        Map<String, String> param = new HashMap<String, String>();
        param.put("name", name);
        execute("UnregisterProgram", param);
    }

    /**
     * UnregisterAllProgram：删除当前所有注册的程序信息。
     */
    public void unregisterAllProgram() throws CallException {
        execute("UnregisterAllProgram", null);
    }

    /**
     * QueryProgramInfo：获取已注册的程序信息，结果类型未知时返回 null。
     */
    public Struct queryProgramInfo(String name) throws CallException {
        Map<String, String> param = new HashMap<String, String>();
        param.put("name", name);
        Object ret = execute("QueryProgramInfo", param);
        // Missing keys leave fields null, and a missing maxcount becomes 0 through intVal. Any
        // reply other than a Map is logged and turned into null, which Launcher.add treats as "not
        // registered".
        if (ret instanceof Map<?, ?>) {
            Map<String, Object> map = (Map<String, Object>) ret;
            Struct struct = new Struct();
            struct.name = (String) map.get("name");
            struct.path = (String) map.get("path");
            struct.args = (String) map.get("args");
            struct.count = intVal(map.get("maxcount"));
            return struct;
        } else {
            log.error("Unknown result type {}", ret);
            return null;
        }
    }

    /**
     * StartProcess：启动一个已经注册的程序，返回进程 id、rpc 服务地址和 pid。
     */
    public Struct startProcess(String name, String...args) throws CallException {
        Map<String, String> param = new HashMap<String, String>();
        param.put("name", name);
        param.put("args", argument(args));
        Object ret = execute("StartProcess", param);
        if (ret instanceof Map<?, ?>) {
            Map<String, Object> map = (Map<String, Object>) ret;
            Struct struct = new Struct();
            struct.id = (String) map.get("id");
            // The server address comes from the "rpc-server" key.
            struct.server = (String) map.get("rpc-server");
            struct.pid = intVal(map.get("pid"));
            return struct;
        } else {
            log.error("Unknown result type {}", ret);
            return null;
        }
    }

    /**
     * RestartProcess：重启指定进程，返回该进程 pid。
     */
    public int restartProcess(String id) throws CallException {
        return intVal(execute("RestartProcess", id));
    }

    /**
     * StopProcess：停止指定进程。
     */
    public void stopProcess(String id) throws CallException {
        execute("StopProcess", id);
    }

    /**
     * QueryProcessState：查询指定进程状态。
     */
    public State queryProcessState(String id) throws CallException {
        Object ret = execute("QueryProcessState", id);
        // The reply must be a string naming a State constant exactly; any other name makes valueOf
        // throw IllegalArgumentException.
        return State.valueOf((String) ret);
    }

    /**
     * QueryProcessPid：查询指定进程 PID。
     */
    public int queryProcessPid(String id) throws CallException {
        return intVal(execute("QueryProcessPid", id));
    }

    /**
     * RemoveProcess：删除指定进程信息。
     */
    public void removeProcess(String id) throws CallException {
        execute("RemoveProcess", id);
    }

    /**
     * StopAllProgramInstance：停止指定程序的所有进程。
     */
    public void stopAllProgramInstance(String name) throws CallException {
        // The name is sent inside a struct here, while restartAllProgramInstance and
        // removeAllProgramInstance send it as a bare string.
        Map<String, String> param = new HashMap<String, String>();
        param.put("name", name);
        execute("StopAllProgramInstance", param);
    }

    /**
     * RestartAllProgramInstance：重启指定程序的所有进程。
     */
    public void restartAllProgramInstance(String name) throws CallException {
        execute("RestartAllProgramInstance", name);
    }

    /**
     * RemoveAllProgramInstance：删除指定程序的所有进程信息。
     */
    public void removeAllProgramInstance(String name) throws CallException {
        execute("RemoveAllProgramInstance", name);
    }

    public void shutdown() throws CallException {
        // Calls the server's system.shutdown with a single string argument.
        execute("system.shutdown", "Shutdown");
    }

    public void stopAllProcess() throws CallException {
        execute("StopAllProcess", null);
    }

    /**
     * 将结果转换为字符串数组，空数组返回 null。
     */
    private static String[] transfer(Object[] os) {
        // Each element becomes its toString. An empty array gives null, the same result as a reply
        // that is not an array.
        if (os.length > 0) {
            String[] ss = new String[os.length];
            for (int i = 0; i < os.length; i++) {
                ss[i] = os[i].toString();
            }
            return ss;
        }
        return null;
    }

    public String[] listAllProgramName() throws CallException {
        // Launcher calls this as its probe for a reachable master.
        Object ret = execute("ListAllProgramName", null);
        if (ret instanceof Object[]) {
            Object[] os = (Object[]) ret;
            return transfer(os);
        } else {
            return null;
        }
    }

    /**
     * ListProgramInstanceID：查询指定程序的所有实例 ID。
     */
    public String[] listProgramInstanceID(String name) throws CallException {
        Object ret = execute("ListProgramInstanceID", name);
        if (ret instanceof Object[]) {
            Object[] os = (Object[]) ret;
            return transfer(os);
        } else {
            return null;
        }
    }

    /**
     * QueryProcessRPCAddress：查询指定进程对应的 rpc 地址。
     */
    public String queryProcessRPCAddress(String id) throws CallException {
        Object ret = execute("QueryProcessRPCAddress", id);
        // A reply that is not a String gives null.
        if (ret instanceof String) {
            return (String) ret;
        } else {
            return null;
        }
    }

    /**
     * RestartAllProcess：重启系统中的所有进程。
     */
    public void restartAllProcess() throws CallException {
        execute("RestartAllProcess", null);
    }

    /**
     * RemoveAllProcess：删除系统中的所有进程信息。
     */
    public void removeAllProcess() throws CallException {
        execute("RemoveAllProcess", null);
    }

}
