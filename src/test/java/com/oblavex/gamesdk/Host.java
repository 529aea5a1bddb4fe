package com.oblavex.gamesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric as the game's Android host: waits for the SDK's answers on the main looper, opens
 * the activities that the SDK starts, and does the part of SignUpActivity's WebView that
 * Robolectric's WebView leaves out.
 */
public class Host {

	/** Idles the main looper until done, within ten seconds. */
	public static void await(BooleanSupplier done) {
		// The ten-second limit makes a missing answer fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer within 10 seconds");
			}
			// Runs the tasks posted to the main looper; the sleep gives the network threads time
			// between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the activity that the game's screen was last asked to start. */
	public static <T extends Activity> T nextStarted(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so each call checks the next
		// start in order.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Loads each URL that the sign-up page was told to load, hands each redirect to its
	 * WebViewClient and types the nickname into the SDK's dialog, until the page closes.
	 */
	public static void browseSignUp(SignUpActivity page, String nickname) throws Exception {
		WebView webView = find(page.getWindow().getDecorView(), WebView.class).get(0);
		ShadowWebView shadow = shadowOf(webView);
		String loaded = null;
		// The loop ends when the page finishes or when handling the last redirect loaded no new
		// URL.
		while (!page.isFinishing() && !shadow.getLastLoadedUrl().equals(loaded)) {
			loaded = shadow.getLastLoadedUrl();
			URI uri = URI.create(loaded);
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
			// Redirects are not followed here, so each Location reaches the WebViewClient the way
			// a WebView would hand it over.
			connection.setInstanceFollowRedirects(false);
			// Location may be relative, so it is resolved against the URL just loaded.
			String target = uri.resolve(connection.getHeaderField("Location")).toString();
			shadow.getWebViewClient().shouldOverrideUrlLoading(webView, target);
			// An inputname: target makes the SDK open a nickname dialog instead of loading a page.
			if (target.startsWith("inputname:")) {
				AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
				find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(nickname);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				// Idling runs the click's posted work, which loads the next URL, before the loop
				// checks again.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** The texts of the ranking screen's rows: rank, name and score. */
	public static List<String> rankingRows(Activity screen) {
		List<String> rows = new ArrayList<String>();
		for (ViewGroup row : find(screen.getWindow().getDecorView(), ViewGroup.class)) {
			// Rows are matched by simple class name, so a renamed RankView yields no rows.
			if (row.getClass().getSimpleName().equals("RankView")) {
				// Children 0 to 2 are read as rank, name and score TextViews.
				rows.add(text(row, 0) + " " + text(row, 1) + " " + text(row, 2));
			}
		}
		return rows;
	}

	private static CharSequence text(ViewGroup row, int i) {
		return ((TextView) row.getChildAt(i)).getText();
	}

	/** The views of the type under root, in layout order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// The search is depth-first with each parent before its children, so index 0 is the
		// outermost match.
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}
}
