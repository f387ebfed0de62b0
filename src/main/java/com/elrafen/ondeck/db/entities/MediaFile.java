/*
 * Stores a row describing a file on disk that is linked to an owner through ownerDbid and
 * ownerType, and streams that row as XML for sync. The static column specs define the media_file
 * table, and the per-instance property fields hold each row's values. Sync state comes from
 * comparing the disk file's modification time with syncTime. When the file on disk is newer,
 * stream marks the row locallyModified and embeds the file contents as a Base64CDATA child. A row
 * with a non-negative dbid is deleted in two steps: scheduleDelete sets deleteOnSync, and stream
 * then emits a closed tag carrying op="delete". Callers should set a tag name before streaming.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.MediaType;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.db.xml.Base64CDATA;
import com.elrafen.ondeck.db.FileBackedEntity;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.IOUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

public class MediaFile extends ManagedObject<MediaFile> implements StreamableXMLObject, FileBackedEntity {
	/**
	 * The minimum time interval between checks for updated files, in milliseconds
	 */
	private static final long CHECK_INTERVAL_MS = 300000; // 5 minutes.
	
	public static final String TABLE_NAME = "media_file";
	/**
	 * Negative values are temporary ids. getXMLAttributes writes them as tmpid, and scheduleDelete
	 * and stream delete such rows locally instead of sending a delete.
	 */
	public static final LongColumnSpec<MediaFile> DBID = new LongColumnSpec<MediaFile>("dbid", 0L, null);
	/**
	 * New rows default to modified, so stream emits them even before they have a positive dbid.
	 */
	public static final BooleanColumnSpec<MediaFile> LOCALLY_MODIFIED = new BooleanColumnSpec<MediaFile>("locallyModified", true);
	/*
	 * Set to true when the entry is scheduled for deletion.
	 */
	public static final BooleanColumnSpec<MediaFile> DELETE_ON_SYNC = new BooleanColumnSpec<MediaFile>("deleteOnSync", false);
	
	public static final IntColumnSpec<MediaFile> ORDINAL = new IntColumnSpec<MediaFile>("ordinal", 1, null);
	
	public static final StringColumnSpec<MediaFile> EXTENSION = new StringColumnSpec<MediaFile>("extension", null);

	/**
	 * Defaults to the epoch, so any existing disk file counts as newer until a real sync time is
	 * stored.
	 */
	public static final TimestampColumnSpec<MediaFile> SYNC_TIME = new TimestampColumnSpec<MediaFile>("syncTime", new Date(0));
	
	public static final LongColumnSpec<MediaFile> OWNERDBID = new LongColumnSpec<MediaFile>("ownerDbid", 0L, null);

	public static final StringColumnSpec<MediaFile> OWNERTYPE = new StringColumnSpec<MediaFile>("ownerType", null);

	/**
	 * Defaults to the epoch, so shouldCheckForUpdate reports true for a row that has never been
	 * checked.
	 */
	public static final TimestampColumnSpec<MediaFile> CHECK_TIME = new TimestampColumnSpec<MediaFile>("checkTime", new Date(0));
	
	/**
	 * The parent columns come first, then these; getProperties lists the matching properties in
	 * the same order.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedObject.columns,
			DBID, LOCALLY_MODIFIED, DELETE_ON_SYNC,
			ORDINAL, EXTENSION, SYNC_TIME,
			OWNERDBID, OWNERTYPE, CHECK_TIME);
	public static final String[] columnNames = initializeColumnNames(columns);
	
	public final LongProperty<MediaFile> dbid = new LongProperty<MediaFile>(this, DBID);
	public final BooleanProperty<MediaFile> locallyModified = new BooleanProperty<MediaFile>(this, LOCALLY_MODIFIED);
	public final BooleanProperty<MediaFile> deleteOnSync = new BooleanProperty<MediaFile>(this, DELETE_ON_SYNC);
	public final IntProperty<MediaFile> ordinal = new IntProperty<MediaFile>(this, ORDINAL);
	public final StringProperty<MediaFile> extension = new StringProperty<MediaFile>(this, EXTENSION);
	public final TimestampProperty<MediaFile> syncTime = new TimestampProperty<MediaFile>(this, SYNC_TIME);
	public final LongProperty<MediaFile> ownerDbid = new LongProperty<MediaFile>(this, OWNERDBID);
	public final StringProperty<MediaFile> ownerType = new StringProperty<MediaFile>(this, OWNERTYPE);
	public final TimestampProperty<MediaFile> checkTime = new TimestampProperty<MediaFile>(this, CHECK_TIME);
	
	public MediaFile() {
		;
	}
	
	public MediaFile(int dbid) {
		this.dbid.set(dbid);
	}
	


	/**
	 * The next dbid for this table is drawn only when a POM is given and generateDBID is true. It
	 * is set without a change event; otherwise dbid keeps its default of 0.
	 */
	public MediaFile (POM pom, boolean generateDBID){
    	super();
    	if (pom != null && generateDBID) {
    		long val = EditableRemoteObject.nextDBID(pom, getTableName());
	    	dbid.setWithoutChangeEvent(val);
    	}
	}

	/**
	 * Marks an entity with a non-negative DBID as scheduled for delete
	 * on sync so it can be pushed to the server; an entity with a
	 * negative DBID is deleted right away.
	 * @param pom
	 */
	public final void scheduleDelete(POM pom){
		// A dbid of 0 counts as non-negative here, so such a row is saved with deleteOnSync rather
		// than removed.
		if (dbid.get() > -1){
			deleteOnSync.set(true);
			pom.save(this);
		} else {
			pom.delete(this);
		}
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
		return MediaFile.columns;
	}
	
	/**
	 * Example: syncTime 1000 ms and lastModified 2000 ms gives true. Equal times give false, and a
	 * missing file also gives false.
	 */
	public boolean isFileLocallyModified(POM em) {
		boolean result = false;
		File file = em.getFile(this, null, extension.get());
		if (file.exists()) {
			long remoteFileModificationTime = syncTime.get().getTime();
			long localFileModificationTime = file.lastModified();
			if (localFileModificationTime > remoteFileModificationTime) {
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Holds one Base64CDATA entry when the disk file is newer than syncTime; otherwise the list is
	 * empty, never null.
	 */
	public ArrayList<? extends StreamableXMLObject> getCDATA(POM em) {
		ArrayList<StreamableXMLObject> rv = new ArrayList<StreamableXMLObject>(1);
		
		if (isFileLocallyModified(em))
			rv.add(new Base64CDATA(em.getFile(this, null, extension.get())));

		return rv;
	}
	
	/**
	 * Example: dbid -3, not deleted and locally modified gives ` tmpid="-3"` followed by the
	 * ordinal and extension attributes. A row scheduled for deletion carries only its id and
	 * op="delete".
	 */
	public String getXMLAttributes(POM em) {
		StringBuilder rv = new StringBuilder();
		if (dbid.get() < 0)
			rv.append(String.format(" tmpid=\"%d\"", dbid.get()));
		else
			rv.append(String.format(" dbid=\"%d\"", dbid.get()));
		if (deleteOnSync.get())
			rv.append(" op=\"delete\"");
		else if (locallyModified.get()) {
			for (ManagedObjectProperty<?> fieldSpec : getPropertiesForXMLAttributes()) 
				rv.append(" ").append(fieldSpec.getAsXMLAttribute(em));
		}
		return rv.toString();
	}
	
	/**
	 * Argument 1 is the optional trailing newline, 2 the indent string, 3 the tag name and 4 the
	 * attributes. indent must be a valid index into indentLevels when format is true.
	 */
	public String getXMLStartTag(POM em, boolean format, int indent) {
		return String.format("%2$s<%3$s%4$s>%1$s", (format ? "\n" : ""), 
			(format ? StreamableXMLObject.indentLevels[indent] : ""), getTagName(), getXMLAttributes(em));
	}
	
	public String getXMLEndTag(boolean format, int indent) {
		return String.format("%2$s</%3$s>%1$s", (format ? "\n" : ""), (format ? StreamableXMLObject.indentLevels[indent] : ""), getTagName());
	}
	
	public String getClosedXMLTag(POM em, boolean format, int indent){
		// In Java regex, $ also matches just before a final line terminator, so the closing ">" is
		// replaced whether or not a trailing newline was appended.
		return getXMLStartTag(em, format, indent).replaceAll(">$", "/>");
	}

	@Override
	public void stream(PrintWriter out, POM em, boolean format, int indent) {
		if (isFileLocallyModified(em))
			locallyModified.set(true);
		
		if (deleteOnSync.get() && dbid.get() < 0){
			em.delete(this);
		}
		else if (deleteOnSync.get()) {
			out.print(getClosedXMLTag(em, format, indent));
		} else if (dbid.get() > 0 || locallyModified.get()){ // Only synced or locally modified files are streamed
			ArrayList<? extends StreamableXMLObject> children = getXMLChildren(em);
			
			if(children == null || children.size() == 0) {
				out.print(getClosedXMLTag(em, format, indent));
			} else {
				out.print(getXMLStartTag(em, format, indent));
				
				for (StreamableXMLObject child : children)	
					child.stream(out, em, format, indent);
				
				out.print(getXMLEndTag(format, indent));
			}
		}
	}
	
	/**
	 * Returns null rather than an empty list when the file is not newer; stream treats null as
	 * having no children. An empty extension is passed to getFile as null.
	 */
	private ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		ArrayList<StreamableXMLObject> list = null;
		
		if (isFileLocallyModified(em)) {
			list = new ArrayList<StreamableXMLObject>(1);
			boolean hasExtension = !(extension.isNull() || extension.get().length() == 0);
			list.add(new Base64CDATA(em.getFile(this, null, hasExtension ? extension.get() : null)));
		}
		
		return list;
	}
	
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		// Only ordinal and extension are sent as attributes; ownership and timestamps are not.
		return new ManagedObjectProperty [] {ordinal, extension};
	}

	@Override
	public MediaFile makeTemplate() {
		return new MediaFile();
	}
	
	public String getThumbnailSuffix(int targetWidth, int targetHeight) {
		// Example: 200 and 100 give "200_100".
		return String.format("%d_%d", targetWidth, targetHeight);
	}
	
	@Override
	public void onDelete(POM em) {
		// Every file in the location whose name starts with "<table>_<id>", for example
		// "media_file_12", is removed. Thumbnails and other subname variants sharing that prefix
		// go too, but a prefix followed by another digit, such as a file for id 120, is kept.
		String startOfName = String.format("%s_%d", getTableName(), id.get());
		File location = em.getLocation(this);
		File[] files = location.listFiles();
		// listFiles returns null when the location is not a readable directory, in which case
		// nothing is removed.
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (name != null && name.startsWith(startOfName)
					&& (name.length() == startOfName.length()
						|| !Character.isDigit(name.charAt(startOfName.length())))) {
				file.delete();
			}
		}
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(),
				dbid, locallyModified, deleteOnSync,
				ordinal, extension, syncTime, ownerDbid,
				ownerType, checkTime);
	}

	@Override
	protected void clearCachedData() {
		// NOOP
	}
	
	/**
	 * Kept only in memory and not listed in the columns, so a row loaded from the database has no
	 * tag name until setTagName is called.
	 */
	private String tagName;
	
	@Override
	public String getTagName() {
		String getTagName;

		if (this.tagName != null) {
			getTagName = this.tagName;
		} else {
			log.warning("Streaming a MediaFile with an unset tag name! You probably wanted to create a OneOffCDATATag for it instead!");
			getTagName = "NoTag";
		}
		
		return getTagName;
	}

	@Override
	public boolean saveAssociatedFile(File srcDataFile, boolean moveOK, String subname, String extension, POM pom) {
		boolean result = true;
		
		// A leading dot is dropped, so ".jpg" is stored as "jpg".
		if (extension != null && extension.startsWith("."))
			extension = extension.substring(1);
		File dest = pom.getFile(this, subname, extension);
		// When the source already is the destination, nothing changes, nothing is saved, and the
		// method returns true.
		if (!dest.getAbsolutePath().equals(srcDataFile.getAbsolutePath()) ) {
			try {
				this.extension.set(extension);
				locallyModified.set(true);
				
				// A move is tried only when moveOK is true. Otherwise, or when the move fails, the
				// file is copied, and the source is deleted after a successful copy if moving was
				// allowed.
				if (!moveOK || !IOUtil.move(srcDataFile, dest, true)) { 
					if (IOUtil.copy(srcDataFile, dest, true)) {
						if (moveOK)
							srcDataFile.delete();
					} else {
						result = false;
					}
				}
			} finally {
				// The new extension and locallyModified flag are saved even when the copy fails or
				// an exception propagates.
				pom.save(this);
			}
		}
		
		return result;
	}
	
	/**
	 * Transfers the file like saveAssociatedFile, but uses the current extension and no subname,
	 * leaves the properties untouched, and does not save.
	 */
	public boolean saveAssociatedFileWithoutUpdate(File srcDataFile, boolean moveOK, POM pom) {
		boolean result = true;
		
		File dest = pom.getFile(this, null, extension.get());
		if (!dest.getAbsolutePath().equals(srcDataFile.getAbsolutePath()) ) {
			if (!moveOK || !IOUtil.move(srcDataFile, dest, true)) { 
				if (IOUtil.copy(srcDataFile, dest, true)) {
					if (moveOK)
						srcDataFile.delete();
				} else {
					result = false;
				}
			}
		}
		
		return result;
	}

	/**
	 * Example: with a local file present, a checkTime six minutes old gives true and one two
	 * minutes old gives false. checkTime is not updated here.
	 */
	public boolean shouldCheckForUpdate(POM pom) {
		File dest = pom.getFile(this, null, extension.get());
		boolean result = !dest.exists();
		if (!result) 
			result = checkTime.get().before(new Date(System.currentTimeMillis() - CHECK_INTERVAL_MS));
		return result;
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
	public MediaType getMediaType(){
		MediaType mediaType = null;
		// Returns null when ownerType is unset; otherwise the stored name is passed to
		// MediaType.valueOf.
		if(ownerType.get() != null) {
			mediaType = MediaType.valueOf(ownerType.get());
		}			
		return mediaType;
	}
	
	public void setMediaType(MediaType mediaType){
		ownerType.set(mediaType.name());
	}
}
