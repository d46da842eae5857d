/*
 * Tests SlaverFactory as a commons-pool2 factory over worker processes of one program, conv,
 * registered on a master process shared by the class. Each test builds a fresh pool holding at
 * most one object, with validation on borrow, on return and while idle. After each test the pool
 * is closed and every conv instance is removed, so the next test starts empty. The cases cover
 * invalidation followed by a restart under the same id, labor timeouts, the age limit on return,
 * idle eviction and the validation rule itself.
 */
package com.dorvador.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SlaverPoolTest {
    private static Process process;
    private static Master master;
    private SlaverFactory factory;
    private GenericObjectPool<Slaver> pool;

    @TempDir
    File dir;

    @BeforeAll
    static void start() throws Exception {
        int port = Stubs.freePort();
        process = Stubs.startMaster(port);
        master = new Master(Stubs.url(port));
        master.registerProgram("conv", Stubs.CONVERTER.getPath(), 5);
    }

    @AfterAll
    static void stop() {
        process.destroy();
    }

    /**
     * Each test must call this first, because close() after each test uses the pool it creates.
     * With maxTotal 1, every borrow after a return or invalidate gets either the same object or
     * its replacement.
     */
    private void pool() {
        factory = new SlaverFactory(master, "conv", Stubs.Worker.class);
        pool = new GenericObjectPool<>(factory);
        pool.setMaxTotal(1);
        pool.setTestOnBorrow(true);
        pool.setTestOnReturn(true);
        pool.setTestWhileIdle(true);
    }

    @AfterEach
    void close() throws Exception {
        pool.close();
        master.removeAllProgramInstance("conv");
    }

    @Test
    void stoppedWorkerIsRestartedUnderItsId() throws Exception {
        pool();
        Slaver first = pool.borrowObject();
        assertEquals(State.RUNNING, first.state());
        // Invalidating destroys the pooled object and the master then shows its process as DEAD.
        pool.invalidateObject(first);
        assertEquals(State.DEAD, master.queryProcessState(first.id()));

        // The replacement is a new Slaver with the same id but a different pid, so the factory
        // restarts the stopped instance instead of starting a fresh one.
        Slaver second = pool.borrowObject();
        assertNotSame(first, second);
        assertEquals(first.id(), second.id());
        assertEquals(State.RUNNING, second.state());
        assertNotEquals(first.pid(), second.queryPid());
        assertTrue(second.checkConnected());
        pool.returnObject(second);
    }

    @Test
    void laborTimeoutRestartsTheProcess() throws Exception {
        pool();
        Slaver worker = pool.borrowObject();
        int pid = worker.queryPid();
        // A FIFO with no writer, used as the x input, keeps the 500 ms labor call from finishing.
        File fifo = new File(dir, "fifo");
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        Map<String, String> cmd = new HashMap<>();
        cmd.put("x", fifo.getPath());
        cmd.put("y", new File(dir, "out").getPath());
        assertThrows(TimeoutException.class, () -> worker.labor("rpcx2y", 500, cmd));
        // After the timeout the same Slaver reports a new pid and is still connected, so labor
        // restarted the process and the object stays usable.
        assertNotEquals(pid, worker.queryPid());
        assertTrue(worker.checkConnected());

        // A regular two-byte source then converts within 5000 ms, and the returned map carries
        // errcode 0.
        File src = new File(dir, "src");
        Files.write(src.toPath(), new byte[]{7, 8});
        cmd.put("x", src.getPath());
        Object ret = worker.labor("rpcx2y", 5000, cmd);
        assertEquals(0, ((Map<?, ?>) ret).get("errcode"));
        pool.returnObject(worker);
    }

    @Test
    void ageIsCheckedOnReturn() throws Exception {
        pool();
        // With maxAge 2, the first return passes and the same object is borrowed again; the second
        // return fails the check, so the pool destroys it and the next borrow creates a new one.
        factory.setMaxAge(2);
        Slaver worker = pool.borrowObject();
        pool.returnObject(worker);
        assertSame(worker, pool.borrowObject());
        pool.returnObject(worker);
        assertEquals(1, pool.getDestroyedCount());
        assertNotSame(worker, pool.borrowObject());
    }

    @Test
    void idleExpiryThroughTheEvictor() throws Exception {
        pool();
        // An idle limit of 1 is exceeded by the 20 ms sleep, so evict() finds the returned object
        // stale, destroys it and leaves nothing idle.
        factory.setMaxIdleTime(1);
        pool.returnObject(pool.borrowObject());
        Thread.sleep(20);
        pool.evict();
        assertEquals(1, pool.getDestroyedCount());
        assertEquals(0, pool.getNumIdle());
    }

    @Test
    void stateIsCheckedOnBorrow() throws Exception {
        pool();
        Slaver worker = pool.borrowObject();
        // Wraps the borrowed worker in a separately allocated PooledObject so that validateObject
        // can be called directly.
        DefaultPooledObject<Slaver> p = new DefaultPooledObject<>(worker);
        p.allocate();
        // A false valid flag alone does not fail validation while the process runs: validateObject
        // returns true and sets the flag back. Once the master stops the process, the same call
        // returns false.
        worker.setValid(false);
        assertTrue(factory.validateObject(p));
        assertTrue(worker.isValid());
        master.stopProcess(worker.id());
        worker.setValid(false);
        assertFalse(factory.validateObject(p));
        // Hands the borrowed worker back as invalid so the pool destroys it instead of keeping it.
        pool.invalidateObject(worker);
    }
}
