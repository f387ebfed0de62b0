/*
 * Row object holding one boxed value per result column, filled by ObjectManagedJoin; its field
 * list and column lookups come from the join that created it.
 */
package com.elrafen.db.joins;

import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.ManagedResultField;

public class ObjectArrayResultRow implements ManagedResultRow {
	Object [] cols;
	ManagedJoin<ObjectArrayResultRow> join;
	
	public ObjectArrayResultRow(ManagedJoin<ObjectArrayResultRow> join) {
		this.join = join;
	}
	
	public ManagedResultRow makeTemplate() {
		return new ObjectArrayResultRow(join);
	}
	
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return join.getProperties();
	}
	
	/**
	 * Returns the position, within the join's fields, of the first property field for the same
	 * table column, or -1; fields that are not properties are skipped but still counted.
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
	
	/**
	 * The -1 returned by a failed lookup reads as null.
	 */
	public Object getObject(int col) {
		return col == -1 ? null : cols[col];
	}

	@Override
	public ManagedResultField[] getFields() {
		return join.getFields();
	}
}
