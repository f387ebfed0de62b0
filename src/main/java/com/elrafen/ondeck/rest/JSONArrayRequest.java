/*
 * Parses the fetched body as a JSON array. A parse error propagates out of makeResult, and process
 * reports it through the failure callback.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.util.Function1;

import org.json.JSONArray;

public class JSONArrayRequest extends NetworkRequest<JSONArray> {
  public JSONArrayRequest(String url, Function1<Object, JSONArray> complete,
      Function1<Object, Exception> failed) {
    super(url, complete, failed);
  }

  protected JSONArray makeResult(String jsonData) throws Exception {
    return new JSONArray(jsonData);
  }
}
