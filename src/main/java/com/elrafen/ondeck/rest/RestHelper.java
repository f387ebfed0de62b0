/*
 * Starts asynchronous JSON fetches. Each method wraps a typed request in an AsyncNetworkRequest,
 * starts it at once and returns the running task. Results and errors arrive through the callbacks
 * on the worker thread.
 */
package com.elrafen.ondeck.rest;

import android.os.AsyncTask;

import com.elrafen.util.Function1;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestHelper {
  protected static final Logger log = Logger.getLogger("RestHelper");

  public static AsyncTask<Object, Object, Object> getObject(String urlString,
      Function1<Object, JSONObject> complete, Function1<Object, Exception> failed) {
    AsyncNetworkRequest req = new AsyncNetworkRequest(
        new JSONObjectRequest(urlString, complete, failed));
    // doInBackground ignores the URL passed to execute; the wrapped request already holds the URL
    // it fetches.
    req.execute(urlString);
    return req;
  }

  public static AsyncTask<Object, Object, Object> getArray(String urlString,
      Function1<Object, JSONArray> complete, Function1<Object, Exception> failed) {
    AsyncNetworkRequest req = new AsyncNetworkRequest(
        new JSONArrayRequest(urlString, complete, failed));
    req.execute(urlString);
    return req;
  }
}
