/*
 * Exercises the Master RPC client against a real master process that is started once for the class
 * on a free local port and destroyed after all tests. Each test drives one part of the master's
 * remote API: program registration, the lifecycle of a single process, bulk operations over
 * instances and processes, and the raw Caller's method listing and shutdown. All tests share one
 * master and its registry, so each registers under its own program name.
 * allInstanceAndAllProcessCalls ends by unregistering every program, which also clears whatever
 * the other tests left registered.
 */
package com.dorvador.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MasterTest {
    private static Process process;
    private static URL url;
    private static Master master;

    /**
     * The port is picked before launch, and startMaster blocks until that port accepts
     * connections, so the Master client built next can call at once.
     */
    @BeforeAll
    static void start() throws Exception {
        int port = Stubs.freePort();
        process = Stubs.startMaster(port);
        url = Stubs.url(port);
        master = new Master(url);
    }

    @AfterAll
    static void stop() {
        process.destroy();
    }

    @Test
    void programRegistry() throws Exception {
        // Registers with a count of 3 and two extra arguments; the query below must return them
        // unchanged, with args as a list in the given order.
        master.registerProgram("reg", Stubs.CONVERTER.getPath(), 3, "-a", "b");
        Struct info = master.queryProgramInfo("reg");
        assertEquals(Stubs.CONVERTER.getPath(), info.getPath());
        assertEquals(Arrays.asList("-a", "b"), info.getArgs());
        assertEquals(3, info.getCount());
        assertTrue(Arrays.asList(master.listAllProgramName()).contains("reg"));
        master.unregisterProgram("reg");
        // Once unregistered, querying the name fails with CallException rather than returning
        // null.
        assertThrows(CallException.class, () -> master.queryProgramInfo("reg"));
    }

    @Test
    void processLifecycle() throws Exception {
        // A count of 1 caps the program at one live instance, which is why a second startProcess
        // further down must throw.
        master.registerProgram("life", Stubs.CONVERTER.getPath(), 1);
        Struct p = master.startProcess("life", "--mode", "x");
        assertTrue(p.getPid() > 0);
        assertEquals(p.getServer(), master.queryProcessRPCAddress(p.getId()));
        // Connects straight to the started process's own RPC server, which shows that the address
        // the master reports is live.
        assertEquals(Boolean.TRUE, new Caller(new URL(p.getServer())).call("CheckConnected"));
        assertEquals(State.RUNNING, master.queryProcessState(p.getId()));
        assertEquals(p.getPid(), master.queryProcessPid(p.getId()));
        assertThrows(CallException.class, () -> master.startProcess("life"));

        // restartProcess keeps the instance id but returns a new pid, and the master then reports
        // that pid for the id.
        int pid = master.restartProcess(p.getId());
        assertNotEquals(p.getPid(), pid);
        assertEquals(pid, master.queryProcessPid(p.getId()));

        // A stopped instance stays listed under its program with state DEAD and pid 0 until
        // removeProcess; once none remain, the listing is null, not an empty array.
        master.stopProcess(p.getId());
        assertEquals(State.DEAD, master.queryProcessState(p.getId()));
        assertEquals(0, master.queryProcessPid(p.getId()));
        assertArrayEquals(new String[]{p.getId()}, master.listProgramInstanceID("life"));
        master.removeProcess(p.getId());
        assertNull(master.listProgramInstanceID("life"));
    }

    @Test
    void allInstanceAndAllProcessCalls() throws Exception {
        // No count is passed, yet two instances start below, so the default allows at least two.
        master.registerProgram("all", Stubs.CONVERTER.getPath());
        String a = master.startProcess("all").getId();
        String b = master.startProcess("all").getId();
        master.stopAllProgramInstance("all");
        assertEquals(State.DEAD, master.queryProcessState(a));
        master.restartAllProgramInstance("all");
        assertEquals(State.RUNNING, master.queryProcessState(b));
        master.stopAllProcess();
        assertEquals(State.DEAD, master.queryProcessState(a));
        master.restartAllProcess();
        assertEquals(State.RUNNING, master.queryProcessState(a));
        master.removeAllProgramInstance("all");
        assertNull(master.listProgramInstanceID("all"));
        // Starts one more instance so that removeAllProcess has something to remove.
        master.startProcess("all");
        master.removeAllProcess();
        assertNull(master.listProgramInstanceID("all"));
        master.unregisterAllProgram();
        assertNull(master.listAllProgramName());
    }

    @Test
    void callerHidesSystemMethodsAndShutsDown() throws Exception {
        // listMethods must include StartProcess and must hide every "system." introspection
        // method; the capabilities name echoes the --name test given at launch.
        Caller caller = new Caller(url);
        String[] methods = caller.listMethods();
        assertTrue(Arrays.asList(methods).contains("StartProcess"), Arrays.toString(methods));
        assertTrue(Arrays.stream(methods).noneMatch(m -> m.startsWith("system.")), Arrays.toString(methods));
        assertEquals("test", caller.capabilities().get("name"));
        // A second master on its own port is the one shut down over RPC, so the class's shared
        // master keeps running; waitFor returning true means that process exited within 10
        // seconds.
        int port = Stubs.freePort();
        Process other = Stubs.startMaster(port);
        new Caller(Stubs.url(port)).shutdown();
        assertTrue(other.waitFor(10, TimeUnit.SECONDS));
    }
}
