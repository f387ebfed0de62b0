/*
 * Handles InvoiceItem child elements of an invoice: each matching start tag becomes a new
 * InvoiceItem filled from that element's attributes and appended to the parent Invoice's item
 * list. Tag names are matched against the lowercase "invoiceitem"; any other name is logged as
 * severe and ignored.
 */
package com.elrafen.ondeck.activities.account.xml;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.InvoiceItem;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class InvoiceItemParser extends AttrElementParser {

	private Invoice parent;
	private POM em;

	public InvoiceItemParser(Invoice aParent, POM em_) {
		super(false, "InvoiceItem", BodyText.EMPTY, null);
		parent = aParent;
		em = em_;
	}

	@Override
	public void startTag(String elementName, HashMap<String, String> attributes) {
		if (!elementName.equals("invoiceitem")) {
			log.severe("Skipping (startTag): InvoiceItem parser asked to parse: " + elementName);
		} else {
			InvoiceItem ii = new InvoiceItem(0);
			ii.fillFromAttributes(em, attributes);
			// Items keep document order, because each one is appended as its start tag arrives.
			parent.getInvoiceItems().add(ii);
		}
	}

	@Override
	public void endTag(String elementName) {
		if (!elementName.equals("invoiceitem")) {
			log.severe("Skipping (endTag): InvoiceItem parser asked to parse: " + elementName);
		}
	}

}
