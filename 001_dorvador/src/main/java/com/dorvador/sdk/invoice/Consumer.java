/*
 * Sends requests to one base URL through WebHelper. The post overloads turn form pairs into a
 * UTF-8 entity, POST it to the URL plus the method name, and return the body with a server header.
 * down issues a GET with a name parameter and returns the response stream. A semaphore of count
 * permits caps concurrent posts. When the static credible flag is false, downloaded streams are
 * also put in a queue whose onPopup closes them.
 */
package com.dorvador.sdk.invoice;

import com.dorvador.rpc.mgr.ACIS;
import com.dorvador.rpc.mgr.CircularFifoQueue;
import com.dorvador.rpc.mgr.WebHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;

public class Consumer {
    private final WebHelper helper;
    private final Semaphore semaphore;
    /** 队列 */
    private final CircularFifoQueue<ACIS> queue;
    /** 是否可靠 */
    public static boolean credible = true;

    public Consumer(String url, int count) {
        this.helper = new WebHelper(url, count);
        this.semaphore = new Semaphore(count);
        // The queue holds ten entries per permit, e.g. 40 for count 4. Streams handed to onPopup
        // are closed, and any IOException from closing is ignored.
        this.queue = new CircularFifoQueue<ACIS>(count * 10) {
            @Override
            protected void onPopup(ACIS o) {
                try {
                    o.close();
                } catch (IOException e) {}
            }
        };
    }

    public String[] post(String methodName, List<NameValuePair> pairs) throws IOException {
        if (pairs == null || pairs.isEmpty()) {
            throw new NullPointerException("Data is empty");
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(pairs, Consts.UTF_8);
        return post(methodName, entity);
    }

    public String[] post(String methodName, NameValuePair... pairs) throws IOException {
        if (pairs == null || pairs.length == 0) {
            throw new NullPointerException("Data is empty");
        }
        return post(methodName, Arrays.asList(pairs));
    }

    public String[] post(String methodName, HttpEntity entity) throws IOException {
        // Tracks whether a permit was taken, so an interrupted acquire does not release a permit
        // it never got. The null-entity check comes after acquiring and still releases through
        // finally.
        boolean acquired = false;
        try {
            this.semaphore.acquire();
            acquired = true;
            HttpPost post = new HttpPost(helper.url() + methodName);
            if (entity == null) {
                throw new NullPointerException("entity is empty");
            }
            post.setEntity(entity);
            String ret = helper.request(post, WebHelper.RH_TEXT);
            // The path header is preferred, and the plain server header is used only when it is
            // absent. The result is element 1 of the returned array; element 0 is the body.
            String server = helper.header(WebHelper.HEADER_SERVER_PATH);
            if (server == null) {
                server = helper.header(WebHelper.HEADER_SERVER);
            }
            return new String[]{ret, server};
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            if (acquired) {
                this.semaphore.release();
            }
        }
    }

    public InputStream down(String methodName, String name, String flag) throws IOException {
        URI uri = null;
        try {
            URIBuilder builder = new URIBuilder(helper.url() + methodName);
            builder.setParameter("name", name);
            uri = builder.build();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        HttpGet req = new HttpGet(uri);
        // The flag is sent under the same header name that post reads first.
        if (flag != null) {
            req.setHeader(WebHelper.HEADER_SERVER_PATH, flag);
        }
        ACIS is = helper.request(req).toStream();
        if (!credible) {
            synchronized (queue) {
                queue.add(is);
            }
        }
        return is;
    }

    /** 关闭请求工具 */
    public void shutdown() {
        this.helper.close();
    }

    @Override
    public String toString() {
        return "Consumer[" + helper.url() + "]";
    }
}
