/*
 * Exercises the News tab through its screens under Robolectric, against the server that AppHost
 * provides. The tests cover reading the list and an item with photos, a super user adding an item
 * with a photo and deleting another, and an edit that must keep the item's send-email flag.
 * openNews logs in, waits for the first sync and opens the tab, and openItem and await then run
 * the looper until the expected screen is on top. Results are checked on screen and in
 * server.store after awaitSync. The recursive text helper flattens a list row into one string so
 * that a whole row can be compared at once.
 */
package com.elrafen.ondeckparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.elrafen.db.POM;
import com.elrafen.db.android.POMFactory;
import com.elrafen.ondeck.activities.news.EditNewsActivity;
import com.elrafen.ondeck.activities.news.NewsListActivity;
import com.elrafen.ondeck.activities.news.ViewNewsActivity;
import com.elrafen.ondeck.db.entities.News;
import com.elrafen.ondeckparent.tabs.TabDescriptor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import teamserver.Store;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends AppHost {

	private static POM pom() {
		return POMFactory.getFactory().getPOM();
	}

	private static NewsListActivity openNews(String user, String password) {
		MainMenu mm = startMainMenu(user(user, password));
		awaitSync();
		JobsTest.openTab(mm, TabDescriptor.News);
		// The cast relies on JobsTest.openTab having left the news list on top.
		return (NewsListActivity) MainMenu.getTopActivity();
	}

	private static ViewNewsActivity openItem(NewsListActivity news, int row) {
		ListView list = (ListView) news.findViewById(R.id.news_list_list);
		// Passes the adapter's item id along with the row, as a real tap would.
		list.performItemClick(null, row, list.getAdapter().getItemId(row));
		idleUntil(() -> MainMenu.getTopActivity() instanceof ViewNewsActivity);
		return (ViewNewsActivity) MainMenu.getTopActivity();
	}

	private static <T> T await(Class<T> screen) {
		idleUntil(() -> screen.isInstance(MainMenu.getTopActivity()));
		return screen.cast(MainMenu.getTopActivity());
	}

	/** The texts of a row's views, in order, separated by spaces. */
	private static String text(View v) {
		// A TextView is a leaf and is returned even when empty; empty child texts are skipped
		// below so no double spaces appear.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				// For children reading "A", "" and "B" the result is "A B": a space goes in only
				// before a non-empty text that is not the first.
				if (!t.isEmpty())
					sb.append(sb.length() == 0 ? "" : " ").append(t);
			}
		return sb.toString();
	}

	@Test
	public void listShowsTheNewsAndAnItemShowsItsBodyAndPhotosFromTheServer() {
		NewsListActivity news = openNews("pat", "swim4fun");
		// A regular parent cannot add news, so the add button is gone.
		assertEquals(View.GONE, news.findViewById(R.id.news_list_add_news_button).getVisibility());
		ListView list = (ListView) news.findViewById(R.id.news_list_list);
		assertEquals(2, list.getCount());
		// The newest item is dated one day before the run, so the expected date is computed in the
		// row's "EEE MMM d, yyyy" form instead of being fixed.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals("Season opener results " + new SimpleDateFormat("EEE MMM d, yyyy").format(yesterday.getTime()),
				text(list.getAdapter().getView(0, null, list)));
		assertTrue(text(list.getAdapter().getView(1, null, list)).startsWith("Volunteers needed "));
		ViewNewsActivity item = openItem(news, 0);
		assertEquals("Season opener results", ((TextView) item.findViewById(R.id.news_detail_title)).getText().toString());
		ImageView second = (ImageView) item.findViewById(R.id.news_detail_img_2);
		// The strip's second photo loads from the server asynchronously, and the strip is visible
		// once it arrives.
		idleUntil(() -> second.getDrawable() != null);
		assertEquals(View.VISIBLE, item.findViewById(R.id.news_bottom_images).getVisibility());
		// Reads what the WebView was last given through loadDataWithBaseURL: the body text, two
		// line breaks, then an inline image whose click calls viewNews.showImage.
		String html = shadowOf((WebView) item.findViewById(R.id.news_detail_item)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.startsWith("Great swims at the dual meet! Results are posted.<br/><br/><img onClick=\"viewNews.showImage("));
		assertTrue(html, html.matches(".*src=\"data:;base64,/9j/[^\"]+\".*")); // the first photo's JPEG thumbnail

		second.performClick(); // the strip's photo fills the screen until back
		ImageView overlay = (ImageView) item.findViewById(R.id.image_overlay);
		idleUntil(() -> overlay.getVisibility() == View.VISIBLE && overlay.getDrawable().getIntrinsicWidth() > 48); // the photo, not the placeholder
		// The back button closes the full-screen overlay but stays on the same item.
		JobsTest.navButton(R.id.b_button);
		assertEquals(View.GONE, overlay.getVisibility());
		assertTrue(MainMenu.getTopActivity() == item);
	}

	@Test
	public void superUserAddsNewsWithAPhotoAndDeletesAnItem() throws Exception {
		NewsListActivity news = openNews("morgan", "admin90");
		news.findViewById(R.id.news_list_add_news_button).performClick();
		EditNewsActivity editor = await(EditNewsActivity.class);
		// A new item has nothing to delete, so delete is hidden.
		assertEquals(View.GONE, editor.findViewById(R.id.news_edit_delete).getVisibility());
		((TextView) editor.findViewById(R.id.news_edit_create_title)).setText("Pizza night");
		((TextView) editor.findViewById(R.id.news_edit_create_copy)).setText("Friday after practice.");
		Calendar day = Calendar.getInstance();
		// Two days ahead; the picker is set to that date and confirmed, and the server row's
		// newsDate is checked against it later.
		day.add(Calendar.DAY_OF_YEAR, 2);
		editor.findViewById(R.id.edit_news_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		JobsTest.answer(date, DialogInterface.BUTTON_POSITIVE);
		// Turns on sending the item by email, later seen on the server as sendEmail=1.
		editor.findViewById(R.id.news_edit_email).performClick();

		// the photo: MainMenu asks for a picture, the picker answers with a JPEG file
		File jpeg = new File(MainMenu.getMainMenu().getMediaStorageDirectory(), "pizza.jpg");
		// Writes a real 64 by 48 JPEG so that the picker's answer points at a file that can be
		// decoded.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		editor.findViewById(R.id.news_edit_primary_photo).performClick();
		idleUntil(() -> true);
		assertEquals(MainMenu.getMainMenu().getString(R.string.camera_or_storage), JobsTest.lastMessage());
		JobsTest.answer(DialogInterface.BUTTON_POSITIVE); // storage
		ShadowActivity host = shadowOf(MainMenu.getMainMenu());
		Intent asked = host.getNextStartedActivityForResult().intent;
		while (!Intent.ACTION_CHOOSER.equals(asked.getAction())) // the login's start of MainMenu is on the list too
			asked = host.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
		// Answers the chooser as a gallery would, with the file's Uri as the result data.
		host.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
		settle(); // the picture is scaled on a worker thread, then given to the editor
		JobsTest.navButton(R.id.extra_nav_button); // save: a sync
		await(NewsListActivity.class);
		awaitSync();

		// The server held two items before the save, so the third row is the new one.
		Store.Row sent = server.store.all("news").get(2);
		assertEquals("Pizza night", sent.texts.get("title"));
		assertEquals("Friday after practice.", sent.texts.get("body"));
		assertEquals("1", sent.get("sendEmail"));
		// newsDate carries more than the day, so only its yyyy-MM-dd prefix is compared.
		assertTrue(sent.get("newsDate"), sent.get("newsDate").startsWith(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime())));
		assertEquals("1", sent.get("photoState1"));
		News mine = new News(null, false);
		assertTrue(pom().findAny(mine, News.DBID, sent.dbid)); // remapped to the server's id
		assertEquals(1, mine.getPhotoCount());

		ViewNewsActivity old = openItem(news, 2); // "Volunteers needed", the oldest
		assertEquals("Volunteers needed", ((TextView) old.findViewById(R.id.news_detail_title)).getText().toString());
		JobsTest.navButton(R.id.extra_nav_button); // edit
		EditNewsActivity edit = await(EditNewsActivity.class);
		edit.findViewById(R.id.news_edit_delete).performClick();
		// Delete asks for confirmation; the positive answer deletes the item and returns to the
		// list.
		JobsTest.answer(DialogInterface.BUTTON_POSITIVE);
		await(NewsListActivity.class);
		awaitSync();
		// After the sync the deleted item, id 702 on the server, is gone there too.
		assertNull(server.store.find("news", 702));
		// Three items minus the deleted one leave two rows.
		assertEquals(2, ((ListView) MainMenu.getTopActivity().findViewById(R.id.news_list_list)).getCount());
	}

	@Test
	public void editingAnItemKeepsItsSendEmailFlag() {
		NewsListActivity news = openNews("morgan", "admin90");
		ViewNewsActivity item = openItem(news, 1); // "Volunteers needed", sendEmail=1 on the server
		JobsTest.navButton(R.id.extra_nav_button); // edit
		EditNewsActivity editor = await(EditNewsActivity.class);
		((TextView) editor.findViewById(R.id.news_edit_create_title)).setText("Volunteers still needed");
		JobsTest.navButton(R.id.extra_nav_button); // save: a sync
		// Saving an item opened from the viewer returns to that same viewer instance.
		idleUntil(() -> MainMenu.getTopActivity() == item);
		awaitSync();

		Store.Row sent = server.store.find("news", 702);
		assertEquals("Volunteers still needed", sent.texts.get("title"));
		// The flag stays 1 although the edit only changed the title.
		assertEquals("1", sent.get("sendEmail"));
	}
}
