/*
 * Runs a NetworkRequest's blocking process call on the AsyncTask background thread, so its
 * callbacks fire there too. The task's arguments and result are not used.
 */
package com.elrafen.ondeck.rest;

import android.os.AsyncTask;

class AsyncNetworkRequest extends AsyncTask<Object, Object, Object> {
  private final NetworkRequest realRequest;

  public AsyncNetworkRequest(NetworkRequest realRequest) {
    this.realRequest = realRequest;
  }

  @Override
  protected Object doInBackground(Object... objects) {
    realRequest.process();
    return null;
  }
}
