/*
 * Defines one row linking a swimmer (a Member) to a relay event entry, with an ordinal for that
 * swimmer's position. Its three columns follow the inherited ManagedObject columns, and each
 * property binds to one of them. The static getPositionForLap works out which of the four
 * positions swims a given lap.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;

import java.util.ArrayList;

public class RelayTeamMember extends ManagedObject<RelayTeamMember> {

	public static final String TABLE_NAME = "relay_team_member";

	public static final IntColumnSpec<RelayTeamMember> ORDINAL = new IntColumnSpec<RelayTeamMember>(
			"ordinal");

	public static final FKColumnSpec<RelayTeamMember, Member> SWIMMER = new FKColumnSpec<RelayTeamMember, Member>(
			"swimmerID", RelayTeamMember.class, Member.class);
	public static final FKColumnSpec<RelayTeamMember, EventEntry> ENTRY = new FKColumnSpec<RelayTeamMember, EventEntry>(
			"entryID", RelayTeamMember.class, EventEntry.class);

	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
			ManagedObject.columns, ORDINAL, SWIMMER, ENTRY);

	public static final String[] columnNames = initializeColumnNames(columns);

	public final IntProperty<RelayTeamMember> ordinal = new IntProperty<RelayTeamMember>(
			this, ORDINAL);

	public final FKProperty<RelayTeamMember, Member> swimmer = new FKProperty<RelayTeamMember, Member>(
			this, SWIMMER);
	public final FKProperty<RelayTeamMember, EventEntry> entry = new FKProperty<RelayTeamMember, EventEntry>(
			this, ENTRY);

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
	public RelayTeamMember makeTemplate() {
		return new RelayTeamMember();
	}

	@Override
	protected void clearCachedData() {

	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), ordinal, swimmer, entry);
	}

	/**
	 * Laps are 1-based. Each swimmer covers totalLaps / 4 laps, so with 8 laps, lap 5 gives (4 /
	 * 2) + 1 = 3. With 10 laps each swimmer gets 2, a warning is logged, and lap 9 gives 5.
	 */
	public static int getPositionForLap(int lap, int totalLaps) {

		int ord = 1;
		// a relay team has four swimmers
		int lapsPerSwimmer = totalLaps / 4;
		// Fewer than four laps gives zero; forcing 1 avoids division by zero, so with 2 laps, lap
		// 2 gives position 2.
		if (lapsPerSwimmer == 0)
			lapsPerSwimmer = 1;
		// Only logs; the position is still computed from the rounded-down share.
		if (totalLaps % 4 != 0)
			log.warning("number of laps in timed race is not divisible by relay team size!");
		ord = ((lap - 1) / lapsPerSwimmer) + 1;
		return ord;
	}

}
