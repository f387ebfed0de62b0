/*
 * Records a confirmed SMS number: confirmSMS finds the account or member by server id in the
 * current POM, writes the number, carrier and verified flag, and saves.
 */
package com.elrafen.ondeck.util;

import com.elrafen.db.POM;
import com.elrafen.db.ManagedRemoteObject;
import com.elrafen.db.android.POMFactory;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.Member;

/**
 * SMS numbers whose confirmation code the user has entered.
 */
public class TextMessenger {

	/**
	 * Stores the confirmed number and its carrier (both by server id) on the account, in SMS slot
	 * 1 or 2, or on the member, marks the SMS verified and saves it, so the next sync sends it.
	 * False when the account or member is not in the team's database or the save fails.
	 */
	public static boolean confirmSMS(long targetDbid, String number, long carrierDbid, boolean isAccount, int smsSlot) {
		POM pom = POMFactory.getFactory().getPOM();
		if (isAccount) {
			Account account = new Account();
			// findAny loads the matching row into the empty account.
			if (!pom.findAny(account, ManagedRemoteObject.DBID, targetDbid)) {
				return false;
			}
			// Any slot other than 2 writes slot 1.
			if (smsSlot == 2) {
				account.sms2.set(number);
				account.smsCarrier2.setByDBID(pom, carrierDbid);
			} else {
				account.sms.set(number);
				account.smsCarrier.setByDBID(pom, carrierDbid);
			}
			account.hasVerifiedSMS.set(true);
			// The save's result is the call's result.
			return pom.save(account);
		} else {
			Member member = new Member();
			if (!pom.findAny(member, ManagedRemoteObject.DBID, targetDbid)) {
				return false;
			}
			member.sms.set(number);
			member.smsCarrier.setByDBID(pom, carrierDbid);
			member.hasVerifiedSMS.set(true);
			return pom.save(member);
		}
	}
}
