/*
 * A nested screen that lists stored canned messages in ascending id order and lets the user pick
 * one. A tapped message appears in a text field, and the done button returns it to the caller.
 * onActivityCameToTop uses the views that populateView looks up, so populateView must have run
 * first.
 */
package com.elrafen.ondeck.activities.sms;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.queries.MatchCriteria;
import com.elrafen.db.queries.SortOrder;
import com.elrafen.ondeck.activities.NestedActivityWithResults;
import com.elrafen.ondeck.db.entities.CannedMessage;
import com.elrafen.ondeck.widget.adapter.ManagedObjectAdapter;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class ChooseCannedMsgActivity extends NestedActivityWithResults<CannedMessage> {
	private POM pom;
	private ManagedObjectAdapter<CannedMessage> adapter;
	/**
	 * The last tapped message; null until a row is tapped.
	 */
	private CannedMessage msg;
	private TextView msgField;
	private Handler uiThread = new Handler();
	ListView list;

	public ChooseCannedMsgActivity(POM pom, OnDeckTabActivity activity,
			ViewGroup root) {
		super(activity, R.layout.choose_canned_message, root);
		this.pom = pom;
	}

	@Override
	public void populateView(View view) {
		msgField = (TextView) findViewById(R.id.msg);
		list = (ListView) findViewById(R.id.list);
	}

	@Override
	public void onExtraNavPressed() {
		// With no selection the screen stays open and shows a hint instead of returning null.
		if (msg != null) {
			finishWithResult(msg);
		} else {
			showMessage(getResources().getString(R.string.cancel_or_select));
		}
	}

	@Override
	public int getBackButtonTitleResource() {
		return R.string.cancel;
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.done;
	}

	public void onActivityCameToTop() {
		// Empty entity used only as a template whose fields build the query criteria and sort
		// order.
		CannedMessage tempmsg = new CannedMessage();
		MainMenu.showBackButton(true);
		MainMenu.showExtraNav(true);
		// The criteria dbid >= 0 matches every row with a non-negative id.
		adapter = new ManagedObjectAdapter<>(getActivity(), pom, tempmsg, R.layout.canned_msg_row,
				new MatchCriteria[] { tempmsg.dbid.geCriteria(0L) },
				new SortOrder[] { tempmsg.dbid.orderAsc() }, null);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				msg = (CannedMessage) adapter.getItem(position);

				// The text is set 100 ms later and reads msg when it runs, so two quick taps both
				// show the later message.
				uiThread.postDelayed(new Runnable() {
					public void run() {
						msgField.setText(msg.message.get());
					}
				}, 100);
				Log.d("ChooseCannedMsgActivity", "Msg=" + msg.message.get());
			}
		});
		// This view is shown instead of the list when the adapter has no rows.
		list.setEmptyView(findViewById(R.id.empty));
	}
}
