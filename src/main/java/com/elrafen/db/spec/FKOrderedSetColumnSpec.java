/*
 * Declares a text column of comma separated ids referencing rows of a foreign class. It keeps the
 * IntegerCSVColumnSpec empty-string default and its digits-and-commas validation. As with the
 * single-key column, construction reads TABLE_NAME from the foreign class by reflection and throws
 * when it is absent.
 */
package com.elrafen.db.spec;

import com.elrafen.db.ClassUtil;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;

import java.util.ArrayList;
import java.util.logging.Level;

/**
 * Represents a foreign key set column stored as comma separated ids, to be contained in the local class.
 * 
 */
public class FKOrderedSetColumnSpec<T1 extends ManagedObject<T1>, T2 extends ManagedObject<T2>> extends IntegerCSVColumnSpec<T1> {
	private final Class<T1> localClass;
	private final Class<T2> fkClass;
	private final String fkTableName;

	public FKOrderedSetColumnSpec(String name, Class<T1> localClass, Class<T2> fkClass) {
		super(name);

		this.localClass = localClass;
		this.fkClass = fkClass;

		String tableName = null;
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

	/**
	 * @return the foreign objects whose ids are among the given values
	 */
	public ArrayList<T2> getForeignObjects(POM em, long[] values) {
		final T2 foreignObject = getForeignTemplate();
		// All matching rows come back from one query built from the id column's subset criteria.
		// The empty sort array yields no ORDER BY clause.
		ArrayList<T2> all = em.getAll(foreignObject, new MatchCriteria[] { foreignObject.id.subsetCriteria(values) }, new SortOrder[0]);
		return all;
	}

	public String getFKTableName() {
		return fkTableName;
	}
}
