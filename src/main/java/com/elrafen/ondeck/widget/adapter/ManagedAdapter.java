/*
 * Base list adapter that inflates a row layout and fills it from the ManagedResultRow that the
 * subclass returns from getRow. getView reuses a recycled view when one is given. It fills text
 * views through ViewFormatParser with a cache owned by this adapter, and loads images through the
 * POM with this adapter as the load listener. It then lets an optional highlighter restyle the
 * row. When an image finishes loading, notifyDataSetChanged redraws the rows so the image appears;
 * a failed load changes nothing.
 */
package com.elrafen.ondeck.widget.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elrafen.db.POM;
import com.elrafen.db.joins.ManagedResultRow;
import com.elrafen.ondeck.media.ImageLoadListener;
import com.elrafen.ondeck.media.ImageLoadRequest;
import com.elrafen.ondeck.widget.util.ViewFormatParser;

	public abstract class ManagedAdapter<T> extends BaseAdapter implements ImageLoadListener {

		protected final LayoutInflater inflater; 
		protected final int rowLayoutID;
		private ManagedAdapterHighlighter highlighter;
		/**
		 * One cache serves every row this adapter fills.
		 */
		private ViewFormatParser.RowCache parserCache = new ViewFormatParser.RowCache();
		private POM pom;
		
		public ManagedAdapter(Context c, int rowLayoutID, POM pom) {
			this.inflater = (LayoutInflater) 
		    c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.rowLayoutID = rowLayoutID;
			this.pom = pom;
		}

		protected View loadView(ViewGroup root) {
			return inflater.inflate(rowLayoutID,root,false);
		}
		public abstract ManagedResultRow getRow(int position);
		public void setHighlighter(ManagedAdapterHighlighter h) { 
			this.highlighter = h;
		}
		public ManagedAdapterHighlighter getHighlighter() { 
			return this.highlighter;
		}
		@Override
		public void imageLoaded(ImageLoadRequest origin, Bitmap image) { 
			this.notifyDataSetChanged();
		}

		@Override
		public void imageLoadFailed(ImageLoadRequest request) { 
			
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			 View rv = convertView == null ? this.loadView(parent) : convertView;
			  if(rv == null)
				  rv = null;
			  else{
				
				  ManagedResultRow row = getRow(position);				  
				  // Only a ViewGroup with a non-null row is filled. Otherwise the inflated or
				  // recycled view is returned unchanged.
				  if(rv instanceof ViewGroup && row != null) { 
					  ViewFormatParser.parseAndFillTextViews((ViewGroup) rv, row,parserCache);
					  
					  ViewFormatParser.fillImageViews((ViewGroup) rv, pom, row,this);
					  // Highlighting runs after filling, so it can change what the parser has just
					  // written into the row.
					  if(highlighter != null)
						  highlighter.highlightRow(position, row, (ViewGroup)rv);
				  }
			  }
			  return rv;
		}

}
