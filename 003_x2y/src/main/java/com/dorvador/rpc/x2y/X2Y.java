/*
 * Starts the shared Launcher once and sends format conversions to pooled laborers. On first use,
 * the private constructor does several things: it sets an optional base directory, registers
 * X2YLaborer as the default slaver class, loads a properties file and launches the pools. Callers
 * pick a pool either by name through shift or by type through shiftWithType. Both paths borrow one
 * slaver, run its conversion and always return it to the pool.
 */
package com.dorvador.rpc.x2y;

import com.dorvador.rpc.CallException;
import com.dorvador.rpc.Launcher;
import com.dorvador.rpc.Slaver;
import com.dorvador.rpc.SlaverFactory;

import java.io.File;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X2Y {
	private static Logger log = LoggerFactory.getLogger(X2Y.class);
	public static final String SYS_PROP_NAME_X2Y_DIR = "sw.rpc.x2y";
	public static final String SYS_PROP_NAME_X2Y_CFG = "sw.rpc.x2y.cfg";
	private static X2Y instance;
	private Launcher launcher = Launcher.instance();

	/**
	 * The only object of x2y
	 * @return X2Y object
	 */
	public synchronized static X2Y instance() {
		if(instance == null) {
			instance = new X2Y();
		}
		return instance;
	}

	private X2Y() {
		String x2y = System.getProperty(SYS_PROP_NAME_X2Y_DIR);
		if(x2y != null) {
			File dir = new File(x2y);
			log.info("Use custom x2y dir: {}", dir);
			launcher.base(dir);
		}
		// Without the system property, the file name falls back to rpc-x2y.properties. The default
		// slaver class is registered before this file is loaded.
		String name = System.getProperty(SYS_PROP_NAME_X2Y_CFG, "rpc-x2y.properties");
		launcher.defaultSlaver(X2YLaborer.class);
		launcher.load(name);
		launcher.launch();
	}

	private GenericObjectPool<Slaver> findPool(String name) {
		// A null name never reaches the launcher. maxCount then reports 0, and shift throws "null
		// is not found".
		if(name == null) return null;
		return launcher.findPool(name);
	}

	public Set<String> names() {
		return launcher.poolNames();
	}

	public int maxCount(String name) {
		GenericObjectPool<Slaver> pool = findPool(name);
		// An unknown pool reports a capacity of 0 instead of failing.
		if(pool == null) return 0;
		return pool.getMaxTotal();
	}

	/**
	 * Stops x2y
	 * @throws X2YException If fails to stop
	 */
	public void shutdown() throws X2YException {
		try {
			launcher.shutdown();
		} catch (CallException e) {
			throw new X2YException(e);
		}
	}

	/**
	 * 格式转换
	 * @param name slaver 的名称
	 * @param source 转换源
	 * @param target 转换目标
	 * @param args 命令的附加参数
	 * @throws Exception 如果发生错误
	 */
	public void shift(String name, String source, String target, String...args) throws Exception {
		log.debug("Use program[{}] shift [{}] -> [{}] with args[{}]", name, source, target, args);
		GenericObjectPool<Slaver> pool = findPool(name);
		if(pool == null) throw new X2YException(name + " is not found");
		shift(pool, source, target, args);
	}

	private void shift(GenericObjectPool<Slaver> pool, String source, String target, String[] args) throws Exception {
		// Waits at most 1000 ms for a free slaver. Commons Pool throws if none becomes available
		// in that time.
		Slaver slaver = pool.borrowObject(1000);
		try {
			X2YLaborer laborer = (X2YLaborer)slaver;
			if(log.isDebugEnabled()) {
				SlaverFactory factory = (SlaverFactory)pool.getFactory();
				log.debug("Borrow {} instance[{}]", factory.getName(), slaver.id());
			}
			laborer.labor(source, target, args);
		} finally {
			// Returned in finally, so a failed or timed-out conversion still frees its pool slot.
			pool.returnObject(slaver);
		}
	}

	/**
	 * 格式转换
	 * @param type 格式清单
	 * @param source 转换源地址
	 * @param target 转换目标
	 * @param args 配置参数
	 * @throws Exception 转换出错
	 */
	public void shiftWithType(String type, String source, String target, String...args) throws Exception {
		log.debug("Shift source[type = {}]", type);
		GenericObjectPool<Slaver> pool = launcher.findPoolByType(type);
		// With NO_PLUGIN the message starts with its hex form, for example "ffffff9c:Not found
		// program to convert type ...".
		if(pool == null) throw new X2YException(X2YException.NO_PLUGIN, "Not found program to convert type " + type);
		shift(pool, source, target, args);
	}

	public boolean typePoolExist(String type) {
		return launcher.findPoolByType(type)!=null;
	}
}
