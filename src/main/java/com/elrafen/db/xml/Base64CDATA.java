/*
 * Writes a bare Base64-encoded CDATA section, with no surrounding element, taken from either a
 * string or a file. Each constructor sets one source and leaves the other null. The em, format and
 * indentLevel arguments are ignored, so the section goes inline wherever the writer currently is.
 */
package com.elrafen.db.xml;

import com.elrafen.db.POM;
import com.elrafen.ondeck.sync.StreamableXMLObject;
import com.elrafen.ondeck.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Base64CDATA implements StreamableXMLObject {
    Logger log = Logger.getLogger("Base64CDATA");
    
    private String text;
    private File content;
    
    public Base64CDATA(File content) {
        text = null;
        this.content = content;
    }
    
    public Base64CDATA(String text) {
        this.text = text;
        content = null;
    }
    
    @Override
    public void stream(PrintWriter out, POM em, boolean format, int indentLevel) {
        if (text != null) {
            // The string's bytes come from the platform default charset, so the encoded result for
            // non-ASCII text depends on that setting.
            out.printf("<![CDATA[%s]]>", Base64.encodeBytes(text.getBytes()));
        } else if (content != null) {
            // A missing file is only logged, and nothing is written, not even an empty CDATA
            // section.
            if (!content.exists()) {
                log.severe("Unable to stream CDATA for missing file: " + content.getAbsolutePath());
            } else {
                try {
                    // If encoding fails partway, the CDATA section is still closed in the catch.
                    out.print("<![CDATA[");
                    Base64.encodeFromFileToPrintWriter(content, out);
                    out.print("]]>");
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Unable to stream file content", e);
                    out.print("]]>");
                }
            }
        }
        
    }

    @Override
    public String getTagName() {
        // Returns an empty name because the stream output has no element tag.
        return "";
    }

}
