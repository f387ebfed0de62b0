/*
 * Abstract base for one column of a managed object's table: it ties a target object to a column
 * spec and turns that column into SQL fragments for matching, sorting, counting and selecting.
 * Each single-value criteria builder wraps getMatchColumnName in a condition and passes its value
 * as a string for one ? placeholder. The IN-list, aggregate and select builders work from the
 * table and column names instead. Subclasses supply value handling through the abstract hooks. The
 * shared get*FromColumnArray helpers read one row of a column array of whichever type it was
 * filled with, and an optional manual alias changes both getAliasName and getExpression.
 */
package com.elrafen.db.properties;

import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.joins.ResultSetColumnProvider;
import com.elrafen.db.properties.psuedo.IntAggregate;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.MatchInCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.db.queries.StringMatchInCriteria;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.ondeck.util.DateUtil;
import com.elrafen.ondeck.util.TimestampUtil;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;

public abstract class ManagedObjectProperty<T extends ManagedObject<?>> implements ResultSetColumnProvider,ManagedResultField {
    /**
     * Shared logger; the points and position subclasses use it to report values they cannot parse.
     */
    public static final Logger log = Logger.getLogger( "ManagedObjectProperty" );
	/**
	 * Object whose table name qualifies every column reference built here.
	 */
	protected T target;
	private String manualAlias = null;	//Used in case user manually sets an alias for a column.  This is different from the name that is automatically generated
	/**
	 * Column description whose name is used as the SQL column name.
	 */
	protected ColumnSpec<T> columnSpec;
	
	public ManagedObjectProperty(T obj, ColumnSpec<T> spec) {
		this.target = obj;
		this.columnSpec = spec;
	}

    /**
     * Chooses the name that WHERE and ORDER BY text refers to: function columns by their alias,
     * aggregate columns by their bare column name, plain columns as table.column, e.g. column
     * total on table orders gives orders.total.
     */
    protected String getMatchColumnName() {
        return this.isFunctionColumn() ? this.getAliasName (): (this.isAggregateColumn() ? this.getColumnName (): (getTableName () + "." + getColumnName ()));
    }

    /**
     * The value travels as a string selection argument, so the CAST makes the comparison numeric;
     * e.g. equalCriteria(5) yields "orders.total = CAST(? AS BIGINT)" with the argument "5".
     */
    public MatchCriteria equalCriteria(long val) {
		return new MatchCriteria(String.format("%s = CAST(? AS BIGINT)", getMatchColumnName()), Long.toString(val));
	}
	
	public MatchCriteria notEqualCriteria(long val) {
		return new MatchCriteria(String.format("%s != CAST(? AS BIGINT)", getMatchColumnName()), Long.toString(val));
	}
	
	/**
	 * The IN-list forms take the table and column names directly rather than getMatchColumnName,
	 * so aliases and function or aggregate naming play no part; the false flag is the one
	 * excludedSubsetCriteria sets to true.
	 */
	public MatchInCriteria subsetCriteria(long ... values) {
		return new MatchInCriteria(getTableName(), getColumnName(), values, false);
	}

	public MatchInCriteria subsetCriteria(int ... values) {
		return new MatchInCriteria(getTableName(), getColumnName(), values, false);
	}
	
	public MatchCriteria subsetCriteria(String ...values) {
		return new StringMatchInCriteria( getTableName(), getColumnName(), values, false);
	}
	
	/**
	 * Builds an IN test against a subquery: the condition embeds the join's query text, and
	 * appendTargetValues adds that query's selection arguments in order so each of its
	 * placeholders gets its value.
	 */
	public MatchCriteria subsetCriteria(final ObjectManagedJoin subexpression) {
		return new MatchCriteria( "" ) {
			@Override
			public String getCondition() {
				return String.format( "%s.%s IN (%s)", ManagedObjectProperty.this.getTableName(), ManagedObjectProperty.this.getColumnName(), subexpression.getQuery() );
			}
			@Override
			public void appendTargetValues(ArrayList<String> valueList) {
				for( String s : subexpression.getSelectionArgs() ) {
					valueList.add(s);
				}
			}
		};
	}

	/**
	 * With a positive tolerance the test becomes the closed range from val - tolerance to val +
	 * tolerance, joined by AND, e.g. val 2.5 and tolerance 0.1 give >= 2.4 AND <= 2.6; a tolerance
	 * of zero or below falls back to exact REAL equality.
	 */
	public MatchCriteria equalsCriteria(double val, double tolerance) {
		
		return (tolerance > 0) ? MatchCriteria.AND(
					geCriteria(val - tolerance), leCriteria(val+tolerance) 
				)
			: new MatchCriteria(String.format("%s = CAST(? AS REAL)", getMatchColumnName()), Double.toString(val) );
	}
	
	/**
	 * Treats the empty string and SQL NULL alike; %1$s repeats the same column name in both tests.
	 */
	public MatchCriteria isEmptyCriteria() {
		return new MatchCriteria( String.format( "(%1$s = '' OR %1$s IS NULL)", getMatchColumnName() ) );
	}
	
	/**
	 * Complement of isEmptyCriteria: the value must be neither the empty string nor NULL.
	 */
	public MatchCriteria isNotEmptyCriteria() {
		return new MatchCriteria( String.format( "(%1$s <> '' AND %1$s NOT NULL)", getMatchColumnName() ) );
	}

	public MatchCriteria geCriteria(long val) {
		return new MatchCriteria(String.format("%s >= CAST(? AS BIGINT)", getMatchColumnName()), Long.toString(val));
	}
	
	public MatchCriteria leCriteria(long val) {
		return new MatchCriteria(String.format("%s <= CAST(? AS BIGINT)", getMatchColumnName()), Long.toString(val));
	}

	public MatchCriteria gtCriteria(long val) {
		return new MatchCriteria(String.format("%s > CAST(? AS BIGINT)", getMatchColumnName()), Long.toString(val));
	}
	
	public MatchCriteria ltCriteria(long val) {
		return new MatchCriteria(String.format("%s < CAST(? AS BIGINT)", getMatchColumnName()), Long.toString(val));
	}
	
	public MatchCriteria geCriteria(double val) {
		return new MatchCriteria(String.format("%s >= CAST(? AS REAL)", getMatchColumnName()), Double.toString(val));
	}
	
	public MatchCriteria leCriteria(double val) {
		return new MatchCriteria(String.format("%s <= CAST(? AS REAL)", getMatchColumnName()), Double.toString(val));
	}

	public MatchCriteria gtCriteria(double val) {
		return new MatchCriteria(String.format("%s > CAST(? AS REAL)", getMatchColumnName()), Double.toString(val));
	}
	
	/**
	 * Same IN list as subsetCriteria(long...) but with the negation flag set, so rows holding any
	 * of the listed values are left out.
	 */
	public MatchCriteria excludedSubsetCriteria(long ...values) {
		return new MatchInCriteria(getTableName(), getColumnName(), values, true);
	}

	public MatchCriteria ltCriteria(double val) {
		return new MatchCriteria(String.format("%s < CAST(? AS REAL)", getMatchColumnName()), Double.toString(val));
	}

	/**
	 * Booleans are compared as the integers 1 for true and 0 for false.
	 */
	public MatchCriteria equalCriteria(boolean val) {
		return new MatchCriteria(String.format("%s = CAST(? AS INTEGER)", getMatchColumnName()), val ? "1" : "0");
	}
	
	/**
	 * Sorts on the same name used for matching, so function columns sort by their alias.
	 */
	public SortOrder orderAsc() {
	    return new SortOrder(getMatchColumnName(), true);
	}

    public SortOrder orderDesc() {
        return new SortOrder(getMatchColumnName(), false);
    }
	
	/**
	 * Hooks each concrete property implements: its SQL value, copying from another property,
	 * loading from a cursor or a column array row, parsing from a string, writing as an XML
	 * attribute, the raw value, its null state and clearing cached data.
	 */
	public abstract String getSQLValue();
	public abstract void setFromProperty(ManagedObjectProperty<?> prop);
	public abstract void setFromCursor( Cursor cursor );
	public abstract void applyRowToManagedObject( ManagedObject<?> obj, Object columnArray, int row );
	public abstract void setValueFromString( POM pom, String s );
	public abstract String getAsXMLAttribute( POM pom );
	public abstract Object getObject();
	public abstract boolean isNull();
	public abstract void clearCachedData();

    /**
     * Built from the table and column names alone, ignoring any alias.
     */
    public String getFullyQualifiedColumnName() {
        return getTableName() + "." + getColumnName();
    }
	
	public String getTableName() {
		return target.getTableName();
	}
	
	public String getColumnName() {
		return columnSpec.getName();
	}
	
	public ManagedObject<?> getTarget() {
		return target;
	}
	
	public boolean isAggregateColumn() {
		return false;
	}
	
	public boolean isFunctionColumn() {
		return false;
	}
	
	public String getAliasName() {
		// With no manual alias the alias equals the fully qualified name, which is how
		// getExpression tells whether an AS clause is needed.
		return ( this.manualAlias != null ) ? this.manualAlias : getFullyQualifiedColumnName();
	}
	
	/**
	 * Stores the alias on this same instance and returns it for chaining; function columns refuse
	 * with a RuntimeException.
	 */
	public ManagedObjectProperty<?> alias( String customAlias ) {
		if( this.isFunctionColumn() ) {
			throw new RuntimeException( "Expression columns are already aliased." );
		}
		this.manualAlias = customAlias;
		return this;
	}
	
	public String getExpression() {
		// e.g. alias total on orders.amount gives "orders.amount AS total", while with no alias
		// only "orders.amount" is returned.
		return getAliasName().equals( getFullyQualifiedColumnName() ) ? getFullyQualifiedColumnName() : String.format( "%s AS %s", getFullyQualifiedColumnName(), getAliasName() );
	}

	public ColumnSpec<?> getColumnSpec() {
		return this.columnSpec;
	}
	
	/**
	 * Compares only table.column names, not values, so properties of two different objects of the
	 * same table match.
	 */
	public boolean isSameTableColumn( ManagedObjectProperty<?> p ) {
		if( this == p ) {
			return true;
		}
		if( p == null || this.getFullyQualifiedColumnName() == null ) {
			return false;
		}
		return this.getFullyQualifiedColumnName().equals( p.getFullyQualifiedColumnName() );
	}

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        // Equality rests on the current values alone, so properties on different columns that hold
        // equal values, or both hold null, count as equal.
        if ( obj instanceof ManagedObjectProperty ) {
            ManagedObjectProperty<?> b = (ManagedObjectProperty<?>) obj;
            if ( this.getObject() == null && b.getObject() == null ) {
                isEqual = true;
            } else if ( this.getObject() != null ) {
                isEqual = this.getObject().equals( ( (ManagedObjectProperty<?>) obj ).getObject() );
            }
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        return ( this.toString() == null ) ? 0 : this.toString().hashCode();
    }

    // ManagedResultField interface member implementations
    @Override
    public boolean isCompositeColumn() {
        // A plain property is a single column, so it reports no composite parts.
        return false;
    }

    @Override
    public Collection<? extends ManagedObjectProperty<?>> getCompositeColumns() {
        return null;
    }
    
	public boolean getBooleanFromColumnArray( Object array, int row ) {
		// Only boolean[] arrays are read; any other array type throws rather than converting.
		if( array instanceof boolean[] ) {
			boolean[] data = (boolean[])array;
			return data[ row ];
		} else {
			throw new UnsupportedOperationException( "Cannot convert column to boolean!" );
		}
	}

	@Override
	public long getIntFromColumnArray( Object array, int row ) {
		if( array instanceof long[] ) {
			long[] data = (long[])array;
			return data[ row ];
		} else if( array instanceof int[] ) {
			int[] data = (int[])array;
			return data[ row ];
		} else if( array instanceof double[] ) {
			double[] data = (double[])array;
			return (long)data[ row ];
		} else if( array instanceof String[] ) {
			String[] data = (String[])array;
			return Long.parseLong( data[ row ] );
		} else {
			throw new UnsupportedOperationException( "Cannot convert column to int!" );
		}
	}

	@Override
	public double getDoubleFromColumnArray( Object array, int row ) {
		if( array instanceof double[] ) {
			double[] data = (double[])array;
			return data[ row ];
		} else if( array instanceof int[] ) {
			int[] data = (int[])array;
			return data[ row ];
		} else if( array instanceof String[] ) {
			String[] data = (String[])array;
			return Double.parseDouble( data[ row ] );
		} else {
			throw new UnsupportedOperationException( "Cannot convert column to double!" );
		}
	}

	@Override
	public Date getDateFromColumnArray( Object array, int row ) {
		if( array instanceof Date[] ) {
			Date[] data = (Date[])array;
			return data[ row ];
		} else if( array instanceof  String[] ) {
			String[] data = (String[])array;
			return DateUtil.fromSQLite( data[ row ] );
		} else {
			throw new UnsupportedOperationException( "Cannot convert column to date!" );
		}
	}

	@Override
	public Date getTimestampFromColumnArray( Object array, int row ) {
		if( array instanceof Date[] ) {
			Date[] data = (Date[])array;
			return data[ row ];
		} else if( array instanceof  String[] ) {
			String[] data = (String[])array;
			return TimestampUtil.fromSQLite( data[ row ] );
		} else {
			throw new UnsupportedOperationException( "Cannot convert column to Timestamp!" );
		}
	}

	@Override
	public String getStringFromColumnArray( Object array, int row ) {
		if( array instanceof long[] ) {
			long[] data = (long[])array;
			return Long.toString( data[ row ] );
		} else if( array instanceof int[] ) {
			int[] data = (int[])array;
			return Integer.toString( data[ row ] );
		} else if( array instanceof double[] ) {
			double[] data = (double[])array;
			return Double.toString( data[ row ] );
		} else if( array instanceof boolean[] ) {
			boolean[] data = (boolean[])array;
			return ( data[ row ] ? "1" : "0" );
		} else if( array instanceof Date[] ) {
			Date[] data = (Date[])array;
			return TimestampUtil.toSQLite( data[ row ] );
		} else if( array instanceof short[] ) {
			short[] data = (short[])array;
			return Short.toString( data[ row ] );
		} else if( array instanceof char[] ) {
			char[] data = (char[])array;
			return Character.toString( data[ row ] );
		} else if( array instanceof byte[] ) {
			byte[] data = (byte[])array;
			return Byte.toString( data[ row ] );
		} else if( array instanceof float[] ) {
			float[] data = (float[])array;
			return Float.toString( data[ row ] );
		} else {
			Object[] data = (Object[])array;
			return ( data == null || data[ row ] == null ) ? "" : data[ row ].toString();
		}
	}


    /**
     * COUNT over table.column ignores NULL values; distinctCount counts each distinct value once.
     */
    public IntAggregate count() {
        return new IntAggregate(getTableName(), "count(" + getTableName() + "." + getColumnName() + ")");
    }

    public IntAggregate distinctCount() {
        return new IntAggregate(getTableName(), "count(DISTINCT " + getTableName() + "." + getColumnName() + ")");
    }

    /**
     * The name is appended as given after AS, with no quoting.
     */
    public IntAggregate countAs(String asName) {
        return new IntAggregate(getTableName(), "count(" + getTableName() + "." + getColumnName() + ") AS " + asName);
    }
    
    /**
     * Names a result row may match this property by: derived columns only by their alias, plain
     * columns by table.column, bare column name and alias, the last equal to table.column when no
     * alias is set.
     */
    @Override
	public String[] getNames() {
    	return ( this.isCompositeColumn() || this.isAggregateColumn() || this.isFunctionColumn() ) ? new String[]{ this.getAliasName() } : new String[]{ getFullyQualifiedColumnName(), getColumnName(), getAliasName() };
	}

	@Override
	public Object getFormattedValue(final FieldDataSource data, I18N r) {
		Object ob = null;
		if(data instanceof ManagedResultRow) {
			ManagedResultRow row = (ManagedResultRow) data;
			int col = row.getColumnIndex(this);
			ob = row.getObject(col);
		}
		return ob;
	}

	public Object getField() {
		return getObject();
	}
}
