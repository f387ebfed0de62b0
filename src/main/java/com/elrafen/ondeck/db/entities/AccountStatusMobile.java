/*
 * Account statuses that each carry a stored integer code; getCode turns a status into its code and
 * toStatus turns a code back into a status.
 */
package com.elrafen.ondeck.db.entities;

public enum AccountStatusMobile {
    UNSET(0),
    WAITING_FOR_APPROVAL(10),
    ACTIVE(20),
    SUSPENDED(30),
    CANCELLED_HIDDEN(40),
    ALL(100);

    /**
     * The codes are spaced by ten, with ALL at 100.
     */
    private int systemCode;

    AccountStatusMobile(int code)
    {
        this.systemCode = code;
    }

    public int getCode()
    {
        return systemCode;
    }

    /**
     * Every unknown code falls back to UNSET.
     */
    public static AccountStatusMobile toStatus(int code)
    {
        // Each code is tested in turn; for example, 20 gives ACTIVE, 100 gives ALL, and 25 falls
        // through to UNSET.
        return code == SUSPENDED.getCode() ? SUSPENDED :
                       code == ACTIVE.getCode() ? ACTIVE :
                       code == WAITING_FOR_APPROVAL.getCode() ? WAITING_FOR_APPROVAL :
                       code == CANCELLED_HIDDEN.getCode() ? CANCELLED_HIDDEN :
                       code == UNSET.getCode() ? UNSET :
                       code == ALL.getCode() ? ALL :
                       UNSET;
    }
}
