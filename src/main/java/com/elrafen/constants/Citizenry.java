/*
 * Citizenship kinds keyed by short text codes. fromCode matches case-insensitively and returns
 * Undefined for null or unmatched text.
 */
package com.elrafen.constants;

public enum Citizenry {
	US("USA"),
	Canada("CAN"),
	Other("Non-US"),
	Undefined("")
	;
	private String code;
	Citizenry(String code){ this.code = code; }
	public String toCode(){ return code; }
	
	public static Citizenry fromCode(String dbVal){
		for(Citizenry c : Citizenry.values())
			if(c.code.equalsIgnoreCase(dbVal))
				return c;
		return Undefined;
	}
}
