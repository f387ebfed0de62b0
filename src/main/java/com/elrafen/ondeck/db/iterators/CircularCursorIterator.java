/*
 * Copies every remaining _id from a cursor into a list up front, then moves an index through that
 * list with wraparound, loading each object by id through em.findAny into a fresh template copy.
 * The cursor is only read during construction, so later moves never touch it.
 */
package com.elrafen.ondeck.db.iterators;

import com.elrafen.db.Cursor;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;

import java.util.ArrayList;

public class CircularCursorIterator<T extends ManagedObject<T>> implements CircularIterator<T> {

	private T current;
	private final ArrayList<Integer> idList = new ArrayList<Integer>();
	private final T template;
	private int currentIDX;
	public final POM em;
	
	public CircularCursorIterator(POM em, T template, Cursor c, int startIdx) {
		this.template = template;
		currentIDX = startIdx;
		int cidx = c.getColumnIndex("_id");
		// Reads from the cursor's current position onward, so any rows before it are left out.
		while (c.moveToNext())
			idList.add(c.getInt(cidx));
		this.em = em;
		
	}
	
	@Override
	public T next() {
		currentIDX++;
		if (currentIDX == idList.size()) currentIDX = 0;
		int id = idList.get(currentIDX);
		current = template.makeTemplate(); 
		em.findAny(current, ManagedObject.ID, id);
		return current;
	}

	@Override
	public T previous() {
		currentIDX--;
		if (currentIDX == -1 ) currentIDX = idList.size() - 1;
		int id = idList.get(currentIDX);
		current = template.makeTemplate(); 
		em.findAny(current, ManagedObject.ID, id);
		return current;
	}

	@Override
	public T current() {
		// Loads lazily on first use; after any next or previous the already loaded object is
		// returned as-is.
		if (current == null) {
			int id = idList.get(currentIDX);
			current = template.makeTemplate(); 
			em.findAny(current, ManagedObject.ID, id);
		}
		return current;
	}

}
