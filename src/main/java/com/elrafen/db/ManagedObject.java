/*
 * Base for rows that map to a table. Each subclass lists its properties through getProperties and
 * its column specs through a static list built by initializeColumns, which puts the parent's specs
 * first and numbers every spec's cursor position. Loading from a cursor runs the beforeObjectLoad
 * and onObjectLoad hooks around per-property reads and then clears the dirty flag, which
 * propertyChanged sets again. Loading from a joined result set builds a fresh template and copies
 * each column into it. Equality compares table name and each column's property, and the hash folds
 * the property hashes together.
 */
package com.elrafen.db;

import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ManagedResultRowSource;
import com.elrafen.db.joins.ManagedResultSet;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.ManagedResultField;
import com.elrafen.db.properties.OneToMany;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * ManagedObjects can be loaded, filled or written to the DB
 * via POM (PersistenceObjectManager).  They know about their column specs
 * and can participate in some automated processes.
 */
@Indexes({@Index(columnNames="id", unique=true)})
public abstract class ManagedObject<T extends ManagedObject<?>>
	implements ManagedResultRow, ManagedResultRowSource<T> {
	
	public static final Logger log = Logger.getLogger("ManagedObject");
	
	// The -1 default marks a row that has not been saved; isNewObject tests for it.
	public static final LongColumnSpec ID =
		new LongColumnSpec("id", new Long(-1), null);
	
	public static final ArrayList<ColumnSpec<?>> columns =
		initializeColumns(null, ID);
	
	// Starts true so a freshly constructed object counts as needing a save.
	private boolean dirty = true;
	
	public final LongProperty id = new LongProperty(this, ID);
	
	protected abstract void clearCachedData();

	public void onDelete(POM pom) {		
	}
	
	public void propertyChanged(ColumnSpec spec) {
		dirty = true;
	}
	
	public void onObjectLoad(Cursor c) {		
	}
	
	public void beforeObjectLoad() {		
	}
	
	public void onObjectSave(POM pom,boolean isNewEntity) {		
	}
	
	
	public final void fill(Cursor c) {
		try {
			beforeObjectLoad();
			for(ManagedObjectProperty<?> p : getProperties()) {
				p.setFromCursor(c);
			}
		} finally {
			// onObjectLoad runs even when a property read throws; in that case the exception skips
			// the line that clears dirty, so the object stays dirty.
			onObjectLoad(c);
		}
		
		dirty = false;
	}
	
	protected static ArrayList<ColumnSpec<?>>initializeColumns(final
			ArrayList<ColumnSpec<?>> baseClassColumns,
			Object...newColumns) {
		ArrayList<ColumnSpec<?>> rv = new ArrayList<ColumnSpec<?>>();
		if (baseClassColumns!=null) {
			for(ColumnSpec<?> spec : baseClassColumns) {				
				// Parent specs come first, each passed through clone(), so a subclass list starts
				// with its parent's columns.
				rv.add((ColumnSpec<?>) spec.clone());
			}		
		}
		for(Object obj : newColumns) {
			// Arguments that are not ColumnSpec instances are skipped without error.
			if (obj instanceof ColumnSpec) {
				rv.add((ColumnSpec<?>) obj);
			}
		}
		// Cursor indexes follow list order; for example, the parent list [id] plus DBID gives id
		// index 0 and dbid index 1.
		int i = 0;
		for(ColumnSpec<?> spec : rv) {
			spec.setCursorIndex(i++);
		}
		return rv;
	}
	
	protected static String []initializeColumnNames(ArrayList<ColumnSpec<?>> columnSpecs) {
		int len = columnSpecs.size();
		String[] rv = new String[len];
		for(int i = 0; i < len; i++)
			rv[i] = columnSpecs.get(i).getName();
		return rv;
	}
	
	public abstract String getTableName();
	
	public abstract ArrayList<ColumnSpec<?>> getColumnSpecs();
	
	public abstract T makeTemplate();
	
	public void fillFromAttributes(POM em, HashMap<String,String> attr) {
		for(ManagedObjectProperty<?>prop : getProperties()) {
			// Keys in the map must be lowercase column names. A property whose key is absent keeps
			// its current value.
			String attrName = prop.getColumnName().toLowerCase();			
			if (attr.containsKey(attrName)) {
				prop.setValueFromString(em, attr.get(attrName));
			}
		}
	}

	public void setState(ManagedObject<?> objectToCopy) {
		ManagedObjectProperty<?>[] targetProps = this.getProperties();
		ManagedObjectProperty<?>[] sourceProps =
			objectToCopy.getProperties();
		for (ManagedObjectProperty<?> prop : sourceProps) {
			for (ManagedObjectProperty<?> tprop : targetProps) {
				// Specs are matched by identity. A source property with no matching spec on this
				// object is ignored.
				if (prop.getColumnSpec() == tprop.getColumnSpec()) {
					tprop.setFromProperty(prop);
					break;
				}
			}
		}		
	}
	
	public boolean isNewObject() {
		return id.equals(-1);
	}
	
	public abstract String[] getColumnNames();
		
	public String toString() {
		StringBuffer rv = new StringBuffer(getTableName());
		rv.append("\n");
		// Output is the table name on its own line, then one name=value pair per property.
		for(ManagedObjectProperty<?> prop : getProperties()) {
			rv.append(String.format("%s=%s ", prop.getColumnName(), prop.getObject()));
		}
		return rv.toString();
	}
	
	public boolean isValid() {
		for(ManagedObjectProperty<?> p : getProperties()) {
			// Properties without a spec are skipped, and the first failing validation returns
			// false.
			ColumnSpec spec = p.getColumnSpec();
			if (spec != null) {
				if (!spec.validate(p.getObject())) {
					return false;
				}
			}
		}
		return true;
	}
	
	public boolean isDirty() {
		return this.dirty;
	}
	
	public void setDirty(boolean tf) {
		dirty = tf;
	}
	
	public void clearCache() {
		clearCachedData();
		clearCachedProperties();
	}
	
	private final void clearCachedProperties() {
		for(ManagedObjectProperty<ManagedObject<?>>p : getProperties()) {
			p.clearCachedData();
		}
	}
	
	// Subclasses extend this array through joinedProperties. getColumnIndex and getObject depend
	// on the positions in it.
	public ManagedObjectProperty[] getProperties() {
		return new ManagedObjectProperty[] {
			id, 
		};
	}	
	
	protected final ManagedObjectProperty<?>[] joinedProperties(
			ManagedObjectProperty<?>[] parentProps,
			ManagedObjectProperty<?>...props) {
		ManagedObjectProperty<?> []rv = new
			ManagedObjectProperty<?>[parentProps.length+props.length];
		int i;
		
		for(i = 0; i < parentProps.length; i++) {
			rv[i] = parentProps[i];
		}
		for(i = 0; i < props.length; i++) {
			rv[parentProps.length+i] = props[i];
		}
		// Any OneToMany in the combined array throws, with the table and column name in the
		// message.
		for(ManagedObjectProperty<?> p : rv) {
			if (p instanceof OneToMany) {
				throw new RuntimeException("Pseudo properties " +
					"do not belong" +
					getTableName() + "." + p.getColumnName());
			}
		}
		return rv;
	}	

 	@Override
	public T fill(POM em,ManagedResultSet<?> r,int row) {
 		// A new object comes from makeTemplate and is filled column by column for the given row;
 		// this object is left unchanged.
 		T rv = makeTemplate();
 		@SuppressWarnings("unchecked")
		ManagedObjectProperty<T>[]props = rv.getProperties();
		for(ManagedObjectProperty<T>p : props) {
			r.copyResultSetColumnToManagedObject(rv, p, row);
		}
		return rv;
	}

	@Override
	public boolean equals(Object obj) {
		boolean rv = false;
		if (obj instanceof ManagedObject<?>) {
			ManagedObject<?>b = (ManagedObject<?>) obj;
			if (b.getTableName().equals(getTableName())) {
				// A column counts as equal when both properties are null or this one equals the
				// other. Any mismatch returns false, as do a different table or a
				// non-ManagedObject argument.
				for(ColumnSpec<?>spec : getColumnSpecs()) {
					if ((getProperty(spec)==null && b.getProperty(spec)==null) ||
						(getProperty(spec)!=null && getProperty(spec).equals(b.getProperty(spec)))) {
						continue;
					}
					return false;
				}				
				rv=true;
			}						
		}
		return rv;
	}
		
	@Override
	public int hashCode() {
		int rv = 21;
		for(ManagedObjectProperty<?>p : getProperties()) {
			// With a single property of hash h, the result is ((21 ^ h) * 23) + 7; int overflow
			// simply wraps.
			rv = (((rv) ^ p.hashCode())*23) + 7;
		}
		return rv;
	}
	
	@Override
	public int getColumnIndex(ManagedObjectProperty<?> prop) {
		// Returns the position of the first property that refers to the same table column, or -1
		// when none does.
		ManagedObjectProperty<?> props[] = getProperties();
		int i;
		for(i = 0; i < props.length; i++) {
			if (prop.isSameTableColumn(props[i]))
				return i;
		}
		return -1;
	}

	@Override
	public Object getObject(int col) {
		ManagedObjectProperty<?>props[] = getProperties();
		// col must lie within the property array, or an ArrayIndexOutOfBoundsException is thrown.
		return props[col].getObject();
	}

	@Override
	public ManagedResultField[] getFields() {
		return getProperties();
	}
	
	public ManagedObjectProperty<?> getProperty(ColumnSpec<?>spec) {
		// Matches by spec identity and returns null when no property uses the spec.
		for(ManagedObjectProperty<?> prop : getProperties()) {
			if (prop.getColumnSpec()==spec) {
				return prop;
			}
		}
		return null;
	}
	
	public static <Q extends ManagedObject<?>> long[] getSubsetIDs(ArrayList<Q> objects) {
		// IDs come out in list order; an empty list gives an empty array.
		long []rv = new long[objects.size()];
		int i = 0;
		for(ManagedObject<?>obj : objects) {
			rv[i++] = obj.id.get();
		}
		return rv;
	}
}
