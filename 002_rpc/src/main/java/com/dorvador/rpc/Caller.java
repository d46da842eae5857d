/*
 * Wraps an Apache XML-RPC client that is bound to one server URL with fixed connect and reply
 * timeouts. Every call overload turns its arguments into an Object array and passes it to
 * call(String, Object[]), which wraps XmlRpcException in CallException. The system.* helpers catch
 * any failure, log it, and return null or nothing instead of throwing.
 */
package com.dorvador.rpc;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Caller {
    private static Logger log = LoggerFactory.getLogger(Caller.class);

    private XmlRpcClient client;
    private URL url;
    private int connectTimeout;
    private int replyTimeout;

    public Caller(URL url) {
        // Both timeouts default to 5000 ms.
        this(url, 5000, 5000);
    }

    public Caller(URL url, int connectTimeout, int replyTimeout) {
        this.url = url;
        this.connectTimeout = connectTimeout;
        this.replyTimeout = replyTimeout;

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        config.setConnectionTimeout(connectTimeout); // Millisecond
        config. setReplyTimeout(replyTimeout); // Millisecond
        // With extensions off, requests and replies use only standard XML-RPC types, not the
        // Apache-specific ones.
        config.setEnabledForExtensions(false);

        this.client = new XmlRpcClient();
        this.client.setConfig(config);
        log.debug("Connect to {}", url);
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReplyTimeout() {
        return replyTimeout;
    }

    public Object call(String name, List<?> param) throws CallException {
        // A null list is sent as zero parameters.
        return call(name, param == null ? new Object[0] : param.toArray());
    }

    public Object call(String name) throws CallException {
        return call(name, new Object[0]);
    }

    public Object call(String name, Object[] param) throws CallException {
        log.debug("Execute {}({}) to URL[{}]", name, param, this.url);
        Object o;
        try {
            o = this.client.execute(name, param);
        } catch (XmlRpcException e) {
            // Only XmlRpcException is wrapped; runtime exceptions pass through unchanged.
            throw new CallException(e);
        }
        log.debug("Receive {}", o);
        return o;
    }

    public Map<String, ?> capabilities() {
        try {
            // A reply that is not a Map fails this cast with ClassCastException, which the catch
            // below logs before returning null.
            return (Map<String, ?>) call("system.capabilities");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Do not list system name*/
    public String[] listMethods() {
        try {
            Object[] ret = (Object[]) call("system.listMethods");
            // ns has room for every returned name, count tracks the ones kept, and copyOf trims
            // the unused tail. For example, [system.listMethods, Foo, Bar] gives [Foo, Bar].
            String[] ns = new String[ret.length];
            int count = 0;
            for (Object o : ret) {
                String n = o.toString();
                if (!n.startsWith("system.")) {
                    ns[count++] = n;
                }
            }
            return Arrays.copyOf(ns, count);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    public void shutdown() {
        try {
            // Failures are only logged, so the caller cannot tell whether the server received the
            // request.
            call("system.shutdown", Collections.singletonList("SHUTDOWN"));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
