/*
 * Named remote entity in table "sub_billing_group" that adds no columns of its own. As a Member
 * attribute, applying it sets the member's sub-billing group. Its display name comes from I18N.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class SubBillingGroup extends NamedRemoteObject<SubBillingGroup> implements EntityAttribute<Member>
{
    public static final String TABLE_NAME = "sub_billing_group";

    public SubBillingGroup()
    {
        super();
    }

    public SubBillingGroup(int dbid, String name)
    {
        super(dbid, name);
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }

    @Override
    public SubBillingGroup makeTemplate()
    {
        return new SubBillingGroup();
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em)
    {
        // It has no nested XML elements, and this is reported as null.
        return null;
    }

    @Override
    public void setOnEntity(Member obj)
    {
        obj.subbillingGroup.set(this);
    }

    @Override
    protected void clearCachedData()
    {

    }

    @Override
    public String getFormattedName(I18N i18n)
    {
        return i18n.getSubbillingGroup();
    }
}
