/*
 * Declares a foreign key column holding a Long id in the local class and resolving that id to an
 * object of the foreign class through the POM. Construction reads the foreign class's public
 * static TABLE_NAME field by reflection and throws when it cannot be read. getForeignObject fills
 * a fresh foreign template by id, and cascade deletes the object it finds.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ClassUtil;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.db.validation.Validator;

import java.util.logging.Level;

/**
 * Represents a standard foreign key column, to be contained in the local class.
 * 
 */
public class FKColumnSpec<T1 extends ManagedObject<?>, T2 extends ManagedObject<?>> extends LongColumnSpec<T1> {
	private final Class<T1> localClass;
	private final Class<T2> fkClass;
	private final String fkTableName;

	public FKColumnSpec(String name, Class<T1> localClass, Class<T2> fkClass) {
		this(name, localClass, fkClass, null);
	}

	public FKColumnSpec(String name, Class<T1> localClass, Class<T2> fkClass, Validator v) {
		super(name, null, v);

		this.localClass = localClass;
		this.fkClass = fkClass;

		String tableName = null;
		// Any failure here, such as a missing or non-static field or a value that is not a String,
		// is logged and leaves tableName null, which the check below turns into a
		// RuntimeException.
		try {
			tableName = (String) fkClass.getField("TABLE_NAME").get(null);
		} catch (final Throwable t) {
			log.log(Level.SEVERE, t.toString(), t);
		}
		this.fkTableName = tableName;

		if (fkTableName == null)
			throw new RuntimeException("TABLE_NAME is not defined on " + fkClass.getName());
	}

	public T1 getLocalTemplate() {
		return ClassUtil.instanceFromClass(localClass);
	}

	public T2 getForeignTemplate() {
		return ClassUtil.instanceFromClass(fkClass);
	}

	public boolean cascade(POM em, T1 obj) {
		boolean result;

		FKProperty<?, ?> property = (FKProperty<?, ?>) obj.getProperty(this);

		if (property.isNull()) {
			// A null key references nothing, so there is nothing to delete
			result = true;
		}
		else {
			// A non-null key whose row is not found yields false, the same result as a failed
			// delete.
			T2 foreignObject = getForeignObject(em, obj);
			if (foreignObject == null)
				result = false;
			else
				result = em.delete(foreignObject);
		}

		return result;
	}

	public T2 getForeignObject(POM em, T1 obj) {
		final T2 foreignObject = getForeignTemplate();
		final Long foreignKey = (Long) obj.getProperty(this).getObject();

		// Ids below 1, for example 0, count as no reference, so no lookup is made.
		if (foreignKey < 1)
			return null;
		else {
			boolean success = em.findAny(foreignObject, ManagedObject.ID, foreignKey.longValue());
			if (success) {
				return foreignObject;
			}
			else {
				return null;
			}
		}
	}

	public String getFKTableName() {
		return fkTableName;
	}
}
