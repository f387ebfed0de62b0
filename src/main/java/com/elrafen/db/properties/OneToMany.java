/*
 * Models a one-to-many link from a target object to rows of another table whose foreign key column
 * holds the target's id. It serves both as a query helper, fetching or deleting the children
 * through a POM, and as a TableJoin that builds inner and left join FROM clauses on id = foreign
 * key. It holds no value of its own, so the cursor, column array, string and XML hooks do nothing
 * or return null, and equality and hashing rest on the two table names printed by toString.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.EditableRemoteObject;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.TableJoin;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.FKColumnSpec;

import java.util.ArrayList;
import java.util.HashSet;

public class OneToMany<T  extends ManagedObject<?>,T2 extends ManagedObject<?> > extends ManagedObjectProperty<T> implements TableJoin<T, T2> {
	/**
	 * Foreign key column in the child table; its local template names the child table and is
	 * handed to the POM to fetch children.
	 */
	final FKColumnSpec<T2, T> fkeyColumn;
	
	public OneToMany(T obj, FKColumnSpec<T2, T> fkColumn) {
		// The foreign key spec also serves as this property's column spec; the cast through the
		// raw ColumnSpec type only bridges the generic parameters.
		super(obj, (ColumnSpec<T>) (ColumnSpec) fkColumn);
		this.fkeyColumn = fkColumn;
	}

	public ArrayList<T2> get(POM por)
	{
		// Children are matched against the target's current id value.
		long localID = target.id.get();
        // EditableRemoteObject children are fetched with getAllExcludingDeleted and no sort order;
        // any other child type uses getAll.
        if ( EditableRemoteObject.class.isInstance( this.fkeyColumn.getLocalTemplate() ) ) {
            EditableRemoteObject<?> obj = (EditableRemoteObject<?>)this.fkeyColumn.getLocalTemplate();
            return (ArrayList<T2>) por.getAllExcludingDeleted( obj, fkeyColumn, localID, null );
        } else {
		    return por.getAll( fkeyColumn.getLocalTemplate(), fkeyColumn, localID );
        }
	}

	public HashSet<T2> getAsSet(POM por) {
		// Duplicates under the children's equals and hashCode collapse, and list order is lost.
		HashSet<T2> rv = new HashSet<T2>();
		rv.addAll(get(por));
		return rv;
	}

	public void deleteAll(POM por) {
		// Fetches the children once, then deletes each through the POM.
		for( T2 obj : get(por) )
		{
			por.delete( obj );
		}
	}

	@Override
	public boolean isNull() {
		return false;
	}

	@Override
	public void clearCachedData() {
	}

	@Override
	public String toString() {
		// equals and hashCode use this text, so two links between the same pair of tables compare
		// equal whatever their target objects.
		return String.format( "OneToMany<%s,%s>", target.getTableName(), fkeyColumn.getFKTableName() );
	}

	@Override
	public boolean equals(Object obj) {
		return toString().equals( obj.toString() );
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public Object allocateColumnArray(int length) {
		return null;
	}

	@Override
	public void applyRowToManagedObject(ManagedObject<?> obj, Object columnArray, int row) {
		;
	}
	
	@Override
	public void copyColumnFromCursor(Cursor c, int row, int columnIndex, Object columnArray) {
		;
	}

	@Override
	public Object getObject() {
		return null;
	}

	@Override
	public String getColumnName() {
		return "id";
	}

    public String getFullyQualifiedColumnName() {
        return target.id.getFullyQualifiedColumnName();
    }

    public String getFullyQualifiedLocalColumnName() {
        return getFullyQualifiedColumnName();
    }

    public String getFullyQualifiedForeignColumnName() {
        // e.g. child table items with key order_id gives items.order_id.
        return getForeignTableName() + "." + this.fkeyColumn.getName();
    }

	public String getFromClause() {
		// e.g. orders INNER JOIN items ON orders.id = items.order_id.
		return String.format( "%s INNER JOIN %s ON %s", getTableName(), getForeignTableName(), getJoinCondition() );
	}
	
	public String getForeignTableName() {
		return this.fkeyColumn.getLocalTemplate().getTableName();
	}

	private String getJoinCondition() {
		return getFullyQualifiedLocalColumnName() + " = " + getFullyQualifiedForeignColumnName();
	}
	
	public boolean includesTableNamed( String name ) {
		return getTableName().equalsIgnoreCase( name ) || this.fkeyColumn.getLocalTemplate().getTableName().equalsIgnoreCase( name );
	}
	
	/**
	 * Left join starting from the child table, keeping children with no matching parent, on the
	 * same condition.
	 */
	public TableJoin<T2, T> rightJoin() {
		return new TableJoin<T2, T>() {
			@Override
			public String getFromClause() {
				return String.format( "%s LEFT JOIN %s ON %s", OneToMany.this.getForeignTableName(), OneToMany.this.getTableName(), OneToMany.this.getJoinCondition() );
			}
			@Override
			public boolean includesTableNamed(String name) {
				return OneToMany.this.includesTableNamed(name);
			}
			@Override
			public String[] getTableNames() {
				return OneToMany.this.getTableNames();
			}
		};
	}
	
	/**
	 * Left join starting from the target's table, keeping targets with no children.
	 */
	public TableJoin<T, T2> leftJoin() {
		return new TableJoin<T, T2>() {
			@Override
			public String getFromClause() {
				return String.format( "%s LEFT JOIN %s ON %s", OneToMany.this.getTableName(), OneToMany.this.getForeignTableName(), OneToMany.this.getJoinCondition() );
			}
			@Override
			public boolean includesTableNamed(String name) {
				return OneToMany.this.includesTableNamed(name);
			}
			@Override
			public String[] getTableNames() {
				return OneToMany.this.getTableNames();
			}
		};
	}
	
	/**
	 * Sorted variant of get; for non-EditableRemoteObject children it matches the foreign key
	 * through an explicit MatchCriteria.
	 */
	public ArrayList<T2> get(POM por, SortOrder[] order) {
		long localID = target.id.get();
        if ( EditableRemoteObject.class.isInstance( this.fkeyColumn.getLocalTemplate() ) ) {
            EditableRemoteObject<?> obj = (EditableRemoteObject<?>)this.fkeyColumn.getLocalTemplate();
            return (ArrayList<T2>) por.getAllExcludingDeleted( obj, fkeyColumn, localID, order );
        } else {
		    return por.getAll( fkeyColumn.getLocalTemplate(), new MatchCriteria[]{ new MatchCriteria( fkeyColumn, Long.toString( localID ) )}, order );
        }
	}

	@Override
	public String[] getTableNames() {
		return new String[]{ getTableName(), getForeignTableName() };
	}

	@Override
	public String getSQLValue() {
		return null;
	}

	@Override
	public void setFromProperty(ManagedObjectProperty<?> prop) {
		;
	}

	@Override
	public void setValueFromString(POM pom, String s) {
		;
	}

	@Override
	public String getAsXMLAttribute(POM pom) {
		return null;
	}

	@Override
	public void setFromCursor(Cursor c) {
		;
	}
}
