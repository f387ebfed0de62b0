/*
 * Serves as a base for managed remote objects that carry a name and a soft-delete flag. It appends
 * the two columns to the parent's column list and binds a property to each. Identity rests on the
 * database id: hashCode and equals both use dbid, so two instances loaded for the same row are
 * equal. toString returns the raw name.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.I18N;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.properties.BooleanProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.BooleanColumnSpec;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;

import java.util.ArrayList;

public abstract class NamedRemoteObject<T extends NamedRemoteObject<T>> extends ManagedRemoteObject<T> {

	@SuppressWarnings("rawtypes")
	public static final StringColumnSpec NAME = new StringColumnSpec( "name", null, NotNullValidator.validator );
	public static final BooleanColumnSpec DELETED = new BooleanColumnSpec( "deleted", false );
	
	/**
	 * Must stay below NAME and DELETED, because static initializers run in textual order.
	 */
	@SuppressWarnings("unchecked")
	public static final ArrayList<ColumnSpec<?>> columns = initializeColumns( ManagedRemoteObject.columns, NAME, DELETED );
	public static final String[] columnNames = initializeColumnNames( columns );
	
	/**
	 * The unchecked cast holds because the recursive bound makes each subclass its own T.
	 */
	public final TrimmedStringProperty<T> name = new TrimmedStringProperty<T>( (T) this, NAME );
	public final BooleanProperty<T> deleted = new BooleanProperty<T>( (T)this, DELETED );
	
	public NamedRemoteObject() {
		super();
	}
	
	/**
	 * After the parent constructor runs, it sets the id and then the name; for example, (5,
	 * "Blue") gives dbid 5 and the name "Blue".
	 */
	public NamedRemoteObject( int dbid, String name ) {
		super();
		this.dbid.set( dbid );
		this.name.set( name );
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}
	
	public String toString() {
		return name.get();
	}
	
	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties( super.getProperties(), name, deleted );
	}
	
	/** Sub-classes should override this to define specific string format
	 * of their name. The passed-in i18n can be used for the purpose of translation.
	 */
	public abstract String getFormattedName( I18N i18n );
	
	/**
	 * Hashes only the dbid, so it agrees with equals.
	 */
	@Override
	public int hashCode() {
		Long dbidobject = dbid.get();
		return dbidobject.hashCode(); 
	}
	
	/**
	 * The same reference is always equal. A null or an object that is not an instance of this
	 * runtime class is never equal. Otherwise the two dbids decide; for example, two objects with
	 * dbid 7 are equal whatever their names.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		if ( this != obj ) {
			if ( !getClass().isInstance( obj ) ) {
				result = false;
			} else {
				long objdbid = ((NamedRemoteObject<?>)obj).dbid.get();
				if ( dbid.get() != objdbid ) {
					result = false;
				}
			}
		}
		return result;
	}
}
