/*
 * Represents one swimmer's place in an official relay result, stored as a row in the
 * ussrelay_team_member table. Each row links a USSResult and a Member and records an integer
 * ordinal. The static column specs are appended once to the base ManagedObject columns, and every
 * instance reports that shared list and name array. The instance properties bind each spec to this
 * object. USSResult finds its team members through the RESULT spec declared here.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.validation.NotNullValidator;

import java.util.ArrayList;

public class USSRelayTeamMember extends ManagedObject<USSRelayTeamMember> {
	public static final String TABLE_NAME = "ussrelay_team_member";
	
	public static final IntColumnSpec<USSRelayTeamMember>
															ORDINAL = new IntColumnSpec<USSRelayTeamMember>("ordinal");
	/**
	 * RESULT and SWIMMER both carry NotNullValidator, so a row is validated to point at a result
	 * and a member; ORDINAL has no validator.
	 */
	public static final FKColumnSpec<USSRelayTeamMember,USSResult> 
															RESULT = 
															new FKColumnSpec<USSRelayTeamMember,USSResult>("ussrelayresult_id",
																	USSRelayTeamMember.class,
																	USSResult.class,
																	NotNullValidator.validator);
	public static final FKColumnSpec<USSRelayTeamMember,Member> 
															SWIMMER = 
															new FKColumnSpec<USSRelayTeamMember,Member>("member_id",
																	USSRelayTeamMember.class,
																	Member.class,
																	NotNullValidator.validator);
		
	/**
	 * Built once at class load, and columnNames is derived from it, so a new column needs its spec
	 * added here as well as a matching property.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = 
			initializeColumns(ManagedObject.columns,
					ORDINAL, RESULT, SWIMMER
					);

	public static final String [] columnNames = initializeColumnNames(columns);
	
	public USSRelayTeamMember() {}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	public final IntProperty<USSRelayTeamMember> ordinal = new IntProperty<USSRelayTeamMember>(this,ORDINAL);
	public final FKProperty<USSRelayTeamMember, USSResult> result =new FKProperty<USSRelayTeamMember, USSResult>(this, RESULT);
	public final FKProperty<USSRelayTeamMember,Member> swimmer = new FKProperty<USSRelayTeamMember,Member>(this,SWIMMER);

	
	
	
	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}

	@Override
	public USSRelayTeamMember makeTemplate() {
		return new USSRelayTeamMember();
	}

	@Override
	public void clearCachedData() {
		
	}
	
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		// A property that is not listed here is left out of the joined array, even though its
		// field exists.
		return joinedProperties(super.getProperties(),
				ordinal,result,swimmer);
	}

}
