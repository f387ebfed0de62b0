/*
 * Swimmer identity with name accessors and a database id, resolving the linked Member and
 * unofficial results through a POM.
 */
package com.elrafen.ondeck.abstractmeet;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Member;

import java.util.ArrayList;

public interface ISwimmer
{
	public abstract String getFullName();
	public abstract String getFirstName();
	public abstract String getLastName();
	public abstract long getDBID();
	public abstract Member getElraFenMember(POM pom);
	public abstract ArrayList<IResult> getUnofficialResults(POM pom);
}
