// Starts the app as its Android host would (Robolectric stands in for the host) and prints what it shows.
// Run: mvn test -Dtest=Launcher -Dbanner.url=http://127.0.0.1:PORT/ads/banner.php
package com.pb.ads;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	// Launches AdsActivity and runs its main looper until the ad is up or the app has moved on.
	static AdsActivity launch() throws InterruptedException {
		// setup() takes the activity through create, start and resume, as a launcher tap would.
		AdsActivity activity = Robolectric.buildActivity(AdsActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Polls at most 300 times at 50 ms, about 15 seconds. Sleeping lets other threads
		// progress, and idleMainLooper runs what they posted to the main thread. isFinishing is
		// tested first, so button is only read while the activity is still open.
		for (int i = 0; i < 300 && !activity.isFinishing() && !button(activity, 0).isShown(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	// 0: the install button, 1: the close button
	static Button button(AdsActivity activity, int index) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Takes the first child of the content frame as the ad view, with install and close as its
		// first two children. It throws if no view has been added.
		return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
	}

	@Test
	public void run() throws InterruptedException {
		AdsActivity activity = launch();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// A started intent means the app has already moved on, so there is no ad view to print.
		if (next != null) {
			System.out.println("Started next: " + next.getComponent().getClassName());
			return;
		}
		for (int i = 0; i < 2; i++) {
			Button button = button(activity, i);
			System.out.println("Button \"" + button.getText() + "\": " + (button.isShown() ? "shown" : "hidden"));
		}
		// The poster is set as the background of the view holding the buttons, so a bitmap there
		// means it loaded.
		Drawable background = ((ViewGroup) button(activity, 0).getParent()).getBackground();
		System.out.println("Background: " + (background instanceof BitmapDrawable ? "poster" : "plain white"));
	}
}
