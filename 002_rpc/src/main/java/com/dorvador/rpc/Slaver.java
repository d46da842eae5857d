/*
 * Wraps one process that is started or restarted through master, and sends RPC calls to that
 * process through a Caller built from the address master reports. start must succeed before state,
 * labor or queryPid; otherwise check throws "Process is not started". labor either calls directly
 * or runs the call on the Launcher pool with a timed wait. A timeout restarts the process through
 * onTimeout, and other call failures mark the instance invalid. stop and destroy clear the caller,
 * so a later start can bind again.
 */
package com.dorvador.rpc;

import com.dorvador.rpc.utils.TimeoutSupervisor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端端实例抽象类
 */
public abstract class Slaver {
    private static Logger log = LoggerFactory.getLogger(Slaver.class);

    protected final Master master;
    protected final String name;
    /**
     * A null caller means not started: start sets it, stop and destroy clear it, and check reads
     * it.
     */
    private Caller caller;
    private String id;
    private int pid;
    /**
     * volatile makes a write from one thread visible to others; start sets it true and a failed
     * call in labor sets it false.
     */
    private volatile boolean valid;

    /**
     * 创建 Slaver 实例
     * @param mgr Master 实例
     * @param name 进程名称
     */
    public Slaver(Master mgr, String name) {
        this.master = mgr;
        this.name = name;
    }

    /**
     * 进程启动
     * @param id 进程标识
     * @param args 进程启动参数
     * @return 是否已经启动
     * @throws CallException 远程错误
     */
    protected synchronized boolean start(String id, String... args)
            throws CallException {
        // Already started: returns false without contacting master, keeping the current id and
        // caller.
        if (this.caller != null) {
            return false;
        }
        String server;
        // A non-null id reuses that process: it is restarted and its address looked up, and args
        // are ignored; a null id asks master for a new process of this name.
        if (id != null) {
            log.debug("Process {} restart...", id);
            this.pid = master.restartProcess(id);
            server = master.queryProcessRPCAddress(id);
            this.id = id;
        } else {
            log.debug("Process start...");
            Struct ret = master.startProcess(name, args);
            server = ret.getServer();
            this.id = ret.getId();
            this.pid = ret.getPid();
        }
        try {
            log.debug("ID: {}, PID: {}, Server: {}", this.id, this.pid, server);
            // This is the catch-all interval of name's setting in minutes, turned into ms, or
            // 900000 ms (15 minutes) when nothing is registered.
            long time = TimeoutSupervisor.maxWaitTime(name);
            log.debug("timeout " + time + "ms");
            this.caller = new Caller(new URL(server), master.connectTimeout(), (int) time);
            this.valid = true;
            return true;
        } catch (MalformedURLException e) {
            throw new CallException(e);
        }
    }

    private void check() throws CallException {
        if (this.caller == null) {
            throw new CallException("Process is not started");
        }
    }

    /**
     * 获取进程状态
     * @return 进程状态
     * @throws CallException 远程错误
     */
    public State state() throws CallException {
        check();
        return master.queryProcessState(this.id);
    }

    private <V> Future<V> submit(Callable<V> callable) {
        return Launcher.instance().submit(callable);
    }

    /**
     * 通过超时控制远程同步调用 RPC 方法
     * @param method  方法名
     * @param timeout 超时限制
     * @param args 方法参数
     * @return 返回结果
     * @throws CallException 网络错误
     * @throws TimeoutException 操作超时
     */
    protected Object labor(String method, long timeout, final Object... args)
            throws CallException, TimeoutException {
        check();
        // timeout <= 0 calls on the current thread with no limit from here, and only a
        // CallException marks the instance invalid.
        if (timeout <= 0) {
            try {
                return this.caller.call(method, args);
            } catch (CallException e) {
                this.valid = false;
                throw e;
            }
        }
        // A final copy lets the anonymous Callable capture the method name.
        final String m = method;
        Future<Object> future = submit(new Callable<Object>() {
            public Object call() throws Exception {
                return caller.call(m, args);
            }
        });
        try {
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            onTimeout();
            throw e;
        } catch (Exception e) {
            this.valid = false;
            throw new CallException(e);
        } finally {
            // cancel(true) interrupts a call still running after a timeout or interruption, so it
            // does not keep a pool thread.
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
        }
    }

    /**
     * 对象框架 Slaver 在从对象池获取 Salver 是调用此方洋
     */
    protected void onTake() {
        log.debug("Take {}", this);
    }

    /**
     * 对象框架 Slaver 在将 Salver 归还对象池是调用此方洋
     */
    protected void onReturn() {
        log.debug("Return {}", this);
    }

    /**
     * 通过超时控制远程同步调用 RPC 方法时调用方洋
     */
    protected void onTimeout() {
        // pid takes the restarted process's PID; a failure is only logged, so labor still throws
        // the TimeoutException.
        try {
            this.pid = master.restartProcess(this.id);
        } catch (CallException e) {
            log.error(e.getMessage(), e);
        }
    }

    protected Caller caller() {
        return caller;
    }

    /**
     * Slaver 标识符
     * @return 标识符
     */
    public String id() {
        return id;
    }

    /**
     * Slaver PID
     * @return pid
     */
    protected int pid() {
        return pid;
    }

    /**
     * 查询 PID
     * @return PID
     * @throws CallException 网络错误
     */
    protected int queryPid() throws CallException {
        check();
        return master.queryProcessPid(this.id);
    }

    /**
     * 销毁远程对象
     * @throws IOException 网络错误
     */
    protected void destroy() throws IOException {
        try {
            log.info("Remove process {}", id());
            master.removeProcess(this.id);
        } catch (CallException e) {
            throw new IOException(e);
        } finally {
            // The caller is cleared even when removal fails, so the instance counts as not
            // started.
            this.caller = null;
        }
    }

    /**
     * 停止远程对象
     * @throws IOException 网络错误
     */
    protected void stop() throws IOException {
        try {
            log.info("Stop process {}", id());
            master.stopProcess(id);
        } catch (CallException e) {
            throw new IOException(e);
        } finally {
            this.caller = null;
        }
    }

    /**
     * 通过远程方洋 CheckConnected 检查远程对象网络状态
     * @return 网络是否正常
     */
    public boolean checkConnected() {
        try {
            // A timeout of 0 takes the synchronous path, so a failure also sets valid to false
            // before this returns false.
            labor("CheckConnected", 0);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    boolean isValid() {
        return valid;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        // For example id "p1" with pid 42 gives "p1[42]", and a Slaver that was never started
        // gives "null[0]".
        return this.id + '[' + this.pid + ']';
    }
}
