/*
 * Lets the user compose a message and send it by email, text or instant message to a chosen list
 * of recipients. Recipients come from every loaded active member, from account or member pickers,
 * or from a roster and location choice. Picker and canned-message results return through
 * onActivityResultSourced, which updates recipientSet and rebuilds the SMSAdapter that reads that
 * list directly. canSendMsg decides whether the send button shows, and is re-run after every
 * change to the text, mode or list. Sending posts an XML document with a base64 body and one
 * Recipient element per usable recipient, then clears the list.
 */
package com.elrafen.ondeck.activities.sms;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.activities.ActivityResultSink;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.activities.Task;
import com.elrafen.ondeck.activities.multipicker.MultiPickerActivity;
import com.elrafen.ondeck.activities.multipicker.MultiPickerListener;
import com.elrafen.ondeck.activities.pickers.RosterPickerActivity;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.CannedMessage;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.entities.MessageRecipient;
import com.elrafen.ondeck.db.entities.MessageRecipient.MessageType;
import com.elrafen.ondeck.db.entities.NamedRemoteObject;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.prefs.User;
import com.elrafen.ondeck.sync.HttpManager;
import com.elrafen.ondeck.util.Base64;
import com.elrafen.ondeck.widget.TUColors;
import com.elrafen.ondeck.widget.TURadioButton;
import com.elrafen.ondeck.widget.adapter.ManagedAdapter;
import com.elrafen.ondeck.widget.adapter.highlighter.AlternatingBGColorHighlighter;
import com.elrafen.ondeckparent.ConnectionProfile;
import com.elrafen.ondeckparent.Dependencies;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class SMSEditorActivity extends NestedActivity implements
		ActivityResultSink<Object> {

	/**
	 * Value of the type attribute in the posted XML when Dependencies.isParent is true; COACH is
	 * used otherwise.
	 */
	protected static final String PARENT = "parent";
	protected static final String COACH = "coach";
	EditText smsField;
	/**
	 * Current recipients, kept sorted by sortMessageRecipientList. SMSAdapter reads this list
	 * live, so after it changes the adapter must be reset for the rows to refresh.
	 */
	ArrayList<MessageRecipient> recipientSet;
	private ListView list;
	/**
	 * Drives the checked radio button, the picker filters, the row colors, the filter button title
	 * and the fleeting code sent to the server; it is read at call time, so a mode change affects
	 * all of them.
	 */
	private MessageType deliveryMode;
	SMSAdapter adapter;
	/**
	 * Stays null until the first onActivityCameToTop starts loading the active members; sendToTeam
	 * and the roster and member pickers work from this list.
	 */
	ArrayList<Member> allSwimmers;
	POM pom;
	private boolean sentSuccessfully = false;
	private URI smsURI;
	private ConnectionProfile conn;
	/**
	 * Mirrors the editor text on every change, so the text is put back when this screen returns to
	 * the top; setState can preset it.
	 */
	private String initialMessage = "";
	private boolean isBirthday = false;
	/**
	 * Query template for Member lookups; it is created in populateView, which therefore has to run
	 * before onActivityCameToTop or a roster/location query uses it.
	 */
	private Member member;
	private boolean allowRecipientChanges = true;
	/**
	 * Keeps only the accounts that have a verified address for the current delivery mode.
	 */
	MultiPickerActivity.ItemFilter accountModeFilter = new MultiPickerActivity.ItemFilter() {
		@Override
		public boolean useItem(Object item) {
			return ((Account) item).hasVerifiedAddressFor(deliveryMode, pom);
		}
	};

	MultiPickerActivity.ItemFilter memberModeFilter = new MultiPickerActivity.ItemFilter() {
		@Override
		public boolean useItem(Object item) {
			return ((Member) item).hasVerifiedAddressFor(deliveryMode, pom);
		}
	};

	/**
	 * Gives picker rows the same colors as the recipient list; selection changes need no handling
	 * here.
	 */
	MultiPickerListener<Account> accountPickerListener = new MultiPickerListener<Account>() {

		@Override
		public void itemPickerSelectionChanged(MultiPickerActivity<Account> picker, Object... item) {
		}

		@Override
		public int itemPickerItemColor(Account item) {
			return getItemColor(item);
		}
	};

	MultiPickerListener<Member> memberPickerListener = new MultiPickerListener<Member>() {
		@Override
		public void itemPickerSelectionChanged( MultiPickerActivity<Member> picker, Object ... item ) {
		}

		@Override
		public int itemPickerItemColor(Member item) {
			return getItemColor(item);
		}
	};

	/**
	 * The recipient is optional; isbday is only stored when a recipient is given, so without one
	 * the birthday text is never used.
	 */
	public SMSEditorActivity(POM pom, OnDeckTabActivity a, ViewGroup root,
			MessageRecipient recipient, MessageType defType,
			boolean allowChangeRecip, boolean isbday) {
		super(a, R.layout.sms_messaging_view, root);
		this.pom = pom;
		this.deliveryMode = defType;
		recipientSet = new ArrayList<MessageRecipient>();
		allowRecipientChanges = allowChangeRecip;
		if (recipient != null) {
			recipientSet.add(recipient);
			sortMessageRecipientList(recipientSet);
			isBirthday = isbday;
		}
	}

	public SMSEditorActivity(POM pom, OnDeckTabActivity a, ViewGroup root) {
		this(pom, a, root, null);
	}

	/**
	 * Defaults to email, recipient changes allowed and birthday text on, so any non-null recipient
	 * passed here gets the birthday greeting.
	 */
	public SMSEditorActivity(POM pom, OnDeckTabActivity a, ViewGroup root,
			MessageRecipient recipient) {
		this(pom, a, root, recipient, MessageType.EMAIL, true, true);
	}

	/**
	 * Pairs in which either side is not Comparable compare as equal; Collections.sort is stable,
	 * so such items keep their relative order.
	 */
	private void sortMessageRecipientList(ArrayList<? extends Object> list) {
		Collections.sort(list, new Comparator<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Object lhs, Object rhs) {
				int rv = 0;
				if (lhs instanceof Comparable && rhs instanceof Comparable) {
					Comparable l = (Comparable) lhs;
					Comparable r = (Comparable) rhs;
					rv = l.compareTo(r);
				}
				return rv;
			}
		});
	}

	@Override
	public void populateView(View v) {
		smsField = (EditText) findViewById(R.id.sms_editor);
		list = (ListView) findViewById(R.id.sms_recipient_list);

		list.setEmptyView(findViewById(R.id.empty));
		member = new Member(null, false);
		smsField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int cnt,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int cnt) {
				// Copies the whole text into initialMessage and re-checks whether sending is
				// possible.
				String msg = smsField.getText().toString();
				initialMessage = msg;
				MainMenu.showExtraNav(canSendMsg());
			}
		});
		switch (deliveryMode) {
		case EMAIL:
			TURadioButton rb = (TURadioButton) findViewById(R.id.sms_send_as_email);
			rb.setChecked(true);
			break;
		case INSTANT:
			rb = (TURadioButton) findViewById(R.id.sms_send_as_instant);
			rb.setChecked(true);
			break;
		case SMS:
			rb = (TURadioButton) findViewById(R.id.sms_send_as_text);
			rb.setChecked(true);
			break;
		}
		// When recipients are locked, both button rows that change them are hidden.
		if (!allowRecipientChanges) {
			View tmp = findViewById(R.id.sms_set_btn_row);
			tmp.setVisibility(View.GONE);
			tmp = findViewById(R.id.sms_recip_btn_row);
			tmp.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCameToTop() {
		// The empty list is assigned before the query starts, so the sort below and a later call
		// both see a list and the load happens only once.
		if (allSwimmers == null) {
			allSwimmers = new ArrayList<Member>();
			showProgress(getString(R.string.loading), new Task() {
				public void run() {
					allSwimmers = pom.getAll(member,
							new MatchCriteria[] { member.status
									.equalCriteria(AccountStatusMobile.ACTIVE
											.getCode()) }, null);
					sortMessageRecipientList(allSwimmers);
					adapter = new SMSAdapter(getActivity(), R.layout.sms_row,
							pom);
				};

				@Override
				public void taskComplete() {
					resetAdapterOnList(list, adapter);
				};
			});
		}
		smsField.clearFocus();
		// Restores the last text; in birthday mode the greeting replaces it on every return to the
		// top.
		smsField.setText(initialMessage);
		if (isBirthday) {
			smsField.setText(getResources().getString(R.string.happy_birthday));
		}
		sortMessageRecipientList(allSwimmers);
		sortMessageRecipientList(recipientSet);
		MainMenu.showExtraNav(canSendMsg());
	}

	public void chooseCannedMessage(View v) {
		ChooseCannedMsgActivity a = new ChooseCannedMsgActivity(pom,
				getActivity(), getRootViewGroup());
		a.setActivitySink(this);
		startNestedActivity(a);
	}

	public void sendToTeam(View v) {
		// Replaces the recipients with every loaded active member; if the load has not finished,
		// the list may still be empty.
		recipientSet.clear();
		recipientSet.addAll(allSwimmers);
		adapter = new SMSAdapter(getActivity(), R.layout.sms_row, pom);
		resetAdapterOnList(list, adapter);
	}

	public void sendToRosters(View v) {
		// Marks members as picked by roster, then sorts them by roster name. Members whose roster
		// id has no name sort first; ties fall back to Member.compareTo. With rosters "A" and "B",
		// the order is unnamed, A, B.
		setPickedByRosterMode(allSwimmers, true);
		ArrayList<Roster> rosters = pom.getAll(new Roster());
		final TLongObjectHashMap<String> rosterMap = new TLongObjectHashMap<String>();
		for (Roster r : rosters) {
			rosterMap.put(r.id.get(), r.name.get());
		}
		Collections.sort(allSwimmers, new Comparator<Member>() {
			@Override
			public int compare(Member lhs, Member rhs) {
				long lrid = lhs.roster.get();
				long rrid = rhs.roster.get();
				String lr = rosterMap.get(lrid);
				String rr = rosterMap.get(rrid);
				int rv = 0;
				if (lr != null && rr != null) {
					rv = lr.compareTo(rr);
				} else if (rr != null) {
					rv = -1;
				} else if (lr != null) {
					rv = 1;
				}
				if (rv == 0) {
					rv = lhs.compareTo(rhs);
				}
				return rv;
			}
		});
		RosterPickerActivity a = new RosterPickerActivity(pom, getActivity(),
				getRootViewGroup());
		a.setActivitySink(this);
		startNestedActivity(a);
	}

	/**
	 * Red when the address does not look valid for the mode. For email and text, dark green when
	 * it is verified and black otherwise. For instant, a valid-looking address stays black.
	 */
	private int getItemColor(MessageRecipient recip) {
		int color = 0xff000000; // default text color
		if (recip.hasValidLookingAddressFor(deliveryMode, pom)) {
			if (deliveryMode != MessageType.INSTANT) {
				color = recip.hasVerifiedAddressFor(deliveryMode, pom) ?
					TUColors.DARKGREEN : 0xff000000; // colors for email & text
			}
		} else {
			color = 0xffff0000; // indicate no valid recipient contact method
		}
		return color;
	}

	/**
	 * Loads active accounts sorted by last name, then opens a filtered picker; the chosen accounts
	 * come back to onActivityResultSourced as a list.
	 */
	public void sendToAccounts(View v) {
		Log.d("SMSEditorActivity", "sendToAccounts: W=" + getView().getWidth()
				+ ", List W=" + list.getWidth() + ", MW="
				+ list.getMeasuredWidth());
		showProgress(getString(R.string.loading), new Task() {
			private ArrayList<Account> allAccounts;

			@Override
			public void run() {
				Account account = new Account();
				allAccounts = pom.getAll(account,
						new MatchCriteria[] { account.status
								.equalCriteria(AccountStatusMobile.ACTIVE
										.getCode()) },
						new SortOrder[] { account.lastName.orderAsc() });
			}

			@Override
			public void taskComplete() {
				MultiPickerActivity<Account> a = new MultiPickerActivity<Account>(
						getActivity(), getRootViewGroup(), getResources()
								.getString(R.string.select_desired),
						allAccounts, accountPickerListener, pom,
						accountModeFilter, getFilterBtnTitle());
				a.setActivitySink(SMSEditorActivity.this);
				startNestedActivity(a);
			}
		});
	}

	/**
	 * Fills the "only" format with the mode name; any mode other than EMAIL or SMS is named as
	 * instant.
	 */
	private String getFilterBtnTitle() {
		String fmt = getString(R.string.only);
		return String
				.format(fmt,
						getString(deliveryMode == MessageType.EMAIL ? R.string.sms_email
								: deliveryMode == MessageType.SMS ? R.string.text
										: R.string.sms_instant));
	}

	/**
	 * Opens the member picker over all loaded members, with the roster flag cleared.
	 */
	public void sendToSwimmers(View v) {
		setPickedByRosterMode(allSwimmers, false);
		MultiPickerActivity<Member> a = new MultiPickerActivity<Member>(
				getActivity(), getRootViewGroup(), getResources().getString(
						R.string.select_desired), allSwimmers,
				memberPickerListener, pom, memberModeFilter, getFilterBtnTitle());
		a.setActivitySink(this);
		startNestedActivity(a);
	}

	/**
	 * Any view other than the text and email buttons selects instant mode. Re-setting the same
	 * adapter recolors rows for the new mode.
	 */
	public void modeChanged(View v) {
		((TURadioButton) v).setChecked(true);
		if (v.getId() == R.id.sms_send_as_text) {
			deliveryMode = MessageType.SMS;
		} else if (v.getId() == R.id.sms_send_as_email) {
			deliveryMode = MessageType.EMAIL;
		} else {
			deliveryMode = MessageType.INSTANT;
		}
		Log.i("SMSEditor", "Changing messaging mode to: " + deliveryMode);
		resetAdapterOnList(list, adapter);
		MainMenu.showExtraNav(canSendMsg());
	}

	@Override
	public void onActivityResultCancelled() {
	}

	/**
	 * An empty list is ignored completely, keeping the current recipients. A non-empty list
	 * replaces them. A NamedRemoteObject array holds a roster at index 0 and a location at index 1
	 * and opens a member picker over the matching active members, whose result re-enters here as a
	 * list. A canned message only sets the text.
	 */
	@Override
	public void onActivityResultSourced( final Object result )
	{
		if (result.getClass() != null) {
			if (result instanceof ArrayList) {
				if (((ArrayList<?>) result).isEmpty()) {
					return;
				}
				@SuppressWarnings("unchecked")
				ArrayList<MessageRecipient> al = (ArrayList<MessageRecipient>) result;
				recipientSet.clear();
				recipientSet.addAll(al);
				sortMessageRecipientList(recipientSet);
			} else if (result instanceof NamedRemoteObject[]) {
				showProgress(getString(R.string.loading), new Task() {
					private ArrayList<Member> rosterLocMems;

					@Override
					public void run() {
						Roster r = new Roster();
						Location l = new Location();
						NamedRemoteObject<?>[] rosterLocCombo = (NamedRemoteObject<?>[]) result;
						r = (Roster) rosterLocCombo[0];
						l = (Location) rosterLocCombo[1];
						rosterLocMems = new ArrayList<Member>();
						rosterLocMems = pom.getAll(member,
								new MatchCriteria[] {
										member.roster.equalCriteria(r.id.get()),
										member.location
												.equalCriteria(l.id.get()),
										member.status
												.equalCriteria(AccountStatusMobile.ACTIVE) },
								null);
					};

					@Override
					public void taskComplete() {
						MultiPickerActivity<Member> a = new MultiPickerActivity<Member>(
								getActivity(), getRootViewGroup(),
								getResources().getString(
										R.string.select_desired),
								rosterLocMems, memberPickerListener, pom, memberModeFilter, getFilterBtnTitle());
						a.setActivitySink(SMSEditorActivity.this);
						startNestedActivity(a);
					};
				});
			} else if (result instanceof CannedMessage) {
				smsField.setText(((CannedMessage) result).message.get());
			}
			adapter = new SMSAdapter(getActivity(), R.layout.sms_row, pom);
			resetAdapterOnList(list, adapter);
		}
	}

	/**
	 * Setting null first makes the ListView rebuild its rows even when the same adapter instance
	 * is passed back, as modeChanged does.
	 */
	private void resetAdapterOnList(ListView list, SMSAdapter adapter) {
		list.setAdapter(null);
		list.setAdapter(adapter);
		MainMenu.showExtraNav(canSendMsg());
	}

	/**
	 * Rows are positions in recipientSet, and ids equal positions. getRow returns null for
	 * recipients that are not ManagedResultRow instances.
	 */
	class SMSAdapter extends ManagedAdapter<MessageRecipient> {
		public SMSAdapter(Context c, int rowLayoutID, POM pom) {
			super(c, rowLayoutID, pom);
			setHighlighter(new SMSRowHighlighter());
		}

		public int getCount() {
			return recipientSet.size();
		}

		public Object getItem(int position) {
			return recipientSet.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public ManagedResultRow getRow(int position) {
			MessageRecipient mr = recipientSet.get(position);
			if (!(mr instanceof ManagedResultRow)) {
				mr = null;
			}
			return (ManagedResultRow) mr;
		}
	}

	/**
	 * Applies the alternating background, then colors the name by how usable the recipient's
	 * address is for the current mode.
	 */
	private class SMSRowHighlighter extends AlternatingBGColorHighlighter {

		@Override
		public void highlightRow(int position, ManagedResultRow row,
				ViewGroup rowView) {
			super.highlightRow(position, row, rowView);
			MessageRecipient recip = (MessageRecipient) row;
			TextView name = (TextView) rowView.findViewById(R.id.name);
			final int color = getItemColor(recip);
			name.setTextColor(color);

		}

	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.send;
	}

	/**
	 * Sets the pickByRoster flag on every member in the list.
	 */
	private void setPickedByRosterMode(ArrayList<Member> list,
			boolean isRoster) {
		Member m;
		int sz = list.size();
		for (int i = 0; i < sz; i++) {
			m = list.get(i);
			m.pickByRoster = isRoster;
		}
	}

	@Override
	public void onExtraNavPressed() {
		Log.i("SMSEditor", String.format("Attempting to send %s message.",deliveryMode));
		// Without connectivity only a message is shown and nothing is sent.
		if (!MainMenu.hasNetworkConnectivity()) {
			showMessage(getResources().getString(R.string.no_network));
		}
		else {
			sendMessage();
		}
	}

	// Escapes a value for use inside a double-quoted XML attribute
	private static String xmlAttr(Object value) {
		// String.valueOf turns null into "null" before escaping; for example a&"b becomes
		// a&amp;&quot;b.
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	private void sendMessage()
	{
		Log.d("SMSEditorActivity", "sendMessage: W=" + getView().getWidth()
				+ ", List W=" + list.getWidth()
				+ ", MW=" + list.getMeasuredWidth());
		showProgress("Sending...", new Task() {
			@Override
			public void run() {
				sentSuccessfully = false;
				HttpPost post = new HttpPost();
				conn = ConnectionProfile.profileFactory.make();
				smsURI = conn.getMessagingURI();
				post.setURI(smsURI);
				User user = MainMenu.getActiveUser();
				// Base64 output holds only letters, digits, '+', '/' and '=', so the body cannot
				// end the CDATA section early; the bytes use the platform default charset.
				String body = Base64.encodeBytes(smsField.getText().toString().getBytes());
				post.setURI(smsURI);
				String type;
				if( Dependencies.isParent.make() )
					type = PARENT;
				else
					type = COACH;
				// User fields are escaped for the attributes. The type and fleeting code come from
				// constants and the enum, so they are inserted as they are.
				String tag = String.format(Locale.US, "<TextMessage team=\"%s\" coach=\"%s\" password=\"%s\" type=\"%s\" fleeting=\"%d\"><Body><![CDATA[%s]]></Body>",
							xmlAttr(user.team.get()), xmlAttr(user.username.get()),
							xmlAttr(user.password.get()), type,
							deliveryMode.code(), body);
				for (MessageRecipient r : recipientSet)
				{
					// Recipients without a valid-looking address for the mode are left out of the
					// request entirely.
					if (r.hasValidLookingAddressFor(SMSEditorActivity.this.deliveryMode, SMSEditorActivity.this.pom))
					{
						tag += String.format(Locale.US, "<Recipient entity=\"%s\" dbid=\"%d\"/>", r.getTableName(), r.getDBID() );
					}
				}
				tag += "</TextMessage>";
				try {
					StringEntity message;
					message = new StringEntity(tag);
					post.setEntity(message);
					HttpResponse response = HttpManager.execute(post);
					Log.d("SMSEditor", response.getStatusLine().toString());
					// Success means a status whose decimal text starts with "2": 204 counts, 302
					// does not. An exception leaves sentSuccessfully false.
					if (Integer.toString(response.getStatusLine().getStatusCode()).startsWith("2")) {
						sentSuccessfully = true;
						Log.i("SMSEditor", "Sent a " + deliveryMode + " message.");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void taskComplete() {
				// Reports the outcome, then clears the recipients on success or failure alike; the
				// message text stays.
				String s = sentSuccessfully ?
					getResources().getString(R.string.msg_sent) :
					getResources().getString(R.string.msg_failed);
				showMessage(s);
				recipientSet.clear();
				adapter = new SMSAdapter(getActivity(), R.layout.sms_row, pom);
				resetAdapterOnList(list, adapter);
			}
		});
	}

	/**
	 * Requires non-empty text and at least one recipient with a valid-looking address. For
	 * example, in SMS mode with three recipients and no usable phone number, this returns false.
	 */
	private boolean canSendMsg() {
		boolean readyToSend = false;
		int length = smsField.getText().toString().length();
		if (length > 0) {
			for (MessageRecipient mr : recipientSet) {
				if (mr.hasValidLookingAddressFor(deliveryMode, pom)) {
					readyToSend = true;
					break;
				}
			}
		}
		return readyToSend;
	}

        public void setState(
          final String topic,
          final String message,
          final ArrayList<MessageRecipient> recipients
        ){
          // Appends to the existing recipients rather than replacing them; the message becomes the
          // text restored on the next onActivityCameToTop.
          this.recipientSet.addAll( recipients );
          sortMessageRecipientList(recipientSet);
          this.initialMessage = message;
        }//-- end of setState() --//


        @Override
        public int getHelpHTMLResource() {
          return R.string.sms_help;
        }
      }//-- end of SMSEditorActivity class --//
