/*
 * Defines a news item that syncs as XML: title, body, author id, date, two flags, up to five photo
 * slots and one voice note, each photo or note a link to a MediaFile. The static column specs are
 * appended to the inherited EditableRemoteObject columns, and each instance property binds to one
 * of them. getXMLChildren builds the outgoing payload: title and body as CDATA only when this item
 * is locally modified, plus any linked media file that is itself modified or marked for deletion.
 * The photo helpers map ordinals 1 to 5 onto the five slots.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.xml.OneOffCDATATag;
import com.elrafen.db.xml.PushableBooleanColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.db.xml.PushableStringColumn;
import com.elrafen.db.xml.PushableTimestampColumn;
import com.elrafen.db.xml.XMLWrapper;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class News extends EditableRemoteObject<News> {

	public static final String TABLE_NAME = "news";

	public static final PushableStringColumn<News> BODY = new PushableStringColumn<News>(
			"body");
	public static final PushableIntColumn<News> CREATED_BY = new PushableIntColumn<News>(
			"createdBy");
	public static final PushableTimestampColumn<News> NEWS_DATE = new PushableTimestampColumn<News>(
			"newsDate");
	public static final PushableBooleanColumn<News> POSTED_ON_FACEBOOK = new PushableBooleanColumn<News>(
			"postedOnFacebook", false);
	/**
	 * Stored under the column name "sendEmail", not a name derived from the field. Its declared
	 * type is the wider BooleanColumnSpec, though the object built is a pushable column like the
	 * others.
	 */
	public static final BooleanColumnSpec<News> SEND_EMAIL_ON_SYNC = new PushableBooleanColumn<News>(
			"sendEmail", false);
	public static final StringColumnSpec<News> TITLE = new PushableStringColumn<News>(
			"title");
	/**
	 * Each photo column and the voice note column carries CascadeDelete.
	 */
	@CascadeDelete
	public static final PushableFKColumn<News, MediaFile> PHOTO1 = new PushableFKColumn<News, MediaFile>(
			"photo1", News.class, MediaFile.class);
	@CascadeDelete
	public static final PushableFKColumn<News, MediaFile> PHOTO2 = new PushableFKColumn<News, MediaFile>(
			"photo2", News.class, MediaFile.class);
	@CascadeDelete
	public static final PushableFKColumn<News, MediaFile> PHOTO3 = new PushableFKColumn<News, MediaFile>(
			"photo3", News.class, MediaFile.class);
	@CascadeDelete
	public static final PushableFKColumn<News, MediaFile> PHOTO4 = new PushableFKColumn<News, MediaFile>(
			"photo4", News.class, MediaFile.class);
	@CascadeDelete
	public static final PushableFKColumn<News, MediaFile> PHOTO5 = new PushableFKColumn<News, MediaFile>(
			"photo5", News.class, MediaFile.class);
	@CascadeDelete
	public static final PushableFKColumn<News, MediaFile> VOICENOTE = new PushableFKColumn<News, MediaFile>(
			"voicenote", News.class, MediaFile.class);

	/**
	 * Static fields initialize in textual order, so this list must stay below every spec it names.
	 * The inherited columns come first, then these in the order given, and columnNames below must
	 * stay after this line.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
			EditableRemoteObject.columns, BODY, CREATED_BY, NEWS_DATE,
			POSTED_ON_FACEBOOK, SEND_EMAIL_ON_SYNC, TITLE, PHOTO1, PHOTO2,
			PHOTO3, PHOTO4, PHOTO5, VOICENOTE);
	public static final String[] columnNames = initializeColumnNames(columns);

	/**
	 * Each property binds this instance to the column spec of the same role; getProperties below
	 * must list every one of them.
	 */
	public final StringProperty<News> body = new StringProperty<News>(this,
			BODY);
	public final IntProperty<News> createdBy = new IntProperty<News>(this,
			CREATED_BY);
	public final TimestampProperty<News> newsDate = new TimestampProperty<News>(
			this, NEWS_DATE);
	public final BooleanProperty<News> postedOnFacebook = new BooleanProperty<News>(
			this, POSTED_ON_FACEBOOK);
	public final BooleanProperty<News> sendEmailOnSync = new BooleanProperty<News>(
			this, SEND_EMAIL_ON_SYNC);
	public final StringProperty<News> title = new StringProperty<News>(this,
			TITLE);
	public final FKProperty<News, MediaFile> photo1 = new FKProperty<News, MediaFile>(
			this, PHOTO1);
	public final FKProperty<News, MediaFile> photo2 = new FKProperty<News, MediaFile>(
			this, PHOTO2);
	public final FKProperty<News, MediaFile> photo3 = new FKProperty<News, MediaFile>(
			this, PHOTO3);
	public final FKProperty<News, MediaFile> photo4 = new FKProperty<News, MediaFile>(
			this, PHOTO4);
	public final FKProperty<News, MediaFile> photo5 = new FKProperty<News, MediaFile>(
			this, PHOTO5);
	public final FKProperty<News, MediaFile> voiceNote = new FKProperty<News, MediaFile>(
			this, VOICENOTE);

	public News(int dbid) {
		super(dbid);
	}

	public News(POM em, boolean newDBID) {
		super(em, newDBID);
	}

	/**
	 * Builds the same kind of object as makeTemplate: no POM and no new database id.
	 */
	private News() {
		this(null, false);
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public News makeTemplate() {
		return new News(null, false);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		final ArrayList<StreamableXMLObject> children = new ArrayList<StreamableXMLObject>();
		// Title and body travel as CDATA children rather than attributes, and only when this item
		// itself is locally modified.
		if (isLocallyModified()) {
			children.add(new OneOffCDATATag("title", title.get()));
			children.add(new OneOffCDATATag("body", body.get()));
		}
		final MediaFile voiceNoteFile = voiceNote.get(em);
		// Media is included whenever it is modified or flagged deleteOnSync, even if the news text
		// is unchanged.
		if (voiceNoteFile != null
				&& (voiceNoteFile.locallyModified.get() || voiceNoteFile.deleteOnSync
						.get())) {
			// setTagName changes the loaded MediaFile object, so its element name is fixed for
			// this payload.
			voiceNoteFile.setTagName("NewsVoiceNote");
			children.add(voiceNoteFile);
		}
		// A raw array is used because Java cannot create arrays of a generic type.
		FKProperty<News, MediaFile>[] media = new FKProperty[] { photo1,
				photo2, photo3, photo4, photo5 };
		// Photos that qualify are grouped under one wrapper, each retagged "NewsPicture".
		final XMLWrapper pictures = new XMLWrapper("NewsPictures");
		for (FKProperty<News, MediaFile> mediaItemFK : media) {
			MediaFile mediaFile = mediaItemFK.get(em);
			if (mediaFile != null
					&& (mediaFile.locallyModified.get() || mediaFile.deleteOnSync
							.get())) {
				mediaFile.setTagName("NewsPicture");
				pictures.add(mediaFile);
			}
		}
		// The wrapper is added only when at least one photo qualified, so no empty NewsPictures
		// element is sent.
		if (pictures.size() > 0) {
			children.add(pictures);
		}
		return children;
	}

	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		// Only these four go out as XML attributes; title and body are sent as children, and the
		// media links as nested objects.
		return new ManagedObjectProperty[] { createdBy, newsDate,
				postedOnFacebook, sendEmailOnSync };
	}

	@Override
	public void onDelete(POM pom) {

	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// Appends this class's twelve properties to the inherited ones.
		return joinedProperties(super.getProperties(), body, createdBy,
				newsDate, postedOnFacebook, sendEmailOnSync, title, photo1,
				photo2, photo3, photo4, photo5, voiceNote);
	}

	@Override
	protected void clearCachedData() {

	}

	/**
	 * Returns the linked photos in slot order and skips empty slots. With slots 1 and 3 filled,
	 * the list has two entries, so a list index does not equal the slot ordinal.
	 */
	public ArrayList<MediaFile> getPhotos(POM em) {
		final ArrayList<MediaFile> rv = new ArrayList<MediaFile>(5);
		final MediaFile photo1File = this.photo1.get(em);
		if (photo1File != null)
			rv.add(photo1File);
		final MediaFile photo2File = this.photo2.get(em);
		if (photo2File != null)
			rv.add(photo2File);
		final MediaFile photo3File = this.photo3.get(em);
		if (photo3File != null)
			rv.add(photo3File);
		final MediaFile photo4File = this.photo4.get(em);
		if (photo4File != null)
			rv.add(photo4File);
		final MediaFile photo5File = this.photo5.get(em);
		if (photo5File != null)
			rv.add(photo5File);
		return rv;
	}

	/**
	 * Any ordinal outside 1 to 5 returns null, the same result as an empty slot.
	 */
	public MediaFile getPhoto(POM pom, int ordinal) {
		return ordinal == 1 ? photo1.get(pom) : ordinal == 2 ? photo2.get(pom)
				: ordinal == 3 ? photo3.get(pom)
						: ordinal == 4 ? photo4.get(pom)
								: ordinal == 5 ? photo5.get(pom) : null;
	}

	/**
	 * Writes the ordinal into the media file, marks it locally modified, and saves it through the
	 * POM before linking it. Only mf is saved here; the News row must be saved separately. An
	 * ordinal outside 1 to 5 still saves mf but links it to no slot. A null mf throws on the first
	 * line.
	 */
	public void setPhoto(POM pom, MediaFile mf, int ordinal) {
		mf.ordinal.set(ordinal);
		mf.locallyModified.set(true);
		pom.save(mf);
		if (ordinal == 1)
			photo1.set(mf);
		else if (ordinal == 2)
			photo2.set(mf);
		else if (ordinal == 3)
			photo3.set(mf);
		else if (ordinal == 4)
			photo4.set(mf);
		else if (ordinal == 5)
			photo5.set(mf);
	}

	/**
	 * Counts filled slots with isNull, so no POM or load of the media files is needed.
	 */
	public int getPhotoCount() {
		int cnt = 0;
		if (!photo1.isNull())
			cnt++;
		if (!photo2.isNull())
			cnt++;
		if (!photo3.isNull())
			cnt++;
		if (!photo4.isNull())
			cnt++;
		if (!photo5.isNull())
			cnt++;
		return cnt;

	}

}
