package com.elrafen.ondeck.sync;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.io.IOException;

/**
 * The app's HTTP access. Each request gets a client of its own with a single connection, so the
 * responses that callers read and never release hold no shared pool, and calls from several
 * threads don't meet. The response comes back unconsumed and undecoded (no content decompression,
 * so Content-Length stays the body's). Timeouts are finite, so a stalled read ends in a
 * SocketTimeoutException; a request's own HttpParams (e.g. a longer socket timeout) win.
 */
public class HttpManager {
	private static final int CONNECT_TIMEOUT_SECONDS = 30;
	private static final int SOCKET_TIMEOUT_SECONDS = 60;

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return createClient(CONNECT_TIMEOUT_SECONDS, SOCKET_TIMEOUT_SECONDS).execute(request);
	}

	public static HttpClient createClient(int connectTimeoutSeconds, int socketTimeoutSeconds) {
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(connectTimeoutSeconds * 1000)
				.setConnectionRequestTimeout(connectTimeoutSeconds * 1000)
				.setSocketTimeout(socketTimeoutSeconds * 1000)
				.build();
		return HttpClientBuilder.create()
				.setConnectionManager(new BasicHttpClientConnectionManager())
				.setDefaultRequestConfig(config)
				.disableContentCompression()
				.build();
	}
}
