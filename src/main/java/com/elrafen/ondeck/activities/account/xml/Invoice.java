/*
 * Holds one parsed invoice: the account id, month and year, closing and creation dates, two
 * parallel sets of balance figures (the unsuffixed ones and those ending in 2), the late fee, and
 * lists of items and payments. InvoiceParser creates it and sets the scalar fields from the
 * invoice element's attributes. InvoiceItemParser and PaymentParser append to the lists returned
 * by the getters. toString renders every field, followed by one line per item and per payment.
 */
package com.elrafen.ondeck.activities.account.xml;

import com.elrafen.ondeck.db.entities.InvoiceItem;
import com.elrafen.ondeck.db.entities.PaymentItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Invoice {

	private long accountId;
	private double currentBalance;
	private double currentBalance2;
	private Date dateClosed;
	private Date dateCreated;
	private int month;
	private int year;
	/**
	 * The getters return these stored lists themselves, not copies, which is how the sub-parsers
	 * add entries to them.
	 */
	private List<InvoiceItem> invoiceItems;
	private List<PaymentItem> payments;
	private double late_fee;
	private double paid_amount;
	private double prev_invoiced;
	private double prev_paid;
	
	private double paid_amount2;
	private double prev_invoiced2;
	private double prev_paid2;

	/**
	 * Static, so it is shared by all instances; it uses the device's default locale and prints
	 * year-month-day, 24-hour time and milliseconds.
	 */
	private static SimpleDateFormat msFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
	
	/**
	 * The lists start empty, so the parsers can append without null checks and toString can report
	 * a count of 0.
	 */
	public Invoice() {
		invoiceItems = new ArrayList<>();
		payments = new ArrayList<>();
	}

	public double getPrev_invoiced2() {
		return prev_invoiced2;
	}

	public void setPrev_invoiced2(double prev_invoiced2) {
		this.prev_invoiced2 = prev_invoiced2;
	}

	public double getPrev_paid2() {
		return prev_paid2;
	}

	public void setPrev_paid2(double prev_paid2) {
		this.prev_paid2 = prev_paid2;
	}

	public double getCurrentBalance2() {
		return currentBalance2;
	}

	public void setCurrentBalance2(double currentBalance2) {
		this.currentBalance2 = currentBalance2;
	}

	public List<InvoiceItem> getInvoiceItems() {
		return invoiceItems;
	}

	public List<PaymentItem> getPayments() {
		return payments;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public Date getDateClosed() {
		return dateClosed;
	}

	public void setDateClosed(Date dateClosed) {
		this.dateClosed = dateClosed;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	/**
	 * Replaces the list reference; entries appended by the parsers afterwards go into whatever
	 * list was passed in here.
	 */
	public void setInvoiceItems(List<InvoiceItem> invoiceItems) {
		this.invoiceItems = invoiceItems;
	}

	public void setPayments(List<PaymentItem> payments) {
		this.payments = payments;
	}

	@Override
	public String toString() {
		// Dates that were never set print as empty text, since InvoiceParser sets them only when
		// their attributes are present; the item and payment listings follow on new lines.
		return "Invoice [" + " accountId=" + accountId + ", currentBalance=" + currentBalance + ", dateClosed="
				+ (dateClosed != null ? msFormat.format(dateClosed) : "") + ", dateCreated="
				+ (dateCreated != null ? msFormat.format(dateCreated) : "") + ", month=" + month + ", year=" + year + ", late_fee=" + late_fee + ", paid_amount=" + paid_amount + ", prev_invoiced=" + prev_invoiced + ", prev_paid=" + prev_paid + ", currentBalance2="+ currentBalance2 + ", paid_amount2=" + paid_amount2 + ", prev_invoiced2=" + prev_invoiced2 + ", prev_paid2=" + prev_paid2 + "]"
				+ "\n invoiceItems=" + getIIString()	+ ",\n payments=" + getPIString()	;
	}

	private String getIIString() {
		StringBuffer buf = new StringBuffer();
		int cnt = 0;
		// The output starts with the count, then one line per item numbered from 0; for example,
		// two items give "Cnt=2: " followed by lines starting "[ 0]" and "[ 1]", with amounts to
		// two decimals (5.5 prints as 5.50).
		buf.append("Cnt="); buf.append(invoiceItems.size()); buf.append(": ");
		// String.format throws unless amount yields a floating-point value and category an
		// integer, and each item's date is formatted without a null check.
		for ( InvoiceItem ii : invoiceItems)
			buf.append(String.format("\n[%2d] Amt=%4.2f, Cat=%3d, Date=%s, Desc=%s",
					cnt++, ii.amount.get(), ii.category.get(), msFormat.format(ii.dateCreated.get()), ii.desc.get()));
		return buf.toString();
	}

	private String getPIString() {
		StringBuffer buf = new StringBuffer();
		int cnt = 0;
		// Uses the same layout as the item listing; the bucket is printed with %d, so it must
		// yield an integer.
		buf.append("Cnt="); buf.append(payments.size()); buf.append(": ");
		for ( PaymentItem pi : payments)
			buf.append(String.format("\n[%2d] Amt=%4.2f, Date=%s, Info=%s, Bucket=%d",
					cnt++, pi.amount.get(), msFormat.format(pi.dt_created.get()), pi.pay_info.get(), pi.bucket.get()));
		return buf.toString();
	}

	public double getCurrentBalance() {
		return currentBalance;
	}

	public void setCurrentBalance(double currentBalance) {
		this.currentBalance = currentBalance;
	}

	public double getLate_fee() {
		return late_fee;
	}

	public void setLate_fee(double late_fee) {
		this.late_fee = late_fee;
	}

	public double getPaid_amount() {
		return paid_amount;
	}

	public void setPaid_amount(double paid_amount) {
		this.paid_amount = paid_amount;
	}

	public double getPrev_invoiced() {
		return prev_invoiced;
	}

	public void setPrev_invoiced(double prev_invoiced) {
		this.prev_invoiced = prev_invoiced;
	}

	public double getPrev_paid() {
		return prev_paid;
	}

	public void setPrev_paid(double prev_paid) {
		this.prev_paid = prev_paid;
	}

	public double getPaid_amount2() {
		return paid_amount2;
	}

	public void setPaid_amount2(double paid_amount2) {
		this.paid_amount2 = paid_amount2;
	}

}
