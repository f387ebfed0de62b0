/*
 * Maps one row of the "invoiceitem" table: a charge against an account, with a charge category,
 * amount, description, billing year and month, the creator's id and a creation timestamp. The
 * pushable column specs define the table, and each instance binds a property to each of them.
 * getProperties appends the eight fields to the base-class properties, and
 * getPropertiesForXMLAttributes lists the same eight, so an item is written as attributes only,
 * with no child elements.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.DoubleProperty;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.TimestampProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.xml.PushableDoubleColumn;
import com.elrafen.db.xml.PushableFKColumn;
import com.elrafen.db.xml.PushableIntColumn;
import com.elrafen.db.xml.PushableStringColumn;
import com.elrafen.db.xml.PushableTimestampColumn;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class InvoiceItem extends EditableRemoteObject<InvoiceItem> {

	public static final String TABLE_NAME = "invoiceitem";
	public static final PushableFKColumn<InvoiceItem, Account> ACCOUNT = new PushableFKColumn<>("accountDBID", InvoiceItem.class, Account.class);
	public static final PushableTimestampColumn<InvoiceItem> DATE_CREATED = new PushableTimestampColumn<>("dateCreated");
	/**
	 * Stored as a plain int rather than a foreign key, so no Account or Member link is checked or
	 * loaded through it.
	 */
	public static final PushableIntColumn<InvoiceItem> CREATED_BY = new PushableIntColumn<>("createdByDBID");
	/**
	 * Year and month are separate integer columns; they are listed last in the column list but set
	 * and read like any other field.
	 */
	public static final PushableIntColumn<InvoiceItem> INV_YEAR = new PushableIntColumn<>("year");
	public static final PushableIntColumn<InvoiceItem> INV_MONTH = new PushableIntColumn<>("month");
	public static final PushableFKColumn<InvoiceItem, ChargeCategory> CHARGE_CATEGORY = new PushableFKColumn<>("categoryID", InvoiceItem.class, ChargeCategory.class);
	public static final PushableDoubleColumn<InvoiceItem> AMOUNT = new PushableDoubleColumn<>("amount");
	public static final PushableStringColumn<InvoiceItem> DESCRIPTION = new PushableStringColumn<>("desc");

	/**
	 * The order here differs from the property arrays below; each property is tied to its column
	 * through its own spec, not by position.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(EditableRemoteObject.columns, ACCOUNT, DATE_CREATED, CREATED_BY, CHARGE_CATEGORY, AMOUNT, DESCRIPTION, INV_YEAR, INV_MONTH);
	public static final String[] columnNames = initializeColumnNames(columns);
	public final FKProperty<InvoiceItem, Account> account = new FKProperty<>(this, ACCOUNT);
	public final TimestampProperty<InvoiceItem> dateCreated = new TimestampProperty<>(this, DATE_CREATED);
	public final IntProperty<InvoiceItem> createdByDBID = new IntProperty<>(this, CREATED_BY);
	public final IntProperty<InvoiceItem> year = new IntProperty<>(this, INV_YEAR);
	public final IntProperty<InvoiceItem> month = new IntProperty<>(this, INV_MONTH);
	public final FKProperty<InvoiceItem, ChargeCategory> category = new FKProperty<>(this, CHARGE_CATEGORY);
	public final DoubleProperty<InvoiceItem> amount = new DoubleProperty<>(this, AMOUNT);
	public final StringProperty<InvoiceItem> desc = new StringProperty<>(this, DESCRIPTION);

	public InvoiceItem(int dbid) {
		super(dbid);
	}

	public InvoiceItem(POM pom, boolean checkUsableDBIDCache) {
		super(pom, checkUsableDBIDCache);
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
	public ManagedObjectProperty<?>[] getPropertiesForXMLAttributes() {
		// Every stored field of the item except the base-class ones becomes an XML attribute.
		return new ManagedObjectProperty[] {account, dateCreated, createdByDBID, category, amount, desc, year, month};
	}

	@Override
	public void onDelete(POM em) {

	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), account, dateCreated, createdByDBID, category, amount, desc, year, month);
	}

	@Override
	public InvoiceItem makeTemplate() {
		// The template has no POM and skips the usable-DBID cache check.
		return new InvoiceItem(null, false);
	}

	@Override
	protected void clearCachedData() {

	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		return null;
	}
}
