/*
 * Represents an editable, syncable result recorded on the device rather than taken from an
 * official meet. It holds either one swimmer or an ordered set of relay swimmers, along with
 * distance, stroke, course, time, splits, the recorder's id, a timestamp and an optional voice
 * note. Pushable column specs extend the EditableRemoteObject columns, and the instance properties
 * bind them to each object. The IResult accessors read those properties, and the foreign keys are
 * resolved through a POM. For XML streaming, getTagName picks the element name from isRelay,
 * getPropertiesForXMLAttributes supplies the attributes, and getXMLChildren adds the voice note as
 * a child element.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Course;
import com.elrafen.constants.Stroke;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKOrderedSetProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.xml.PushableBooleanColumn;
import com.elrafen.db.xml.PushableCourseColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushableFKOrderedSetColumn;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.db.xml.PushableIntegerCSVColumn;
import com.elrafen.db.xml.PushableStrokeColumn;
import com.elrafen.db.xml.PushableTimestampColumn;
import com.elrafen.ondeck.abstractmeet.IEventEntry;
import com.elrafen.ondeck.abstractmeet.IResult;
import com.elrafen.ondeck.abstractmeet.ISwimmer;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.properties.SplitsProperty;
import com.elrafen.ondeck.db.properties.StrokeProperty;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;
import java.util.Date;

public class UnofficialResult extends EditableRemoteObject<UnofficialResult> implements IResult {
	
	public UnofficialResult(int dbid) {
		super(dbid);
	}

	public UnofficialResult(POM em, boolean newDBID) {
		super(em, newDBID);
	}
	
	/**
	 * Returns every stored result whose distance, stroke and course equal the arguments, ordered
	 * by ascending id. The stroke is matched on its toTUCode value, so a null stroke throws before
	 * any query runs. course is an int matched directly against the stored column. A blank
	 * instance serves as the template that POM.getAll fills for each row.
	 */
	public static ArrayList<UnofficialResult> findResults(POM em,
			int distance, Stroke stroke, int course){
		MatchCriteria[] criteria = {
				DB.unofficialresult.distance.equalCriteria(distance),
				DB.unofficialresult.stroke.equalCriteria(stroke.toTUCode()),
				DB.unofficialresult.course.equalCriteria(course)};
		
		SortOrder[] sortOrder = {
				DB.unofficialresult.id.orderAsc(),
		};
		
		return em.getAll(new UnofficialResult(), criteria,sortOrder);
	}

	/**
	 * Builds an instance with no POM and no new dbid; it is used only as a query template.
	 */
	private UnofficialResult() {
		this(null,false);
	}
	
	public static final String TABLE_NAME = "unofficial_result";

	/**
	 * COURSE defaults to SCY and STROKE to Free, so rows missing those values read back with these
	 * defaults.
	 */
	public static final PushableCourseColumn<UnofficialResult> COURSE = new PushableCourseColumn<UnofficialResult>("course",com.elrafen.constants.Course.SCY);
	public static final PushableTimestampColumn<UnofficialResult> DATETIME_RECORDED = new PushableTimestampColumn<UnofficialResult>("datetimeRecorded");
	public static final PushableIntColumn<UnofficialResult> DISTANCE = new PushableIntColumn<UnofficialResult>("distance");
	/**
	 * ENTRY links the result to an EventEntry; getEntryPK returns its raw key without loading the
	 * entry.
	 */
	public static final PushableFKColumn<UnofficialResult,EventEntry> ENTRY = new PushableFKColumn<UnofficialResult,EventEntry>("entryID",UnofficialResult.class,EventEntry.class);
	public static final PushableIntColumn<UnofficialResult> RECORDED_BY_ID = new PushableIntColumn<UnofficialResult>("recordedByID");
	public static final PushableIntegerCSVColumn<UnofficialResult> SPLITS = new PushableIntegerCSVColumn<UnofficialResult>("splits");
	public static final PushableStrokeColumn<UnofficialResult> STROKE = new PushableStrokeColumn<UnofficialResult>("stroke",com.elrafen.constants.Stroke.Free);
	public static final PushableIntColumn<UnofficialResult> TIME = new PushableIntColumn<UnofficialResult>("time");
	public static final PushableFKColumn<UnofficialResult,Member> SWIMMER = new PushableFKColumn<UnofficialResult,Member>("swimmerID",UnofficialResult.class, Member.class);
	/**
	 * Both the column and the voiceNote property are marked CascadeDelete, so deleting a result
	 * also deletes its MediaFile.
	 */
	@CascadeDelete 
	public static final PushableFKColumn<UnofficialResult,MediaFile> VOICE_NOTE = new PushableFKColumn<UnofficialResult, MediaFile>("voicenoteID",UnofficialResult.class,MediaFile.class);
	
	public static final PushableBooleanColumn<UnofficialResult> IS_RELAY = new PushableBooleanColumn<UnofficialResult>("isRelay",false);
	public static final PushableBooleanColumn<UnofficialResult> POSTED_ON_FACEBOOK = new PushableBooleanColumn<UnofficialResult>("postedOnFacebook",false);
	/**
	 * Keeps the relay swimmers in order, alongside the single SWIMMER column used for individual
	 * results.
	 */
	public static final PushableFKOrderedSetColumn<UnofficialResult,Member> SWIMMERS_IN_RELAY = new PushableFKOrderedSetColumn<UnofficialResult,Member>("swimmersInRelay",UnofficialResult.class, Member.class);
	
	public static final ArrayList<ColumnSpec<?>> columns =
			initializeColumns(EditableRemoteObject.columns,
					COURSE,DATETIME_RECORDED,DISTANCE,ENTRY,RECORDED_BY_ID,
					SPLITS,STROKE,TIME,SWIMMER,VOICE_NOTE,IS_RELAY,POSTED_ON_FACEBOOK,SWIMMERS_IN_RELAY
			);
	
	/**
	 * Derived from columns at class load, so it always matches the list above.
	 */
	public static final String [] columnNames = initializeColumnNames(columns);

	public final CourseProperty<UnofficialResult> course = new CourseProperty<UnofficialResult>(this,COURSE);
	public final TimestampProperty<UnofficialResult> datetimeRecorded = new TimestampProperty<UnofficialResult>(this,DATETIME_RECORDED);
	public final IntProperty<UnofficialResult> distance = new IntProperty<UnofficialResult>(this,DISTANCE);
	public final FKProperty<UnofficialResult,EventEntry> entry = new FKProperty<UnofficialResult,EventEntry>(this,ENTRY);
	public final IntProperty<UnofficialResult> recordedByID = new IntProperty<UnofficialResult>(this,RECORDED_BY_ID);
	public final SplitsProperty<UnofficialResult> splits = new SplitsProperty<UnofficialResult>(this,SPLITS);
	public final StrokeProperty<UnofficialResult> stroke = new StrokeProperty<UnofficialResult>(this,STROKE);
	public final IntProperty<UnofficialResult> time = new IntProperty<UnofficialResult>(this,TIME);
	@CascadeDelete
	public final FKProperty<UnofficialResult,MediaFile> voiceNote = new FKProperty<UnofficialResult,MediaFile>(this,VOICE_NOTE);
	public final FKProperty<UnofficialResult,Member> swimmer = new FKProperty<UnofficialResult,Member>(this,SWIMMER);
	public final BooleanProperty<UnofficialResult> isRelay = new BooleanProperty<UnofficialResult>(this,IS_RELAY);
	public final BooleanProperty<UnofficialResult> postedOnFacebook = new BooleanProperty<UnofficialResult>(this, POSTED_ON_FACEBOOK);
	public final FKOrderedSetProperty<UnofficialResult,Member> swimmersInRelay = new FKOrderedSetProperty<UnofficialResult,Member>(this,SWIMMERS_IN_RELAY);
	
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
	public UnofficialResult makeTemplate() {
		// Same construction as the private constructor: no POM and no new dbid, suitable only as a
		// template.
		return new UnofficialResult(null,false);
	}

	/**
	 * The voice note is loaded through em and retagged as ResultVoiceNote before being added. This
	 * changes the tag name on the MediaFile object itself. If there is no voice note, an empty
	 * list is returned.
	 */
	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em){
		ArrayList<StreamableXMLObject> children = new ArrayList<StreamableXMLObject>();
		final MediaFile f = voiceNote.get(em);
		if(f!=null){
			f.setTagName("ResultVoiceNote");
			children.add(f);
		}
		return children;
	}
	
	/**
	 * voiceNote is left out here because it is streamed as a child element by getXMLChildren.
	 * Base-class properties are also absent, since this array is not joined with super.
	 */
	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes(){
		return new ManagedObjectProperty<?>[]{course,datetimeRecorded,
				distance,entry,recordedByID,splits,stroke,time,swimmer,isRelay,postedOnFacebook,swimmersInRelay};
	}

	@Override
	public void clearCachedData() {
	}
	
	/**
	 * Unlike the XML attribute list, this includes voiceNote and the superclass properties.
	 */
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(),
				course,datetimeRecorded,distance,entry,recordedByID,splits,
				stroke,time,voiceNote,swimmer,isRelay,postedOnFacebook,swimmersInRelay);
	}

	/**
	 * Relay results stream as RelayResult elements and all others as IndividualResult.
	 */
	@Override
	public String getTagName() {
		String rv = "IndividualResult";
		if(isRelay.get()){
			rv="RelayResult";
		}
		return rv;
	}

	@Override
	public int[] getSplits() {
		return splits.get();
	}

	@Override
	public long getEntryPK() {
		return entry.get();
	}

	@Override
	public IEventEntry getEntry(POM pom) {
		return entry.get(pom);
	}

	/**
	 * Stroke, time, distance and course are read from this row's own columns, so the POM argument
	 * is not consulted. getEntry, getSwimmer and getVoiceNote, by contrast, resolve foreign keys
	 * through it.
	 */
	@Override
	public Stroke getStroke(POM pom) {
		return this.stroke.get();
	}

	@Override
	public int getTime() {
		return this.time.get();
	}

	@Override
	public int getDistance(POM pom) {
		return this.distance.get();
	}

	@Override
	public ISwimmer getSwimmer(POM em) {
		return swimmer.get(em);
	}

	@Override
	public Course getCourse(POM pom) {
		return this.course.get();
	}

	@Override
	public Date getDatetimeRecorded() {
		return this.datetimeRecorded.get();
	}
	
	@Override
	public boolean isPostedOnFacebook(){
		return postedOnFacebook.get();
	}

	@Override
	public MediaFile getVoiceNote(POM pom) {
		return this.voiceNote.get(pom);
	}
	/**
	 * Users who can edit members may delete any result; other users may delete only the results
	 * described by the inner comment.
	 */
	@Override
	public boolean canBeDeleted(User u) {
		// A result not on the server may be deleted: a temporary (negative) dbid, or 0 for one that
		// the parent build's race timer keeps on the phone only.
		return u.canEditMembers() || this.dbid.get()<=0;
	}

}
