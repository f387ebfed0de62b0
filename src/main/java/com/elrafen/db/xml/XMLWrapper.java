/*
 * A composite XML element that is itself a list of streamable children. stream writes its start
 * tag with attributes, then each child one indent level deeper, then the end tag. An empty list
 * gives a start tag followed directly by the end tag.
 */
package com.elrafen.db.xml;

import com.elrafen.db.POM;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.XMLUtil;

import java.io.PrintWriter;
import java.util.ArrayList;

public class XMLWrapper extends ArrayList<StreamableXMLObject> implements StreamableXMLObject {

    private static final long serialVersionUID = -3954585695801626939L;
    
    private String tagName;
    private String[] attributes;
    
    public XMLWrapper(String tag, String ...nvpair) {
        tagName = tag;
        // An odd count throws, so the attributes always pair up as name and value.
        if ((nvpair != null) && ((nvpair.length % 2) != 0)) {
            throw new RuntimeException("nvpairs must be in pairs!");
        }
        attributes = nvpair;        
    }
    
    @Override
    public void stream(PrintWriter out, POM em, boolean format, int indentLevel) {
        String indent;
        if (format) {
            indent = indentLevels[indentLevel];
        } else {
            indent = "";
        }
        // Here the indent is part of the start tag itself; with format on, indentLevel must be a
        // valid index into indentLevels.
        StringBuilder startTag = new StringBuilder(indent + "<"+ tagName);
        if ((attributes != null) && (attributes.length > 0)) {
            for (int pair = 0; pair < attributes.length; pair += 2) {
                startTag.append(String.format(" %s=\"%s\"", attributes[pair], XMLUtil.escapeXml(attributes[pair+1])));
            }
            
        }
        
        startTag.append(">");
        
        out.print(startTag + ((format) ? "\n" : ""));

        for (StreamableXMLObject obj : this) {
            // Children receive indentLevel + 1, so each level of nesting moves one entry further
            // into indentLevels.
            obj.stream(out, em, format, indentLevel + 1);
        }
        out.printf("%s</%s>%s", indent, tagName, ((format) ? "\n" : ""));        
    }


    @Override
    public String getTagName() {        
        return tagName;
    }

}
