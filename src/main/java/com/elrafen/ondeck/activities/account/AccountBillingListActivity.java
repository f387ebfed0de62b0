/*
 * Lists team accounts with the outstanding balance and card type that the server reports for each,
 * for superusers only. Each time the tab comes to the top, balanceMap is cleared and, if the user
 * is a superuser and the device is online, GetBalancesTask runs under a progress dialog. That task
 * fills balanceMap and then calls the parent's onActivityCameToTop. The overridden
 * getJoinForAdapter limits rows to the accounts that are keys of that map. Two composite columns
 * read the balance and card-type strings back out of the same map when a row is drawn. A failed
 * fetch offers a retry through this class's own yes/no dialog callbacks.
 */
package com.elrafen.ondeck.activities.account;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.elrafen.constants.CreditCardType;
import com.elrafen.db.Cursor;
import com.elrafen.db.I18N;
import com.elrafen.db.ManagedObject;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.joins.StringArrayResultRow;
import com.elrafen.db.joins.StringManagedJoin;
import com.elrafen.db.properties.ManagedObjectProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.db.properties.psuedo.IntFunction;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.AdminType;
import com.elrafen.ondeck.db.iterators.CircularIdToManagedObjectIterator;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.util.InvoiceUtil;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeAdapter;
import com.elrafen.ondeck.widget.adapter.ManagedResultSetTreeToListAdapter;
import com.elrafen.ondeck.widget.util.ViewFormatParser;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import gnu.trove.map.TLongObjectMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AccountBillingListActivity extends AccountListActivity implements OnDeckTabActivity.DialogListener<Boolean> {
    private static final String TAG = "AccountBillingListActivity";

    /**
     * Maps account dbid to the server's balance data. It is null until a fetch succeeds and is
     * reset to null each time the tab comes to the top; the row lookups and getJoinForAdapter
     * treat null as no data.
     */
    private TLongObjectMap<InvoiceUtil.BalanceData> balanceMap;
    protected boolean errorsDuringFetch = false;

    public AccountBillingListActivity(POM pom, OnDeckTabActivity activity, ViewGroup rootViewGroup) {
        super(pom, activity, rootViewGroup);
        // Set after super returns, so getRealAdapter builds rows from the billing layout.
        rowLayoutID = R.layout.account_billing_list_row;
    }

    @Override
    protected StringManagedJoin getJoinForAdapter(StringProperty<?> grouping) {
        StringManagedJoin join = null;

        // With no balances there is nothing to list, so null is returned. A map holding accounts
        // 12 and 40 yields a join over exactly those two dbids.
        if (balanceMap != null && !balanceMap.isEmpty()) {
            join = new StringManagedJoin();
            long[] ids = balanceMap.keySet().toArray();
            // The two composite columns carry no SQL; they only fetch balance and card type from
            // balanceMap by the row's dbid at display time.
            join.setColumns(DB.account.dbid, DB.account.id, grouping, DB.account.firstName, DB.account.lastName, DB.account.status, new InvoiceBalanceComposite(), new AccountCCTypeComposite());
            join.addConditions(DB.account.dbid.subsetCriteria(ids));
            // Sorting by the grouping column first keeps each section's rows together; last and
            // first name order the rows within it.
            join.setOrder(grouping.orderAsc(), DB.account.lastName.orderAsc(), DB.account.firstName.orderAsc());
        }
        return join;
    }

    @Override
    protected ManagedResultSetTreeAdapter<StringArrayResultRow> getRealAdapter() {
        // Groups rows by the upper-cased first letter of the last name and keys each row by
        // account id.
        ManagedResultSetTreeAdapter<StringArrayResultRow> adapter = new ManagedResultSetTreeAdapter<StringArrayResultRow>(getActivity(), em, sectionLayoutID, rowLayoutID, DB.account.lastName.firstLetterUpperCase(), DB.account.id, result);
        adapter.setConnectCallbacks(this);
        adapter.setHighlighter(new ManagedAdapterHighlighter() {
            @Override
            public void highlightRow(int groupPosition, ManagedResultRow row, ViewGroup adapterRowViewGroup) {
                // Colour follows the group position, not the row, so every row in one letter
                // section shares a shade and sections alternate grey and white.
                adapterRowViewGroup.setBackgroundColor(groupPosition % 2 == 0 ? Color.LTGRAY : Color.WHITE);
            }
        });
        return adapter;
    }

    protected String getBalanceFromMap(ManagedResultSetTreeToListAdapter adapter, int groupPosition, int childPosition) {
        StringArrayResultRow child = (StringArrayResultRow) adapter.getChild(groupPosition, childPosition);
        // The dbid column comes back as a String and is parsed to the long map key. An account
        // missing from the map reads as "0", unlike the "-" the composite columns show.
        long id = Long.valueOf((String)child.getObject(child.getColumnIndex(DB.account.dbid)));
        return balanceMap != null && balanceMap.containsKey(id) ? balanceMap.get(id).balance : "0";
    }

    @Override
    public void onActivityCameToTop() {
        findViewById(R.id.account_list_buttons).setVisibility(View.GONE);
        findViewById(R.id.billing_header).setVisibility(View.VISIBLE);

        // Cleared first so that a map from an earlier visit is not shown or passed on, either
        // while the new fetch runs or when a check below stops it.
        balanceMap = null;
        if (!MainMenu.getActiveUser().adminType.equals(AdminType.Superuser)) {
            showMessage(getString(R.string.must_be_superuser));
        } else if (!MainMenu.hasNetworkConnectivity()) {
            showMessage(getString(R.string.network_required));
        } else {
            showProgress(getString(R.string.loading), new GetBalancesTask());
        }
    }

    private void failedToGetBalances() {
        String msg = getString(R.string.unable_to_get_balances);

        // When the device is offline, the network-required text is put on its own line above the
        // failure text.
        if (!MainMenu.hasNetworkConnectivity()) {
            msg = getString(R.string.network_required) + "\n" + msg;
        }
        // This activity is the listener, so the answer arrives in onDataSelected or
        // onDataCancelled.
        askYesNo(msg, this);
    }

    @Override
    public void onDataSelected(Boolean answer) {
        if (answer) {
            // A yes answer reruns the whole fetch, posted through runLater instead of being
            // started inside the dialog callback.
            runLater(new Runnable() {
                @Override
                public void run() {
                    showProgress(getString(R.string.loading), new GetBalancesTask());
                }
            });
        }
    }

    /**
     * Declining does nothing, so balanceMap stays null and no retry is made.
     */
    @Override
    public void onDataCancelled() {

    }

    @Override
    void accountPicked(CircularIterator<Account> ci) {
        AccountBalanceActivity aba = new AccountBalanceActivity(em, getActivity(), getRootViewGroup(), ci, balanceMap);
        startNestedActivity(aba);
    }

    public void onCCClicked(View view) {
        I18N i18n = ResourcesWrapper.getInstance();
        // The clicked view's tag, stored under the view's own id, holds that row's field data. Its
        // dbid field is read as a String and parsed to the account key.
        FieldDataSource tagValue = (FieldDataSource) view.getTag(view.getId());
        Object val = ViewFormatParser.getFieldValue(Account.DBID.getName(), tagValue, i18n);
        long acctid = Long.parseLong((String) val);

        Account account = new Account();
        // Fills the new Account with the local record whose remote dbid matches.
        em.findAny(account, ManagedRemoteObject.DBID, acctid);

        // The card-type code comes from the fetched map. When fromTuCode gives null, the click
        // opens the balance screen instead of a payment form.
        CreditCardType cctype = CreditCardType.fromTuCode(balanceMap.get(acctid).cctype);
        if (cctype == null) {
            // if we will show account, let's create circular iterator of account ids and switch to real account
            CircularIdToManagedObjectIterator<Account> ci = new CircularIdToManagedObjectIterator<Account>(new Account(), em, realAdapter.getRowIDIterator(account.id.get()));
            accountPicked(ci);
        } else {
            AccountPaymentActivity paymentActivity = new AccountPaymentActivity(em, getActivity(), getRootViewGroup(), account, cctype);
            startNestedActivity(paymentActivity);
        }
    }

    /**
     * run performs the server fetch; taskComplete then builds the list and, if no map was
     * obtained, queues the failure prompt.
     */
    private class GetBalancesTask implements Task {
        @Override
        public void run() {
            // Connectivity is checked again because it may have dropped since onActivityCameToTop.
            // Being offline or getting an IOException both leave balanceMap null.
            if (MainMenu.hasNetworkConnectivity()) {
                try {
                    balanceMap = InvoiceUtil.getBalanceMap(MainMenu.getActiveTeam(em).getDBID());
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to get Balances from server", ex);
                }
            }
        }

        @Override
        public void taskComplete() {
            // Calls the parent's version directly, bypassing this class's override, so the list is
            // built without clearing balanceMap or starting another fetch.
            AccountBillingListActivity.super.onActivityCameToTop();
            if (balanceMap == null) {
                // Posted through runLater so the retry dialog opens after taskComplete returns.
                runLater(new Runnable() {
                    @Override
                    public void run() {
                    failedToGetBalances();
                    }
                });
            }
        }
    }

    /**
     * A composite function that shows balance information for each account row
     */
    private class BaseBalanceComposite extends IntFunction {
        /**
         * Returned by getCompositeColumns; it names dbid, the one real column that
         * getFormattedValue reads from each row.
         */
        private final List<ManagedObjectProperty<?>> compositeColumns = new ArrayList<ManagedObjectProperty<?>>();
        private final String compname;

        public BaseBalanceComposite(String name) {
            super(DB.account, name);
            compositeColumns.add(DB.account.dbid);
            compname = name;
        }

        @Override
        public String getExpression() {
            // No SQL expression, because the value is computed from balanceMap and not from the
            // database.
            return null;
        }

        @Override
        public Object getFormattedValue(FieldDataSource data, I18N i18n) {
            String result = "-";
            if (data instanceof ManagedResultRow) {
                ManagedResultRow row = (ManagedResultRow) data;
                int idx = row.getColumnIndex(DB.account.dbid);
                // dbid arrives as a String; it is parsed as an int and widened to the long map
                // key.
                long acctDbid = Integer.parseInt((String) row.getObject(idx));

                if (balanceMap != null && balanceMap.containsKey(acctDbid)) {
                    result = balanceMap.get(acctDbid).balance;
                }
            }
            return result;
        }

        @Override
        public Object allocateColumnArray(int n) {
            // Nothing is copied from the cursor, so no column array is allocated; the value exists
            // only through getFormattedValue.
            return null;
        }

        @Override
        public void copyColumnFromCursor(Cursor c, int m, int idx, Object columnArray) {

        }

        @Override
        public void applyRowToManagedObject(ManagedObject p, Object objectArray, int idx) {
        }

        @Override
        public Object getObject() {
            // The composite's name, "balance" or "cctype", serves as its object value.
            return this.compname;
        }

        @Override
        public boolean isCompositeColumn() {
            return true;
        }

        @Override
        public Collection<? extends ManagedObjectProperty<?>> getCompositeColumns() {
            return compositeColumns;
        }
    }

    private class InvoiceBalanceComposite extends AccountBillingListActivity.BaseBalanceComposite {
        public InvoiceBalanceComposite() {
            super("balance");
        }
    }

    private class AccountCCTypeComposite extends AccountBillingListActivity.BaseBalanceComposite {
        public AccountCCTypeComposite() {
            super("cctype");
        }

        /**
         * Does the same lookup as the base class but returns the card-type code instead of the
         * balance, still "-" when the account has no entry.
         */
        public Object getFormattedValue(FieldDataSource data, I18N i18n) {
            Object value = "-";
            if (data instanceof ManagedResultRow) {
                ManagedResultRow row = (ManagedResultRow) data;
                int idx = row.getColumnIndex(DB.account.dbid);
                long acctDbid = Integer.parseInt((String) row.getObject(idx));

                if (balanceMap != null && balanceMap.containsKey(acctDbid)) {
                    value = balanceMap.get(acctDbid).cctype;
                }
            }
            return value;
        }
    }
}
