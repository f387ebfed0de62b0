/*
 * Talks to the billing server for one account. It fetches and keeps the current invoice, posts and
 * deletes invoice and payment items, triggers a PDF send, and fetches a per-account balance map
 * for a team. Each request URI is built by the connection profile from the active user's
 * credentials and the account id, then sent through HttpManager. Instance methods return 0 on
 * success or a string resource id describing the failure instead of throwing, while the static
 * balance-map call lets I/O errors propagate. The balance helpers combine the invoice's
 * carried-over totals with its listed items and payments.
 */
package com.elrafen.ondeck.util;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.account.xml.Invoice;
import com.elrafen.ondeck.activities.account.xml.InvoiceParser;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.ChargeCategory;
import com.elrafen.ondeck.db.entities.InvoiceItem;
import com.elrafen.ondeck.db.entities.PaymentItem;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.sync.HttpManager;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;

import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

public class InvoiceUtil {
    private static final String TAG = "InvoiceUtil";

    private final Account currentAccount;
    /**
     * Passed to the invoice parser and used to resolve an item's charge category.
     */
    private POM pom;
	/**
	 * Set only by a successful fetchInvoice. It is null until then and keeps the earlier invoice
	 * if a later fetch fails.
	 */
	private Invoice invoice;

	public InvoiceUtil(POM pom, Account currentAccount) {
		this.currentAccount = currentAccount;
        this.pom = pom;
	}
	
	/**
	 * Adds both current-balance fields and both previously invoiced totals, then subtracts both
	 * previously paid totals. For example, current 50+0, invoiced 20+10 and paid 30+0 give 50.
	 */
	public static double getCurrentBalance(Invoice invoice) {
		double currentBalance = invoice.getCurrentBalance();
		currentBalance += invoice.getCurrentBalance2();
		currentBalance += invoice.getPrev_invoiced();
		currentBalance += invoice.getPrev_invoiced2();
		currentBalance -= invoice.getPrev_paid();
		currentBalance -= invoice.getPrev_paid2();
		
		return currentBalance;
	}
	
	/**
	 * Starts from getCurrentBalance, adds each listed invoice item's amount and subtracts each
	 * payment's amount. For example, 50 with items of 15 and 5 and one payment of 40 gives 30.
	 */
	public static double getUpToDateBalance(Invoice invoice) {
		double currentBalance = getCurrentBalance(invoice);
		for (InvoiceItem i : invoice.getInvoiceItems()) {
			currentBalance += i.amount.get();
		}
		for (PaymentItem p : invoice.getPayments()) {
			currentBalance -= p.amount.get();
		}
		
		return currentBalance;
	}

    /**
     * fetch the invoice
     * @return if no error,  errorcode= 0 otherwise the string.id of the error
     * @throws IOException
     */
    public int fetchInvoice() throws IOException {
        // Any exception, including one raised while parsing the reply, is reported as
        // unable_to_contact_server.
        int errcode = 0;

        try {
            ConnectionProfile server = ConnectionProfile.profileFactory.make();
            User user = MainMenu.getActiveUser();
            URI uri = server.getAccountCurrentInvoiceURI(user.username.get(), user.password.get(), currentAccount.dbid.get());
            Log.d(TAG, "fetchInvoice: " + uri.getPath());
            HttpGet get = new HttpGet(uri);
            HttpResponse resp = HttpManager.execute(get);
            // Only a 200 reply is parsed, and the invoice field is then replaced with the parser's
            // result.
            if (resp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "Retrieved Invoice: ");

                InvoiceParser p = new InvoiceParser(pom);
                StringBuffer err = new StringBuffer();
                p.parse(new InputSource(resp.getEntity().getContent()), err);
                invoice = p.getInvoice();
                Log.d(TAG, invoice.toString());
            }
            else if (resp.getStatusLine().getStatusCode() == 204) {
                Log.d(TAG, "No Invoice Found");
                errcode = R.string.unable_to_get_invoice;
            }
            else {
                Log.e(TAG, "Unable to get Invoice: " + resp.getStatusLine().getStatusCode()  + ", acct=" + currentAccount.id.get() +  ", reason: " + resp.getStatusLine().getReasonPhrase());
                errcode = R.string.unable_to_get_invoice;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to contact server to get Invoice", e);
            errcode = R.string.unable_to_contact_server;
        }

        return errcode;
    }

    /**
     * @return errorcode =0 if no error, otherwise the string.id of the error message
     */
    public int deleteInvoice(InvoiceItem item) {
        // Returns 0 only on a 200 reply. Any other status maps to unable_to_delete_invoiceitem,
        // and any exception, including one while building the URI, maps to
        // unable_to_contact_server.
        int errcode = 0;
        try {
            HttpDelete del = createInvoiceDelete(item);
            HttpResponse resp = HttpManager.execute(del);
            if (resp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "Deleted Invoice Item");

            } else {
                Log.e(TAG, "Unable to delete Invoice Item: " + resp.getStatusLine().getStatusCode() + ", acct=" + currentAccount.dbid.get() + ", reason: " + resp.getStatusLine().getReasonPhrase());
                errcode = R.string.unable_to_delete_invoiceitem;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to contact server to delete Invoice Item", e);
            errcode = R.string.unable_to_contact_server;
        }

        return errcode;
    }

    /**
     * @return errcode=0 if no error, otherwise the string.id of the error message
     */
    public int postInvoice(InvoiceItem item) {
        // Uses the same result rules as deleteInvoice, with unable_to_post_invoiceitem for a
        // non-200 reply.
        int errcode = 0;
        try {
            HttpPost post = createInvoicePost(item);
            HttpResponse resp = HttpManager.execute(post);
            if (resp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "Posted Invoice Item");

            } else {
                Log.e(TAG, "Unable to Post Invoice Item: " + resp.getStatusLine().getStatusCode() + ", acct=" + currentAccount.dbid.get() + ", reason: " + resp.getStatusLine().getReasonPhrase());
                errcode = R.string.unable_to_post_invoiceitem;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to contact server to post Invoice Item", e);
            errcode = R.string.unable_to_contact_server;
        }

        return errcode;
    }

    /**
     * The item is sent to the server as account, creation date, amount and charge category id,
     * with a missing category sent as 0. The acting user's id and the item description are added
     * as well.
     */
    private HttpPost createInvoicePost(InvoiceItem item) {
        ConnectionProfile server = ConnectionProfile.profileFactory.make();
        ChargeCategory ct = item.category.get(pom);
        long dbid = (ct != null)? ct.getDBID() : 0l;

        User user = MainMenu.getActiveUser();
        URI uri = server.getInvoiceItemPostURI(user.username.get(), user.password.get(), currentAccount.getDBID(), item.dateCreated.get(), item.amount.get(), dbid, user.userID.get(), item.desc.get()  );

        Log.d(TAG, "URI: " + uri.getPath());
        return new HttpPost(uri);
    }


    /**
     * Uses the same result rules as the invoice-item methods, with unable_to_delete_paymentitem
     * for a non-200 reply.
     */
    public int deletePayment(PaymentItem item) {
        int errcode = 0;
        try {
            HttpDelete del = createPaymentDelete(item);
            HttpResponse resp = HttpManager.execute(del);
            if (resp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "Deleted Payment Item");

            } else {
                Log.e(TAG, "Unable to delete Payment Item: " + resp.getStatusLine().getStatusCode() + ", acct=" + currentAccount.id.get() + ", reason: " + resp.getStatusLine().getReasonPhrase());
                errcode = R.string.unable_to_delete_paymentitem;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to contact server to delete Payment Item", e);
            errcode = R.string.unable_to_contact_server;
        }

        return errcode;
    }


    public int postPayment(PaymentItem item) {
        int errcode = 0;
        try {
            HttpPost post = createPaymentPost(item);
            HttpResponse resp = HttpManager.execute(post);
            if (resp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "Posted Payment Item");

            } else {
                Log.e(TAG, "Unable to Post Payment Item: " + resp.getStatusLine().getStatusCode() + ", acct=" + currentAccount.id.get() + ", reason: " + resp.getStatusLine().getReasonPhrase());
                // The error body is read in 200-byte chunks and logged only when debug logging is
                // enabled for this tag, to show the server's reply text.
                if (Log.isLoggable(TAG, Log.DEBUG) && ((resp.getEntity() != null))) {
                    final InputStream in = resp.getEntity().getContent();
                    if (in != null) {
                        int len;
                        StringBuffer b = new StringBuffer();
                        byte[] buf = new byte[200];
                        while ((len = in.read(buf)) != -1) {
                            String txt = new String(buf, 0, len);
                            b.append(txt);
                        }
                        Log.d(TAG, ">" + b.toString());
                    }
                }
                errcode = R.string.unable_to_post_paymentitem;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to contact server to Post Payment Item", e);
            errcode = R.string.unable_to_contact_server;
        }

        return errcode;
    }

    /**
     * The payment is sent as its creation date, amount, payment type, payment info and bucket,
     * plus the acting user's id.
     */
    private HttpPost createPaymentPost(PaymentItem item) {
        ConnectionProfile server = ConnectionProfile.profileFactory.make();
        User user = MainMenu.getActiveUser();
        URI uri = server.getPaymentItemPostURI(user.username.get(), user.password.get(), currentAccount.getDBID(), item.dt_created.get(), item.amount.get(), item.pay_type.get(), item.pay_info.get(), item.bucket.get(), user.userID.get());

        Log.d(TAG, "URI: " + uri.getPath());
        return new HttpPost(uri);
    }

    /**
     * Only the status code is checked. Nothing is read from the body, and a 200 reply counts as a
     * successful trigger.
     */
    public int emailPDF() {
        int errcode = 0;
        try {
            ConnectionProfile server = ConnectionProfile.profileFactory.make();
            User user = MainMenu.getActiveUser();
            URI uri = server.getAccountSendPDFURI(user.username.get(), user.password.get(), currentAccount.dbid.get());
            Log.d(TAG, "emailPDF: " + uri.getPath());
            HttpResponse resp = HttpManager.execute(new HttpGet(uri));
            if (resp.getStatusLine().getStatusCode() == 200) {
                Log.d(TAG, "Triggered PDF Send for account: " + currentAccount.dbid.get());
            }
            else {
                Log.e(TAG, "Unable trigger Email PDF Invoice: " + resp.getStatusLine().getStatusCode() + ", acct=" + currentAccount.id.get() + ", reason: " + resp.getStatusLine().getReasonPhrase());
                errcode = R.string.unable_to_send_invoice;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Unable to contact server to get Invoice", e);
            errcode = R.string.unable_to_contact_server;
        }

        return errcode;
    }



    /**
     * Identifies the payment by account, creation date, amount and payment type only.
     */
    private HttpDelete createPaymentDelete(PaymentItem item) {
        ConnectionProfile server = ConnectionProfile.profileFactory.make();
        User user = MainMenu.getActiveUser();
        URI uri = server.getPaymentItemDeleteURI(user.username.get(), user.password.get(), currentAccount.getDBID(), item.dt_created.get(), item.amount.get(), item.pay_type.get());

        Log.d(TAG, "URI: " + uri.getPath());
        return new HttpDelete(uri);
    }


    /**
     * Builds the same item key as createInvoicePost but without the user id and description.
     */
    private HttpDelete createInvoiceDelete(InvoiceItem item) {
        ConnectionProfile server = ConnectionProfile.profileFactory.make();
        ChargeCategory ct = item.category.get(pom);
        long dbid = (ct != null)? ct.getDBID() : 0l;

        User user = MainMenu.getActiveUser();
        URI uri = server.getInvoiceItemDeleteURI(user.username.get(), user.password.get(), currentAccount.getDBID(), item.dateCreated.get(), item.amount.get(), dbid );

        Log.d(TAG, "URI: " + uri.getPath());
        return new HttpDelete(uri);
    }

    /**
     * Returns null until fetchInvoice has succeeded.
     */
    public Invoice getInvoice() { return invoice; }

    /**
     * Reads the response body whatever its status code. I/O and parse errors propagate to the
     * caller instead of becoming a result code.
     */
    public static TLongObjectMap<BalanceData> getBalanceMap(long teamID) throws IOException{
        ConnectionProfile server = ConnectionProfile.profileFactory.make();
        User user = MainMenu.getActiveUser();
        URI uri = server.getAccountBillingMapFromTeamIdURI(teamID, user.userID.get(), user.username.get(), user.password.get());
        Log.d(TAG, String.format("getBalanceMap: URI=%s", uri.getPath()));
        HttpGet get = new HttpGet(uri);

        // give it a minute to retrieve the data
        HttpParams params = get.getParams();
        // The timeout is in milliseconds and is set on this request's own parameters.
        HttpConnectionParams.setSoTimeout(params,60000);
        get.setParams(params);


        HttpResponse resp = HttpManager.execute(get);
        return createBalanceMap(resp);
    }

    /**
     * Each body line must be "id,balance,cctype". For example, "42,-12.5,1" maps key 42 to the
     * money string for -12.5 with cctype 1. A line with too few fields or a non-numeric field
     * throws, and no map is returned.
     */
    private static TLongObjectMap<BalanceData> createBalanceMap(HttpResponse resp) throws IOException{
        TLongObjectMap<BalanceData> map = new TLongObjectHashMap<BalanceData>();
        BufferedReader in = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
        String s = null;
        try {
            while ((s = in.readLine()) != null) {
                String[] parts = s.split(",");
                final long id = Long.valueOf(parts[0]);
                double bal = Double.valueOf(parts[1]);
                int cct = Integer.valueOf(parts[2]);

                // The balance is stored already formatted as a money string, so callers get text
                // rather than a number.
                String balance = StringUtil.transformDoubleToMoneyString(bal);
                BalanceData bd = new BalanceData(balance, cct);
                map.put(id,bd);
            }
        }
        finally {
            // s is null after the input ends normally, so a non-null value means the loop was left
            // by an exception and s holds the last line read.
            if (s != null) {
                Log.d(TAG, "failed on line: " + s);
            }
            in.close();
        }
        return map;
    }

    /**
     * The value kept for each account id in the balance map.
     */
    public static class BalanceData {
        public String balance;
        /**
         * Taken from the third field of each line, stored as given.
         */
        public int cctype;

        public BalanceData(String bal, int cct) {
            balance = bal;
            cctype = cct;
        }
    }


}
