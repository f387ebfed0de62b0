/*
 * Defines an entity that exposes an int id, a name, and a template instance.
 */
package com.elrafen.ondeck.db.entities;

public interface NamedEntity {
	public int getId();
	public String getName();
	public Object makeTemplate();
}
