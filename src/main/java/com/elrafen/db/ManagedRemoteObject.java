/*
 * Adds a dbid column that holds the remote server's key and streams each object as XML. stream
 * writes a self-closing tag when getXMLChildren returns null or an empty list; otherwise it writes
 * a start tag, each child one indent level deeper, and an end tag. The tag name is the simple
 * class name, and the attributes come from getXMLAttributes. After an existing row is saved with a
 * negative cached dbid, onObjectSave reloads the stored dbid through POM.
 */
package com.elrafen.db;

import com.elrafen.db.annotations.Index;
import com.elrafen.db.annotations.Indexes;
import com.elrafen.db.properties.LongProperty;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.spec.ColumnSpec;
import com.elrafen.db.spec.LongColumnSpec;
import com.elrafen.db.validation.NotNullValidator;
import com.elrafen.ondeck.sync.StreamableXMLObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;

/**
 * A ManagedObject version that synchronizes with data
 * pulled from the website.  Managed remote object
 * tables have IDs (in the dbid column) that are synchronized with the
 * primary key of the remote server record.
 * The local ID (in the id column) will not be identical in all
 * cases between the remote and local DB.
 */

@Indexes({@Index(columnNames={"dbid"},unique=false)})
public abstract class ManagedRemoteObject<T extends ManagedRemoteObject<?>>
	extends ManagedObject<T>
	implements com.elrafen.ondeck.sync.StreamableXMLObject {
	
	// No default value; the column is checked by NotNullValidator.validator.
	public static final LongColumnSpec DBID = new
		LongColumnSpec("dbid", null, NotNullValidator.validator);
	
	// Yields the specs [id, dbid] with cursor indexes 0 and 1.
	public static final ArrayList<ColumnSpec<?>> columns =
		initializeColumns(ManagedObject.columns, DBID);
	
	private static final String []columnNames =
		initializeColumnNames(columns);

	public final LongProperty dbid = new LongProperty(this, DBID);	
	
	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public ArrayList<ColumnSpec<?>> getColumnSpecs() {
		return columns;
	}
	
	public String getXMLAttributes(POM em) {
		return String.format(" dbid=\"%d\"",dbid.get());
	}
	
	public abstract ArrayList<? extends
		com.elrafen.ondeck.sync.StreamableXMLObject>
		getXMLChildren(POM em);

	public String getXMLStartTag(POM em, boolean format,int indentLevel) {
		// Argument 1 is the newline, 2 the indent, 3 the tag name and 4 the attributes.
		// indentLevels is read only when format is true, so indentLevel must then be a valid index
		// into it.
		return String.format("%2$s<%3$s%4$s>%1$s",
				format ? "\n" : "",
				format ? indentLevels[indentLevel] : "",
				getTagName(), getXMLAttributes(em));
	}

	public String getXMLEndTag(boolean format,int indentLevel) {
		return String.format("%2$s</%3$s>%1$s",
				format ? "\n" :"",
				format ? indentLevels[indentLevel] : "",
				getTagName());
	}

	public String getClosedXMLTag(POM em, boolean format,int indentLevel) {
		// In Java regex, $ also matches just before a final line terminator, so the trailing
		// newline added by formatted output does not stop the swap of > for />.
		return getXMLStartTag(em,format,indentLevel).replaceAll(">$", "/>");
	}

	@Override
	public void stream(PrintWriter out, POM em, boolean format,
			int indentLevel) {
		ArrayList<? extends StreamableXMLObject>children =
			getXMLChildren(em);
		
		if (children==null || children.size()==0) {
			out.print(getClosedXMLTag(em,format, indentLevel));
		}
		else {		
			out.print(getXMLStartTag(em,format, indentLevel));
			for(StreamableXMLObject obj : children) {
				obj.stream(out, em, format, indentLevel+1);
			}
			out.print(getXMLEndTag(format,indentLevel));
		}
	}

	@Override
	public String getTagName() {
		// For example, a subclass named Meet streams as a Meet tag.
		return getClass().getSimpleName();
	}

	public ManagedObjectProperty<?>[] getProperties() {
		return joinedProperties(super.getProperties(), dbid);
	}

	public long getDBID() {
		return dbid.get();
	}
	
	
	@Override
	public void onObjectSave(POM pom,boolean isNewEntity) {
		super.onObjectSave(pom,isNewEntity);
		
		if (!isNewEntity) {
			long cachedDBID = dbid.get();
			// Only an existing row with a positive local id and a negative cached dbid is checked,
			// and the stored value replaces the cached one only when it is positive.
			if (id.get() > 0  && cachedDBID < 0) {
				long storedDBID = pom.getDBID(getTableName(), id.get());
				if (storedDBID > 0) {
					log.log(Level.INFO,"DBID remap detected. Fixing cached version.");
					dbid.set(storedDBID);
				}
			}
		}
	}
	
}
