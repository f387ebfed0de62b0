package com.elrafen.db.queries;

import java.util.ArrayList;

/**
 * Joins the given criteria with AND; their target values are collected at construction.
 * 
 */
class AndMatchCriteria extends MatchCriteria {
    private ArrayList<String> values = new java.util.ArrayList<String>();

    /**
     * Each criterion's condition is appended in order and its values collected in the same order,
     * so "?" placeholders and values stay aligned.
     */
    public AndMatchCriteria(MatchCriteria... criteria) {
        // With null or no criteria the condition stays empty and no values are held.
        super("", null); // we don't know them yet

        if (criteria == null || criteria.length == 0)
            return;

        MatchCriteria last = criteria[criteria.length - 1];
        StringBuilder cond = new StringBuilder(" (");

        for (MatchCriteria c : criteria) {
            cond.append(c.getCondition());
            // Compares by reference, so if the last criterion also appears earlier, no AND follows
            // that earlier copy.
            if (c != last)
                cond.append(" AND ");
            c.appendTargetValues(values); // and the values
        }

        // closing paren
        cond.append(") ");

        // and set the condition
        setCondition(cond.toString());
    }

    /**
     * Values are snapshotted at construction, so later changes to the inner criteria are not seen.
     */
    public void appendTargetValues(ArrayList<String> array) {
        // we already know the values
        array.addAll(values);
    }
}
