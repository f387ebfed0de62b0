/*
 * Lets a user pick an SMS carrier and enter a phone number, asks the server to text a random
 * verification code, then confirms the number once the user types that code back. populateView
 * builds the carrier list and the code-field watcher, and onActivityCameToTop selects the default
 * carrier. sendCode validates input and posts an XML request on a background task.
 * onExtraNavPressed compares the typed code with the stored one and calls
 * TextMessenger.confirmSMS. The entered number is returned to the caller as this activity's String
 * result.
 */
package com.elrafen.ondeck.activities.member;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.db.entities.SMSCarrier;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.sync.HttpManager;
import com.elrafen.ondeck.util.TextMessenger;
import com.elrafen.ondeck.widget.TUEditText;
import com.elrafen.ondeck.widget.adapter.ManagedAdapterHighlighter;
import com.elrafen.ondeck.widget.adapter.ManagedObjectAdapter;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class EditMemberSMSActivity extends NestedActivityWithResults<String> {
	/**
	 * One shared generator supplies every verification code.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private ManagedObjectAdapter<SMSCarrier> adapter;
	private TUEditText smsField;
	private TUEditText codeField;

	private POM pom;
	private boolean isDirty;
	private long targetDBID;
	private boolean isAccount;
	private int smsNum;
	/**
	 * 0 means no carrier chosen; sendCode refuses to send while it is 0.
	 */
	private long newCarrierID = 0;
	private String theNumber;
	/**
	 * List position of the highlighted carrier row; the highlighter and selectDefaultCarrier both
	 * read it.
	 */
	private int currentSelection = 0;
	private int validationCode;
	private boolean codeSent = false;
	private ListView list;

	public EditMemberSMSActivity(POM pom, OnDeckTabActivity activity, ViewGroup root, long dbid, boolean isAcct, int smsnum) {
		super(activity, R.layout.edit_member_sms, root);
		this.pom = pom;
		this.targetDBID = dbid;
		this.isAccount = isAcct;
		this.smsNum = smsnum;
		
	}
	@Override
	public void populateView(View v) {
		SMSCarrier sms = new SMSCarrier();
		list = (ListView) findViewById(R.id.sms_carriers);
		adapter = new ManagedObjectAdapter<SMSCarrier>(getActivity(),
				pom, sms, R.layout.sms_carriers_row,
				new MatchCriteria[] { sms.dbid.geCriteria(0L) }, 
				new SortOrder[] { sms.name.orderAsc() }, 
				null);		

		adapter.setHighlighter(new ManagedAdapterHighlighter() {
			@Override
			public void highlightRow(int position, ManagedResultRow row, ViewGroup rowView) {
				// The highlighter repaints every row on each refresh, so onItemClick must call
				// notifyDataSetChanged for the highlight to move.
				if (position == currentSelection) {
					rowView.setBackgroundColor(0xffffffAD);
				} else {
					rowView.setBackgroundColor(0xffffffff);
				}
			}});
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				SMSCarrier item = (SMSCarrier) adapter.getItem(position);
				// Picking the carrier row whose DBID is 0 leaves newCarrierID at 0, so sendCode
				// still asks the user to choose a carrier.
				newCarrierID = item.getDBID();
				currentSelection = position;
				adapter.notifyDataSetChanged();
			}});
		
		list.setAdapter(adapter);
		
		smsField = (TUEditText) findViewById(R.id.number);
		codeField = (TUEditText) findViewById(R.id.code);
		
		// Watch for the code, so we can show 'done' when the length is correct.
		codeField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				int len = codeField.getText().toString().length();
				// The extra nav (validate) button shows only for 1 to 4 characters, matching the
				// at most four digits of a code below 10000.
				MainMenu.showExtraNav(len > 0 && len < 5 );
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}});
		
	}
	
	private void selectDefaultCarrier() {
		// Runs only while the selection is still position 0; it moves the highlight to the carrier
		// with DBID 0, and stays at 0 if none has that DBID.
		if (currentSelection == 0) {
			for(int i=0; i<adapter.getCount(); i++) {
				SMSCarrier carrier = (SMSCarrier) adapter.getItem(i);
				if (carrier.getDBID() == 0) {
					currentSelection = i;
					break;
				}
			}
		} else
			return;
		
		list.setSelection(currentSelection);
		adapter.notifyDataSetChanged();
	}
	
	public void sendCode(View v) {
		if (newCarrierID == 0){
			showMessage(getString(R.string.choose_carrier));
			return;
		}
		
		// Counts raw characters including formatting, e.g. "555-123-4567" has 12 and passes; only
		// digits are sent.
		if (smsField.length() < 10) {
			showMessage(getString(R.string.valid_phone));
			return;
		}
		
		// Code is in 0 to 9999; codeSent marks it as live for onExtraNavPressed.
		validationCode = RANDOM.nextInt(10000);
		codeSent = true;
		theNumber = smsField.getText().toString();
		String role = Dependencies.isParent.make() ? "parent" : "coach";
		// Strips everything but digits, e.g. "(555) 123-4567" becomes "5551234567".
		String smsNumber = theNumber.replaceAll("[^0-9]", "");
			
		User user = MainMenu.getActiveUser();
		// Locale.US keeps the %d numbers in ASCII digits; the user values are escaped, while the
		// digit-only number and fixed role need no escaping.
		String xml = String.format(Locale.US, 
			"<SMSVerify team=\"%s\" user=\"%s\" password=\"%s\" code=\"%d\" sms=\"%s\" carrier=\"%d\" type=\"%s\"/>\n\n",
			escapeXml(user.team.get()), escapeXml(user.username.get()), escapeXml(user.password.get()), validationCode, smsNumber, newCarrierID, role);		
		
		SendCodeTask task = new SendCodeTask(xml);
		// The task's run does the network call; taskComplete then reports the outcome to the user.
		showProgress("Sending...", task);
	}

	// Escapes a value for use inside a double-quoted XML attribute
	private static String escapeXml(String value) {
		// Null passes through unchanged, and String.format then renders it as "null".
		if (value == null)
			return null;
		// The ampersand is replaced first so the ampersands of the entities added after it are not
		// escaped again.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("'", "&apos;");
	}

	private class SendCodeTask implements Task {
		private final String xml;
		/**
		 * Set in run and read in taskComplete to pick the message shown.
		 */
		public boolean wasGoodResponse = false;
		public boolean networkFailed = false;
		
		public SendCodeTask(String xml) {
			this.xml = xml;
		}
		
		@Override
		public void run() {
			HttpPost post = new HttpPost();
			URI smsEditURL = ConnectionProfile.profileFactory.make().getMessagingEditURI();
			post.setURI(smsEditURL);
			try{
				HttpClient client = HttpManager.createClient(5, 5);
				StringEntity form = new StringEntity( xml );
				post.setEntity(form);
				HttpResponse response = client.execute(post);
				String statusCode = Integer.toString(response.getStatusLine().getStatusCode());
			
				// Any 2xx status counts as success, e.g. 204 gives "204", which starts with "2".
				if ( statusCode.startsWith("2") )
					wasGoodResponse = true;
				Log.i("OnDeck", String.format("Response from server: %d", response.getStatusLine().getStatusCode()));
			}catch(Exception e){
				Log.e("OnDeck", "Failed to send Validation: " + e);
				// Any exception, including one from building the request body, is reported as a
				// network failure.
				networkFailed = true;
			}
			
		}

		@Override
		public void taskComplete() {
			// A network failure is reported alone; the response flag is not consulted then.
			if (networkFailed) {
				showMessage("Network failed!" );
				return;
			}
			
			if(wasGoodResponse){
				showMessage(getString(R.string.code_sent));
			} else {
				showMessage(getString(R.string.code_sent_failed));
			}			
		}
		
	}
	
	@Override
	public boolean canActivityExit() {
		return !isDirty;
	}

	@Override
	public void onBackPressed(boolean arg0) {
		// Back returns the last number sent for verification, which is null if no code was sent,
		// whether or not it was confirmed.
		this.finishWithResult(theNumber);
	}

	@Override
	public int getBackButtonTitleResource() {
		return isDirty ? R.string.cancel : R.string.back;
	}

	@Override
	public void onExtraNavPressed() { 
		// codeSent prevents the initial zero code from matching; the typed text is parsed as an
		// int, so "0042" matches code 42.
		if(codeSent && validationCode == Integer.parseInt(codeField.getText().toString())){
			this.showProgress(getString(R.string.sms_confirming_code), new Task() {
				private boolean rc = false;
		
				@Override
				public void run() {
					rc =  TextMessenger.confirmSMS( targetDBID, theNumber, newCarrierID, isAccount, smsNum );					
				}
		
				@Override
				public void taskComplete() {
					if(rc){
						showMessage(getString(R.string.confirmed));
						codeField.setText("");
						// Clearing the code and flag means a confirmed code cannot be accepted
						// again.
						validationCode = 0;
						codeSent = false;
						finishWithResult(theNumber);
					}else{
						showMessage(getString(R.string.invalid_code));
					}
				}});
		}else{
			showMessage(getString(R.string.invalid_code));
		}
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.validate;
	}

	
	@Override
	public void onActivityCameToTop() {
		// Called each time this screen returns to the top; after the first selection move it does
		// nothing.
		selectDefaultCarrier();
	}

}
