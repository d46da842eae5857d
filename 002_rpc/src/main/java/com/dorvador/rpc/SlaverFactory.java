package com.dorvador.rpc;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectState;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slaver 实例对象池工厂
 */
public class SlaverFactory extends BasePooledObjectFactory<Slaver> {
    private static Logger log = LoggerFactory.getLogger(SlaverFactory.class);

    private Master master;
    private String name;
    private long maxIdleTime;
    private int maxAge;
    private Class<? extends Slaver> cls;

    /**
     * This holds ids of processes that were stopped without being removed. create() restarts one
     * of these before it starts a new process.
     */
    private ConcurrentLinkedQueue<String> idleIdQueue;

    /**
     * 创建 Salver 对象池工厂
     * @param mgr 服务
     * @param name 对象名称
     * @param cls Salver 对象类
     */
    protected SlaverFactory(Master mgr, String name, Class<? extends Slaver> cls) {
        this.master = mgr;
        this.name = name;
        this.cls = cls;
        this.idleIdQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * 获取进程名称
     * @return 名称
     */
    public String getName() {
        return name;
    }

    /**
     * 设置空闲实例的最大存活时间
     * @param time 最大存活时间，单位毫秒
     */
    protected void setMaxIdleTime(long time) {
        this.maxIdleTime = time;
    }

    /**
     * 设置 Slaver 实例的最大使用次数
     * @param age 最大使用次数
     */
    protected void setMaxAge(int age) {
        this.maxAge = age;
    }

    private void offer(String id) {
        if (id != null) {
            idleIdQueue.offer(id);
        }
    }

    /**
     * 创建远程对象
     * @return 创建好的远程对象可供操作
     * @throws Exception 远程错误
     */
    public Slaver create() throws Exception {
        Constructor<? extends Slaver> c = cls.getDeclaredConstructor(Master.class, String.class);
        Slaver o = c.newInstance(master, name);
        // An empty queue gives null, and start() then creates a new process.
        String id = idleIdQueue.poll();
        try {
            // If start did not use the id, or failed, the id goes back in the queue so it is not
            // lost.
            if (!o.start(id)) {
                offer(id);
            }
        } catch (CallException ex) {
            offer(id);
            throw ex;
        }
        log.info("Create {} instance[{}]", name, o.id());
        return o;
    }

    /**
     * 对象池工厂从对象池获取实例时调用此方洋
     * @param p 封装对象池对象
     * @throws Exception 远程错误
     */
    public void activateObject(PooledObject<Slaver> p) throws Exception {
        Slaver o = p.getObject();
        if (o != null) {
            o.onTake();
        }
    }

    /**
     * 销毁远程对象
     * @param p 封装对象池对象
     * @throws Exception 远程错误
     */
    @Override
    public void destroyObject(PooledObject<Slaver> p) throws Exception {
        Slaver o = p.getObject();
        if (o == null) {
            return;
        }
        try {
            // Only a cleanly stopped process has its id queued for reuse. If the stop fails, the
            // process is removed and its id is dropped.
            o.stop();
            offer(o.id());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            try {
                o.destroy();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    /**
     * 对象池工厂将实例归还对象池时调用此方洋
     * @param p 封装对象池对象
     * @throws Exception 远程错误
     */
    public void passivateObject(PooledObject<Slaver> p) throws Exception {
        Slaver o = p.getObject();
        if (o != null) {
            o.onReturn();
        }
    }

    /**
     * 对象池工厂验证对象的有效性
     * @param p 封装对象池对象
     * @return 是否有效
     */
    public boolean validateObject(PooledObject<Slaver> p) {
        Slaver o = p.getObject();
        if (o == null) {
            return false;
        }
        PooledObjectState state = p.getState();

        // 判断是否能够复用该远程对象
        switch (state) {
            // If maxIdleTime is 0 or less, idle expiry is off. Example: with 60000 ms, an instance
            // last used or returned 70 s ago is rejected. The evictor validates idle instances in
            // state EVICTION.
            case IDLE:
            case EVICTION:
                if (maxIdleTime > 0) {
                    long time = Math.max(p.getLastUsedTime(), p.getLastReturnTime());
                    if (time <= System.currentTimeMillis() - maxIdleTime) {
                        log.info("{} instance {} idle is expire", name, o.id());
                        return false;
                    }
                }
                break;
            // If maxAge is 0 or less, the age limit is off. Example: with maxAge 100, the instance
            // is dropped when it returns from its 100th borrow.
            case RETURNING:
                long count = p.getBorrowedCount();
                if (maxAge > 0 && count >= maxAge) {
                    log.info("{} instance {} age({}) is expire({})",
                            name, o.id(), count, maxAge);
                    return false;
                }
                return o.isValid();
            // An invalid instance is revalidated only if the remote state is RUNNING. A query
            // failure leaves it invalid.
            case ALLOCATED:
                if (!o.isValid()) {
                    try {
                        o.setValid(o.state() == State.RUNNING);
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                }
                return o.isValid();
        }
        // Instances in any other pool state are accepted.
        return true;
    }

    /**
     * 封装对象池对象
     * @param value 对象实例
     * @return 封装的对象池实例
     */
    @Override
    public PooledObject<Slaver> wrap(Slaver value) {
        return new DefaultPooledObject<>(value);
    }
}
