/*
 * Represents a named remote entity in the billing_group table. As an EntityAttribute of Member, it
 * assigns itself to a member's billingGroup, takes its display label from I18N, and reports no XML
 * children.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class BillingGroup extends NamedRemoteObject<BillingGroup> implements EntityAttribute<Member> {

	public BillingGroup() {}
	
	public BillingGroup(int dbid, String name) {
		super(dbid, name);
	}
	
	public static final String TABLE_NAME = "billing_group";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public BillingGroup makeTemplate() {
		return new BillingGroup();
	}

	@Override
	public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM pom) {
		return null;
	}

	@Override
	public void setOnEntity(Member m) {
		m.billingGroup.set(this);
	}

	@Override
	protected void clearCachedData() {
	}

	@Override
	public String getFormattedName(I18N i18n) {
		return i18n.getBillingGroup();
	}

}
