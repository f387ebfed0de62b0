package com.elrafen.db.queries;

import com.elrafen.db.spec.ColumnSpec;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This represents a SQL condition and associated target values. The condition represented must return a single boolean value result for a given
 * row. The given condition must have all target values specified as "?".
 */
public class MatchCriteria {
	protected String condition;
	protected String targetValue;

	/**
	 * The value is bound as one "?" parameter; a null targetValue throws here.
	 */
	public MatchCriteria(ColumnSpec<?> spec, Object targetValue) {
		condition = String.format("%s = ?", spec.getName());
		this.targetValue = targetValue.toString();
	}
	
	public MatchCriteria(String condition, String targetValue) {
		this.condition = condition;
		this.targetValue = targetValue;
	}
	
	public MatchCriteria(String condition) {
		this.condition = condition;
		this.targetValue = null;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	/**
	 * Appends all target values in this condition to the given list used as a parameter to a query
	 */
	public void appendTargetValues(ArrayList<String> valueList) {
		// A null target value adds nothing, for conditions with no placeholder.
		if (targetValue != null)
			valueList.add(targetValue);
	}

	public static MatchCriteria OR(MatchCriteria... criteria) {
		return new OrMatchCriteria(criteria);
	}

	public static MatchCriteria AND(MatchCriteria... criteria) {
		return new AndMatchCriteria(criteria);
	}
	
    /**
     * Joins criteria with AND and returns the condition; the matching values go into valuesOut[0],
     * for example " a = ? AND b = ?" with two values. Returns null for null or empty input and
     * leaves valuesOut unchanged.
     */
    public static String toConditionValues(MatchCriteria[] criteria, String[] valuesOut[]) {
        if (criteria == null || criteria.length == 0) {
            return null;
        }

        StringBuilder cond = new StringBuilder();
        ArrayList<String> values = new ArrayList<String>();

        for (int i = 0; i < criteria.length; i++) {
            cond.append(" ");
            cond.append(criteria[i].getCondition());
            // No AND after the last criterion.
            if (i != criteria.length - 1) // and at the end
                cond.append(" AND");
            criteria[i].appendTargetValues(values); // and the values
        }
        // valuesOut must have at least one slot, or this throws.
        valuesOut[0] = values.toArray(new String[values.size()]);

        return cond.toString();
    }

    /**
     * Debug form; with no criteria it prints "null <- null".
     */
    public static String toString(MatchCriteria[] criteria) {
        String[] values[] = new String[1][];
        return toConditionValues(criteria, values) + " <- " + Arrays.toString(values[0]);
    }

    public String toString() {
        return condition + " <- " + targetValue;
    }

}
