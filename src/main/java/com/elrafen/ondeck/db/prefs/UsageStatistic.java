/*
 * Counts how often a named subsystem is used and when it was last used. The unique index on
 * subsystem allows one row per subsystem. Besides the usual spec, column and property wiring, it
 * writes itself as a single XML element through stream from the StreamableXMLObject interface.
 */
package com.elrafen.ondeck.db.prefs;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.DateProperty;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.DateColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.DateUtil;

import java.io.PrintWriter;
import java.util.ArrayList;

@Indexes(
{
		// Because subsystem is declared unique, callers should look for an existing row by
		// subsystem before inserting another.
		@Index(columnNames={"subsystem"}, unique=true)
})
public class UsageStatistic extends ManagedObject<UsageStatistic> implements StreamableXMLObject {
	public static final String TABLE_NAME = "usage_statistic";

	// Passed 0 together with NotNullValidator, so the count column is required.
	public static final IntColumnSpec<UsageStatistic> USAGE_COUNT = new IntColumnSpec<UsageStatistic>("usageCount", 0, NotNullValidator.validator);
	public static final StringColumnSpec<UsageStatistic> SUBSYSTEM = new StringColumnSpec<UsageStatistic>("subsystem");
	public static final DateColumnSpec<UsageStatistic> LAST_USED = new DateColumnSpec<UsageStatistic>("lastUsed");

	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedObject.columns, USAGE_COUNT, SUBSYSTEM, LAST_USED);
	public static final String[] columnNames = initializeColumnNames(columns);

	public final IntProperty<UsageStatistic> usageCount = new IntProperty<UsageStatistic>(this, USAGE_COUNT);
	public final StringProperty<UsageStatistic> subsystem = new StringProperty<UsageStatistic>(this, SUBSYSTEM);
	public final DateProperty<UsageStatistic> lastUsed = new DateProperty<UsageStatistic>(this, LAST_USED);

	@Override
	protected void clearCachedData() {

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
	public UsageStatistic makeTemplate() {
		return new UsageStatistic();
	}

	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), subsystem, usageCount, lastUsed);
	}

	@Override
	public void stream(PrintWriter out, POM em, boolean format, int indentLevel) {
		// A row missing either lastUsed or subsystem writes nothing at all, rather than an element
		// with blank attributes. usageCount is not checked.
		if(lastUsed.get() != null && subsystem.get() != null) {
			// Writes one self-closing element. For example, subsystem "roster" with a count of 3
			// gives <UsageStatistic subsystem="roster" usageCount="3" lastUsed="…"/>, with the
			// date formatted by DateUtil.toSQLite.
			out.printf("<%s subsystem=\"%s\" usageCount=\"%d\" lastUsed=\"%s\"/>", getTagName(), subsystem.get(), usageCount.get(), DateUtil.toSQLite(lastUsed.get()));
		}
	}

	@Override
	public String getTagName() {
		return "UsageStatistic";
	}
}
