/*
 * Fills a FormattedLayout's text and image views from a row of fields. Each text view's format has
 * placeholders such as {name} or {fee,number,#.00}, which are rewritten into MessageFormat indexes
 * by matching field names. The rewritten format and its ordered fields are cached per view in a
 * RowCache and then formatted for the row. Image views are filled either from a media-file foreign
 * key column through the shared ImageCache or from "field:=:value" conditions mapped to resource
 * ids.
 */
package com.elrafen.ondeck.widget.util;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;

import com.elrafen.db.I18N;
import com.elrafen.db.POM;
import com.elrafen.db.android.ResourcesWrapper;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.db.properties.FKProperty;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.media.ImageCache;
import com.elrafen.ondeck.media.ImageLoadListener;
import com.elrafen.ondeck.media.MediaFileUtil;
import com.elrafen.ondeck.widget.FormattedLayout;
import com.elrafen.ondeck.widget.TUImageView;
import com.elrafen.ondeck.widget.TUTextView;
import com.elrafen.ondeck.widget.adapter.FieldDataSource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewFormatParser {
	private static final String TAG = "ViewFormatParser";
	/**
	 * Both arrays are indexed like the layout's text views; fieldsForFormat[i] supplies the values
	 * for placeholders 0..n-1 of preparsedFormat[i].
	 */
	public static class RowCache {
		private Field[][] fieldsForFormat;
		private String[] preparsedFormat;
	}
	
	public static void parseAndFillTextViews(ViewGroup viewGroup, FieldDataSource row, RowCache params) {
		if (!(viewGroup instanceof FormattedLayout)) {
			Log.e("OnDeck", "Attempt to format a non-formatted view group. Please make sure the top-level view group is a FormattedLayout.");
			return;
		}

		I18N r = ResourcesWrapper.getInstance();
		FormattedLayout fl = (FormattedLayout) viewGroup;
		TUTextView[] textViews = fl.getFormattedViews();
		
		// The cache is built only once, from the first row it sees, so later rows must share the
		// same layout and fields; a cache created here for null params is discarded after this
		// call.
		if (params == null || params.fieldsForFormat == null) {
			if (params == null)
				params = new RowCache();
			
			buildFormatCacheForRow(row, r, textViews, params);
		}

		copyDataToViews(row, params, textViews, r);
	}

	/**
	 * Does nothing when the layout has no image views.
	 */
	public static void fillImageViews(ViewGroup viewGroup, POM pom, FieldDataSource row, ImageLoadListener imageListener) {
		if (!(viewGroup instanceof FormattedLayout)) {
			Log.e(TAG, "Attempt to format a non-formatted view group. Please make sure the top-level view group is a FormattedLayout.");
			return;
		}
		
		FormattedLayout fl = (FormattedLayout) viewGroup;
		TUImageView[] imageViews = fl.getImageViews();
		
		if (imageViews == null || imageViews.length == 0)
			return;

		loadImages(pom, row, imageViews, imageListener);
	}

	private static void loadImages(POM pom, FieldDataSource row, TUImageView[] imageViews, ImageLoadListener imageListener) {
		I18N r = ResourcesWrapper.getInstance();
		
		for (TUImageView v : imageViews) {
			// Attaches the row to the view, using the view's own id as the tag key.
			v.setTag(v.getId(), row);
			int w = v.getLayoutParams().width;
			int h = v.getLayoutParams().height;
			
			// Width and height must be explicit positive sizes; MATCH_PARENT and WRAP_CONTENT are
			// negative, so such views are skipped.
			if (w < 1 || h < 1) {
				Log.e(TAG, "Cannot scale image in format parser. Width or height not set in layout paramters!");
				continue;
			}
			
			// Clears any image left from an earlier fill before the new one is chosen.
			v.setImageDrawable(v.getEmptyDrawable());
			
			// A media-file column takes precedence; conditions are used only when no column name
			// is set.
			String columnName = v.getMediaFileColumn();
			if (columnName != null && columnName.length() > 0) {
				handleMediaImages(columnName, pom, row, v, imageListener, w, h);
			} else if (v.getImageConditions().length > 0) {
				handleConditionalImages(pom, row, v, imageListener, r);
			}
		}
	}

	/**
	 * Only FKProperty fields are searched; the first one with a non-null value, matching name and
	 * existing MediaFile record is used, and its value is taken as the MediaFile id.
	 */
	private static void handleMediaImages(String columnName, POM pom, FieldDataSource row, TUImageView imageView, ImageLoadListener imageListener, int w, int h) {
		boolean filled = false;
		
		outer: for (Field field : row.getFields()) {
			if (field instanceof FKProperty) {
				for (String nm : field.getNames()) {
					if (nm.equals(columnName)) {
						Object formattedValue = field.getFormattedValue(row, null);
						if (formattedValue != null) {
							MediaFile mf = new MediaFile();
							if (pom.findAny(mf, MediaFile.ID, (Long) formattedValue)) {
								imageView.setChainedListener(imageListener);
								// The chained listener is set before the request; when no bitmap
								// comes back, filled is still true, so the empty drawable stays.
								Bitmap img = ImageCache.getSharedCache().getScaledImage(pom, mf, w, h, imageView);
								if (img != null)
									MediaFileUtil.setCenteredImage(imageView, img);
								filled = true;
								break outer;
							}
						}
					}
				}
			}
		}
		
		// Reached when no field had this column name, its value was null or no MediaFile record
		// was found.
		if (!filled) {
			imageView.setImageDrawable(imageView.getEmptyDrawable());
		}
	}	

	/**
	 * Each condition is "field:op:value", and the first condition that matches picks the resource
	 * id at the same index. Example: "paid:=:true" with a Boolean field holding true parses "true"
	 * to Boolean.TRUE, which is equal, so imageid[cIdx] is shown.
	 */
	private static void handleConditionalImages(POM pom, FieldDataSource row, TUImageView imageView, ImageLoadListener imageListener, I18N r) {
		String[] cond = imageView.getImageConditions();
		int[] imageid = imageView.getImageIDs();
		String[] parts;
		Object fldvalue, value;
		boolean match = false;
		
		for (int cIdx = 0; cIdx < cond.length; cIdx++) {
			// Each condition must have exactly three parts; a different count is only logged.
			parts = cond[cIdx].split(":");
			if (parts.length != 3)
				Log.d(TAG, "Invalid condition: " + cond[cIdx]);
			
			fldvalue = getFieldValue(parts[0], row, r);
			value = null;
			if (fldvalue != null) {
				// The literal is parsed to the field value's own type so that equals() can
				// succeed; only "=" is evaluated.
				if (fldvalue instanceof Integer)
					value = Integer.valueOf(parts[2]);
				else if (fldvalue instanceof Long)
					value = Long.valueOf(parts[2]);
				else if (fldvalue instanceof Boolean)
					value = Boolean.valueOf(parts[2]);
				else if (fldvalue instanceof String)
					value = parts[2];
				else
					Log.e(TAG, "Unsupported field type: " + fldvalue.getClass().getName());
				
				if (value != null) {
					if ("=".equals(parts[1]))
						match = fldvalue.equals(value);
					
					if (match) {
						imageView.setImageResource(imageid[cIdx]);
						break;
					}
				}
			}
		}
		
		// With no match the image is removed entirely, not set to the empty drawable.
		if (!match) {
			imageView.setImageDrawable(null);
		}
	}
	
	/**
	 * Searches only ManagedResultRow rows and returns the first non-null formatted value among
	 * fields with this name, or null.
	 */
	public static Object getFieldValue(String colName, FieldDataSource row, I18N r) {
		Object result = null;
		
		if (row instanceof ManagedResultRow) {
			for (Field field : row.getFields()) {
				if (field instanceof Field) {
					for (String nm : field.getNames()) {
						if (nm.equals(colName)) {
							result = field.getFormattedValue(row, r);
							break;
						}
					}
					// A matching field whose value is null does not end the search; later fields
					// with the same name are still tried.
					if (result != null)
						break;
				}
				
			}
		}
		
		return result;
	}

	/**
	 * Example: "{name} - {fee,number,#.00}" becomes "{0} - {1,number,#.00}" when fields name and
	 * fee are found. Indexes follow the order of row.getFields(), not the order of the
	 * placeholders. Each field takes one index, and every occurrence of its name is replaced.
	 * Placeholders with unknown names are left as written.
	 */
	private static void parseFormat(String incomingFormat, int viewIdx, RowCache cache, FieldDataSource row, I18N r) {
		if (incomingFormat.indexOf('{') == -1) {
			cache.preparsedFormat[viewIdx] = incomingFormat;
			cache.fieldsForFormat[viewIdx] = new Field[0];
		} else {
			int idx = 0;
			
			ArrayList<Field> args = new ArrayList<Field>(5);
			for (Field field : row.getFields()) {
				for (String nm : field.getNames()) {
					if (nm == null || nm.length() == 0)
						continue;
					// \Q..\E quotes the name, and the lookahead requires a space, '}' or ',' next,
					// so "fee" cannot match "{feeTotal}"; group 1 keeps any format style.
					Pattern p = Pattern.compile(String.format("\\{\\Q%s\\E(?=[ },])([^}]*)\\}", nm));
					Matcher m = p.matcher(incomingFormat);
					if (m.find()) {
						// String.format produces "{0$1}", and replaceAll expands $1 to the
						// captured style text.
						incomingFormat = m.replaceAll(String.format("{%d$1}", idx));
						args.add(field);
						idx++;
						break;
					}
				}
			}
			
			cache.preparsedFormat[viewIdx] = incomingFormat;
			cache.fieldsForFormat[viewIdx] = args.toArray(new Field[args.size()]);
		}
	}
	
	/**
	 * Views without a format are skipped, matching the null cache entries left by
	 * buildFormatCacheForRow; an exception is logged per view and the loop goes on.
	 */
	private static void copyDataToViews(FieldDataSource row, RowCache params, TUTextView[] textViews, I18N r) {
		for (int i = 0; i < textViews.length; i++) {
			TUTextView tv = textViews[i];
			tv.setTag(tv.getId(), row);

			if (tv.getFormat() == null || tv.getFormat().length() == 0)
				continue;

			try {
				// Views with no format arguments show their plain text as it is.
				if (params.fieldsForFormat[i].length == 0) {
					tv.setText(params.preparsedFormat[i]);
				} else if (!tv.setDisplayData(params.fieldsForFormat[i][0].getFormattedValue(row, r))) {
					if (params.preparsedFormat[i] != null && params.preparsedFormat[i].length() != 0) {
						// MessageFormat treats single quotes as quoting, so an apostrophe in a
						// format shows only when doubled.
						MessageFormat fmt = new MessageFormat(params.preparsedFormat[i]);
	
						Object[] formatArgs = new Object[params.fieldsForFormat[i].length];
						for (int j = 0; j < formatArgs.length; j++) {
							formatArgs[j] = params.fieldsForFormat[i][j].getFormattedValue(row, r);
						}
						String result = fmt.format(formatArgs);
						tv.setText(result);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Could not format message from View: " + params.preparsedFormat[i], e);
			}
		}
	}
	
	/**
	 * Entries for views without a format remain null.
	 */
	private static void buildFormatCacheForRow(FieldDataSource row, I18N r, TUTextView[] textViews, RowCache params) {
		params.fieldsForFormat = new Field[textViews.length][];
		params.preparsedFormat = new String[textViews.length];

		for (int i = 0; i < textViews.length; i++) {
			TUTextView tv = textViews[i];
			if (tv.getFormat() == null || tv.getFormat().length() == 0)
				continue;
			
			parseFormat(tv.getFormat().toString(), i, params, row, r);
		}
	}
}
