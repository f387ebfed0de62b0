/*
 * Uploads one database file with contact details: the constructor checks the file, and send builds
 * a multipart POST to the given URI, runs it through HttpManager and reads only the status.
 */
package com.elrafen.db;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

import com.elrafen.ondeck.sync.HttpManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * Sends a copy of the team database to support: a multipart form POST with the parts "email",
 * "team" (the team alias) and "db" (the database file).
 */
public class DBUploader {
	private static final String TAG = "DBUploader";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File db;
	private final String email;
	private final String teamAlias;

	public DBUploader(File db, String email, String teamAlias) throws FileNotFoundException {
		// A missing path or a directory fails here, before any network work.
		if (db == null || !db.isFile()) {
			throw new FileNotFoundException(String.valueOf(db));
		}
		this.db = db;
		this.email = email;
		this.teamAlias = teamAlias;
	}

	/**
	 * True when the server answers 2xx; a network failure is logged and gives false.
	 */
	public boolean send(URI uri) {
		try {
			HttpPost post = new HttpPost(uri);
			MultipartEntity form = new MultipartEntity();
			// A null email or alias goes as an empty part, so the form always has all three parts.
			form.addPart("email", new StringBody(email == null ? "" : email, UTF8));
			form.addPart("team", new StringBody(teamAlias == null ? "" : teamAlias, UTF8));
			// The file is sent as binary under its own name.
			form.addPart("db", new FileBody(db, "application/octet-stream"));
			post.setEntity(form);
			HttpResponse response = HttpManager.execute(post);
			int status = response.getStatusLine().getStatusCode();
			Log.i(TAG, "Upload of " + db.getName() + ": " + response.getStatusLine());
			// E.g. 200 or 204 gives true; 302 or 500 gives false.
			return status >= 200 && status < 300;
		} catch (IOException e) {
			// Only IOException is caught; other runtime failures reach the caller.
			Log.e(TAG, "Upload failed", e);
			return false;
		}
	}
}
