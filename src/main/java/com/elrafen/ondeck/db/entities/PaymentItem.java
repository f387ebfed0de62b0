/*
 * Defines a payment record that syncs as XML: an account link, the creator's id, date posted,
 * invoice year and month, payment type, payment number, amount and a bucket code. Its column specs
 * are appended to the inherited EditableRemoteObject columns. All nine fields go out as XML
 * attributes, and the record has no child elements. Several fields use names unlike their columns,
 * for example dt_created for "datePosted" and pay_info for "payNum".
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

public class PaymentItem extends EditableRemoteObject<PaymentItem> {
	public static final String TABLE_NAME = "paymentitem";
	/**
	 * The account link is a foreign key column named "accountDBID", unlike BYACCOUNT below, which
	 * stores only an int.
	 */
	public static final PushableFKColumn<PaymentItem, Account> ACCOUNT = new PushableFKColumn<PaymentItem, Account>(
			"accountDBID", PaymentItem.class, Account.class);
	public static final PushableIntColumn<PaymentItem> BYACCOUNT = new PushableIntColumn<PaymentItem>(
			"createdByDBID");//byaccount
	public static final PushableTimestampColumn<PaymentItem> DATE_POSTED = new PushableTimestampColumn<PaymentItem>(
			"datePosted");
	public static final PushableIntColumn<PaymentItem> INV_YEAR = new PushableIntColumn<PaymentItem>(
			"year");
	public static final PushableIntColumn<PaymentItem> INV_MONTH = new PushableIntColumn<PaymentItem>(
			"month");
	public static final PushableIntColumn<PaymentItem> PMT_TYPE = new PushableIntColumn<PaymentItem>(
			"payType");
	public static final PushableStringColumn<PaymentItem> PMT_NUM = new PushableStringColumn<PaymentItem>(
			"payNum");

	public static final PushableDoubleColumn<PaymentItem> AMOUNT = new PushableDoubleColumn<PaymentItem>(
			"amount");
	public static final PushableIntColumn<PaymentItem> BUCKET = new PushableIntColumn<PaymentItem>(
			"bucket");

	/**
	 * Column order here (PMT_NUM before PMT_TYPE) differs from the property order in
	 * getProperties; each list is built on its own.
	 */
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(
			EditableRemoteObject.columns, ACCOUNT, BYACCOUNT, DATE_POSTED,
			PMT_NUM, PMT_TYPE, AMOUNT, INV_YEAR, INV_MONTH, BUCKET);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final FKProperty<PaymentItem, Account> account = new FKProperty<PaymentItem, Account>(
			this, ACCOUNT);
	public final IntProperty<PaymentItem> byaccount = new IntProperty<PaymentItem>(
			this, BYACCOUNT);
	/**
	 * Bound to DATE_POSTED, despite the field's name.
	 */
	public final TimestampProperty<PaymentItem> dt_created = new TimestampProperty<PaymentItem>(
			this, DATE_POSTED);
	public final IntProperty<PaymentItem> year = new IntProperty<PaymentItem>(
			this, INV_YEAR);
	public final IntProperty<PaymentItem> month = new IntProperty<PaymentItem>(
			this, INV_MONTH);
	public final IntProperty<PaymentItem> pay_type = new IntProperty<PaymentItem>(
			this, PMT_TYPE);
	/**
	 * Holds the "payNum" column.
	 */
	public final StringProperty<PaymentItem> pay_info = new StringProperty<PaymentItem>(
			this, PMT_NUM);
	public final DoubleProperty<PaymentItem> amount = new DoubleProperty<PaymentItem>(
			this, AMOUNT);
	public final IntProperty<PaymentItem> bucket = new IntProperty<PaymentItem>(
			this, BUCKET);

	/**
	 * Named values for the bucket column; only 0 and 2 are given names here.
	 */
	public static final int BUCKET_PRIMARY = 0;
	public static final int BUCKET_SECONDARY = 2;

	public PaymentItem(int dbid) {
		super(dbid);
	}

	public PaymentItem(POM em, boolean generateDBID) {
		super(em, generateDBID);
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
		// All nine properties go out as attributes, in the same order as getProperties.
		return new ManagedObjectProperty[] { account, dt_created,
				byaccount, pay_type, amount, pay_info, year, month, bucket };
	}

	@Override
	public void onDelete(POM pom) {

	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), account, dt_created,
				byaccount, pay_type, amount, pay_info, year, month, bucket);
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		// Returns null rather than an empty list, so callers must accept null.
		return null;
	}

	@Override
	public PaymentItem makeTemplate() {
		// A template has no POM and no generated database id.
		return new PaymentItem(null, false);
	}

	@Override
	protected void clearCachedData() {

	}

}
