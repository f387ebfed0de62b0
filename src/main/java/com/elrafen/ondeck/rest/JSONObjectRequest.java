/*
 * Parses the fetched body as a JSON object. A parse error propagates out of makeResult, and
 * process reports it through the failure callback.
 */
package com.elrafen.ondeck.rest;

import com.elrafen.util.Function1;

import org.json.JSONObject;

public class JSONObjectRequest extends NetworkRequest<JSONObject> {

  public JSONObjectRequest(String url, Function1<Object, JSONObject> complete,
      Function1<Object, Exception> failed) {
    super(url, complete, failed);
  }

  protected JSONObject makeResult(String jsonData) throws Exception {
    return new JSONObject(jsonData);
  }

}
