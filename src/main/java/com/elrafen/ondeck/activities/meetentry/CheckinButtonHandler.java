/*
 * Turns a checkin button's value into a meet and an optional checkin, then opens the screen the
 * user may use. A meet ID that matches no meet does nothing. Meet admins get the choice screen
 * when a checkin is active and the checkin admin screen when none is; other users go straight to
 * an active checkin and get nothing otherwise.
 */
package com.elrafen.ondeck.activities.meetentry;

import android.view.View;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Team;
import com.elrafen.ondeck.db.entities.TouchpadCheckin;
import com.elrafen.ondeck.db.entities.TouchpadMeet;
import com.elrafen.ondeck.widget.TUButton;

/**
 * Handles clicks on the checkin button. The button value holds "meetID,checkinID"; a checkin ID of zero or less
 * means there is no active checkin.
 */
class CheckinButtonHandler implements View.OnClickListener {

    private final Account currentUser;
    private final Team loggedInTeam;
    private final POM pom;
    private final UpcomingMeetsActivity activity;

    public CheckinButtonHandler(POM pom, UpcomingMeetsActivity activity, Team myTeam, Account myAccount) {
        this.pom = pom;
        this.loggedInTeam = myTeam;
        this.currentUser = myAccount;
        this.activity = activity;
    }


    /**
     * Example: "12,0" finds meet 12 with no active checkin, so only a user who can administer
     * checkins goes on, to startCheckinAdmin.
     */
    void buttonWithValueClicked(String value) {
        boolean isCheckinActive = true;
        TouchpadMeet meetSelected = new TouchpadMeet();
        TouchpadCheckin checkinSelected = new TouchpadCheckin();
        String[] ID = value.split(",");
        long meetID = Long.parseLong(ID[0]);

        if( pom.findAny(meetSelected, TouchpadMeet.ID, meetID) ) {

            long checkinId = Long.parseLong(ID[1]);

            if(checkinId <= 0) {
                isCheckinActive = false;
            }
            if( isCheckinActive ) {
                // The checkin is looked up only for a positive ID; otherwise checkinSelected stays
                // an empty object.
                pom.findAny(checkinSelected, TouchpadCheckin.ID, checkinId);
            }
            boolean canAdminCheckin = meetSelected.canAdminCheckins(pom, loggedInTeam, currentUser);
            if(isCheckinActive && canAdminCheckin) {
                activity.startCheckinOrAdmin(meetSelected, checkinSelected);
            }
            else if(!isCheckinActive && canAdminCheckin) {
                activity.startCheckinAdmin(meetSelected);
            }
            else if(isCheckinActive) {
                activity.startCheckins(checkinSelected);
            }
        }
    }


    @Override
    public void onClick(View v) {
        TUButton myButton = (TUButton)v;
        String value = myButton.getValueAsString();
        buttonWithValueClicked(value);
    }

}
