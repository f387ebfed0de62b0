/*
 * Merges the fields of several managed objects into one row. The row exposes them both as a Field
 * array for display and as managed properties for column lookup. The constructor, addFields and
 * the array form of addField each append to the properties list and build a new fields array,
 * keeping both in the same order. The named addField appends a computed field with no property, so
 * positions in getFields can then differ from those in getProperties. getColumnIndex searches the
 * fields array, and getObject reads a column at the index it returns.
 */
package com.elrafen.ondeck.widget.adapter;

import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.ManagedResultField;
import com.elrafen.ondeck.widget.util.Field;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adapter for querying multiple columns from multiple Managed objects.
 */
public class CompositeManagedObjectFields implements FieldDataSource,
		ManagedResultRow {

	/**
	 * Null objects are skipped. Each field is cast both to a property and to a Field, so every
	 * field must implement both types.
	 */
	public CompositeManagedObjectFields(ManagedObject<?>... objects) {

		ArrayList<Field> fields = new ArrayList<Field>();

		for (ManagedObject<?> obj : objects) {

			if (obj == null)
				continue;
			for (ManagedResultField f : obj.getFields()) {
				properties.add((ManagedObjectProperty<?>) f);
				fields.add((Field) f);

			}

		}
		this.fields = fields.toArray(new Field[0]);

	}

	/**
	 * The fields array is rebuilt, not extended in place, so an array returned earlier by
	 * getFields keeps its old contents.
	 */
	public void addFields(ManagedObject<?>[] objects) {
		ArrayList<Field> newfields = new ArrayList<Field>(Arrays.asList(fields));
		for (ManagedObject<?> obj : objects) {
			for (ManagedResultField f : obj.getFields()) {
				properties.add((ManagedObjectProperty<?>) f);
				newfields.add((Field) f);

			}

		}
		this.fields = newfields.toArray(new Field[0]);
	}

	public void addField(ManagedResultField[] addfields) {
		Field[] newFields = new Field[fields.length + addfields.length];
		System.arraycopy(fields, 0, newFields, 0, fields.length);

		for (int i = 0; i < addfields.length; i++) {
			properties.add((ManagedObjectProperty<?>) addfields[i]);
			newFields[fields.length + i] = addfields[i];
		}
		this.fields = newFields;

	}

	private Field[] fields;
	/**
	 * This initializer runs before the constructor body, so the list already exists when the
	 * constructor adds to it.
	 */
	private ArrayList<ManagedObjectProperty<?>> properties = new ArrayList<ManagedObjectProperty<?>>();

	@Override
	public Field[] getFields() {
		return fields;
	}
	/**
	 * Appends a field whose value comes from a single-named field of the same name in the row
	 * being formatted, if one exists. Otherwise it uses the fixed formattedValue.
	 */
	public void addField(String name, final String formattedValue) {
		Field []newFields = new Field[fields.length + 1];
		System.arraycopy(fields, 0, newFields, 0, fields.length);
		final String []names = {name};
		newFields[fields.length] = new Field() {
			
			@Override
			public String[] getNames() { 
				return names;
			}
			
			@Override
			public Object getFormattedValue(FieldDataSource row, I18N r) { 
				// a field of the same name in the given row wins over the fixed value
				if(row != null) {
					for(Field fld : row.getFields()) {
						if(fld.getNames().length == 1 && fld.getNames()[0].equals(name)) {
							return fld.getFormattedValue(null, r);
						}
					}
				}
				return formattedValue;
			}
		};
		this.fields =newFields;
	}
	@Override
	public ManagedObjectProperty<?>[] getProperties() {
		return properties.toArray(new ManagedObjectProperty<?>[0]);
	}

	@Override
	public int getColumnIndex(ManagedObjectProperty<?> prop) {
		// Only fields that are properties can match, so computed fields are skipped. The first
		// field with the same table column wins, and -1 means no field matched.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] instanceof ManagedObjectProperty<?>
					&& ((ManagedObjectProperty<?>) fields[i]).isSameTableColumn(prop))
				return i;
		}
		return -1;
	}

	@Override
	public Object getObject(int col) {
		return col > -1 ? ((ManagedObjectProperty<?>) fields[col]).getObject()
				: "UNSET"; // negative index: column not found
	}

}
