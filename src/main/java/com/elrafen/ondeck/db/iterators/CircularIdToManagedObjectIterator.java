/*
 * Turns a circular iterator of ids into one of objects: each call moves the id iterator (current
 * only reads it) and loads a new instance by that id through em.findAny. Nothing is cached, so
 * every call, current included, runs a lookup and returns a distinct object.
 */
package com.elrafen.ondeck.db.iterators;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;

public class CircularIdToManagedObjectIterator<T extends ManagedObject<T>> implements CircularIterator<T> {
	T template;
	CircularIterator<Long> idIterator;
	private POM em;
	public CircularIdToManagedObjectIterator(T template, POM em, CircularIterator<Long> idIterator) {
		this.template = template;
		this.idIterator = idIterator;
		this.em = em;
	}

	@Override
	public T previous() {
		T rv = template.makeTemplate();
		em.findAny(rv, ManagedObject.ID, idIterator.previous());
		return rv;
	}

	@Override
	public T next() {
		T rv = template.makeTemplate();
		em.findAny(rv, ManagedObject.ID, idIterator.next());
		return rv;
	}

	@Override
	public T current() {
		T rv = template.makeTemplate();
		em.findAny(rv, ManagedObject.ID, idIterator.current());
		return rv;
	}

}
