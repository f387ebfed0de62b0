/*
 * Course kinds identified both by a numeric code and by a one-letter SDIF code, with lookups from
 * either.
 */
package com.elrafen.constants;

public enum Course implements DBEnumeration<Course> {
        Unset(0, "-"),
        LCM(4, "L"),
        SCM(2, "S"),
        SCY(1, "Y");

        private int code;
        private String sdifCode;

        Course(int c, String s) {
			code = c;
			sdifCode = s;
		}
		
        public static Course fromTUCode(int code) {
        	for(Course c : values())
        		if(c.code == code)
        			return c;
        	// Unmatched numeric codes default to SCY, not Unset; only 0 yields Unset.
        	return Course.SCY;
        }
        
        /**
         * You can say:
         *     import com.elrafen.constants.Course;
         *     import static com.elrafen.constants.Course.*;
         *
         * Then just call fromTUCode(code)
         *
         * This method is for foreign callers that don't have static access by default.
         */
        public Course lookup(int code){
        	return fromTUCode(code);
        }

        /**
         * Alias for fromSDIFCode.
         */
        public static Course fromShortName(String nm) { return fromSDIFCode(nm); }
        /**
         * Matches letters case-insensitively, so "l" gives LCM; unmatched text, including null,
         * gives SCY.
         */
        public static Course fromSDIFCode(String nm){
        	for(Course c : values())
        		if(c.sdifCode.equalsIgnoreCase(nm))
        			return c;
        	return Course.SCY;
        }
        
        public int toTUCode() {
            return code;
        }
        
        public String toShortName(){ return sdifCode; }
		public String toSDIFCode() { return sdifCode; }

		/**
		 * The database code is the same numeric code that toTUCode returns.
		 */
		@Override
		public int toCode() {
			return toTUCode();
		}

		@Override
		public String localizedName() {
			return sdifCode;
		}
}
