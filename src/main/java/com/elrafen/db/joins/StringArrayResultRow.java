/*
 * Row object holding every result column as a string, filled by StringManagedJoin; its field list
 * and column lookups come from the join that created it.
 */
package com.elrafen.db.joins;

import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.ManagedResultField;

public class StringArrayResultRow implements ManagedResultRow {
	String [] cols;
	ManagedJoin<StringArrayResultRow> join;
	
	public StringArrayResultRow(ManagedJoin<StringArrayResultRow> join) {
		this.join = join;
	}
	
	public ManagedResultRow makeTemplate() {
		return new StringArrayResultRow(join);
	}
	
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return join.getProperties();
	}
	
	/**
	 * Returns the field position of the first property field for the same table column, or -1 when
	 * none matches; fields that are not properties are still counted.
	 */
	@Override
	public int getColumnIndex(ManagedObjectProperty<?>prop) {
		ManagedResultField[] props = join.getFields();
		for(int i=0;i<props.length;i++) {
			if (props[i] instanceof ManagedObjectProperty) {
				if (prop.isSameTableColumn((ManagedObjectProperty<?>)props[i]))
					return i;
			}
		}
		return -1;
	}
	
	public Object getObject(int col) {
		return cols[col];
	}

	@Override
	public ManagedResultField[] getFields() {
		return join.getFields();
	}
}
