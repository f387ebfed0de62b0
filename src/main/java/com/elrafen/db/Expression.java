/*
 * Static helpers that build pseudo-columns for joined queries: swimmer-name columns for event or
 * touchpad entries, a quoted string literal under an alias, and a raw integer SQL fragment under
 * an alias.
 */
package com.elrafen.db;

import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.psuedo.EventSwimmerName;
import com.elrafen.db.properties.psuedo.IntFunction;
import com.elrafen.db.properties.psuedo.StringFunction;
import com.elrafen.db.properties.psuedo.TouchpadEventSwimmerName;
import com.elrafen.ondeck.db.entities.EventEntry;
import com.elrafen.ondeck.db.entities.TouchpadEntry;

/**
 * nice place for some syntactic sugar so the SQL code is
 * more easily read and written.
 */
public class Expression {

	public static EventSwimmerName swimmerName(EventEntry entry) {
		return new EventSwimmerName();
	}
	
	public static TouchpadEventSwimmerName swimmerName(TouchpadEntry entry) {
		return new TouchpadEventSwimmerName();
	}
	
	public static EventSwimmerName swimmerName() {
		return new EventSwimmerName();
	}
	
	public static StringFunction literal(
			final ManagedObjectProperty<?> propertyInQuery,
			String stringValue, String alias) {
		// Single quotes are doubled so the value can sit inside a SQL string literal; for example
		// O'Neil becomes 'O''Neil' AS alias.
		final String quotedValue = stringValue.replaceAll("'", "''");
		return new StringFunction(propertyInQuery, alias) {
			@Override
			public String getExpression() {
				return "'" + quotedValue + "' AS " + getAliasName();
			}
		};
	}
	
	public static IntFunction rawIntExpression(
			IntProperty<?> propertyInQuery,			
			final String expression, String alias) {
		return new IntFunction(propertyInQuery, alias) {
			@Override
			public String getExpression() {
				// The fragment is wrapped in parentheses so its operators bind before the alias is
				// applied; for example a+b becomes (a+b) as total.
				return "(" + expression + ") as " + getAliasName();
			}
		};
	}
}
