/*
 * Handles a member element nested under an account. It loads the member by dbid and resets its
 * location, roster and billing group links before applying the attributes. It then matches the
 * member's photo MediaFile record to the incoming photo state, ties the member to the parent
 * account and saves it. Members of an account that was not saved are skipped.
 */
package com.elrafen.ondeck.xml.parsing;

import com.elrafen.constants.MediaType;
import com.elrafen.db.POM;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.Member;
import com.elrafen.ondeck.xml.AttrElementParser;
import com.elrafen.ondeck.xml.BodyText;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class MemberParser extends AttrElementParser {
	Member currentMember;
	POM pom;

	public MemberParser(POM pom) {
		super(false,"member", BodyText.CDATA, null);
		this.pom = pom;
	}

	public void startTag(String elementName, HashMap<String, String> attr) {
		// The parent must be an AccountParser; its em is used for most storage calls, while pom is
		// used for the dbid link resets.
		AccountParser p = ((AccountParser) parent);
		if (p.currentAccount.isNewObject()) {
			log.severe("Member skipped. Parent account did not save!");
			return;
		}
		int dbid = intAttribute(attr,"dbid",Integer.MIN_VALUE);

		currentMember = new Member(null, false);
		p.em.findAny(currentMember, Member.DBID,dbid);
		// The four links are set to dbid 0 before the attributes are applied, so only the incoming
		// attributes can give them another value.
		currentMember.location.setByDBID(pom, 0L);
		currentMember.roster.setByDBID(pom, 0L);
		currentMember.billingGroup.setByDBID(pom, 0L);
		currentMember.subbillingGroup.setByDBID(pom, 0L);

		
		currentMember.fillFromAttributes(p.em, attr);
		
		MediaFile mf = currentMember.photo.get(p.em); 
		// A photo is expected but no record exists, so a jpg MediaFile is created with a new dbid,
		// owned by this member's dbid and marked as not locally modified.
		if (mf==null && currentMember.photoState.get()!=Member.PhotoState.None.dbVal()) {
			mf = new MediaFile(null, false);
			mf.dbid.set(p.em.nextID(mf));
			mf.extension.set("jpg");
			mf.ownerDbid.set(currentMember.getDBID());
			mf.ownerType.set(MediaType.MEMBERPHOTO.name());
			mf.locallyModified.set(false);
			mf.syncTime.set(new Date());
			p.em.save(mf);
			currentMember.photo.set(mf);

		}
		// The photo state is None but a record exists, so the jpg file is deleted if present, the
		// record is deleted and the link is cleared; this and the branch above never both run for
		// the same state.
		if (mf!=null && currentMember.photoState.get()==Member.PhotoState.None.dbVal()) {
			File path = p.em.getFile(mf, null, "jpg");
			if (path.exists()) {
				path.delete();
			}
			p.em.delete(mf);
			currentMember.photo.set(null);
		}

		currentMember.account.set(p.currentAccount);
		currentMember.markClean();
		p.em.save(currentMember);
	}
	
	@Override
	public void endTag(String elementName) {
		
	}

}
