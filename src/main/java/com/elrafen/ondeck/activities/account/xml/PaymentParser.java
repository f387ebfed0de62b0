/*
 * Handles PaymentItem child elements of an invoice: each "paymentitem" start tag produces a
 * PaymentItem filled from that element's attributes and appended, in document order, to the parent
 * Invoice's payments list. Any other element name is logged as severe and ignored.
 */
package com.elrafen.ondeck.activities.account.xml;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.PaymentItem;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.util.HashMap;

public class PaymentParser extends AttrElementParser {

	private Invoice parent;
	private POM em;

	public PaymentParser(Invoice aParent, POM em_) {
		super(false, "PaymentItem", BodyText.EMPTY, null);
		parent = aParent;
		em = em_;
	}
	
	@Override
	public void startTag(String elementName,
			HashMap<String, String> attributes) {
		if (!elementName.equals("paymentitem")) {
			log.severe("Skipping (startTag): Payment parser asked to parse: " + elementName);
		} else {
			PaymentItem ii = new PaymentItem(0);
			ii.fillFromAttributes(em, attributes);
			parent.getPayments().add(ii);
		}
	}

	@Override
	public void endTag(String elementName) {
		// End tags carry no data here; this check only logs unexpected names.
		if (!elementName.equals("paymentitem")) {
			log.severe("Skipping (endTag): Payment parser asked to parse: " + elementName);
		}
	}

}
