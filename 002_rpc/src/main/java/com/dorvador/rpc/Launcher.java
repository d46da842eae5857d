/*
 * Process-wide singleton that reads an RPC config, connects to an external process manager
 * (Master) or starts it as a child process, and then registers the configured programs with it.
 * Each registered program gets a commons-pool GenericObjectPool of Slaver objects built by a
 * SlaverFactory, indexed by program name and by the type names in its config. The order matters:
 * load (called lazily by launch) fills rpcCfg, defSlaverCfg and slaverCfg; launch sets master;
 * register only runs when master is non-null. The shared fields master, process, pools and types
 * are read later through findPool, findPoolByType and shutdown.
 */
package com.dorvador.rpc;

import com.dorvador.ofd.config.Config;
import com.dorvador.rpc.utils.OSUtils;
import com.dorvador.rpc.utils.TimeoutSupervisor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher {
    private static Logger log = LoggerFactory.getLogger(Launcher.class);
    /**
     * Config name used when load receives null.
     */
    private static final String CFG_NAME = "rpc-cfg.properties";
    private static Launcher instance;
    private ExecutorService service;
    private Config rpcCfg;
    private Config defSlaverCfg;
    /**
     * LinkedHashSet keeps directory-listing order for registration and drops repeated files.
     */
    private Set<File> slaverCfg;
    /**
     * Evaluated once; it decides the .exe suffix for executables and GBK decoding of the master's
     * output.
     */
    private final boolean isWin = OSUtils.isWindows();
    /**
     * Set by the first shutdown so that later calls, including the shutdown hook, do nothing.
     */
    private boolean closed;
    private Master master;
    /**
     * Non-null only when this launcher started the master itself; shutdown stops the master only
     * in that case.
     */
    private Process process;
    private Map<String, GenericObjectPool<Slaver>> pools;
    /**
     * Maps each type name to its program names in registration order; findPoolByType uses the
     * first one.
     */
    private Map<String, Set<String>> types;
    private File baseDir;
    private Class<?extends Slaver> defaultSlaver;

    /**
     * Lazily creates the single instance under the class lock.
     */
    public static synchronized Launcher instance() {
        if (instance == null) {
            instance = new Launcher();
        }
        return instance;
    }

    private Launcher() {
        super();
        // Runs tasks from submit, including the reader for the master's output; shutdown stops it
        // with shutdownNow.
        this.service = Executors.newCachedThreadPool();
        this.slaverCfg = new LinkedHashSet<File>();
        this.pools = new ConcurrentHashMap<String, GenericObjectPool<Slaver>>();
        this.types = new HashMap<String, Set<String>>();

        // Relative paths resolve against the working directory unless base() is called before
        // load.
        this.baseDir = new File(System.getProperty("user.dir"));
    }

    public <V> Future<V> submit(Callable<V> callable) {
        return this.service.submit(callable);
    }

    public void submit(Runnable runnable) {
        this.service.submit(runnable);
    }

    private File file(String path) {
        // The {os.name} token becomes OSUtils.getOSDirName(). Any path that starts with a dot is
        // then resolved under baseDir, and all other paths are used as given. For example,
        // "./bin/{os.name}/mgr" becomes baseDir/./bin/<os dir>/mgr.
        path = path.replace("{os.name}", OSUtils.getOSDirName());
        File file;
        if (path.startsWith(".")) {
            file = new File(baseDir, path);
        } else {
            file = new File(path);
        }
        return file;
    }

    public void base(File dir) {
        this.baseDir = dir;
    }

    /**
     * The config is searched in the dorvador.cfg.baseDir directory first, then in baseDir, then at
     * the classpath root.
     */
    public void load(String cfgName) {
        // null selects rpc-cfg.properties.
        if (cfgName == null) {
            cfgName = CFG_NAME;
        }
        URL url = systemCfg(cfgName);
        if (url == null) {
            url = baseDirCfg(cfgName);
        }
        if (url == null) {
            url = Launcher.class.getResource("/" + cfgName);
        }
        log.debug("Load config from {}", url);
        this.rpcCfg = Config.load(url, Config.Type.DEFAULT);
        // Both steps read rpcCfg, so they must follow its assignment. Properties files are
        // gathered before the default program config is loaded.
        scanSlaverCfg();
        loadDefaultSlaverCfg();
    }

    public void defaultSlaver(Class<?extends Slaver> c) {
        defaultSlaver = c;
    }

    private URL baseDirCfg(String cfgName) {
        File file = new File(baseDir, cfgName);
        URL url = null;
        if (file.exists()) {
            try {
                url = file.toURI().toURL();
            } catch (MalformedURLException e) {
                log.error(e.getMessage(), e);
            }
        }
        return url;
    }

    private void loadDefaultSlaverCfg() {
        try {
            // If the key is absent (NoSuchElementException), null, or points to a missing file,
            // defSlaverCfg stays null and the bundled /program.ini is used below.
            String path = rpcCfg.value("program_cfg");
            if (path != null) {
                File file = file(path);
                if (file.exists()) {
                    log.info("Load program config {}", file);
                    defSlaverCfg = Config.load(file, Config.Type.INI);
                }
            }
        } catch (NoSuchElementException e) {
            // no any code
        }
        if (defSlaverCfg == null) {
            log.info("Use default program config");
            URL url = Launcher.class.getResource("/program.ini");
            defSlaverCfg = Config.load(url, Config.Type.INI);
        }
    }

    private void scanSlaverCfg() {
        try {
            String path = rpcCfg.value("pgm_cfg_dir");
            if (path != null) {
                File dir = file(path);
                if (dir.exists()) {
                    log.debug("Scan program config baseDir {}", dir);
                    // Only *.properties files are taken. listFiles returns null when dir is not a
                    // directory or cannot be read, hence the null check.
                    File[]fs = dir.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".properties");
                        }
                    });
                    if (fs != null) {
                        this.slaverCfg.addAll(Arrays.asList(fs));
                    }
                }
            }
        } catch (NoSuchElementException e1) {
            // no any code
        }
    }

    private URL systemCfg(String name) {
        // An explicit config directory can be given as a JVM system property; it takes priority in
        // load.
        String cfgDir = System.getProperty("dorvador.cfg.baseDir");
        URL url = null;
        if (cfgDir != null) {
            File file = new File(cfgDir, name);
            if (file.exists()) {
                try {
                    url = file.toURI().toURL();
                } catch (MalformedURLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return url;
    }

    /**
     * manager_init selects the action on an existing master. 0 stops all processes and unregisters
     * all programs, 1 only stops processes, 2 only logs the names, and any other value only
     * probes the master. A CallException here means no reachable master, so one is started.
     */
    public synchronized void launch() {
        // launch works without an earlier load call by loading the default config name.
        if (this.rpcCfg == null) {
            load(null);
        }
        try {
            String host = this.rpcCfg.value("url");
            int ct = this.rpcCfg.intValue("connect_timeout");
            int rt = this.rpcCfg.intValue("reply_timeout");
            // A malformed URL is logged and ends launch here, so no shutdown hook is added and
            // nothing is registered.
            URL url = new URL(host);
            try {
                int act = this.rpcCfg.intValue("manager_init");
                Master mgr = new Master(url, ct, rt);
                // Any CallException from these calls, or from creating the Master, is taken to
                // mean that no master is running.
                if (act == 0) { // STOP-REMOVE
                    mgr.stopAllProcess();
                    mgr.unregisterAllProgram();
                } else if (act == 1) { // STOP
                    mgr.stopAllProcess();
                } else if (act == 2) {
                    log.debug("Registered {}", Arrays.toString(mgr.listAllProgramName()));
                } else {
                    // The listing only serves as a reachability probe; its result is discarded.
                    mgr.listAllProgramName();
                }
                // master is assigned only after the chosen action succeeded.
                this.master = mgr;
                log.info("Master server exist, connecting...");
            } catch (CallException e) {
                log.info("Master server not exist, try launch...");
                // tryStart may leave master null, in which case register returns without
                // registering anything.
                tryStart(ct, rt, url);
            }
            // Invoke when JVM shuts down normally or exceptionally
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    log.info("Shutdown hook!");
                    try {
                        // shutdown is guarded by the closed flag, so an earlier explicit shutdown
                        // makes this a no-op.
                        Launcher.this.shutdown();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });
            // Runs after master has been set by either branch above.
            register();
        } catch (MalformedURLException e) {
            log.error(e.getMessage(), e);
        }
    }

    private void tryStart(int connectTimeout, int replyTimeout, URL url) {
        // The child is told to listen on the same port that the client URL uses.
        if (!start(url.getPort())) {
            log.error("Master is not running");
            return;
        }

        Master mgr = new Master(url, connectTimeout, replyTimeout);
        // Probes up to three times, one second apart, because the process can be started yet not
        // accepting calls. If all three fail, master stays null. An interrupt only cuts a pause
        // short.
        int num = 0;
        while (num < 3) {
            try {
                mgr.listAllProgramName();
                this.master = mgr;
                break;
            } catch (Exception e) {
                // Maybe connection refused
                log.warn(e.getMessage());
                log.warn("Retry...");
                num++;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // no any code
                }
            }
        }
    }

    private void register() {
        if (this.master == null) {
            return;
        }

        // Sections of the default INI are registered first, then each properties file. A file
        // whose base name matches a section name registers that name again, and the later pool
        // replaces the earlier one in pools.
        for (String name : defSlaverCfg.subsetNames()) {
            add(name, defSlaverCfg.subset(name));
        }

        for (File file : slaverCfg) {
            String name = file.getName();
            int index = name.lastIndexOf(".");
            // Drops the extension, so "ocr.properties" registers as "ocr". The filter guarantees
            // that a dot exists.
            name = name.substring(0, index);
            add(name, Config.load(file, Config.Type.DEFAULT));
        }
    }

    /**
     * Splits on runs of semicolons, commas and whitespace, so "a, b;c" gives [a, b, c]. null gives
     * an immutable empty list. A leading separator yields an empty first entry.
     */
    private static List<String> toList(String v) {
        if (v == null) {
            return Collections.emptyList();
        } else {
            List<String> list = new ArrayList<String>();
            String[] array = v.split("[;,\\s]+");
            for (String s : array) {
                list.add(s.trim());
            }
            return list;
        }
    }

    /**
     * A program is registered only when its config has a non-empty path to an existing file. Any
     * exception is logged and ends registration of that program alone, leaving the pools and types
     * already built for other programs in place.
     */
    private void add(String name, Config cfg) {
        if (cfg == null) {
            log.debug("cfg = NULL");
            return;
        }
        log.info("Register program: {}", name);
        try {
            String path = cfg.value("path");
            if (path == null || path.length() == 0) {
                log.debug("Path is NULL");
                return;
            }
            // On Windows the .exe suffix is appended when missing, so configs can give the bare
            // name.
            if (isWin && !path.toLowerCase().endsWith(".exe")) {
                path += ".exe";
            }
            File file = file(path);
            String canonical = file.getCanonicalPath();
            log.debug("Path = {}", canonical);
            if (!file.exists()) {
                log.debug("It is not exists");
                return;
            }
            try {
                // A missing or invalid timeout only logs a warning; registration continues.
                TimeoutSupervisor.addTimeInterval(name, cfg.value("timeout"));
            } catch (Exception e) {
                log.warn(name + " timeout not configuration!");
            }
            List<String> args = toList(cfg.value("args"));
            log.debug("Argument = {}", args);
            String cls = cfg.value("class", null);
            log.debug("Class = {}", cls);
            // Defaults: at most 10 pooled objects, idle limit 0 minutes, age 0.
            int count = cfg.intValue("count", 10);
            log.debug("MaxTotal = {}", count);
            int idle = cfg.intValue("idle", 0);
            log.debug("MaxIdle = {} minutes", idle);
            int age = cfg.intValue("age", 0);
            log.debug("MaxAge = {}", age);
            List<String> types = toList(cfg.value("types"));
            log.debug("Types = {}", types);

            Class<?> c;
            // Without a configured class, defaultSlaver is used. If that is also unset, c is null
            // and the check below throws, so the program is skipped after logging.
            if (cls != null && !cls.isEmpty()) {
                c = Class.forName(cls);
            } else {
                c = defaultSlaver;
            }
            if (!Slaver.class.isAssignableFrom(c)) {
                throw new IllegalStateException( "Must be extends from " + Slaver.class);
            }

            Struct ret = null;
            try {
                ret = this.master.queryProgramInfo(name);
            } catch (CallException e) {
                ret = null;
            }
            // For a name the master already knows, its running instances are stopped and the
            // existing registration is kept as is. Otherwise it is registered with maxcount count
            // * 1.25 truncated, e.g. 10 gives 12 and 3 gives 3.
            if (ret != null) {
                log.info("{} already exists, {}", name, ret);
                stopProgram(name);
            } else {
                this.master.registerProgram(name, canonical, (int) (count * 1.25), args.toArray(new String[0]));
            }

            log.debug("Slaver {}", c);
            SlaverFactory factory = new SlaverFactory(this.master, name, (Class<Slaver>) c);
            // idle is in minutes, e.g. 5 becomes 300000 ms.
            factory.setMaxIdleTime(TimeUnit.MINUTES.toMillis(idle));
            factory.setMaxAge(age);

            GenericObjectPoolConfig gop = new GenericObjectPoolConfig();
            // maxTotal and maxIdle both equal count. Borrowers block when all objects are out, and
            // objects are validated on borrow, on return and while idle. The evictor runs every 30
            // s.
            gop.setMaxTotal(count);
            gop.setMaxIdle(count);
            gop.setBlockWhenExhausted(true);
            gop.setTestWhileIdle(true);
            gop.setTestOnBorrow(true);
            gop.setTestOnReturn(true);
            GenericObjectPool<Slaver> pool = new GenericObjectPool<Slaver>(factory, gop);
            pool.setTimeBetweenEvictionRunsMillis(TimeUnit.SECONDS.toMillis(30));
            // A later registration under the same name replaces the pool in the map.
            pools.put(name, pool);

            for (String type : types) {
                Set<String> ns = this.types.get(type);
                if (ns == null) {
                    ns = new LinkedHashSet<String>();
                    this.types.put(type, ns);
                }
                ns.add(name);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    private void stopProgram(String name) throws CallException {
        this.master.stopAllProgramInstance(name);
    }

    public Master master() {
        return this.master;
    }

    public GenericObjectPool<Slaver> findPool(String name) {
        return pools.get(name);
    }

    public GenericObjectPool<Slaver> findPoolByType(String type) {
        // Returns the pool of the first program registered for the type, or null when the type is
        // unknown or that program has no pool.
        Set<String> ns = this.types.get(type);
        if (ns == null || ns.isEmpty()) {
            return null;
        }
        String name = ns.iterator().next();
        return findPool(name);
    }

    public void preparePool(GenericObjectPool<Slaver> pool, int count) {
        if (pool == null) {
            return;
        }
        // minIdle is raised to count only so that preparePool creates that many idle objects. The
        // previous value is restored afterwards even when creation fails.
        int m = pool.getMinIdle();
        try {
            pool.setMinIdle(count);
            pool.preparePool();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        pool.setMinIdle(m);
    }

    public Set<String> poolNames() {
        // Returns the live key view of the concurrent map, so later registrations appear in it.
        return this.pools.keySet();
    }

    private boolean start(int port) {
        try {
            // Starts the manager executable with --name and --port, merging stderr into stdout.
            // Without a configured name, "ProcMgr-" plus the current millisecond time is used.
            // Returns true once the process is spawned, not when it accepts calls, which is why
            // tryStart probes it afterwards.
            String path = this.rpcCfg.value("manager_path");
            log.info("Origin path is {}", path);
            if (isWin && !path.toLowerCase().endsWith(".exe")) {
                path += ".exe";
            }
            File file = file(path);
            path = file.getCanonicalPath();
            log.info("Master path is {}", path);
            String name = this.rpcCfg.value("manager_name", null);
            if (name == null || name.isEmpty()) {
                name = "ProcMgr-" + System.currentTimeMillis();
            }
            final ProcessBuilder pb = new ProcessBuilder().redirectErrorStream(true);
             pb.command(path,
                    "--name", name,
                    "--port", String.valueOf(port)
            );
            this.process = pb.start();
            final InputStream in = this.process.getInputStream();
            // Logs each output line of the master until the stream ends or process is cleared by
            // shutdown. Read errors end the task silently.
            submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader out = new BufferedReader(new InputStreamReader(in, isWin ? "GBK" : "UTF-8"));
                        String line;
                        while (process != null && (line = out.readLine()) != null) {
                            log.debug(" > Master : {}", line);
                        }
                    } catch (Exception e) {
                        // no any code
                    }
                }
            });
            log.info("It is running now!");
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    public synchronized void shutdown() throws CallException {
        // Only a master started by this launcher is sent StopAllProcess and system.shutdown. The
        // child is destroyed in the finally block even when those calls fail. The executor is
        // always shut down and closed is set, after which a CallException from the calls
        // propagates.
        if (!closed) {
            try {
                if (process != null) {
                    try {
                        if (this.master != null) {
                            this.master.stopAllProcess();
                            this.master.shutdown();
                            this.master = null;
                        }
                    } finally {
                        this.process.destroy();
                        this.process = null;
                    }
                }
            } finally {
                this.service.shutdownNow();
                this.closed = true;
            }
        }
    }
}
