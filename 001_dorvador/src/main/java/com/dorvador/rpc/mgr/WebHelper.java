/*
 * Wraps one pooled Apache HttpClient for a base URL and makes each call return its connection to
 * the pool. request with a handler runs the call, passes the response to the handler, then
 * consumes and closes it itself. request without a handler returns a Response that the caller must
 * finish through toText, toStream or close. Both paths store the response headers in a per-thread
 * slot read by header, and both refuse to run once close has set the closed flag.
 */
package com.dorvador.rpc.mgr;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述: WebHelper管理custom http client
 */
public class WebHelper implements Closeable {

	private static Logger log = LoggerFactory.getLogger(WebHelper.class);

	public static final String HEADER_SERVER = "Server";
	public static final String HEADER_SERVER_NAME = "X-Server-Name";
	public static final String HEADER_SERVER_PATH = "X-Server-Path";

	/**
	 * 最大连接数
	 */
	private final int count;
	private final String url;

	private CloseableHttpClient client;
	/**
	 * Holds the headers of the last response on each thread, so header() sees only the calling
	 * thread's requests and returns null before its first one.
	 */
	private ThreadLocal<Header[]> headers;

	private volatile boolean closed = false;

	public WebHelper(String urlBase, int maxActiveCount) {
		this.count = maxActiveCount;
		String path = urlBase;
		if (!path.endsWith("/"))
			path = path + "/";
		this.url = path;

		init();
	}

	private void init() {
		this.headers = new ThreadLocal<>();

		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		// The total is at least 500 and is twice the count above 250: 30 gives 500, 400 gives 800,
		// while each route stays capped at 50.
		cm.setMaxTotal(Math.max(500, this.count * 2));
		cm.setDefaultMaxPerRoute(50);

		this.client = HttpClients.custom()
				.setConnectionManager(cm)
				.build();
	}

	public String url() {
		return this.url;
	}

	public <T> T request(HttpRequestBase req, ResponseHandler<T> handler) throws IOException {
		if (this.closed) {
			throw new IOException("Connection pool is closed");
		}

		try {
			log.debug("Request...");
			T result;
			CloseableHttpResponse response = this.client.execute(req);
			try {
				this.headers.set(response.getAllHeaders());
				result = handler == null ? null : handler.handleResponse(response);
				// The rest of the body is consumed before close so the connection can be reused;
				// with a null handler the body is still read and discarded.
				EntityUtils.consume(response.getEntity());
			} catch (ClientProtocolException e) {
				// Consume the remaining content before the response is closed.
				try {
					EntityUtils.consume(response.getEntity());
				} catch (Exception e2) {
					log.warn("Error consuming content after an exception.", e2);
				}
				// Only ClientProtocolException gets this extra consume; other IOExceptions from
				// the handler go straight to the finally that closes the response.
				throw e;
			} finally {
				response.close();
			}

			return result;
		} finally {
			// Runs even when execute throws, releasing whatever connection the request holds.
			req.releaseConnection();
		}
	}

	/**
	 * The caller owns the returned Response, and the connection stays checked out until toText,
	 * closing the toStream stream, or close.
	 */
	public Response request(HttpRequestBase req) throws IOException {
		if (this.closed) {
			throw new IOException("Connection pool is closed");
		}

		log.debug("Request...");
		CloseableHttpResponse response = this.client.execute(req);
		this.headers.set(response.getAllHeaders());
		return new Response(req, response);
	}

	public String header(String name) {
		Header[] hs = this.headers.get();
		if (hs != null && name != null) {
			for (Header header : hs) {
				// Names compare case-insensitively and the first match wins, so a repeated header
				// yields only its first value.
				if (header.getName().equalsIgnoreCase(name)) {
					return header.getValue();
				}
			}
		}
		return null;
	}

	private void shutdown() {
		this.closed = true;
		try {
			this.client.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		this.shutdown();
	}

	public static final ResponseHandler<Void> RH_IGNORE = new ResponseHandler<Void>() {
		@Override
		public Void handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
			return null;
		}
	};

	public static final ResponseHandler<String> RH_TEXT = new ResponseHandler<String>() {
		@Override
		public String handleResponse(HttpResponse response) throws IOException {
			int status = response.getStatusLine().getStatusCode();
			// Any 2xx returns the body text, or null when there is no entity; a 404, for example,
			// throws IOException carrying the status and the body.
			if (status >= 200 && status < 300) {
				HttpEntity entity = response.getEntity();
				return entity != null ? EntityUtils.toString(entity) : null;
			} else {
				HttpEntity entity = response.getEntity();
				throw new IOException("Unexpected response status: " + status +
						"\n response: " + (entity != null ? EntityUtils.toString(entity) : "null"));
			}
		}
	};

	public final class Response implements Closeable {

		private final HttpRequestBase request;
		private final CloseableHttpResponse response;
		private HttpEntity entity;
		private volatile boolean closed;

		Response(HttpRequestBase request, CloseableHttpResponse response) {
			this.request = request;
			this.response = response;
		}

		public HttpRequestBase getRequest() {
			return request;
		}

		public CloseableHttpResponse getResponse() {
			return response;
		}

		public int status() {
			return this.getResponse().getStatusLine().getStatusCode();
		}

		private HttpEntity getEntity() {
			if (entity == null) {
				entity = this.getResponse().getEntity();
			}
			return entity;
		}

		public String toText() throws IOException {
			try {
				return EntityUtils.toString(this.getEntity());
			} finally {
				// The response is closed even when reading fails.
				this.close(false);
			}
		}

		public ACIS toStream() throws IOException {
			HttpEntity entity = this.getEntity();
			if (entity == null) {
				throw new IOException("Response entity is empty");
			}
			// The stream takes over the response: its afterClose override calls close(true), so
			// the caller must close the stream to release the connection.
			return new ACIS(entity.getContent()) {
				@Override
				protected void afterClose() {
					Response.this.close(true);
				}
			};
		}

		private void close(boolean inQueue) {
			// Makes repeat calls no-ops, for example close after toText.
			if (this.closed) {
				return;
			}
			this.closed = true;

			try {
				// 消费response
				EntityUtils.consume(this.getEntity());
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			} finally {
				// Each release step has its own guard, so one failing cannot skip the other and no
				// exception escapes.
				try {
					this.response.close();
				} catch (Exception ignored) {

				}

				try {
					this.request.releaseConnection();
				} catch (Exception ignored) {

				}
			}
		}

		@Override
		public void close() {
			this.close(true);
		}
	}

}
