/*
 * Remote entity in table "sms_carrier" that adds one required, trimmed name column after the
 * inherited ManagedRemoteObject columns. It has no XML children and no cached data. The static
 * column list and names are shared by all instances.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.TrimmedStringProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.util.ArrayList;

public class SMSCarrier  extends ManagedRemoteObject<SMSCarrier>
{
    public static final String TABLE_NAME = "sms_carrier";

    /**
     * The default is null and NotNullValidator rejects null, so a carrier must be given a name
     * before it passes validation.
     */
    public static final StringColumnSpec<SMSCarrier> NAME = new StringColumnSpec<>("name", null, NotNullValidator.validator);

    public static final ArrayList<ColumnSpec<?>> columns = initializeColumns(ManagedRemoteObject.columns,NAME);

    public static final String[] columnNames = initializeColumnNames(columns);
    public final TrimmedStringProperty<SMSCarrier> name;


    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    public SMSCarrier() {
        // name is final and is bound to the NAME column here, so setting it changes that column's
        // value.
        name = new TrimmedStringProperty<>(this, NAME);
    }


    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs() {
        return columns;
    }

    @Override
    public SMSCarrier makeTemplate() {
        return new SMSCarrier();
    }

    @Override
    public ArrayList<? extends StreamableXMLObject> getXMLChildren(POM em) {
        return null;
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return joinedProperties(super.getProperties(), name);
    }

    @Override
    protected void clearCachedData() {

    }
}
