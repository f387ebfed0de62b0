/*
 * Defines what a message target must provide: checks for a plausible or verified address per
 * message type, plus its table name and DBID.
 */
package com.elrafen.ondeck.db.entities;

import com.elrafen.db.POM;

public interface MessageRecipient {
	public boolean hasValidLookingAddressFor( MessageType mt, POM pom );
	public boolean hasVerifiedAddressFor( MessageType mt, POM pom );
	public String getTableName();
	public long getDBID();
	
	public enum MessageType {
		/**
		 * The codes do not follow declaration order (EMAIL is 0), so use code(), not ordinal().
		 */
		SMS(1), EMAIL(0), INSTANT(2);
		
		int code;
		private MessageType(int value) {
			code = value;
		}
		public int code() { return code; }
	}
}
