package com.quarara.tablebuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.DisplayMetrics;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class tablebuildTest {
	private tablebuild activity;
	private WebView webView;
	private tablebuild.WebAppInterface android;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(tablebuild.class).setup().get();
		webView = activity.findViewById(R.id.webview);
		android = bridge(activity);
	}

	private static tablebuild.WebAppInterface bridge(tablebuild a) {
		WebView view = a.findViewById(R.id.webview);
		return (tablebuild.WebAppInterface) shadowOf(view).getJavascriptInterface("Android");
	}

	@Test
	public void starts_on_main_page_with_bridge() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertEquals("file:///android_asset/tablebuild_3.html", shadowOf(webView).getLastLoadedUrl());
		DisplayMetrics m = activity.getResources().getDisplayMetrics();
		assertEquals(String.valueOf(Math.ceil(m.widthPixels / m.density - 15)), android.get_width());
		assertEquals(String.valueOf(Math.ceil(m.heightPixels / m.density - 60)), android.get_height());
	}
}
