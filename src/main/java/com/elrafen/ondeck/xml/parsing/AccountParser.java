package com.elrafen.ondeck.xml.parsing;

import android.util.Log;

import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.Account;
import com.elrafen.ondeck.db.entities.BillingGroup;
import com.elrafen.ondeck.db.entities.Location;
import com.elrafen.ondeck.db.entities.Roster;
import com.elrafen.ondeck.db.entities.SMSCarrier;
import com.elrafen.ondeck.db.entities.SubBillingGroup;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;
import com.elrafen.ondeckparent.R;

import java.util.HashMap;

/**
 * Parser for account elements. Each account is matched by dbid against
 * the stored accounts, filled from its attributes and saved; its members
 * are handled by the nested member parser.
 */
public class AccountParser extends AttrElementParser {
	/**
	 * Members are parsed by the nested member parser, which receives control for member tags.
	 */
	public AccountParser(POM em) {
		super(false,"account",BodyText.EMPTY, new AttrElementParser[] { 
				new MemberParser(em) });
		this.em = em;
	}

	POM em;
	Account currentAccount=null;
	private int naccounts = 0;
	
	@Override
	public void startTag(String name, HashMap<String, String> attr) {
		if (!name.equals("account")) {
			Log.e("OnDeck","Skipping: Account parser asked to parse "+name);
			return;
		}
		// A missing or malformed dbid becomes Integer.MIN_VALUE, which is then used as the lookup
		// key.
		int dbid = intAttribute(attr, "dbid", Integer.MIN_VALUE);
		currentAccount = new Account();
		em.findAny(currentAccount, Account.DBID, dbid);
		currentAccount.fillFromAttributes(em, attr);
		// Runs only once, before the first account is saved, so that later reference lookups use
		// the cache.
		if(0 == naccounts) // first account: preload the dbid lookups of referenced entities
			em.loadDBIDCache(
					new SMSCarrier(),
					new Roster(),
					new Location(),
					new BillingGroup(),
					new SubBillingGroup());
		// Posts progress on accounts 1, 18, 35, and so on, every 17th starting from the first.
		if(1 == ++naccounts % 17)
			updateProgress(R.string.processing_accounts_and_members, naccounts);
		// Saved in startTag; endTag does nothing, so member changes are not saved again here.
		currentAccount.markClean();
		em.save(currentAccount);
	}
	
	@Override
	public void endTag(String name) {
	}
}
