package com.elrafen.ondeck.xml;

import com.elrafen.notifications.NotificationCenter;
import com.elrafen.ondeck.xml.parsing.ParsingProgressMessage;
import com.elrafen.ondeckparent.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Base SAX handler for one element type. The root parser owns the XMLReader; sub-parsers take over
 * as content handler for their registered child tags and give control back to their parent at the
 * end tag.
 */
abstract public class AttrElementParser extends DefaultHandler2 {
	public static final Logger log = Logger.getLogger("AttrElementParser");
	static {
		// Static, so it sets the JVM-wide SAX driver before any reader is created; a later
		// setDriver call changes it for every parser.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
	}
	
	/**
	 * Static and shared by all parsers; each setDocumentLocator call replaces it for every
	 * instance.
	 */
	protected static Locator locator;
	
	static {
		// Stand-in until the SAX driver supplies a real locator.
		locator = new Locator() {
			int lineCount = 1;
			@Override public int getColumnNumber() { return 0; }
		
			// The fallback counts up on each call, so its numbers are call counts, not real lines.
			@Override public int getLineNumber() {
				log.severe("Returning mock line number...locator missing");
				return lineCount++;
			}
	
			@Override public String getPublicId() { return ""; }
	
			@Override public String getSystemId() { return ""; }			
		};
	}
	
	private NotificationCenter notifications = NotificationCenter.getDefaultCenter();
	
	public static void setDriver(String driverName) {
		System.setProperty("org.xml.sax.driver", driverName);
	}
	
	@Override public void setDocumentLocator(Locator newLocator) {
		locator = newLocator;
	}
	
	public int getCurrentLineNumber() {
		return locator.getLineNumber();
	}

	abstract public void startTag(String name, HashMap<String,String> attributes);
	
	protected AttrElementParser parent = null;

	/**
	 * Adds an XML element parser to the chain.
	 * Assumes it's only called during initialization,
	 * not from machinery in the process of the 
	 * actual parsing.
	 * 
	 * @param p XML element parser
	 */
	 public void addSubelementParser(AttrElementParser p) {
		 // Keys are lower-cased with the default locale so they match the lower-cased local names
		 // in startElement and endElement. A second parser with the same name replaces the first.
		 subElementParsers.put(p.getElementName().toLowerCase(Locale.getDefault()), p);
		 p.parent = this;
		 // This copies the parent's reader as it is now; for non-root parents that is still null,
		 // which is why the root constructor calls pushParser afterwards.
		 p.saxParser = saxParser;
	 }
	 
	 /**
	  * Hands the SAX reader down to every sub-parser, recursively.
	  *
	  * @param parser XMLReader for the parser
	  */
	 private void pushParser(XMLReader parser) {
		 // Walks the whole tree, so every descendant ends up with the root's reader no matter what
		 // order the parsers were built in.
		 for(AttrElementParser p : subElementParsers.values()) {
			 p.saxParser = parser;
			 p.pushParser(parser);
		 }
	 }
	 
	abstract public void endTag(String name);
	
	/**
	 * The constructor for the parser. This should
	 * be called in the subclass constructor. Sub
	 * parsers must be passed into this constructor, 
	 * assuming they need to be set. If the parser for
	 * handling the body of the tag is in the parser 
	 * lookup table, then it takes precedent over this
	 * parser's body parser.
	 * 
	 * @param isRoot Indicates this parser is the root parser, and must make sure the SAX driver is created.
	 * @param elementName The name of the XML tag that will invoke this parser
	 * @param textSupport How text should be treated in the body, body is only allowed if this is not BodyText.EMPTY
	 * @param elementParsers Sub parsers for parsing subelements in the body.
	 */
	public AttrElementParser(boolean isRoot, String elementName, BodyText textSupport, AttrElementParser[] elementParsers) {
		allowedTextType = textSupport;
		this.elementName = elementName.toLowerCase(Locale.getDefault());
		this.subElementParsers = new HashMap<String,AttrElementParser>();

		// Sub-parsers are registered before the root reader exists, so they get a null reader here
		// until pushParser runs.
		if(elementParsers != null)
			for (AttrElementParser p : elementParsers)
				addSubelementParser(p);
		
		if(isRoot) {
			// Need to create the XML driver.
			try {
				saxParser = XMLReaderFactory.createXMLReader();
				saxParser.setContentHandler(this);
				saxParser.setErrorHandler(this);
			} catch (Exception e) {
				log.log(Level.SEVERE, "Exception during creation", e);
				e.printStackTrace();
				// Creation failure is only logged; saxParser stays null and a later parse() fails
				// inside its catch and returns false.
				fatalError(new SAXParseException("Unable to create parser",null));
			}
			// This has to run after the reader is created so that the null readers copied during
			// registration are replaced.
			pushParser(saxParser);
		}
	}
	
	 private HashMap<String,AttrElementParser> subElementParsers = new HashMap<String,AttrElementParser>();
	 
	 /**
	  * Number of open elements with this parser's own name that this parser saw in startElement.
	  */
	 private int ownDepth = 0;
	 
	 /**
	  * Return the parser to objectize an element with the passed name. Defaults
	  * to this element if the element is the same as this tag, or if the parser
	  * isn't found in the sub-parser table.
	  * 
	  * @param name lower case element name
	  * @return the parser responsible for the element
	  */
	 protected AttrElementParser parserForElement(String name) {
		 // A child tag with the same name as this element stays with this parser, which prevents
		 // handing off to itself.
		 if(name.equals(getElementName()) || !subElementParsers.containsKey(name))
			 return this;
		 return subElementParsers.get(name);
	 }

	protected XMLReader saxParser;
	
	public String getElementName() {
		return elementName;
	}

	private String elementName;
	
	/**
	 * errorCollector is never written to. Failures are reported only by the false return and the
	 * log.
	 */
	public boolean parse(InputSource xml, StringBuffer errorCollector) {
		boolean rv = true;
		try {
			saxParser.parse(xml);
		} catch (Exception e) {
			log.log(Level.SEVERE,"Parsing failed!", e);
			rv = false;
		}
		return rv;
	}
	
	/**
	 * Find out what kind of body parsing to do
	 */
	private BodyText allowedTextType = BodyText.EMPTY;

	
	/**
	 * Default handler for PCDATA body text; only logs a warning.
	 * 
	 * @param text The text from the body tag
	 */
	public void text(String text) {
		log.warning("TEXT found, but no parser received it!");
	}
	
	/**
	 * Default handler for CDATA body text; logs a warning for non-blank text.
	 * 
	 * @param cdata The cdata from the body tag
	 */
	public void cdata(String cdata) {
		// Whitespace-only CDATA is dropped without a warning. The preview shows at most 40
		// characters.
		if( cdata.trim().length() > 0 )
			log.warning("CDATA found, but no parser received it!:"
					+ "["+cdata.length()+
					"] \""+cdata.substring(0, Math.min(40,cdata.length()))+"\"");
	}
	
	/**
	 * Parses an integer attribute, falling back to the default when it is
	 * missing or malformed.
	 */
	public static int intAttribute(HashMap<String, String> attr, String name, int def) {
		// Attribute maps are keyed in lower case, so the name is lower-cased the same way. A
		// missing key or a value that fails to parse (including null) gives def.
		String s = name.toLowerCase(Locale.getDefault());
		if( !attr.containsKey(s) )
			return def;
		
		int rv = def;
		String val = attr.get(s);
		try {
			rv = Integer.parseInt(val);
		} catch (Exception e) {
			log.warning("Integer attribute "+s+" has a non-integer value "+val);
			return def;
		}
		return rv;
	}

	public static long longAttribute(HashMap<String, String> attr, String name, long def) {
		String s = name.toLowerCase(Locale.getDefault());
		if( !attr.containsKey(s) )
			return def;
		
		long rv = def;
		String val = attr.get(s);
		try {
			rv = Long.parseLong(val);
		} catch (Exception e) {
			log.warning("Long attribute "+s+" has a non-integer value "+val);
			return def;
		}
		return rv;
	}
	
	public static String stringAttribute(HashMap<String, String> attr, String name, String def) {
		String s = name.toLowerCase(Locale.getDefault());
		// A key that is present with a null value returns null, not def.
		return !attr.containsKey(s) ? def : attr.get(s);
	}
	
	public static double doubleAttribute(HashMap<String, String> attr, String name, double def) {
		String s = name.toLowerCase(Locale.getDefault());
		if( !attr.containsKey(s) )
			return def;
		
		double rv = def;
		String val = attr.get(s);
		try {
			rv = Double.parseDouble(val);
		} catch (Exception e) {
			log.warning("Double attribute "+s+" has a non-fp value "+val);
			return def;
		}
		return rv;
	}
	                                                                                                                                    
	private StringBuffer currentText = new StringBuffer();
	
	/**
	 * Captures all the text for this tag and subtags,
	 * unless this element allows no body text.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// With EMPTY, body text is discarded, so sendTextEvent never fires for these elements.
		if(allowedTextType != BodyText.EMPTY)
			currentText.append(ch, start, length);
	}

	@Override
	public void error(SAXParseException e) {
		log.log(Level.SEVERE,"PARSE ERROR: ", e);
	}

	@Override
	public void fatalError(SAXParseException e) {
		log.log(Level.SEVERE,"FATAL PARSE ERROR: ", e);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		// Only PCDATA keeps ignorable whitespace; CDATA mode drops it.
		if(allowedTextType == BodyText.PCDATA)
			currentText.append(ch, start, length);
	}

	private ArrayList<StringBuffer> textContentStack = new ArrayList<StringBuffer>();
	
	/**
	 * Called to nest text data as soon as the start tag
	 * for a subtag is seen.
	 */
	private void nestText() {
		if(allowedTextType != BodyText.EMPTY) {
			// Saves the outer element's text and starts a fresh buffer for the nested tag;
			// unnestText has to pop it back in the same order.
			textContentStack.add(currentText);
			currentText = new StringBuffer();
		}
	}

	/**
	 * Unnests the text parsing as soon as the end tag
	 * is found.
	 */
	private void unnestText() {
		if(allowedTextType != BodyText.EMPTY) {
			// Assumes a matching nestText; with an empty stack, remove(-1) throws.
			currentText = textContentStack.remove(textContentStack.size()-1);
		}
	}
	
	/**
	 * Create a table of lower case attribute names with values
	 * from the Attributes list.
	 * 
	 * @param attributes The collection of attributes to make a map from
	 * @return A map with lower case attribute names
	 */
	private HashMap<String,String> attributeMap(Attributes attributes) {
		HashMap<String,String> rv = new HashMap<String,String>();
		int nattr = attributes.getLength();
		for(int i=0; i<nattr; i++) {
			// Local names only: namespace prefixes are dropped, so a.x and b.x would collide and
			// the last one wins.
			String nm = attributes.getLocalName(i).toLowerCase(Locale.getDefault());
			String val = attributes.getValue(i);
			rv.put(nm, val);
		}
		return rv;
	}
	
	/**
	 * Finish processing of this tag and descend to a new parser
	 */
	private void descend(AttrElementParser handler, String elementName, HashMap<String,String> attr) {
		// Later SAX events go to the handler until its matching end tag calls ascend.
		saxParser.setContentHandler(handler);	// descend
		handler.startTag(elementName, attr);
	}

	/**
	 * Start of tag. Hands the element to a sub-parser if one is
	 * registered for it; otherwise this parser handles it and
	 * nests the text collected so far.
	 */
	@Override
	final public void startElement(String uri, String localName, String qName, Attributes attributes) {
		localName = localName.toLowerCase(Locale.getDefault());
		HashMap<String,String> attr = attributeMap(attributes);
		
		if( !subElementParsers.keySet().contains(localName) ) {
			// The own tag is not nested, so its text collects in the base buffer; any other
			// unregistered tag gets its own buffer.
			if(!localName.equals(getElementName()))
				nestText();
			else
				ownDepth++;
			startTag(localName, attr);
		} else {
			descend(subElementParsers.get(localName),localName,attr);
		}
	}

	/**
	 * Delivers collected text and calls endTag. Returns control to
	 * the parent if this was a sub-parser's element, otherwise
	 * unnests the text of a non-own tag.
	 */
	@Override
	final public void endElement(String uri, String localName, String qName) {
		localName = localName.toLowerCase(Locale.getDefault());
		// Text is delivered before endTag so that handlers can use the decoded text while closing
		// the tag.
		sendTextEvent();
		endTag(localName);
		// Ascends only when the closing tag is this sub-parser's own element that the parent
		// delegated, not a nested element of the same name.
		if(localName.equals(getElementName()) && ownDepth > 0)
			ownDepth--;
		else if(parent != null && localName.equals(getElementName()))
			ascend(localName);
		else if(!localName.equals(getElementName()))
			unnestText();
	}
	
	/**
	 * Sends the collected body text to cdata() or text(),
	 * depending on the allowed text type, and resets the buffer.
	 */
	private void sendTextEvent() {
		if(currentText.length()!=0) {
			String value = currentText.toString();
			currentText = new StringBuffer();
			// EMPTY has no case, so its text, if any, is just discarded.
			switch(allowedTextType) {
			case CDATA: 
				cdata(value);
				break;
			case PCDATA:
				text(value);
				break;
			}
		}
	}
	
	/**
	 * Ascends to the parent by setting the parent to be the content
	 * handler on the SAX parser
	 * 
	 * @param elementName
	 */
	private void ascend(String elementName) {
		saxParser.setContentHandler(parent);
	}
	
	
	private ParsingProgressMessage message = new ParsingProgressMessage(R.string.roster, 0);
	
	protected void updateProgress(int messageID, int cnt) {
		message.setValue(messageID, cnt);
		// The same message object is reused for every post, so receivers see it being changed.
		notifications.post("SPC", message);
	}
	
}
