/*
 * Kinds of stored media objects, each tied to one MIME type string. The two photo kinds map to
 * image/jpeg and the other five map to audio/mp3. toString returns the constant name.
 */
package com.elrafen.constants;

/**
 * Media object kinds with their MIME types.
 *
 */
public enum MediaType {
	NEWSPHOTO("image/jpeg"),
	MEMBERPHOTO("image/jpeg"),
    INDRESULT("audio/mp3"),
    RELAYRESULT("audio/mp3"),
    WORKOUT("audio/mp3"),
	NEWSVOICENOTE("audio/mp3"),
    TALLY("audio/mp3")
	
	;

	private String mimeType;

	MediaType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getType() {
		return mimeType;
	}

    @Override
    public String toString() {
        return name();
    }
}
