package com.elrafen.db.queries;

import java.util.ArrayList;

/**
 * Joins the given criteria with OR; their target values are collected at construction.
 * 
 */
class OrMatchCriteria extends MatchCriteria {
	private ArrayList<String> values = new java.util.ArrayList<String>();

	public OrMatchCriteria(MatchCriteria... criteria) {
		super("", null); // we don't know them yet

		if (criteria == null || criteria.length == 0)
			return;

		MatchCriteria last = criteria[criteria.length - 1];
		// Wrapped in parentheses so the OR binds tighter than an AND around it in an enclosing
		// query.
		StringBuilder cond = new StringBuilder(" (");

		for (MatchCriteria c : criteria) {
			cond.append(c.getCondition());
			// Compares by reference, so a duplicated last criterion gets no OR after its earlier
			// copy.
			if (c != last)
				cond.append(" OR ");
			c.appendTargetValues(values); // and the values
		}

		// closing paren
		cond.append(") ");

		// and set the condition
		setCondition(cond.toString());
	}

	/**
	 * Values were collected at construction in condition order.
	 */
	@Override
	public void appendTargetValues(ArrayList<String> array) {
		// we already know the values
		array.addAll(values);
	}
}
