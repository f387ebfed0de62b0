/*
 * Gives every request its HTTP client: execute builds a fresh client with the default timeouts and
 * runs one request, and createClient lets a caller choose other timeouts.
 */
package com.elrafen.ondeck.sync;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * The app's HTTP access, through the legacy client API. Each request gets a client of its own,
 * which holds a single connection, so the responses that callers read and never release hold no
 * shared pool, and calls from several threads don't meet. The response comes back unconsumed and
 * undecoded (no content decompression, so Content-Length stays the body's). Timeouts are finite,
 * so a stalled read ends in a SocketTimeoutException; a request's own HttpParams (e.g. a longer
 * socket timeout) win over the client's.
 */
public class HttpManager {
	/**
	 * In seconds; createClient converts them to milliseconds.
	 */
	private static final int CONNECT_TIMEOUT_SECONDS = 30;
	private static final int SOCKET_TIMEOUT_SECONDS = 60;

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		// A new client on every call, so requests share no connection state.
		return createClient(CONNECT_TIMEOUT_SECONDS, SOCKET_TIMEOUT_SECONDS).execute(request);
	}

	public static HttpClient createClient(int connectTimeoutSeconds, int socketTimeoutSeconds) {
		HttpParams params = new BasicHttpParams();
		// E.g. 30 seconds becomes 30000 ms.
		HttpConnectionParams.setConnectionTimeout(params, connectTimeoutSeconds * 1000);
		// Limits the wait between incoming data, not the whole request.
		HttpConnectionParams.setSoTimeout(params, socketTimeoutSeconds * 1000);
		return new DefaultHttpClient(params);
	}
}
