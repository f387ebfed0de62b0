package com.elrafen.ondeck.xml;

/*
 * The different ways body text of an XML tag
 * is handled, which is either not being allowed
 * in the XML at all (tags can only be children 
 * of the tag), or provided as PCData (indenting
 * the tag in XML with newlines renders newlines
 * and spaces around children not visible), or
 * CDATA (white space is always preserved).
 */
public enum BodyText {
	/**
	 * Body text is ignored; only child tags are expected.
	 */
	EMPTY,
	CDATA,
	PCDATA
}
