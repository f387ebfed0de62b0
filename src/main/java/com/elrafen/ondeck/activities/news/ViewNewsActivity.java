/*
 * Shows one News item read-only. Each time the screen reaches the top, the body is rendered as
 * HTML in a WebView with the first photo inlined as a base64 thumbnail, and photos two to five
 * fill a row of image views. Tapping either kind of image calls showImage, which hides the main
 * layout and loads the full image into an overlay; back closes the overlay first. Users who may
 * edit news get an edit button, when the body is editable HTML, that opens EditNewsActivity on the
 * same item. An item found deleted on return closes the screen.
 */
package com.elrafen.ondeck.activities.news;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrafen.db.ManagedObject;
import com.elrafen.db.POM;
import com.elrafen.ondeck.activities.NestedActivity;
import com.elrafen.ondeck.db.entities.MediaFile;
import com.elrafen.ondeck.db.entities.News;
import com.elrafen.ondeck.media.ImageCache;
import com.elrafen.ondeck.media.LoadImageTask;
import com.elrafen.ondeck.media.MediaFileUtil;
import com.elrafen.ondeck.util.WebViewUtil;
import com.elrafen.ondeck.widget.TUImageView;
import com.elrafen.ondeckparent.MainMenu;
import com.elrafen.ondeckparent.R;
import com.elrafen.ondeckparent.tabs.OnDeckTabActivity;

import java.util.ArrayList;
import java.util.Locale;

public class ViewNewsActivity extends NestedActivity {
	private final News item;
	private POM pom;
	private TextView titleView;
	private WebView bodyView;
	private TextView dateView;
	private ImageView imageOverlay;
	private LinearLayout mainLayout;
	
	private LinearLayout photoRow; 	
	private TUImageView photo2; 
	private TUImageView photo3; 
	private TUImageView photo4; 
	private TUImageView photo5;
	

	public ViewNewsActivity(POM pom, News newsItem, 
			OnDeckTabActivity activity, ViewGroup root) {
		super(activity, R.layout.news_detail, root);
		this.item = newsItem;
		this.pom = pom;
	}

	@Override
	public void populateView(View v) {
		// An item with no body is closed before any view is bound.
		if (item == null || item.body.get() == null) {
			finish();
			return;
		}

		titleView = (TextView) v.findViewById(R.id.news_detail_title);
		bodyView = (WebView) v.findViewById(R.id.news_detail_item);
		dateView = (TextView) v.findViewById(R.id.news_detail_date);
		
		imageOverlay = (ImageView) v.findViewById(R.id.image_overlay);
		mainLayout = (LinearLayout) v.findViewById(R.id.main_layout);
		
		photo2 = (TUImageView) v.findViewById(R.id.news_detail_img_2);
		photo3 = (TUImageView) v.findViewById(R.id.news_detail_img_3);
		photo4 = (TUImageView) v.findViewById(R.id.news_detail_img_4);
		photo5 = (TUImageView) v.findViewById(R.id.news_detail_img_5);
		
		photoRow = (LinearLayout) v.findViewById(R.id.news_bottom_images);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCameToTop() {
		
		Log.d("ViewNewsActivity", "CameToTop: dbid=" + this.item.dbid + ", isDel=" +this.item.isDeleted() + ", photoCnt=" + this.item.getPhotoCount());
		
		// An item deleted in the meantime, for example through the editor's delete, closes this
		// view.
		if (this.item.isDeleted()){
			finish();
			return;
		}
		
		String bodyContent = buildHTML();		
		// Edit is offered only when the user may edit news and WebViewUtil accepts the body HTML.
		MainMenu.showExtraNav(MainMenu.getActiveUser().canEditNews() && WebViewUtil.htmlIsEditable(this.item.body.get()));
		
		WebSettings settings = bodyView.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
		// JavaScript plus this object registered as viewNews let the inline image's onClick reach
		// showImage.
		bodyView.addJavascriptInterface(this, "viewNews");
		titleView.setText(item.title.get());
		// Relative references in the body resolve against this base URL.
		String baseUrl = "file:///data/data/com.elrafen.ondeck/files";
		bodyView.loadDataWithBaseURL(baseUrl, bodyContent, "text/html", "UTF-8", null);
		dateView.setText(item.newsDate.asLocalizedDate("Today"));

		setPhotos();
	}
	
	/**
	 * Returns an empty string for no file. Otherwise it builds an 80dp thumbnail tag whose click
	 * passes the file id to showImage: %1$d is the id and %2$s the base64 data.
	 */
	private String imageTag(MediaFile f) {
		if (f == null) return "";
		int sz = MainMenu.DPToPixels(80);		
		return String.format(Locale.getDefault(), 
		    "<img onClick=\"viewNews.showImage(%1$d)\" src=\"data:;base64,%2$s\" style=\"padding: 10px; float: left;\"/>", 
			f.id.get(), MediaFileUtil.getBase64Thumbnail(f, pom, sz));
	}

	private String buildHTML() {


		// Newlines are flattened to spaces. Only the first photo goes into the HTML; setPhotos
		// places the others.
		String body = item.body.get().replaceAll("\n", " ");

		StringBuilder tmp = new StringBuilder(body);
		tmp.append("<br/><br/>");

		ArrayList<MediaFile> photos = item.getPhotos(pom);

		if (photos.size() > 0)
		{
			MediaFile f = photos.get(0);
			tmp.append(this.imageTag(f));
		}

		return tmp.toString();
		
		
	}

	@Override
	public void onExtraNavPressed() {
		if (MainMenu.getActiveUser().canEditNews())
		{		
			EditNewsActivity editor = new EditNewsActivity(pom, item, 
				this.getActivity(), this.getRootViewGroup());
		
			this.startNestedActivity(editor);
		}
	}

	@Override
	public int getNavButtonTitleResource() {
		return R.string.edit;
	}
	
	public void hideImage(View v) 
	{
		imageOverlay.setVisibility(View.GONE);
		mainLayout.setVisibility(View.VISIBLE);
		this.getView().requestLayout();
	}

	@JavascriptInterface
	public void showImage(final int id) {
		
		// WebView JavaScript calls arrive off the UI thread, so all view changes are posted to it.
		MainMenu.doOnUIThread(new Runnable() {
			@Override public void run() {
				
				// A placeholder shows until LoadImageTask fills in the image found by id. An
				// unknown id leaves the placeholder.
				imageOverlay.setImageResource(R.drawable.small_crap);
				imageOverlay.setVisibility(View.VISIBLE);
			
				mainLayout.setVisibility(View.GONE);
				getView().requestLayout();
				MediaFile mf = new MediaFile(null, false);
				if (pom.findAny(mf, ManagedObject.ID, id))
				{
					LoadImageTask task = new LoadImageTask(pom, imageOverlay);
					task.execute(mf);
				}				
			}});
		 
	}
	
	/**
	 * Set when back closed the overlay. The next canActivityExit call refuses the exit once and
	 * resets it.
	 */
	boolean exitedImageView = false;

	@Override
	public boolean canActivityExit() {
		// Returns false exactly once after back closed the overlay, then true again.
		boolean wasExited = !exitedImageView;
		exitedImageView = false;
		return wasExited;
	}

	@Override
	public void onBackPressed(boolean hwButton) {
		// Back while the overlay is visible closes the overlay instead of the screen and records
		// that in exitedImageView.
		if (imageOverlay.getVisibility() == View.VISIBLE) {
			hideImage(null);
			exitedImageView = true;
		}
	}

	private void setPhotos() {
		ArrayList<MediaFile> photos = this.item.getPhotos(pom);
		// With fewer than two photos the row is hidden, since photo one is already inline in the
		// body.
		if (photos == null | photos.size() < 2) this.photoRow.setVisibility(View.GONE);
		else
		{
			this.photoRow.setVisibility(View.VISIBLE);
			TUImageView [] views = { this.photo2, this.photo3, this.photo4, this.photo5 }; 
			// Photo i goes to views[i-1]; for example, photo index 1 fills photo2. The four views
			// cover indexes 1 to 4.
			for (int i=1; i<photos.size(); i++)
			{
				TUImageView v = views[i-1];
				setViewMediaFile(v, photos.get(i));
			}			
		}

	}

	private void setViewMediaFile(TUImageView v, MediaFile mf)
	{
		// Scaling needs fixed layout sizes. A view without a positive width and height is left
		// empty and untagged, so tapping it does nothing.
		int w = v.getLayoutParams().width;
		int h = v.getLayoutParams().height;
		
		if (w < 1 || h < 1) {
			Log.e("ViewNewsActivity","Width or height not set in layout paramters!");
			return;
		}
		
		// The tag is set even when no bitmap comes back yet, so a tap still opens the full image.
		Bitmap img = ImageCache.getSharedCache().getScaledImage(pom, mf,w,h,v);
		if (img != null)
		{
			MediaFileUtil.setCenteredImage(v, img);			
		}
		v.setTag(Long.valueOf(mf.id.get()));		
	}
	
	public void showBottomImage(View v)
	{
		// The tag holds the media file id set in setViewMediaFile. It is narrowed to int for
		// showImage.
		Long tag = (Long)v.getTag();
		if (tag != null)
		{
			this.showImage(tag.intValue());
		}
	}
	
}
