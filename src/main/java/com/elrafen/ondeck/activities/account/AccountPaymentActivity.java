/*
 * Records a payment or a refund against one account. The payment methods on offer depend on
 * whether a credit card type was passed in, and a credit card is offered only then. Two radio
 * groups set isRefund and the bank bucket. Choosing credit card in the spinner forces payment mode
 * and blanks the reference. postPayment checks for a nonzero amount and asks for confirmation on
 * card charges. It then calls processPostPayment, which builds a PaymentItem and posts it through
 * InvoiceUtil while online. Offline, it saves the item locally for non-card methods, or reports
 * that the server cannot be reached for a card.
 */
package com.elrafen.ondeck.activities.account;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.elrafen.constants.CreditCardType;
import com.elrafen.constants.PaymentType;
import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.PaymentItem;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.util.InvoiceUtil;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeck.widget.util.CurrencyFormattingTextWatcher;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.Date;

/**
 * Activity displayed when the user is interacting with the payments pane.
 */
public class AccountPaymentActivity extends NestedActivityWithResults<PaymentItem> implements View.OnKeyListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "AccountPaymentActivity";
    /**
     * Used when no card type is given, so a credit card cannot be chosen.
     */
    private static final PaymentType[] OFFLINE_TYPES = {PaymentType.CASH, PaymentType.CHECK, PaymentType.OTHER};
    /**
     * CC comes first here, so it is the spinner's first entry when a card type is given.
     */
    private static final PaymentType[] ONLINE_TYPES = {PaymentType.CC, PaymentType.CASH, PaymentType.CHECK, PaymentType.OTHER};
    private final POM pom;
    /**
     * Only whether this is null is read, and that choice selects OFFLINE_TYPES or ONLINE_TYPES.
     */
    private CreditCardType creditType = null;
    private TUEditText txtAmount;
    private TextView txtBankLbl;
    private RadioGroup grpKind;
    private RadioGroup grpBucket;
    private Spinner spinType;
    private TUEditText txtRef;
    private Button btnPost;
    private Button btnRefund;
    /**
     * Set from the payment/refund radio group; getAmount negates the amount when it is true.
     */
    private boolean isRefund = false;
    private Account account;
    /**
     * Changed only by the bank radio group's callback, so it stays BUCKET_PRIMARY while that group
     * is hidden.
     */
    private int bucket = PaymentItem.BUCKET_PRIMARY;

    public AccountPaymentActivity(POM pom, OnDeckTabActivity tabActivity,
            ViewGroup root, Account acct) {
        super(tabActivity, R.layout.account_payment, root);
        this.account = acct;
        this.pom = pom;
    }

    public AccountPaymentActivity(POM pom, OnDeckTabActivity tabActivity,
            ViewGroup root, Account acct, CreditCardType cardType) {
        super(tabActivity, R.layout.account_payment, root);
        this.account = acct;
        this.pom = pom;
        this.creditType = cardType;
    }

    @Override
    public void populateView(View v) {
        txtRef = (TUEditText) findViewById(R.id.account_payment_reference);
        txtAmount = (TUEditText) findViewById(R.id.account_payment_amount_val);
        txtAmount.setOnKeyListener(this);
        txtAmount.addTextChangedListener(new CurrencyFormattingTextWatcher());

        TextView txtName = (TextView) findViewById(R.id.account_balance_name);
        txtName.setText(account.getFullName());

        grpKind = (RadioGroup) findViewById(R.id.button_bar);
        grpKind.setOnCheckedChangeListener(this);
        btnRefund = (Button) findViewById(R.id.account_payment_refund_btn);
        //  Payment method spinner; credit card only when a card type is given.
        spinType = (Spinner) findViewById(R.id.account_payment_method_sel);

        PaymentType[] ptypes;
        if (creditType == null) {
            ptypes = OFFLINE_TYPES;
        } else {
            ptypes = ONLINE_TYPES;
        }
        ArrayAdapter<PaymentType> adapter
                = new ArrayAdapter<PaymentType>(v.getContext(), R.layout.account_payment_spinner, ptypes);

        spinType.setAdapter(adapter);
        spinType.setOnItemSelectedListener(this);
        //  for 2-bucket system
        Team team = MainMenu.getActiveTeam(pom);
        boolean is2Bucket = team.is2Bucket.get();

        grpBucket = (RadioGroup) findViewById(R.id.button_bar_bank);
        grpBucket.setOnCheckedChangeListener(this);
        txtBankLbl = (TextView) findViewById(R.id.label_bank);
        // The bank label and group are shown only for two-bucket teams; otherwise every payment
        // keeps the default primary bucket.
        txtBankLbl.setVisibility(is2Bucket ? View.VISIBLE : View.GONE);
        grpBucket.setVisibility(is2Bucket ? View.VISIBLE : View.GONE);

        btnPost = (Button) findViewById(R.id.account_payment_post_btn);
    }

    @Override
    public void onActivityCameToTop() {
    }

    @Override
    public boolean canActivityExit() {
        return true;
    }

    public void postPayment(View v) {

        // The keyboard is hidden before any error or confirmation dialog appears.
        hideKeyboard();
        if (!allFieldsAreFilled()) {
            showError(getString(R.string.all_fields_required));

        } else {
            //  credit card charges need confirmation first
            final PaymentType pt = (PaymentType) spinType.getSelectedItem();
            if (pt == PaymentType.CC) {
                // The amount is shown to two decimals, e.g. "25" gives "Charge 25.00 to Credit
                // Card?"; for a refund it would show as negative.
                askYesNo(String.format("Charge %.2f to Credit Card?", getAmount()),
                        new OnDeckTabActivity.DialogListener<Boolean>() {
                    @Override
                    public void onDataSelected(Boolean data) {
                        if (data) {
                            // Only a yes answer goes on to processPostPayment, through runLater; a
                            // no or a cancel leaves the screen unchanged.
                            runLater(new Runnable() {
                                @Override
                                public void run() {
                                    processPostPayment();
                                }
                            });
                        }
                    }

                    @Override
                    public void onDataCancelled() {
                    }
                });
            } else {
                processPostPayment();
            }
        }
    }

    /**
     * Text that cannot be parsed, including empty text, gives 0.0. For a refund the value is
     * negated, so "10" becomes -10.0.
     */
    private double getAmount() {
        String txt = txtAmount.getText().toString();
        double val = 0.0;

        try {
            val = Double.parseDouble(txt);
            if (isRefund) {
                val = -val;
            }
        } catch (NumberFormatException ex2) {
        }
        return val;
    }

    private void processPostPayment() {
        // The spinner type is read here only to choose between the offline branches below.
        PaymentType pt = (PaymentType) spinType.getSelectedItem();
        final PaymentItem item = buildPaymentItem();
        if (MainMenu.hasNetworkConnectivity()) {
            Log.d(TAG, "Immediate charge");
            // Posting is disabled while the online request runs and is enabled again after the
            // result message is acknowledged.
            btnPost.setEnabled(false);
            showProgress(getString(R.string.posting_payment), new Task() {
                private InvoiceUtil invoiceUtil = new InvoiceUtil(pom, account);
                int errcode = 0;

                @Override
                public void run() {
                    errcode = invoiceUtil.postPayment(item);
                }

                @Override
                public void taskComplete() {
                    // The result dialog is shown through runLater. Finishing happens only after
                    // the user answers it.
                    runLater(new Runnable() {
                        @Override
                        public void run() {
                            int i = R.string.posted_payment;
                            if (errcode != 0) {
                                // A nonzero error code from InvoiceUtil is used directly as a
                                // string resource id for the message.
                                i = errcode;
                            }
                            showMessage(getString(i), new OnDeckTabActivity.DialogListener<Boolean>() {
                                @Override
                                public void onDataSelected(Boolean data) {
                                    if (errcode == 0) {
                                        finishWithResult(item);
                                    }
                                    btnPost.setEnabled(true);
                                }

                                @Override
                                public void onDataCancelled() {
                                }
                            });
                        }
                    });
                }
            });
        } else if (pt != PaymentType.CC) {
            // Offline non-card payments are stored locally and the screen finishes at once.
            pom.save(item);
            showMessage(getString(R.string.will_post_payment_later));
            finishWithResult(item);
        } else {
            // An offline card charge is neither saved nor finished, so the user stays on the
            // screen.
            showMessage(getString(R.string.unable_to_contact_server));
        }
    }

    /**
     * Builds a PaymentItem from the user's input.
     */
    protected PaymentItem buildPaymentItem() {
        PaymentItem item = new PaymentItem(pom, true);
        item.account.set(account);

        PaymentType pt = (PaymentType) spinType.getSelectedItem();
        if (isRefund) {
            // A refund records REFUND as its type whatever the spinner shows; the amount is
            // already negative from getAmount.
            pt = PaymentType.REFUND;
        }

        double val = getAmount();
        item.amount.set(val);
        item.pay_type.set(pt.toDbCode());
        item.byaccount.set(MainMenu.getActiveUser().userID.get());
        item.dt_created.set(new Date());
        // For card payments this is empty, because onItemSelected clears and disables the
        // reference field.
        item.pay_info.set(txtRef.getText().toString());
        item.bucket.set(bucket);

        return item;
    }

    @Override
    public int getBackButtonTitleResource() {
        return R.string.cancel;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;

        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_BACK)) {
            hideKeyboard();
            handled = true;
        }

        return handled;
    }

    /**
     * Returns true if all necessary input fields have been filled out
     */
    private boolean allFieldsAreFilled() {
        // The only check is a nonzero parsed amount, so "0", empty text or text that cannot be
        // parsed fail, while a negative refund passes.
        return getAmount() != 0.0;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // One listener serves both radio groups, told apart by group id; any group other than
        // button_bar is treated as the bank group.
        if (group.getId() == R.id.button_bar) {
            isRefund = (checkedId == R.id.account_payment_refund_btn) ? true : false;
        } else {
            // Any checked id other than the primary button selects BUCKET_SECONDARY.
            bucket = (checkedId == R.id.account_payment_bank_primary) ? PaymentItem.BUCKET_PRIMARY : PaymentItem.BUCKET_SECONDARY;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        PaymentType pt = (PaymentType) spinType.getSelectedItem();
        Log.d(TAG, "onItemSelected: " + pt);

        if (pt == PaymentType.CC) {
            // Checking the payment button also fires onCheckedChanged, which clears isRefund; the
            // line below clears it as well.
            grpKind.check(R.id.account_payment_payment_btn);
            btnRefund.setEnabled(false);
            isRefund = false;
            txtRef.setText("");
            txtRef.setEnabled(false);
        } else {
            // For non-card methods, refund and reference entry are allowed again; the current
            // payment/refund choice is left as it is.
            btnRefund.setEnabled(true);
            txtRef.setEnabled(true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // The previous selection's effects on the refund button and reference field are left as
        // they are.
        Log.d(TAG, "onNothingSelected");
    }
}
