/*
 * Runs AdsActivity under Robolectric against a local BannerServer and checks where each launch
 * leads: either to the banner and its store page, or straight on to Unity3dPlayerProxyActivity.
 * Tests that need ads call launch, which starts a server and sets the banner.url property before
 * Launcher.launch builds the activity. The server is kept in a field so the @After hook can stop
 * it. Button index 0 is install and 1 is close, as Launcher.button reads them.
 */
package com.pb.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import banner.BannerServer;

import com.sun.net.httpserver.HttpServer;
import com.sdk.unity.Unity3dPlayerProxyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {
	private HttpServer server;

	private AdsActivity launch(String... apps) throws Exception {
		server = BannerServer.start(0, apps);
		System.setProperty("banner.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/ads/banner.php");
		return Launcher.launch();
	}

	@After
	public void stop() {
		// Tests that never call launch leave server null.
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * getNextStartedActivity takes the earliest queued intent, so the game must be the first
	 * activity started.
	 */
	private static void assertGameOpened(AdsActivity activity) {
		assertTrue(activity.isFinishing());
		assertEquals(Unity3dPlayerProxyActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheGameOpens() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network, the loop in Launcher ends as soon as the activity finishes. The
		// empty content view shows that no ad view was ever added.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AdsActivity activity = Launcher.launch();
		assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		assertGameOpened(activity);
	}

	@Test
	public void theBannerForAnotherAppShowsAndInstallOpensItsStorePage() throws Exception {
		// com.pb.ads is listed first, so if the request sends pac=com.pb.ads, the server skips it
		// and offers com.example.game.
		AdsActivity activity = launch("com.pb.ads", "com.example.game");
		assertTrue(Launcher.button(activity, 0).isShown());
		// A bitmap background on the buttons' parent means the poster was fetched and decoded.
		assertTrue(((View) Launcher.button(activity, 0).getParent()).getBackground() instanceof BitmapDrawable);
		Launcher.button(activity, 0).performClick();
		assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void withoutAStoreAppInstallOpensTheWebPage() throws Exception {
		AdsActivity activity = launch("com.pb.ads", "com.example.game");
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.game"));
		// Only the web intent resolves, and checkActivities(true) makes starting an unresolvable
		// intent throw, so the market intent fails and the click must fall back to the web URL.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Launcher.button(activity, 0).performClick();
		assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void closingTheAdOpensTheGame() throws Exception {
		AdsActivity activity = launch("com.pb.ads", "com.example.game");
		Launcher.button(activity, 1).performClick();
		assertGameOpened(activity);
	}

	@Test
	public void withoutABannerOrItsPosterTheGameOpens() throws Exception {
		// Here the only app equals the asker, so the server answers 404. Next, com.example.missing
		// gets a banner whose poster has no file under stubs/banner/posters.
		assertGameOpened(launch("com.pb.ads"));
		// Stops the first server before relaunching; launch then replaces the field, and @After
		// stops the second one.
		stop();
		assertGameOpened(launch("com.pb.ads", "com.example.missing"));
	}
}
