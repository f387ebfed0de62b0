/*
 * Writes one element whose body is a Base64-encoded CDATA section, taken from a string or a file,
 * with optional attributes given as alternating name and value strings. The constructors check the
 * pair count and store the source. stream then builds the start tag, chooses indentation and line
 * endings from format, and takes the string branch or the file branch. If both sources are null,
 * nothing is written.
 */
package com.elrafen.db.xml;

import com.elrafen.db.POM;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.Base64;
import com.elrafen.ondeck.util.XMLUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OneOffCDATATag implements StreamableXMLObject {
    Logger log = Logger.getLogger("OneOffCDATATag");
    private String[] attributes;
    private String text;
    private File content;
    private String tagName;
    
    public OneOffCDATATag(String tag, File content, String ...nvpair) {
        // An odd nvpair count is rejected, so stream can always read attributes[pair+1]. A null
        // array means the element has no attributes.
        if ((nvpair != null) && ((nvpair.length % 2) != 0)) {
            throw new RuntimeException("nvpairs must be in pairs!");
        }
        attributes = nvpair;
        text = null;
        this.content = content;
        tagName = tag;
    }
    
    public OneOffCDATATag(String tag, String text, String ...nvpair) {
        tagName = tag;
        this.text = text;
        content = null;
        if ((nvpair != null) && ((nvpair.length % 2) != 0)) {
            throw new RuntimeException("nvpairs must be in pairs!");
        }
        attributes = nvpair;
    }
    
    @Override
    public void stream(PrintWriter out, POM em, boolean format, int indentLevel) {
        String indent, eol;
        if (format) {
            // With format on, indentLevel must be a valid index into indentLevels, which comes
            // from StreamableXMLObject, or an ArrayIndexOutOfBoundsException is thrown.
            indent = indentLevels[indentLevel];
        } else {
            indent = "";
        }
        if (format) {
            eol = "\n";
        } else {
            eol = "";
        }
        StringBuilder startTag = new StringBuilder("<"+ tagName);
        if ((attributes != null) && (attributes.length > 0)) {
            for (int pair = 0; pair < attributes.length; pair += 2) {
                // Only the value passes through XMLUtil.escapeXml, and the name is written as
                // given; for example, ("id", "7") becomes id="7".
                startTag.append(String.format(" %s=\"%s\"", attributes[pair], XMLUtil.escapeXml(attributes[pair+1])));
            }
            
        }
        
        startTag.append(">");
        if (text != null) {            
            // The start tag and the CDATA share one line. For example, tag note with text hi and
            // format on gives indent<note><![CDATA[aGk=]]>, a newline, indent</note>, and a
            // newline.
            out.printf("%1$s%2$s<![CDATA[%3$s]]>%5$s%1$s</%4$s>%5$s", indent, startTag.toString(), Base64.encodeBytes(text.getBytes()), tagName, eol);
        } else if (content != null) {            
            // Unlike the text branch, the CDATA opens on its own line after the start tag.
            try {
                // When the file cannot be read, the start tag and CDATA opening are already
                // written, so both are closed in the catch below.
                out.print(indent + startTag.toString() + eol + indent + "<![CDATA[");
                Base64.encodeFromFileToPrintWriter(content, out);
                out.printf("]]>%3$s%1$s</%2$s>%3$s", indent, tagName, eol);
               
            } catch (IOException e) {
                log.log(Level.SEVERE, "Unable to stream file content", e);
                out.printf("]]>%3$s%1$s</%2$s>%3$s", indent, tagName, eol);
            }
        }
        
    }

    @Override
    public String getTagName() {        
        return tagName;
    }

}
