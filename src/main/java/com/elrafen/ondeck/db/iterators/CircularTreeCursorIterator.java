/*
 * Walks a two-level set: group keys come from the cursor's _id column, and each group's child ids
 * come from running childQuery with the group key bound after any extra arguments. next and
 * previous step through children, crossing into neighbouring groups, skipping groups with no
 * children and wrapping at both ends; each landing loads that child by id into current. When the
 * cursor is empty or no group has children, the iterator turns empty for good and returns the
 * template itself.
 */
package com.elrafen.ondeck.db.iterators;

import android.database.Cursor;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;

import java.util.ArrayList;

public class CircularTreeCursorIterator<T extends ManagedObject<T>> implements CircularIterator<T> {

	private boolean allEmpty = false;
	private T current = null;
	private final ArrayList<String> idList = new ArrayList<String>();
	private final ArrayList<Integer> childIdList = new ArrayList<Integer>();
	public final POM em;
	private final String childQuery;
	private final T template;
	private final String[] extraChildArgs;
	
	private int currentIDX;
	private int childIDX;
	
	public CircularTreeCursorIterator(POM em, T template, Cursor c, int startingGroup, String childQuery, String[] initialArgs, int startingChild) {
		this.em = em;
		this.childQuery = childQuery;
		this.template = template;
		this.extraChildArgs = initialArgs;
		int originalPos = c.getPosition();
		
		currentIDX = startingGroup;
		childIDX = startingChild;
		int cidx = c.getColumnIndex("_id");
		if (cidx == -1)
			throw new RuntimeException("You must have a _id column in the cursor");
		// Rewinds so every group is read, then the caller's position is restored below.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			idList.add(c.getString(cidx));
		}
		if (idList.size() == 0) {
			markEmpty();
		} else {
			if (currentIDX >= idList.size()) currentIDX = 0;
			getChildIds(idList.get(currentIDX));
			c.moveToPosition(originalPos);
			// With a valid start child, next then previous returns to it and loads it into
			// current; e.g. child 4 of 5 moves to child 0 of the next group and back to child 4.
			next();
			previous();
		}
	}
	
	private void markEmpty() {
		allEmpty = true;
		current = template;
	}

	private void bumpReverse() {
		boolean changedSection = false;
		childIDX--;
		if (childIDX < 0) {
			changedSection = true;
			currentIDX--;
		}
		if (currentIDX < 0) {
			changedSection = true;
			currentIDX = idList.size() - 1;
			childIDX = -1; // set to the last child below
		}
	
		if (changedSection)	getChildIds(idList.get(currentIDX));
		// Runs after the reload so the index points at the new group's last child; an empty group
		// gives -1, which callers treat as empty and step past.
		if (childIDX < 0) childIDX = childIdList.size() - 1;
	}
	
	private void bumpForward() {
		boolean changedSection = false;
		childIDX++;
		// An empty group also meets this test, so forward steps pass straight through it.
		if (childIDX >= childIdList.size()) {
			changedSection = true;
			currentIDX++;
			childIDX = 0;
		}
		if (currentIDX >= idList.size()) {
			changedSection = true;
			currentIDX = 0;
			childIDX = 0;
		}
		if (changedSection)	getChildIds(idList.get(currentIDX));
	}
	
	private void getChildIds(String label) {
		childIdList.clear();
		String[] args;
		// The group key always binds last: extra args {"5"} and key "A" give {"5", "A"}.
		if (extraChildArgs != null) {
			args = new String[extraChildArgs.length + 1];
			for (int i = 0; i < extraChildArgs.length; i++)
				args[i] = extraChildArgs[i];
			args[extraChildArgs.length] = label;
		} else
			args = new String[] { label };
		Cursor c = em.rawQuery(childQuery, args)
				.getWrappedCursor(Cursor.class);
		int ididx = c.getColumnIndex("_id");
		if (ididx == -1)
			throw new RuntimeException("You must mark the child query with a field: X AS _id");
		while (c.moveToNext()) {
			childIdList.add(c.getInt(ididx));
		}
		c.close();
	}
	
	@Override
	public T next() {
		if (!allEmpty) {
			int maxIterations = idList.size();
			// maxIterations counts down once per empty group reached; with 3 groups the checks see
			// 3, 2, 1, 0, -1, so the fifth empty landing breaks with the count at -2.
			while (true) {
				bumpForward();
				if (childIdList.size() == 0) {
					if (maxIterations-- <= -1) break;
				} else
					break;
			}
			// Only the exhaustion break leaves the count below -1; reaching children stops it at
			// -1 or more.
			if (maxIterations < -1)
				markEmpty();
			if (allEmpty)
				return template;

			current = template.makeTemplate();
			em.findAny(current, ManagedObject.ID,
					childIdList.get(childIDX));
		}
		return current;
	}

	@Override
	public T previous() {
		if (!allEmpty) {
			int maxIterations = idList.size();
			while (true) {
				bumpReverse();
				if (childIdList.size() == 0) {
					if (maxIterations-- <= -1) break;
				} else
					break;
			}
			if (maxIterations < -1)
				markEmpty();
			if (allEmpty)
				return template;

			current = template.makeTemplate();
			em.findAny(current, ManagedObject.ID,
					childIdList.get(childIDX));
		}
		return current;
		
	}

	
	
	@Override
	public T current() {
		return current;
	}

}
