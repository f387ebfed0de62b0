/*
 * Push token kinds with integer codes. fromCode returns null for an unmatched code such as 2.
 */
package com.elrafen.constants;

public enum TokenType {
	IOS(0)
	, GCM(1)
	;
	private int code;
	
	private TokenType(int code) {
		this.code = code;
	}
	
	public static TokenType fromCode(int c) {
		TokenType result = null;
		for (TokenType t : TokenType.values()) {
			if (t.code == c) {
				result = t;
				break;
			}
		}
		return result;
	}
	
	public int toCode(){
		return code;
	}
}
