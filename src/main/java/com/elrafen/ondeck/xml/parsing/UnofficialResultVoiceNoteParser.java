/*
 * Decodes the Base64 CDATA body of a resultvoicenote element into an m4a file and links it as the
 * voice note of the result the parent UnofficialResultParser is building. cdata saves a MediaFile
 * record first so pom.getFile can resolve its path, writes the decoded bytes there, then sets the
 * result's voiceNote; the parent saves the result at its own end tag. foundBinaryData lets only
 * the first non-empty CDATA chunk of an element count, and start and end tags reset it.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.UnofficialResult;
import com.elrafen.ondeck.util.Base64;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

public class UnofficialResultVoiceNoteParser extends AttrElementParser {

	POM pom;
	MediaFile voicenote = null;
	boolean foundBinaryData = false;
	
	public UnofficialResultVoiceNoteParser(POM pom) {
		super(false, "resultvoicenote", BodyText.CDATA, null);
		this.pom = pom;
	}

	@Override
	public void cdata(String data) {
		if (foundBinaryData || data == null || data.length() == 0)
			return;

		FileOutputStream out = null;
		try {
			voicenote = new MediaFile(0);
			voicenote.extension.set("m4a");
			voicenote.syncTime.set(new Date());
			voicenote.locallyModified.set(false);
			pom.save(voicenote);
			// Save the media file before writing the result to the DB

			UnofficialResult currentResult = ((UnofficialResultParser) parent).getCurrentResult();

			File f = pom.getFile(voicenote, null, "m4a");
			// Any file already at that path is removed before the new bytes are written.
			if (f.exists())
				f.delete();
			out = new FileOutputStream(f);
			Base64.decodeToStream(data, out);

			currentResult.voiceNote.set(voicenote);
			foundBinaryData = true;
		} catch (Exception e) {
			// On any failure the just-saved MediaFile record is deleted; foundBinaryData stays
			// false, so a later non-empty chunk in the same element gets another try.
			log.log(Level.SEVERE, "Failed to save result voice note", e);
			if (voicenote != null)
				pom.delete(voicenote);
		} finally {
			if (out != null)
				try { out.close(); } catch (IOException e) { }
		}
	}

	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if (!name.equals("resultvoicenote")) {
			log.severe("Skipping: Result Voice Note parser asked to parse "
					+ name);
			return;
		}

		foundBinaryData = false;
	}

	@Override
	public void endTag(String name) {
		foundBinaryData = false;
	}

}
