/*
 * Robolectric tests drive the tablebuild activity through the bridge object it registers on its
 * WebView under the name "Android". They call the bridge the way page script would, then check the
 * strings it returns along with files, preferences, dialogs, toasts and loaded URLs. start builds
 * a fresh activity and fetches the bridge before each test. make_table seeds table p, which
 * several tests query. Menu, key and finish behaviour are tested by calling the activity's
 * callbacks directly.
 */
package com.quarara.tablebuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class tablebuildTest {
	/**
	 * Reassigned by start before each test, so every test begins with its own activity, WebView
	 * and bridge.
	 */
	private tablebuild activity;
	private WebView webView;
	private tablebuild.WebAppInterface android;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(tablebuild.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		android = bridge(activity);
	}

	/**
	 * Reads the object registered under "Android" from the WebView shadow; the cast fails if the
	 * activity registered some other type there.
	 */
	private static tablebuild.WebAppInterface bridge(tablebuild a) {
		WebView view = a.findViewById(R.id.webview);
		return (tablebuild.WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
	}

	/**
	 * Creates p with the rows (1,'a') and (2,'b'), checking that each statement answers "Action
	 * Done"; later expected strings rely on exactly these two rows.
	 */
	private void make_table() {
		assertEquals("Action Done", android.perform_action("create table p (id integer, name text)"));
		assertEquals("Action Done", android.perform_action("insert into p values (1, 'a')"));
		assertEquals("Action Done", android.perform_action("insert into p values (2, 'b')"));
	}

	@Test
	public void starts_on_main_page_with_bridge() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/tablebuild_3.html", shadowOf(webView).getLastLoadedUrl());
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		// The width is expected to be the screen width in dp minus 15, rounded up and sent as a
		// double's text; e.g. 320 px at density 1.0 gives ceil(305.0), so "305.0". The height
		// works the same way but subtracts 60.
		assertEquals(String.valueOf(Math.ceil(m.widthPixels / m.density - 15)), android.get_width());
		assertEquals(String.valueOf(Math.ceil(m.heightPixels / m.density - 60)), android.get_height());
	}

	@Test
	public void select_answers_header_then_rows_last_first() {
		make_table();
		// Each value is followed by ":::" and each row ends with "///", with the column names
		// first. Rows come back in reverse of the query's order, so "order by id" yields row 2
		// before row 1.
		assertEquals("id:::name:::///2:::b:::///1:::a:::///", android.perform_action("select id, name from p order by id"));
		assertEquals("Error in query", android.perform_action("select * from missing"));
	}

	@Test
	public void each_statement_closes_the_previous_database() throws Exception {
		// table_helper is private, so it is read by reflection. The database it hands out after
		// make_table must be closed by the next statement.
		Field helper = tablebuild.class.getDeclaredField("table_helper");
		helper.setAccessible(true);
		make_table();
		SQLiteDatabase previous = ((table_db_helper) helper.get(activity)).getWritableDatabase();
		android.perform_action("select id from p");
		assertFalse(previous.isOpen());
	}

	@Test
	public void statements_change_what_select_sees() {
		make_table();
		assertEquals("Action Done", android.perform_action("update p set name = 'c' where id = 2"));
		assertEquals("Action Done", android.perform_action("delete from p where id = 1"));
		assertEquals("name:::///c:::///", android.perform_action("select name from p"));
		assertEquals("Action Done", android.perform_action("drop table p"));
		assertEquals("Error in query", android.perform_action("select name from p"));
		// The invalid keyword "creat" shows that non-select statements fail with a different
		// message than failed selects.
		assertEquals("Error in action execution", android.perform_action("creat table q (id integer)"));
	}

	@Test
	public void tables_are_listed_and_cancel_changes_nothing() {
		android.perform_action("create table t1 (id integer)");
		// "list all tables" answers in the same format, with the single column tbl_name. "cancel
		// task" answers "Action Done" and leaves the table list as it was.
		assertEquals("tbl_name:::///t1:::///", android.perform_action("list all tables"));
		assertTrue(android.check_table_exist("t1").contains("///t1:::///"));
		assertEquals("Action Done", android.perform_action("cancel task"));
		assertEquals("tbl_name:::///t1:::///", android.perform_action("list all tables"));
	}

	@Test
	public void export_writes_and_replaces_file_in_documents() throws Exception {
		make_table();
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "r.txt");
		// A trailing " and export to file 'name'" writes the select's result to the public
		// Documents folder. Each value is followed by "/" and each row ends in "\n", in the same
		// reversed row order. The second export replaces the file rather than appending to it.
		assertEquals("Export OK", android.perform_action("select id, name from p order by id and export to file 'r.txt'"));
		assertEquals("id/name/\n2/b/\n1/a/\n", new String(Files.readAllBytes(file.toPath())));
		assertEquals("Export OK", android.perform_action("select name from p where id = 1 and export to file 'r.txt'"));
		assertEquals("name/\na/\n", new String(Files.readAllBytes(file.toPath())));
		// A name containing ".." or an empty name returns this message and raises an "Error in
		// save" toast. A failing query returns "Error in query" and leaves the earlier file
		// untouched.
		assertEquals("save error: invalid file name", android.perform_action("select id from p and export to file '../x.txt'"));
		assertEquals("Error in save", ShadowToast.getTextOfLatestToast());
		assertEquals("save error: invalid file name", android.perform_action("select id from p and export to file "));
		assertEquals("Error in query", android.perform_action("select * from missing and export to file 'r.txt'"));
		assertEquals("name/\na/\n", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void preferences_keep_values() {
		// save_to_prefs stores under the key "xml_tree"; a key never saved reads back as "0000".
		assertEquals("Save OK", android.save_to_prefs("<tree/>"));
		assertEquals("<tree/>", android.load_from_prefs("xml_tree"));
		assertEquals("Save OK", android.save_to_prefs_with_name("k", "v"));
		assertEquals("v", android.load_from_prefs("k"));
		assertEquals("0000", android.load_from_prefs("never"));
	}

	/**
	 * Checks that the latest dialog has the title "Alert", the given message and a neutral "Close"
	 * button.
	 */
	private void assert_alert(String msg) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert", shadowOf(dialog).getTitle());
		assertEquals(msg, shadowOf(dialog).getMessage());
		assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
	}

	@Test
	public void dialogs_and_toasts_show_text() {
		android.show_dialog("from page");
		assert_alert("from page");
		activity.show_dialog("from app");
		assert_alert("from app");
		android.show_toast("page toast");
		assertEquals("page toast", ShadowToast.getTextOfLatestToast());
		activity.show_toast("app toast");
		assertEquals("app toast", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void quit_end_and_menu_quit_finish() {
		android.quit_the_app();
		assertTrue(activity.isFinishing());
		// A new activity is built for each finishing path because the earlier one is already
		// finishing.
		tablebuild other = Robolectric.buildActivity(tablebuild.class).setup().get();
		bridge(other).end();
		assertTrue(other.isFinishing());
		tablebuild third = Robolectric.buildActivity(tablebuild.class).setup().get();
		Menu menu = new RoboMenu(third);
		third.onCreateOptionsMenu(menu);
		third.onOptionsItemSelected(menu.findItem(tablebuild.MENU_QUIT));
		assertTrue(third.isFinishing());
	}

	@Test
	public void menu_restart_and_help_load_pages_in_assets() throws Exception {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(tablebuild.MENU_HELP));
		assertEquals("file:///android_asset/tablebuild_help.html", shadowOf(webView).getLastLoadedUrl());
		activity.onOptionsItemSelected(menu.findItem(tablebuild.MENU_RESTART));
		assertEquals("file:///android_asset/tablebuild_3.html", shadowOf(webView).getLastLoadedUrl());
		// Opening each asset makes the test fail if either page is not packaged, since open throws
		// when the file is absent.
		activity.getAssets().open("tablebuild_3.html").close();
		activity.getAssets().open("tablebuild_help.html").close();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void back_goes_back_in_page_history_only() {
		// Back calls goBack only while canGoBack is true, so the count stays at 1 after the second
		// press.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(webView).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void export_table_calls_page_function() {
		// The argument is placed verbatim inside the back_export_table call in a javascript: URL,
		// so callers must pass a quoted script literal.
		activity.export_table("'done'");
		assertEquals("javascript:back_export_table('done')", shadowOf(webView).getLastLoadedUrl());
	}
}
