/*
 * Parses an invoice element into an Invoice object that callers read back through getInvoice. The
 * constructor creates that Invoice and registers the item and payment sub-parsers on the same
 * instance, so child elements append to its lists while startTag fills its scalar fields from the
 * attributes.
 */
package com.elrafen.ondeck.activities.account.xml;

import com.elrafen.db.POM;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;
import com.elrafen.util.DateUtil;

import java.util.HashMap;

public class InvoiceParser extends AttrElementParser {

	private Invoice invoice;

	public Invoice getInvoice() {
		return invoice;
	}

	public InvoiceParser(POM em) {
		super(true, "Invoice", BodyText.EMPTY, null);
		invoice = new Invoice();
		// The sub-parsers must be given the Invoice after it has been created, because they keep
		// this reference.
		addSubelementParser(new InvoiceItemParser(invoice, em));
		addSubelementParser(new PaymentParser(invoice, em));
	}

	@Override
	public void startTag(String elementName, HashMap<String, String> attributes) {
		if (!elementName.equals("invoice")) {
			log.severe("Skipping (startTag): Invoice parser asked to parse: '" + elementName + "'");
		} else {
			// accountdbid, month and year are required: if one is missing, Long.parseLong or
			// Integer.parseInt throws NumberFormatException, whereas amounts and dates fall back
			// to defaults.
			invoice.setAccountId(Long.parseLong(attributes.get("accountdbid")));
			invoice.setCurrentBalance(getAmount("currentamount", attributes));
			invoice.setCurrentBalance2(getAmount("currentamount2", attributes));

			String tempDateClosed = attributes.get("dateclosed");
			// An absent or empty date leaves the field null, which toString prints as empty text.
			if ( tempDateClosed != null && tempDateClosed.length() > 0) {
				invoice.setDateClosed(DateUtil.getDateTime(tempDateClosed, "yyyy-MM-dd HH:mm:ss"));
			}

			String tempGenerated = attributes.get("dategenerated");
			if ( tempGenerated != null && tempGenerated.length() > 0) {
				invoice.setDateCreated(DateUtil.getDateTime(tempGenerated, "yyyy-MM-dd HH:mm:ss"));
			}
			

			invoice.setLate_fee(getAmount("latefee", attributes));
			invoice.setMonth(Integer.parseInt(attributes.get("month")));
			invoice.setYear(Integer.parseInt(attributes.get("year")));

			invoice.setPaid_amount(getAmount("paidamount", attributes));
			invoice.setPrev_invoiced(getAmount("previnvoiced", attributes));
			invoice.setPrev_paid(getAmount("prevpaid", attributes));

			invoice.setPaid_amount2(getAmount("paidamount2", attributes));
			invoice.setPrev_invoiced2(getAmount("previnvoiced2", attributes));
			invoice.setPrev_paid2(getAmount("prevpaid2", attributes));
		}
	}

	/**
	 * A missing or empty attribute yields 0.0, so latefee="" gives 0.0 and latefee="12.5" gives
	 * 12.5; a non-numeric value still throws NumberFormatException.
	 */
	private double getAmount( String key, HashMap<String, String> attributes ) {
		String sval = attributes.get(key);
		return ((sval!= null && sval.length() > 0) ? Double.parseDouble(sval) : 0d);
	}
	
	@Override
	public void endTag(String elementName) {
		if (!elementName.equals("invoice")) {
			log.severe("Skipping (endTag): Invoice parser asked to parse: " + elementName);
		}
	}

}
