/*
 * Fetches a URL over HTTP, passes the whole body to the subclass's makeResult, and reports the
 * parsed result or any exception through one of two callbacks. process blocks while reading;
 * AsyncNetworkRequest runs it on a worker thread, and both callbacks fire on whichever thread
 * calls process.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.util.Function1;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class NetworkRequest<T> {
  protected static final Logger log = Logger.getLogger("NetworkRequest");
  private final String stringURL;
  private final Function1<Object, T> completionCallback;
  private final Function1<Object, Exception> failureCallback;

  public NetworkRequest(String url, Function1<Object, T> complete, Function1<Object, Exception> failed) {
    this.stringURL = url;
    this.completionCallback = complete;
    this.failureCallback = failed;
  }

  public void process() {
    HttpURLConnection con = null;
    InputStream rawInput = null;

    try {
      final URL url = new URL(stringURL);
      con = (HttpURLConnection) url.openConnection();
      rawInput = con.getInputStream();
      final BufferedInputStream in = new BufferedInputStream(rawInput);
      LineNumberReader reader = new LineNumberReader(new InputStreamReader(in));

      StringWriter out = new StringWriter();
      String line;
      // readLine strips line terminators, so the lines are joined with nothing between them.
      while ((line = reader.readLine()) != null) {
        out.append(line);
      }
      // An exception thrown by makeResult, or by the completion callback itself, is caught below.
      // In that case the failure callback runs after a completion attempt.
      completionCallback.apply(makeResult(out.toString()));
    } catch (Exception e) {
      log.log(Level.SEVERE, "Network request failed!", e);
      failureCallback.apply(e);
    } finally {
      // Runs on both success and failure; the connection is disconnected before the raw stream is
      // closed.
      if (con != null) {
        con.disconnect();
      }
      if (rawInput != null) {
        try {
          rawInput.close();
        } catch (IOException e) {
          log.log(Level.SEVERE, "Failed to close raw input on network request.", e);
        }
      }
    }
  }

  protected abstract T makeResult(String jsonData) throws Exception;
}
