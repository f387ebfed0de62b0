/*
 * Named entity that can be set on a Member: setOnEntity stores it in the member's location
 * property. getFormattedName returns the localized general label for locations, not this entity's
 * name.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class Location extends NamedRemoteObject<Location> implements EntityAttribute<Member> {
	public static final String TABLE_NAME = "location";

	public Location() {
	}
	
	public Location(int dbid, String name) {
		super(dbid, name);
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public Location makeTemplate() {
		return new Location();
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
		return null;
	}

	@Override
	public void setOnEntity(Member member) {
		member.location.set(this);
	}

	@Override
	protected void clearCachedData() {
	}

	@Override
	public String getFormattedName(I18N i18n) {
		return i18n.getLocation();
	}
}
