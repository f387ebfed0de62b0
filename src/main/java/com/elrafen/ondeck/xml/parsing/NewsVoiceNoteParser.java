/*
 * Reads base64 audio from the body of a newsvoicenote element and writes it to an m4a file for a
 * new MediaFile record. It links that record as the voice note of the news item the parent
 * NewsParser holds. foundBinaryData is reset at each start and end tag, so only the first
 * non-empty body chunk of each element is stored.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.News;
import com.elrafen.ondeck.util.Base64;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

public class NewsVoiceNoteParser extends AttrElementParser {
	/**
	 * The record created for the latest chunk handled; it is deleted again if storing fails.
	 */
	MediaFile voicenote=null;
	boolean foundBinaryData=false;
	POM pom;

	public NewsVoiceNoteParser(POM pom) {
		super(false,"newsvoicenote", BodyText.CDATA, null);
		this.pom = pom;
	}
	
	@Override
	public void cdata(String data) {
		FileOutputStream out = null;
		// Chunks after a successful store are ignored, and null or empty data does nothing.
		if (foundBinaryData || data==null || data.length()==0) return;
		try {
			voicenote = new MediaFile(0);
			voicenote.extension.set("m4a");
			voicenote.syncTime.set(new Date());
			voicenote.locallyModified.set(false);
			// The record is saved before its file is requested and written.
			pom.save(voicenote);
			News item = ((NewsParser) parent).currentNews;
			File f = pom.getFile(voicenote, null, "m4a");
			// Any existing file at that path is removed before the decoded audio is written.
			if (f.exists()) f.delete();
			out = new FileOutputStream(f);
			Base64.decodeToStream(data, out);
			item.voiceNote.set(voicenote);
			foundBinaryData = true;
		} catch (Exception e) {
			log.log(Level.SEVERE,"Failed to save news voice note", e);
			// On any failure the new record is deleted again and the news item's link is left
			// unset.
			if (voicenote != null) pom.delete(voicenote);
		} finally {
			if (out!=null)
				try {
					// Errors while closing the stream are ignored.
					out.close();
				} catch (IOException e) {
					
				}
		}
	}

	@Override
	public void startTag(String elementName, HashMap<String, String> attr) {
		if (!elementName.equals("newsvoicenote") ) {
			log.severe("Skipping: News Voice Note parser asked to parse "+elementName);
			return;
		}
		foundBinaryData = false;
	}

	public void endTag(String elementName) {
		foundBinaryData=false;
	}
	
}
