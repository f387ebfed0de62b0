/*
 * Names three meet filter choices: All, Mine and Team.
 */
package com.elrafen.ondeck.activities.meetentry;

public enum MeetFilterMode{
	All,
	Mine,
	Team
}
