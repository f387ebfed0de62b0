/*
 * TextView base for the app's widgets that loads Helvetica typefaces from assets once into static
 * fields shared by all instances and applies them through setFont, which the other widget classes
 * also call. From XML it reads an onClick callback name and a format string. As a value widget it
 * parses its text, or a value given to setValue, as an int.
 */
package com.elrafen.ondeck.widget;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elrafen.ondeck.util.AndroidXMLUtil;
import com.elrafen.ondeck.util.AndroidXMLUtilFactory;
import com.elrafen.ondeckparent.R;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TUTextView extends TextView implements CallbackSupport, ValueWidget {
	private static Logger log = Logger.getLogger("OnDeck");
	/**
	 * Filled lazily by init the first time a typeface is requested; helvetica being null is the
	 * sign that loading has not happened yet.
	 */
	private static Typeface helvetica = null;
	private static Typeface helveticaBold = null;
	private static Typeface helveticaItalic = null;
	private static Typeface helveticaBoldItalic = null;
	
	private AndroidXMLUtil xmlUtil = AndroidXMLUtilFactory.getInstance();
	private String callbackMethod = "";

	private CharSequence format = "";

	public TUTextView(Context context) {
		super(context);
		setFont(this, context);
	}

	public TUTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setCallbackMethod(xmlUtil.getStringFromAttribute(attrs,  "onClick", ""));
		setFormat(xmlUtil.getStringFromAttributes(context, attrs, R.styleable.TUTextView, 0, ""));
		setFont(this, context);
	}

	public TUTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setCallbackMethod(xmlUtil.getStringFromAttribute(attrs,  "onClick", ""));
		setFormat(xmlUtil.getStringFromAttributes(context, attrs, R.styleable.TUTextView, 0, ""));
		setFont(this, context);
	}

	static Typeface getHelvetica(final TextView v, Context context) {
		// Only boldness is carried over from the view's current typeface; italic is always
		// requested as false, and a view with no typeface gets the plain face.
		boolean boldRequested = false;
		if  ((v != null) && (v.getTypeface() != null)) {
			Typeface f = v.getTypeface();
			//NOTE: Android will typically apply the bold or italic style to
			//a non-bold typeface programmatically. This is a less than perfect result however,
			//as the real bold or italic typeface will render much better.
			boldRequested = f.isBold();
		}
		return getHelvetica(boldRequested, false, context);
	}
	
	static Typeface getHelvetica(boolean bold, boolean italic, Context context) {
		if (helvetica == null) {
			// init needs a Context for its AssetManager, which is why every typeface lookup takes
			// one.
			init(context);
		}
		
		Typeface result = null;
		if (bold) {
			if (italic) {
				result = helveticaBoldItalic;
			} else {
				result = helveticaBold;
			}
		} else {
			if (italic) {
				result = helveticaItalic;
			} else {
				result = helvetica;
			}
		}
		return result;
	}
	
	private static void init(Context context) {
		if (helvetica == null) {
			helvetica = Typeface.createFromAsset(context.getAssets(), "helvetica.ttf");
		}
		if (helveticaBold == null) {
			helveticaBold = Typeface.createFromAsset(context.getAssets(), "helvetica-bold.ttf");
		}
		if (helveticaItalic == null) {
			helveticaItalic = Typeface.createFromAsset(context.getAssets(), "helvetica-bold.ttf");
		}
		if (helveticaBoldItalic == null) {
			helveticaBoldItalic = Typeface.createFromAsset(context.getAssets(), "helvetica-bold.ttf");
		}
	}
	
	public static void setFont(final TextView v, Context context) {
		// Skipped in edit mode so layout previews in design tools do not load assets; the subpixel
		// flag is ORed in so the paint's other flags are kept.
		if (!v.isInEditMode()) 	{
			v.setTypeface(getHelvetica(v, context));
			v.setPaintFlags(v.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		}
	}
	
	private void setCallbackMethod(String callbackMethod) {
		this.callbackMethod = callbackMethod;
	}
	
	@Override
	public String getCallbackMethod() {
		return callbackMethod;
	}
	
	@Override 
	public String toString() {
		return "TextView: " + (getText() != null ? getText().toString() : "(no text)");
	}

	String value = null;
	@Override
	public int getValueAsInt() {
		// The first call caches the current text in value; after that, or after setValue, the
		// cached string is parsed rather than the displayed text.
		if (value == null) {
			value = getText().toString();
		}
		int rv = 0;
		try {
			rv = Integer.parseInt(value.trim());
		} catch (NumberFormatException nfe) {
			// Text that is not an integer after trimming, such as "12a", is logged and yields 0.
			log.log(Level.SEVERE, "Unable to parse number from view", nfe);
		}
		return rv;
	}

	@Override
	public String getValueAsString() {
		if (value == null) {
			value = getText().toString();
		}
		return getText().toString();
	}

	@Override
	public void setValue(String value) {
		this.value = value;
	}
	
	

	public void setFormat(CharSequence format) {
		this.format  = format;
	}
	
	public CharSequence getFormat() {
		return format;
	}
	
	public boolean setDisplayData(Object param) {
		return false; // textviews use standard toString() for setting text.
	}
	
	public void makeItalic() {
		// Picks the italic face that matches the current boldness; a null typeface leaves the view
		// unchanged.
		Typeface f = getTypeface();
		if (f != null) {
			if (f.isBold()) {
				setTypeface(helveticaBoldItalic);
			} else {
				setTypeface(helveticaItalic);
			}
		}
		
		
	}

	public int getValueAsInt(int defaultValue) {
		try {
			// A null or non-numeric value makes parseInt throw NumberFormatException, so
			// defaultValue comes back unchanged; value is not trimmed here, so " 5" also gives the
			// default.
			defaultValue = Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			
		}
		return defaultValue;
	}
}
