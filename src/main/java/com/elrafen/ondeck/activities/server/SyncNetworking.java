package com.elrafen.ondeck.activities.server;

import com.elrafen.ondeckparent.ConnectionProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Low-level networking functions used by the sync process.
 *
 */
public interface SyncNetworking {
   /** Result code for success */
   public static final int SUCCESS = 0;
   /** Result code for failure */
   public static final int FAILURE = 1;
   /** Result code for timeout */
   public static final int TIMEOUT = 2;
   
   /**
    * Perform the upload and download of granularsync information.
    * @param connPro connection profile to use 
    * @param syncUpStream the data to upload
    * @param foutDown output stream to write resulting data to
    * @throws Exception if a network error occurs
    * @return true if we uploaded ok
    */
   boolean doGranularExchange(ConnectionProfile connPro,
        FileInputStream syncUpStream,
        FileOutputStream foutDown)
   throws Exception;
   
   
   /**
    * Send sync status back
    * @param connPro connection profile
    * @param syncID sync id
    * @param wasInitialSync true if initial
    * @param retriesRequired number of retries required
    */
   void sendSyncStatusToServer(ConnectionProfile connPro,
        int syncID, boolean wasInitialSync, int retriesRequired);
   
   /**
    * Get an initial DB version
    * @param connPro connection profile
    * @param userName user name
    * @param pass password
    * @param ipFromUrl alias from url
    * @param dbTargetVersion target version desired
    * @param targetTempFile file to put the current DB into
    * @return result code (SUCCESS, FAILURE, TIMEOUT)
    */
   int getInitialDB(ConnectionProfile connPro, String userName,
        String pass, String ipFromUrl, int dbTargetVersion, File targetTempFile);
}
