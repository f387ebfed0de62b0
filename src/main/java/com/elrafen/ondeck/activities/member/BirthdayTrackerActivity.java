/*
 * Lists active members on visible rosters who have a date of birth and whose birthday is at most
 * 30 days away, either as one list sorted by days remaining or grouped by roster name. The two
 * joins select the same columns and filters and differ only in sort order and an extra last-name
 * column. touchUpRow restyles each row from its days-remaining text: red for today, blue for
 * tomorrow, otherwise an "in n days" label. Tapping a row opens the member detail screen. Tapping
 * the row's message button reads the member id from a hidden field and opens an SMS editor for
 * that member.
 */
package com.elrafen.ondeck.activities.member;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ObjectManagedJoin;
import com.elrafen.db.properties.IntProperty;
import com.elrafen.db.properties.StringProperty;
import com.elrafen.ondeck.activities.pickers.MemberPickerActivity;
import com.elrafen.ondeck.activities.sms.SMSEditorActivity;
import com.elrafen.ondeck.db.DB;
import com.elrafen.ondeck.db.entities.AccountStatusMobile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.db.iterators.CircularIterator;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

public class BirthdayTrackerActivity extends MemberPickerActivity implements OnClickListener {
	public BirthdayTrackerActivity(POM pom, OnDeckTabActivity activity, ViewGroup viewGroup) {
		super(pom, activity, viewGroup, R.layout.collapsed_section_header, R.layout.birthday_tracker_row, R.layout.birthday_tracker_roster_section, R.layout.birthday_tracker_row);
		
		// Rows alternate between white and light gray backgrounds.
		setAlternatingRowColor(Color.WHITE, Color.LTGRAY);
	}

	@Override
	protected ObjectManagedJoin getNameJoin() {
		// Age and days-to-birthday are derived columns measured from "now", so each property
		// object can be selected, filtered and sorted on.
		IntProperty<?> memberAge = DB.member.dob.ageAsOf("now");
		IntProperty<?> daysToBDay = DB.member.dob.daysFrom("now");
		
		ObjectManagedJoin sql = new ObjectManagedJoin();
		// Only the by-name join selects this last name with its first letter upper-cased; the
		// roster join does not.
		StringProperty<?> lname = DB.member.lastName.firstLetterUpperCase();
		sql.setColumns(DB.member.id, DB.member.firstName, DB.member.lastName, DB.member.photo, daysToBDay, memberAge, DB.roster.name, lname);
		sql.setJoinColumns(DB.member.roster);
		// A member is kept only if all four criteria hold; leCriteria(30) is inclusive, so a
		// birthday 30 days out is listed and one 31 days out is not.
		sql.setCondition(
				DB.member.status.equalCriteria(AccountStatusMobile.ACTIVE), 
				daysToBDay.leCriteria(30), 
				DB.member.dob.isNotEmptyCriteria(), 
				DB.roster.visible.equalCriteria(true));
		// Soonest birthday first; members with the same day are ordered by last name, then first
		// name.
		sql.setOrder(daysToBDay.orderAsc(), DB.member.lastName.orderAsc(), DB.member.firstName.orderAsc());
		return sql;
	}

	@Override
	protected ObjectManagedJoin getRosterJoin() {
		IntProperty<?> memberAge = DB.member.dob.ageAsOf("now");
		IntProperty<?> daysToBDay = DB.member.dob.daysFrom("now");
		
		ObjectManagedJoin sql = new ObjectManagedJoin();
		sql.setColumns(DB.member.id, DB.member.firstName, DB.member.lastName, DB.member.photo, daysToBDay, memberAge, DB.roster.name);
		sql.setJoinColumns(DB.member.roster);
		sql.setCondition(
				DB.member.status.equalCriteria(AccountStatusMobile.ACTIVE), 
				daysToBDay.leCriteria(30), 
				DB.member.dob.isNotEmptyCriteria(), 
				DB.roster.visible.equalCriteria(true));
		// Grouped by roster name first, then the same soonest-first, last-name, first-name order
		// inside each roster.
		sql.setOrder(DB.roster.name.orderAsc(), daysToBDay.orderAsc(), DB.member.lastName.orderAsc(), DB.member.firstName.orderAsc());
		return sql;
	}

	@Override
	public void loadComplete() {}
	
	@Override
	public void changeMode(View mode) {
		super.changeMode(mode);
		if(getCurrentMode() == Mode.ByName)
			loadComplete();
	}

	@Override
	public void touchUpRow(int groupPosition, int childPosition, View rowView, boolean isRosterMode) {
		TextView willBeView = (TextView) rowView.findViewById(R.id.will_be);
		TextView whenView = (TextView) rowView.findViewById(R.id.days);
		TextView ageView = (TextView) rowView.findViewById(R.id.age);
		ImageView photo = (ImageView) rowView.findViewById(R.id.photo);
		TUTextView msgButton = (TUTextView) rowView.findViewById(R.id.msg);
		
		TUTextView value = (TUTextView) rowView.findViewById(R.id.hiddenValue);
		// Copies the hidden row value onto the button, because onClick receives only the button
		// and reads the value back with getValueAsInt.
		msgButton.setValue(value.getText().toString());
		msgButton.setOnClickListener(this);
		
		Resources resources = getResources();

		// If the days text cannot be parsed, when stays 0 and the row is styled as a birthday
		// today.
		int when = 0;
		try {
			when = Integer.parseInt(whenView.getText().toString());
		} catch (Exception e) {
			e("Unable to parse days to bday");
		}
		
		// Default values
		willBeView.setText(resources.getString(R.string.will_be));
		// Defaults are set before the branches, so each branch only overrides what differs; the
		// future branch relies on them for the age and photo colors.
		photo.setBackgroundColor(Color.TRANSPARENT);
		ageView.setTextColor(Color.BLACK);
		whenView.setTextColor(Color.BLACK);

		// Today, tomorrow or later
		if (when == 0) {
			// Today
			ageView.setTextColor(Color.RED);
			whenView.setTextColor(Color.RED);
			photo.setBackgroundColor(Color.RED);
			willBeView.setText(resources.getString(R.string.is));
			whenView.setText(resources.getString(R.string.today));
		} else if (when == 1) {
			// Tomorrow
			whenView.setText(resources.getString(R.string.tomorrow)); // "Tomorrow"
			ageView.setTextColor(Color.BLUE);
			// The age column is the current age, so the day before the birthday the member turns
			// one older, e.g. 11 becomes 12.
			ageView.setText(Integer.toString(Integer.parseInt(ageView.getText().toString()) + 1));
			whenView.setTextColor(Color.BLUE);
			photo.setBackgroundColor(Color.BLUE);
		}  else { /*future*/
			// Show the age they will turn
			ageView.setText(Integer.toString(Integer.parseInt(ageView.getText().toString()) + 1));
			whenView.setText(resources.getString(R.string.in_n_days, when));
			whenView.setTextColor(Color.BLACK);
		}
	}

	@Override
	public void memberPicked(CircularIterator<Member> iter) {
		// The iterator is passed on so the detail screen can step through the picked members.
		SwimmerDetailActivity detail = new SwimmerDetailActivity(pom, getActivity(), getRootViewGroup(), iter);
		startNestedActivity(detail);
	}

	private void sendBirthdayMessage(int value){
		Log.i("OnDeck","sendBirthdayMessage clicked! Had a value of "+String.valueOf(value));
		Member m = new Member();
		// Loads the member whose ID equals the tapped button's value; if none is found, an error
		// message is shown and no editor opens.
		boolean rc = pom.findAny(m, Member.ID, value);
		if(rc){
			SMSEditorActivity smsEdit = new SMSEditorActivity(pom, getActivity(), getRootViewGroup(), m);
			startNestedActivity(smsEdit);
		}else{
			showMessage(getResources().getString(R.string.failed_to_start_sms));
		}
	}
		
	@Override
	public void onClick(View v) {
		// This listener is attached only to message buttons in touchUpRow, so the cast to
		// TUTextView holds.
		TUTextView tv = (TUTextView) v;
		int value = tv.getValueAsInt();
		sendBirthdayMessage(value);
	}
}
