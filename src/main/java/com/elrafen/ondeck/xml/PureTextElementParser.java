package com.elrafen.ondeck.xml;

import java.util.HashMap;

/**
 * An element parser that just collects raw text and sends it out after the fact,
 * rather than processing it immediately.
 */
public class PureTextElementParser extends AttrElementParser {
	/**
	 * Receives the whole CDATA body of the element at its end tag.
	 */
	public static interface TextReceiver {
		public void gotText(String text);
	}
	private TextReceiver receiver;

	public PureTextElementParser(boolean isRoot, String name, TextReceiver receiver) {
		// CDATA mode, so collected text reaches cdata() below.
		super(isRoot, name, BodyText.CDATA, null);
		this.receiver = receiver;
	}

	@Override
	public void startTag(String name, HashMap<String, String> attributes) { }

	@Override
	public void endTag(String name) { }

	@Override
	public void cdata(String cdata) {
		// Delivers the raw text with no trimming; receiver must not be null.
		receiver.gotText(cdata);
	}
}
