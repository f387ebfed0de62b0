/*
 * Stores a remote-synced charge category with a trimmed name and an integer type column. The
 * nested ChargeType enum converts among that integer, the enum and the server's
 * ChargeCategoryKind. getChargeType and setChargeType translate through the enum, and
 * equalsCriteria builds a query match on the stored type value.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.constants.ChargeCategoryKind;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class ChargeCategory extends ManagedRemoteObject<ChargeCategory>{
	public static enum ChargeType {
		Credit(0), Charge(1);
		
		/**
		 * Holds the integer written to the type column: 0 for Credit, 1 for Charge.
		 */
		private int dbval;
		
		ChargeType(int val) {
			dbval = val;
		}
		
		public int getDbVal() {
			return dbval;
		}
		
		/**
		 * Only 0 maps to Credit. Any other stored value, such as 1 or an unexpected 7, is read as
		 * Charge, so unknown values never raise an error.
		 */
		public static ChargeType fromDbVal(int val) {
			return val == 0?ChargeType.Credit:ChargeType.Charge;
		}
		
		/**
		 * Only the Donation kind becomes Credit. Every other server kind, including null, becomes
		 * Charge.
		 */
		public static ChargeType fromServerVal(ChargeCategoryKind v) {
			return v == ChargeCategoryKind.Donation?ChargeType.Credit:ChargeType.Charge;
		}
		
		
	}
	
	public static final String TABLE_NAME = "charge_category";
	
	public static final StringColumnSpec<ChargeCategory> NAME = new StringColumnSpec<ChargeCategory>("name");
	public static final IntColumnSpec<ChargeCategory> TYPE = new IntColumnSpec<ChargeCategory> ("type");

	public static final ArrayList<ColumnSpec<?>> columns 
		= initializeColumns(ManagedRemoteObject.columns, NAME, TYPE);
	public static final String[] columnNames = initializeColumnNames(columns);
	
	public final TrimmedStringProperty<ChargeCategory> name = new TrimmedStringProperty<ChargeCategory>( this, NAME); 
	public final IntProperty<ChargeCategory> type = new IntProperty<ChargeCategory> (this, TYPE);
	
	public ChargeType getChargeType() {
		// Decodes through fromDbVal, so a raw type of 5 written elsewhere comes back as Charge.
		return ChargeType.fromDbVal(type.get());
	}
	
	public void setChargeType(ChargeType type) {
		// The parameter shadows the field, hence this.type. The stored value is the enum's
		// database integer, for example 0 for Credit.
		this.type.set(type.dbval);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM pom) {
		return null;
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
	public ChargeCategory makeTemplate() {
		return new ChargeCategory();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), name, type);
	}

	@Override
	protected void clearCachedData() {
	}

	public MatchCriteria equalsCriteria(ChargeType chargeType) {
		// Compares the TYPE column with the enum's database value. It ignores this instance's own
		// fields, so any ChargeCategory can build the criteria.
		return new MatchCriteria(TYPE, chargeType.dbval);
	}
	

}
