/*
 * Attendance record in table "tally" linking a Member to a Workout, with a credit in quarters
 * (0–5) and excused and visitor flags. makeTalliesForWorkout builds new tallies for the active
 * members on a workout's roster and location. The values of creditQuarters and excused are copied
 * on load and again after save, so changedSinceFetch can tell whether those two fields were
 * edited. stream writes the tally only when it has been modified locally or deleted.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.Cursor;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.validation.IntRangeValidator;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.db.xml.PushableBooleanColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.io.PrintWriter;
import java.util.ArrayList;

public class Tally extends EditableRemoteObject<Tally>
{
	public static final String TABLE_NAME = "tally";
	/**
	 * IntRangeValidator limits the value to 0 through 5, and the default is 0. The constant
	 * Excused is 5, the top of that range.
	 */
	public static final PushableIntColumn<Tally> CREDIT_QUARTERS = new PushableIntColumn<>("creditQuarters", 0, new IntRangeValidator(0, 5));
	public static final int Excused = 5;
	
	public static final PushableBooleanColumn<Tally> EXCUSED = new PushableBooleanColumn<>("excused", false);
	
	public static final PushableFKColumn<Tally, Member> SWIMMER = new PushableFKColumn<>("swimmerID", Tally.class, Member.class, NotNullValidator.validator);
	
	public static final PushableBooleanColumn<Tally> VISITOR = new PushableBooleanColumn<>("visitor", false);
	
	public static final FKColumnSpec<Tally, Workout> WORKOUT = new FKColumnSpec<>("workoutID", Tally.class, Workout.class, NotNullValidator.validator);
	
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(EditableRemoteObject.columns,CREDIT_QUARTERS,EXCUSED,SWIMMER,VISITOR,WORKOUT);
	public static final String[] columnNames = initializeColumnNames(columns);
	public final IntProperty<Tally> creditQuarters;
	public final BooleanProperty<Tally> excused;
	public final FKProperty<Tally, Member> swimmer;
	public final BooleanProperty<Tally> visitor;
	public final FKProperty<Tally, Workout> workout;

	@Override
	public String[] getColumnNames()
	{
		return columnNames;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	public Tally(int dbid)
	{
		super(dbid);
		creditQuarters = new IntProperty<>(this, CREDIT_QUARTERS);
		excused = new BooleanProperty<>(this, EXCUSED);
		swimmer = new FKProperty<>(this, SWIMMER);
		visitor = new BooleanProperty<>(this, VISITOR);
		workout = new FKProperty<>(this, WORKOUT);
	}

	public Tally(POM em, boolean generateDBID)
	{
		super(em, generateDBID);
		creditQuarters = new IntProperty<>(this, CREDIT_QUARTERS);
		excused = new BooleanProperty<>(this, EXCUSED);
		swimmer = new FKProperty<>(this, SWIMMER);
		visitor = new BooleanProperty<>(this, VISITOR);
		workout = new FKProperty<>(this, WORKOUT);
	}

	public Tally()
	{
		// Delegates with no POM and no dbid generation. makeTemplate builds its template the same
		// way.
		this(null, false);
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs()
	{
		return columns;
	}

	@Override
	public Tally makeTemplate()
	{
		return new Tally(null, false);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em)
	{
		return null;
	}

	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes()
	{
		// workout is left out of the XML attributes, and so are the inherited properties. Only
		// these four fields are written as attributes.
		return new ManagedObjectProperty[] { creditQuarters, excused, swimmer, visitor };
	}
	
	/**
	 * Stays null until a load or save happens, so changedSinceFetch reports a new tally as
	 * changed.
	 */
	private Integer creditHolder = null;
	
	private boolean excusedHolder;
	
	public static ArrayList<Tally> makeTalliesForWorkout(POM em, Workout w, boolean inByDefault)
	{
		ArrayList<Tally> rv = new ArrayList<>();
		// The ids of the workout's roster and location (Long.MIN_VALUE when unset).
		long rosterID = w.roster.get();
		long locationID = w.location.get();
		// The template member is used only to build the match criteria and sort orders. It is
		// never saved.
		Member template = new Member(null, false);
		
		// Returns active members on the workout's roster and location, sorted by last name and
		// then first name.
		ArrayList<Member> members = em.getAll(template,
			new MatchCriteria[] { template.roster.equalCriteria(rosterID), template.location.equalCriteria(locationID),
				template.status.equalCriteria(AccountStatusMobile.ACTIVE.getCode()) },
			new SortOrder[] { template.lastName.orderAsc(), template.firstName.orderAsc() });
		
		for(Member m : members)
		{
			// Each tally gets a generated dbid. The workout property is not set here, so the
			// caller must set it.
			Tally t = new Tally(em, true);
			t.swimmer.set(m);
			// inByDefault gives 4 quarters of credit, otherwise 0.
			t.creditQuarters.set((inByDefault ? 4 : 0));
			rv.add(t);
		}
		
		return rv;
	}

	@Override
	public void onDelete(POM pom)
	{
		
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties()
	{
		return joinedProperties(super.getProperties(), creditQuarters, excused, swimmer, visitor, workout);
	}
	
	@Override
	public void onObjectLoad(Cursor c)
	{
		super.onObjectLoad(c);
		creditHolder = this.creditQuarters.get();
		excusedHolder = this.excused.get();
	}
	
	public boolean changedSinceFetch()
	{
		// True when no value was ever copied, or when either creditQuarters or excused differs
		// from the copy taken at the last load or save.
		return (creditHolder == null || creditHolder != creditQuarters.get()) || (excused.get() != excusedHolder);
	}

	@Override
	protected void clearCachedData()
	{
	}

	@Override
	public void stream(PrintWriter out, POM em, boolean format, int indentLevel)
	{
		// Unchanged tallies write nothing, so only edits and deletions are sent.
		if(isLocallyModified() || isDeleted())
		{
			super.stream(out, em, format, indentLevel);
		}
	}
	
	@Override
	public void onObjectSave(POM pom, boolean isNew)
	{
		// The parent save runs first. Then the current values are copied, so changedSinceFetch
		// returns false until the next edit.
		super.onObjectSave(pom, isNew);
		creditHolder = creditQuarters.get();
		excusedHolder = excused.get();
	}
}
