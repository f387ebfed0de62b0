/*
 * Stores a database id and a name in table "resync_request" and writes itself to XML as one
 * self-closing RESYNC element. The static column list adds dbid and name after the inherited
 * ManagedObject columns. The getters hand back those shared static values, and the two properties
 * are bound to the same column specs, so storage and streaming read the same values.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.IntColumnSpec;
import com.elrafen.db.spec.StringColumnSpec;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.XMLUtil;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Resync request for a named object, streamed as a RESYNC tag.
 */
public class ResyncRequest extends ManagedObject<ResyncRequest> implements StreamableXMLObject {
    public static final String TABLE_NAME = "resync_request";
    public static final IntColumnSpec<ResyncRequest> DBID = new IntColumnSpec<>("dbid");
    public static final StringColumnSpec<ResyncRequest> NAME = new StringColumnSpec<>("name");

    /**
     * Built once from the inherited columns plus DBID and NAME. columnNames is derived from this
     * list, so any column added here also shows up in columnNames.
     */
    public static final ArrayList<ColumnSpec<?>> columns =initializeColumns(ManagedObject.columns,DBID,NAME);
    public static final String[] columnNames = initializeColumnNames(columns);

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<ColumnSpec<?>> getColumnSpecs() {
        return columns;
    }

    public final IntProperty<ResyncRequest>
        dbid=new IntProperty<>(this,DBID);
    public final StringProperty<ResyncRequest>
        name=new StringProperty<>(this, NAME);

    @Override
    public ResyncRequest makeTemplate() {
        return new ResyncRequest();
    }

    @Override
    public void clearCachedData() {

    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        // dbid and name are appended after the inherited properties, in the same order as their
        // columns.
        return joinedProperties(super.getProperties(),dbid,name);
    }

    @Override
    public void stream(PrintWriter out, POM em, boolean format, int indentLevel)
    {
        // A dbid of zero or less is left out of the tag, so the receiver sees only the name. The
        // name is escaped for use inside an XML attribute.
        if(dbid.get()>0)
            out.printf("<%s name=\"%s\" dbid=\"%d\"/>",getTagName(),XMLUtil.escapeXml(name.get()),dbid.get());
        else
            out.printf("<%s name=\"%s\" />",getTagName(),XMLUtil.escapeXml(name.get()));
    }

    @Override
    public String getTagName() {
        return "RESYNC";
    }
}
