package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.constants.MediaType;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.News;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;
import com.elrafen.ondeckparent.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class NewsParser extends AttrElementParser {
	POM em;
	News currentNews = null;
	int nnews = 0;
	boolean skipping;

	enum Mode { Title, Body, None };
	Mode mode;
	
	public NewsParser(POM em) {
		super(false,"news", BodyText.CDATA, new AttrElementParser[] { 
				new NewsVoiceNoteParser(em),
		});
		this.em = em;
	}
	
	@Override
	public void startTag(String elementName, HashMap<String, String> attr) {
		if (elementName.equals("news")) {
			nnews++;
			updateProgress(R.string.processing_news, nnews);

			int dbid = intAttribute(attr,"dbid",Integer.MIN_VALUE);
			// While skipping stays true, child title and body tags are ignored until the next news
			// element.
			skipping = dbid==Integer.MIN_VALUE;
			if (skipping) {
				Log.e("OnDeck","DBID missing on news element");
			} else {
				currentNews = new News(em, false);
				em.findAny(currentNews,News.DBID,dbid);
				currentNews.fillFromAttributes(em, attr);

				/*
				 *  Determine if we have or need a photo.
				 */
				for (int i = 1; i <= 5; i++) {
					MediaFile mf = getExistingMF(i);
					int state = intAttribute(attr,"photoState"+i,0);
					// For any state other than Valid, the local image is dropped. A state that is
					// neither Valid nor None still gets a fresh empty media record below.
					if (state != Member.PhotoState.Valid.dbVal()) {
						/*
						 * Photo flag is NOT valid. If we have a media file, delete its file
						 * and detach it from the news item.
						 */
						if (mf!=null) {
							File path = em.getFile(mf,null,mf.extension.get());
							if (path.exists()) path.delete();
							// Only the link is cleared here. The MediaFile row itself is not
							// deleted.
							setMediaFile(i,null);
							mf = null;
						}
						/*
						 * A state of None means no photo is wanted for this slot.
						 */
						if (state == Member.PhotoState.None.dbVal()) continue;
					}
					/*
					 * Create a media file if there is none yet, otherwise accept the server version.
					 */
					if (mf == null) { // needed and missing
						mf = new MediaFile(null, false);
						mf.dbid.set(em.nextID(mf));
						mf.extension.set("jpg");
						mf.ownerDbid.set(currentNews.getDBID());
						mf.ownerType.set(MediaType.NEWSPHOTO.name());
						mf.locallyModified.set(false);
						mf.ordinal.set(i);
						mf.syncTime.set(new Date());
						em.save(mf);
						setMediaFile(i, mf);
						Log.d("NewsParser","MediaFile: Type=NEWSPHOTO, Owner="+currentNews.getDBID()+", ordinal="+i);						
					} else { // have one
						// When a file exists and was edited locally, it is reset to the server
						// version and no longer counts as a local change.
						if (mf.locallyModified.get()) {
							mf.locallyModified.set(false); // accept server version
							em.save(mf);
						}
					}
				}
				em.save(currentNews);
			}
		} else if (!skipping) {
			if (elementName.equals("title")) { mode = Mode.Title; }
			else if (elementName.equals("body")) { mode = Mode.Body; }
		}
	}

	/**
	 * Maps a slot number from 1 to 5 onto its photo field. Other values are ignored.
	 */
	private void setMediaFile(int i, MediaFile mf) {
		switch (i) {
		case 1: currentNews.photo1.set(mf); break;
		case 2: currentNews.photo2.set(mf); break;
		case 3: currentNews.photo3.set(mf); break;
		case 4: currentNews.photo4.set(mf); break;
		case 5: currentNews.photo5.set(mf); break;
		default: break;
		}
		
	}

	/**
	 * Returns null for an empty slot or an index outside 1 to 5.
	 */
	private MediaFile getExistingMF(int idx) {
		MediaFile mf = null;
		switch (idx) {
		case 1: mf = currentNews.photo1.get(em); break;
		case 2: mf = currentNews.photo2.get(em); break;
		case 3: mf = currentNews.photo3.get(em); break;
		case 4: mf = currentNews.photo4.get(em); break;
		case 5: mf = currentNews.photo5.get(em); break;
		default: break;
		}
		return mf;
	}

	public void endTag(String elementName) {
		if (elementName.equals("news") && !skipping) {
			// A news element skipped for a missing dbid has no news item of its own to save.
			currentNews.markClean();
			em.save(currentNews);
		}
		// Every end tag resets the mode, so text outside a title or body is not stored.
		mode = Mode.None;
	}
	
	@Override
	public void cdata(String cdata) {
		try {
			// Any failure here is logged and swallowed, so one bad text block does not stop the
			// parse.
			String text = new String(cdata);
			
			if (mode==Mode.Title) currentNews.title.set(text);
			if (mode==Mode.Body) currentNews.body.set(text);
		
			
		} catch (Exception e) {
			Log.e("NewsParser","Failed to set title or body.");
		}
		
	}

}
