/*
 * Represents an official swim result for an event, stored in the ussresult table; isOfficial
 * always returns true. A result belongs to a USSEvent and names either an individual swimmer
 * through indSwimmer or, for relays, a set of USSRelayTeamMember rows reached through
 * relaySwimmers. The static column specs are appended once to the base columns, and the instance
 * properties bind each spec to this object. getSplits combines the stored split values with the
 * final time to build Split objects. The voice-note methods and entry splits return false, null
 * and an empty list.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.Course;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.annotations.CascadeDelete;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.HundrethsSecondProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.IntegerCSVColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.db.properties.CourseProperty;
import com.elrafen.ondeck.db.properties.ProgressionMobile;
import com.elrafen.ondeck.db.properties.ProgressionProperty;
import com.elrafen.ondeck.db.properties.SplitsProperty;
import com.elrafen.ondeck.db.properties.TimeType;
import com.elrafen.ondeck.db.properties.TimeTypeProperty;
import com.elrafen.ondeck.db.spec.CourseColumnSpec;
import com.elrafen.ondeck.db.spec.ProgressionColumnSpec;
import com.elrafen.ondeck.db.spec.TimeTypeColumnSpec;

import java.util.ArrayList;

/**
 * Both indexes are non-unique, so one member or one event can have any number of result rows; they
 * cover the two foreign keys the table is looked up by.
 */
@Indexes({
	@Index(columnNames={"member_id"}, unique=false),
	@Index(columnNames={"ussevent_id"}, unique=false)
	
})
public class USSResult extends ManagedObject<USSResult> implements Result{
	public static final String TABLE_NAME = "ussresult";
	
	static Member member = new Member();
	
	public static final FKColumnSpec<USSResult,USSEvent>
														EVENT = 
														new FKColumnSpec<USSResult,USSEvent>
														("ussevent_id", USSResult.class,
																USSEvent.class,NotNullValidator.validator);
	// Unlike EVENT, this spec has no not-null validator, so a result with no individual swimmer
	// passes validation.
	public static final FKColumnSpec<USSResult,Member> 
														IND_SWIMMER = 
														new FKColumnSpec<USSResult,Member>
														("member_id", USSResult.class, Member.class);
	public static final BooleanColumnSpec<USSResult> 
														IS_RELAY = 
														new BooleanColumnSpec<USSResult>
														("isRelay",false);
	public static final StringColumnSpec<USSResult>
														RELAY_TEAM_NAME = 
														new StringColumnSpec<USSResult>
														("relayTeamName");
	public static final CourseColumnSpec<USSResult>
														SEED_COURSE = 
														new CourseColumnSpec<USSResult>("seedCourse");
	public static final IntColumnSpec<USSResult>
												        SEED_TIME = 
												        new IntColumnSpec<USSResult>("seedTime");
	// A row with no time type set reads back as TimeType.None.
	public static final TimeTypeColumnSpec<USSResult>
														TIME_TYPE = 
														new TimeTypeColumnSpec<USSResult>("timeType", TimeType.None);
	public static final IntegerCSVColumnSpec<USSResult>
	                                                    SPLITS =
	                                                    new IntegerCSVColumnSpec<USSResult>("splits");
	public static final ProgressionColumnSpec<USSResult> 
    													PROGRESSION = new ProgressionColumnSpec<USSResult>("progression");
	public static final IntColumnSpec<USSResult> TIME = new IntColumnSpec<USSResult>("time");
	public static final CourseColumnSpec<USSResult> COURSE = new CourseColumnSpec<USSResult>("course");
  
	// This list, not the field order, decides the table's columns; SPLITS comes last here.
	// relaySwimmers has no column because its link lives in USSRelayTeamMember.RESULT.
	public static final ArrayList<ColumnSpec<?>> columns =
																												
			initializeColumns(ManagedObject.columns,
					EVENT,IND_SWIMMER,IS_RELAY,RELAY_TEAM_NAME,SEED_COURSE,
					SEED_TIME,TIME_TYPE,PROGRESSION,TIME,COURSE,SPLITS
					);
	public static final String [] columnNames = initializeColumnNames(columns);
	
	
	public USSResult(){}
	// Sets only the event, seed, final time, course and progression. isRelay, indSwimmer,
	// relayTeamName and timeType keep their column defaults. When splits is null the splits
	// property is not written, so it keeps whatever the property holds by default.
	public USSResult(USSEvent e, int seedTime, Course seedCourse, int tm,
			ProgressionMobile prog, Course actualCourse, int[] splits) {
		this.event.set(e);
		this.seedCourse.set(seedCourse);
		this.seedTime.set(seedTime);
		this.time.set(tm);
		this.course.set(actualCourse);
		this.progression.set(prog);
		if(splits!=null){
			this.splits.set(splits);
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

	
	public final FKProperty<USSResult, USSEvent> event =
												new FKProperty<USSResult, USSEvent>(this, EVENT);
	public final FKProperty<USSResult, Member> indSwimmer = 
												new FKProperty<USSResult, Member>(this, IND_SWIMMER);
	public final BooleanProperty<USSResult> isRelay = new BooleanProperty<USSResult>(this, IS_RELAY);
	
	// Deleting this result also deletes the USSRelayTeamMember rows whose RESULT column points at
	// it.
	@CascadeDelete
	public final OneToMany<USSResult, USSRelayTeamMember> relaySwimmers =
			new OneToMany<USSResult, USSRelayTeamMember>(this, USSRelayTeamMember.RESULT);						
	// Trimmed on storage, so leading or trailing spaces in a team name are not kept.
	public final TrimmedStringProperty<USSResult> relayTeamName =
			new TrimmedStringProperty<USSResult>(this,RELAY_TEAM_NAME);	
	public final CourseProperty<USSResult> seedCourse = new CourseProperty<USSResult>(this,SEED_COURSE);
	public final HundrethsSecondProperty<USSResult> seedTime = new HundrethsSecondProperty<USSResult>(this,SEED_TIME);
	
	public final TimeTypeProperty<USSResult> timeType = new TimeTypeProperty<USSResult>(this,TIME_TYPE);

	public final SplitsProperty<USSResult> splits = new SplitsProperty<USSResult>(this, SPLITS);
	public final ProgressionProperty<USSResult> progression = new ProgressionProperty<>(this, PROGRESSION);
	public final CourseProperty<USSResult> course = new CourseProperty<USSResult>(this, COURSE);
	public final HundrethsSecondProperty<USSResult> time = new HundrethsSecondProperty<USSResult>(this, TIME);

	
	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public USSResult makeTemplate() {
		return new USSResult();
	}

	@Override
	public void clearCachedData() {
	}
	@Override
	public boolean isOfficial() {
		return true;
	}
	@Override
	public boolean hasVoicenote() {
		return false;
	}
	// Official results carry no voice note; hasVoicenote returns false to match, so callers should
	// check it before using this value.
	@Override
	public MediaFile getVoicenote() {
		return null;
	}
	// The stored split values and the final time go to Split.convertSplitValuesToLapTimes, which
	// returns per-lap times; those are then wrapped as Split objects. The final time is passed so
	// the conversion can account for the last segment.
	@Override
	public ArrayList<Split> getSplits() {
		ArrayList<Integer> lapTimes = Split.convertSplitValuesToLapTimes(splits.get(), time.get());
		return Split.makeSplitsFromValues(lapTimes);
	}
	// Official results keep no entry splits, so this is always a fresh empty list with capacity
	// zero.
	@Override
	public ArrayList<Split> getEntrySplits() {
		return new ArrayList<Split>(0);
	}

}
