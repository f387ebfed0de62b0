/*
 * Maps one individual event of a meet (distance, age band, stroke, gender and swim date) to typed
 * properties, and links the event to its results. The static column specs are built once, with the
 * inherited remote-object columns placed first, and every instance shares them. Each instance owns
 * its own property objects, which are bound to those specs. The team-code filter runs a join
 * through the shared MeetDB instances to find the matching result ids, then loads the full result
 * rows by those ids.
 */
package com.elrafen.ondeck.meetdb.entities;

import com.elrafen.constants.Gender;
import com.elrafen.constants.Stroke;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.joins.ObjectArrayResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.spec.TimestampColumnSpec;
import com.elrafen.ondeck.db.properties.GenderProperty;
import com.elrafen.ondeck.db.properties.StrokeProperty;
import com.elrafen.ondeck.db.spec.GenderColumnSpec;
import com.elrafen.ondeck.db.spec.StrokeColumnSpec;
import com.elrafen.ondeck.meetdb.MeetDB;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.List;

public class OMRIndEvent extends ManagedObject<OMRIndEvent> implements FieldDataSource{

    public static final String TABLE_NAME = "omr_indevent";

    public static final LongColumnSpec<OMRIndEvent> MEETEVENTID = new LongColumnSpec<>("meet_event_id");
    public static final IntColumnSpec<OMRIndEvent> DISTANCE = new IntColumnSpec<>("distance");
    public static final IntColumnSpec<OMRIndEvent> AGEHI = new IntColumnSpec<>("age_hi");
    public static final IntColumnSpec<OMRIndEvent> AGELOW = new IntColumnSpec<>("age_low");
    public static final StrokeColumnSpec<OMRIndEvent> STROKE = new StrokeColumnSpec<>("stroke",Stroke.Back);
    public static final TimestampColumnSpec<OMRIndEvent> DATESWIM = new TimestampColumnSpec<>("date_swim");
    public static final GenderColumnSpec<OMRIndEvent> GENDER = new GenderColumnSpec<>("gender", Gender.Male);

    /**
     * The inherited ManagedRemoteObject columns come first, then this table's own. In this list
     * gender comes second, which differs from the declaration order above, and getProperties
     * follows this list's order.
     */
    private static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns,MEETEVENTID,GENDER,
                                                                              DISTANCE,AGEHI,AGELOW,STROKE,DATESWIM);
    private static final String[] columnNames = initializeColumnNames(columns);

    public final LongProperty<OMRIndEvent> meetEventID = new LongProperty<>(this,MEETEVENTID);
    public final GenderProperty<OMRIndEvent> gender = new  GenderProperty<>(this,GENDER);
    public final IntProperty<OMRIndEvent> distance = new  IntProperty<>(this,DISTANCE);
    public final IntProperty<OMRIndEvent> ageHi = new  IntProperty<>(this,AGEHI);
    public final IntProperty<OMRIndEvent> ageLow = new  IntProperty<>(this,AGELOW);
    public final StrokeProperty<OMRIndEvent> stroke = new StrokeProperty<>(this,STROKE);
    public final TimestampProperty<OMRIndEvent> dateSwim = new TimestampProperty<>(this,DATESWIM);
    /**
     * Holds the results belonging to this event, found through the event_id foreign key on the
     * result table. It is not passed to getProperties, so it is not one of this object's column
     * properties.
     */
    public final OneToMany<OMRIndEvent, OMRIndResult> results = new OneToMany<>(this, OMRIndResult.EVENTID);
    @Override
    public String getTableName(){
        return TABLE_NAME;
    }

    public String[] getColumnNames(){
        return columnNames;
    }

    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs(){
        return columns;
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties(){
        return joinedProperties(super.getProperties(),meetEventID,gender,distance,ageHi,ageLow,stroke,dateSwim);
    }

    @Override
    public OMRIndEvent makeTemplate() {
        return new OMRIndEvent();
    }

    @Override
    protected void clearCachedData() {

    }

    /**
     * Returns this event's results, narrowed to swimmers whose team code equals filterTeamCode. A
     * null or empty code skips the join and returns every result of the event through the
     * one-to-many relation.
     */
    public List<OMRIndResult> getResultsFilteredByTeamCode(POM pom,String filterTeamCode) {
        if(filterTeamCode == null || filterTeamCode.length() == 0) return results.get(pom);
        // First pass: a join of results to swimmers on the result's swimmer column. It selects
        // only result ids, for rows that belong to this event and whose swimmer has the given team
        // code.
        ObjectManagedJoin join = new ObjectManagedJoin();
        join.setColumns(MeetDB.omr_result.id);
        join.setJoinColumns(MeetDB.omr_result.swimmer);
        join.setCondition(MeetDB.omr_result.event.equalCriteria(id.get()),
                          MeetDB.omr_swimmer.teamCode.equalCriteria(filterTeamCode));
        ManagedResultSet<ObjectArrayResultRow> items = pom.getManagedResult(join);
        int rows = items.getCount();
        // The hash set drops duplicate ids, and each id is cast to int as it is added. For
        // example, join rows with ids 7, 9, 7 give the set {7, 9}.
        TIntHashSet ids = new TIntHashSet();
        for(int i=0; i<rows; i++)ids.add((int)items.get(i,MeetDB.omr_result.id));
        // Second pass: loads the full result objects whose id is in the collected set, so callers
        // get complete rows rather than the single id column the join returned.
        return pom.getAll(MeetDB.omr_result,new MatchCriteria[]{MeetDB.omr_result.id.subsetCriteria(ids.toArray())},null);
    }
}
