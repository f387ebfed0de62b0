package com.elrafen.db;

/**
 * Enumeration of the databse clients.<br>
 * The POM system tracks client platform, as some are more conservative with <br>
 * which datatypes they support.
 *
 */
public enum Platform {
	iOS, Android;

	/**
	 * Maps by ordinal, so the declaration order of the constants is part of the stored format;
	 * unknown values fall back to iOS.
	 */
	public static Platform fromInt(int id) {
		Platform[] platforms = values();
		for (Platform p : platforms) {
			if (p.ordinal() == id) {
				return p;
			}
		}

		return iOS;
	}

	/**
	 * Each platform has its own server version threshold; e.g. Android at version 4 allows
	 * floating point while iOS needs 10.
	 */
	public boolean allowsFloatingPointPoints(int serverDBVersion) {
		return (this == Platform.Android && serverDBVersion > 3) || (this == iOS && serverDBVersion > 9);
	}

   public boolean supportsTouchpad(int serverDBVersion) {
      return (this == iOS && serverDBVersion > 10) || (this == Android && serverDBVersion > 5);
   }

	public boolean supportsGranularMeetEntrySync(int serverDBVersion) {
		return (this == iOS && serverDBVersion > 11) || (this == Android && serverDBVersion > 5);
	}
}
