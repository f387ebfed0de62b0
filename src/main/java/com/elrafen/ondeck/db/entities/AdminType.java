/*
 * Maps stored integer codes to admin roles and answers permission checks by comparing this role's
 * code with a threshold role's code, so a role with a higher code passes every threshold-based
 * check that a lower role passes. A few checks ignore the code and return a fixed answer.
 */
package com.elrafen.ondeck.db.entities;

public enum AdminType {
	NotAnAdmin(0), EmailOnly(10), WebOnly(20), EmailPrint(30), Webmaster(60), Superuser(90);

	/**
	 * Scans the values for an exact code match. Any code that matches no role, such as 25 or a
	 * negative number, falls back to NotAnAdmin rather than to the nearest lower role.
	 */
	public static AdminType toAdminType(int systemCode) {
		for (AdminType val : AdminType.values()) {
			if (val.systemCode == systemCode)
				return val;
		}
		return NotAnAdmin;
	}

	private int systemCode;

	AdminType(int systemCode) {
		this.systemCode = systemCode;
	}

	public int getCode() {
		return systemCode;
	}

	public boolean canEditMembers() {
		return systemCode >= Superuser.systemCode;
	}

	public boolean canEditNews() {
		return systemCode >= Superuser.systemCode;
	}

	/**
	 * A Superuser may edit any account, and the check short-circuits before operatingAcct is
	 * touched. For any other role, operatingAcct is dereferenced, so it must be non-null, and the
	 * result is true only when its id equals accID.
	 */
	public boolean canEditAccount(int accID, Account operatingAcct) {
		return systemCode >= Superuser.systemCode || operatingAcct.id.get() == accID;
	}

	public boolean isAccountOfMember(Member mem) {
		return false;
	}

	public boolean canEmailMembers() {
		return systemCode >= AdminType.EmailPrint.systemCode;
	}

	public boolean canEditJobs() {
		return systemCode >= AdminType.Webmaster.systemCode;
	}

	public boolean canVolunteer() {
		return true;
	}

	public boolean canMakeDeckEntries() {
		return systemCode >= AdminType.EmailPrint.systemCode;
	}

	public boolean canEditAttendance() {
		return systemCode >= AdminType.EmailOnly.systemCode;
	}

	public boolean canCreateVoiceNotes() {
		return systemCode >= AdminType.Webmaster.systemCode;
	}

	public boolean canEditWorkoutNotes() {
		return systemCode >= AdminType.EmailPrint.systemCode;
	}

	public boolean canSyncEntryEdits() {
		return systemCode >= AdminType.EmailPrint.systemCode;
	}
	
	public boolean canEditHeatLane() {
		return true; 
	}
}
