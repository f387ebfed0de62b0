/*
 * Records that an account acts as an official at a touchpad meet, as one editable synced row
 * holding the account DBID and a foreign key to the meet. Both values are written as XML
 * attributes, and the row has no child elements to stream.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

/**
 * Links an account to a touchpad meet as an official.
 */
@Indexes(
		@Index(columnNames = "touchpadMeetID")
)
public class TouchpadCheckinOfficial extends EditableRemoteObject<TouchpadCheckinOfficial> {
	public static final String TABLE_NAME = "touchpad_checkin_official";

	/**
	 * The default is null and a not-null validator is attached, so the account DBID must be set
	 * before the row passes validation.
	 */
	public static final LongColumnSpec<TouchpadCheckinOfficial> ACCOUNT_DBID = 
		new LongColumnSpec<TouchpadCheckinOfficial>("accountDBID", null, NotNullValidator.validator);
	/**
	 * Stored in the touchpadMeetID column, which the class-level annotation indexes for lookups by
	 * meet.
	 */
	public static final FKColumnSpec<TouchpadCheckinOfficial,TouchpadMeet> MEET = 
		new FKColumnSpec<TouchpadCheckinOfficial,TouchpadMeet>("touchpadMeetID", TouchpadCheckinOfficial.class, TouchpadMeet.class); 
	
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
		EditableRemoteObject.columns, ACCOUNT_DBID, MEET);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final LongProperty<TouchpadCheckinOfficial> accountDBID = new LongProperty<TouchpadCheckinOfficial>(this, ACCOUNT_DBID);
	public final FKProperty<TouchpadCheckinOfficial, TouchpadMeet> meet = new FKProperty<TouchpadCheckinOfficial,TouchpadMeet>(this, MEET); 
	
	public TouchpadCheckinOfficial() { super(null, false); };
	public TouchpadCheckinOfficial(long dbid) {
		super(dbid);
	}
	/**
	 * The base constructor fixes the DBID first, then the meet and account are assigned.
	 */
	public TouchpadCheckinOfficial(long dbid, TouchpadMeet meet, long accountID) {
		super(dbid);
		this.meet.set(meet);
		this.accountDBID.set(accountID);
	}
	public TouchpadCheckinOfficial(POM em, boolean generateDBID) {
		super(em, generateDBID);
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}
	
	@Override
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		// The account DBID is written before the meet reference.
		return new ManagedObjectProperty[] { accountDBID, meet };
	}
	
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(),
				accountDBID, meet);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		// Null children mean nothing is nested inside this object's tag.
		return null;
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public TouchpadCheckinOfficial makeTemplate() {
		// A bare instance with a null POM and no generated DBID.
		return new TouchpadCheckinOfficial(null, false);
	}

	@Override
	protected void clearCachedData() {
	}
}
