/*
 * Handles the HTTP side of a sync. doGranularExchange posts local changes as a multipart XML part
 * and streams the reply into the caller's file. getInitialDB downloads a whole database into a
 * temporary file and maps the outcome to SUCCESS, FAILURE or TIMEOUT. sendSyncStatusToServer
 * reports a result by GET and ignores the reply. Both downloads go through saveResponse, which
 * counts bytes with ProgressTrackingOutputStream, posts progress on "SPC" while copying and then
 * closes the target file.
 */
package com.elrafen.ondeck.activities.server;

import android.util.Log;

import com.crittercism.app.Crittercism;
import com.elrafen.db.I18N;
import com.elrafen.notifications.NotificationCenter;
import com.elrafen.ondeck.sync.HttpManager;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;

public class SyncNetworkingImpl implements SyncNetworking {
   private static final String TAG = "SyncNetworkingImpl";
   
   private I18N messages;
   
   public SyncNetworkingImpl(I18N msgs) {
      messages = msgs;
   }

   @Override
   public boolean doGranularExchange(ConnectionProfile connPro,
         FileInputStream syncUpStream, FileOutputStream foutDown) throws Exception {
      boolean uploadOK = false;
      HttpResponse response = null;
      ConnectionProfile profile = ConnectionProfile.profileFactory.make();
      try {
         URI syncURI = connPro.getGranularSyncURI();
         HttpPost post = new HttpPost();
         post.setURI(syncURI);
         MultipartEntity form = new MultipartEntity();
         ContentBody b = new InputStreamBody(syncUpStream, "text/xml", "syncup.xml");
         form.addPart("sync", b);
         post.setEntity(form);
         
         response = HttpManager.execute(post);
         Log.d(TAG, "doGranularExchange: resp = " + response.getStatusLine());
         // Only HTTP 200 counts as an accepted upload, but the body of any other status is still
         // saved below.
         if (response.getStatusLine().getStatusCode() == 200) {
            uploadOK = true;
         } else {
            uploadOK = false;
         }
      } catch (Exception ex) {
         Log.d(TAG, "doGranularExchange failed with: ", ex);
         // If the request fails, the download file is closed before the exception is rethrown.
         foutDown.close();
         throw ex;
      }
      if (uploadOK) {
         NotificationCenter.getDefaultCenter().post(
            "SPC", messages.getString(R.string.receiving_data));
      }
      // Runs even when the upload returned a non-200 status. If execute threw, the exception has
      // already been passed to the caller.
      saveResponse(response, foutDown);
      return uploadOK;
   }

   private long saveResponse(HttpResponse response,
         FileOutputStream foutDown) throws FileNotFoundException, IOException {
      HttpEntity respEntity = response.getEntity();
      final long expected = getContentLength(response);
      final ProgressTrackingOutputStream out = new ProgressTrackingOutputStream(foutDown);
      Timer t = new Timer();
      // A Timer thread polls the count every 300 ms, starting after 300 ms, and posts nothing
      // until bytes arrive. For example, with 2,000,000 expected and 500,000 written, it shows
      // 500000/1024 = 488Kb and 100*500000/2000000 = 25%. When the size is unknown, only the Kb
      // part appears.
      t.scheduleAtFixedRate(new TimerTask() {

         @Override
         public void run() {
            long sz = out.getCountOfBytesWritten();
            if (sz > 0) {
               String pct = "";
               if (expected > 0L) {
                  // Multiplying before dividing keeps integer precision, and doing it in long
                  // keeps large counts from overflowing.
                  int num = (int)((100L * sz) / expected);
                  pct = ", " + num + "%";
               }
               String msg = messages.getString(R.string.receiving_data) +
                  String.format(" %dKb", sz / 1024L) + pct;
               NotificationCenter.getDefaultCenter().post(
                     "SPC", msg);
               Log.i(TAG, msg);
            }
         }
         
      }, 300L, 300L);
      try {
         respEntity.writeTo(out);
      } finally {
         // The finally block stops progress posts and closes the file even when the copy throws,
         // and the exception still reaches the caller.
         foutDown.close();
         t.cancel(); // stop the download progress updates
      }
      Log.i(TAG, "Response saved. Parsing result.");
      return out.getCountOfBytesWritten();
   }

   @Override
   public void sendSyncStatusToServer(ConnectionProfile connPro,
         int syncID, boolean wasInitialSync, int retriesRequired) {
      // IDs below 1 send nothing. Network errors are logged and swallowed, so a failed report
      // never fails the caller.
      if (syncID >= 1) {
         try {
            URI syncURI = connPro.getSyncReportingURI(syncID, retriesRequired, wasInitialSync);
            HttpGet get = new HttpGet(syncURI);
            HttpManager.execute(get);
         } catch (Exception e) {
            Log.e(TAG, "Unable to send sync result status to server", e);
         }
      }
   }

   @Override
   public int getInitialDB(ConnectionProfile connPro, String userName,
         String pass, String ipFromUrl, int dbTargetVersion, File targetTempFile) {
      int rc = FAILURE;
      try {
         URI syncURI = connPro.getInitialDBUri(ipFromUrl, userName, pass, dbTargetVersion);
         // the URI carries the credentials, so only the host is logged
         Log.i(TAG, "getInitialDB: host=" + syncURI.getHost());
         HttpGet get = new HttpGet();
         get.setURI(syncURI);
         HttpResponse response = HttpManager.execute(get);
         if (response.getStatusLine().getStatusCode() != 200) {
            Log.e(TAG, "Failed to get initial DB: " + response.getStatusLine());
            Crittercism.leaveBreadcrumb("" + this.getClass()
                  .getCanonicalName() + ".getInitialDB(), Failed, status=" + response.getStatusLine());
         } else {
            HttpEntity respEntity = response.getEntity();
            // A declared length under 100 bytes, including the negative value HttpEntity gives for
            // an unknown length, leaves rc at FAILURE.
            if (respEntity.getContentLength() < 100L) {
               Log.e(TAG, "Failed to get initial DB, no data");
               Crittercism.leaveBreadcrumb("" + this.getClass()
                     .getCanonicalName() + ".getInitialDB(), Failed to get DB, No Data");
            } else {
               saveResponse(response, new FileOutputStream(targetTempFile));
               rc = SUCCESS;
            }
         }
      } catch (SocketTimeoutException ex) {
         // On a socket timeout, the waiting-for-generation text goes out on "SPC" and TIMEOUT is
         // returned instead of FAILURE.
         String msg = messages.getString(R.string.sync_waiting_for_dbgen);
         NotificationCenter.getDefaultCenter().post("SPC", msg);
         rc = TIMEOUT;
      } catch (Exception e) {
         // Any other error, including one from saveResponse, leaves rc at FAILURE.
         Log.e(TAG, "Failed to save initial database", e);
      }
      Crittercism.leaveBreadcrumb("" + this.getClass()
            .getCanonicalName() + ".getInitialDB(), rc=" + rc);
      return rc;
   }

   /**
    * Prefers Content-Length and reads the DB size header only when that is missing or zero. A
    * result of 0 turns off the percentage in saveResponse.
    */
   private long getContentLength(HttpResponse response) {
      Header dbs;
      String temp;
      long expected = 0L;
      dbs = response.getFirstHeader("Content-Length");
      if (dbs != null) {
         temp = dbs.getValue();
         if (temp != null) {
            expected = Long.parseLong(temp);
         }
      }
      if (expected == 0L) {
         dbs = response.getFirstHeader("OnDeck-DBSize");
         if (dbs != null) {
            temp = dbs.getValue();
            if (temp != null) {
               expected = Long.parseLong(temp);
            }
         }
      }
      return expected;
   }
}
