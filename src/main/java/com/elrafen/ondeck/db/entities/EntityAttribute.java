package com.elrafen.ondeck.db.entities;

/**
 * Is implemented by a value that can write itself onto an entity of type T, as BillingGroup does
 * for Member.
 */
public interface EntityAttribute<T> {
	public void setOnEntity(T e);
}
