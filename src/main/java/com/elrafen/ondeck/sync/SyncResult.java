/*
 * Carries a status code and any messages from a sync call. The status starts as FAILED until a
 * caller sets it.
 */
package com.elrafen.ondeck.sync;

import java.util.ArrayList;

/**
 * Container for results of various calls of SyncUtil
 *
 */
public class SyncResult {
    public enum ResultCode {FAILED, OK, BUSY}
    public ResultCode status = ResultCode.FAILED;
    public final ArrayList<String> resultMessages = new ArrayList<String>();

    public SyncResult() {
    }

    public SyncResult(String message, ResultCode code) {
        this.resultMessages.add(message);
        this.status = code;
    }
}
