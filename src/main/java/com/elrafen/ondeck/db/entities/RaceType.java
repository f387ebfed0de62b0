/*
 * Kinds of race time, each mapped by getName to a label from I18N.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.I18N;

public enum RaceType {
	TrialTime, PrelimTime, FinalsTime, SwimoffTime, OnDeckTime;

	String getName(I18N i18n) {
		String name = "";
		switch (this) {
		case TrialTime:
			name = i18n.getTrial();
			break;
		case PrelimTime:
			name = i18n.getPrelims();
			break;
		case FinalsTime:
			name = i18n.getFinals();
			break;
		case SwimoffTime:
			name = i18n.getSwimoff();
			break;
		case OnDeckTime:
			// OnDeckTime takes the label for unofficial times.
			name = i18n.getUnofficial();
			break;
		default:
			name = "";
		}
		return name;
	}
};
