/*
 * Runs sign-up inside a WebView. onCreate loads the page given by the url extra, and a
 * WebViewClient inspects each navigation. A URL containing result= is parsed by onFinishSignUp; on
 * success it stores the new user, hands it to the controller shared through the static field,
 * starts authentication and closes. An inputname: link opens a nickname dialog, and the OK button
 * loads a return page carrying the nickname; a mailto: link goes to an external app. The static
 * controller must be assigned before launch, or the activity finishes at once.
 */
package com.oblavex.gamesdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.oblavex.gamesdk_lib.UserManager;
import com.oblavex.gamesdk_lib.OblavexController;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SignUpActivity extends Activity {
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private FrameLayout mFrameLayout;
	/**
	 * Must be assigned by the caller before this activity starts; onCreate copies it into
	 * mOblavexController and finishes immediately when it is null.
	 */
	public static OblavexController oblavexController;
	private OblavexController mOblavexController;
	/**
	 * Return target taken from the last inputname: link, read when the dialog's OK button builds
	 * the next URL.
	 */
	private String inputNameReturnPageUrl;
	private boolean bTestMode;

	/** Called when the activity is first created. */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (oblavexController == null) {
			finish();
			return;
		}
		mOblavexController = oblavexController;

		mFrameLayout = new FrameLayout(this);

		mWebView = new WebView(this);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new MyWebViewClient());
		mFrameLayout.addView(mWebView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setBackgroundColor(Color.argb(128, 0, 0, 0));
		// Starts hidden; MyWebViewClient shows it when a page starts loading and hides it when the
		// page finishes.
		mProgressBar.setVisibility(View.INVISIBLE);
		mFrameLayout.addView(mProgressBar, new FrameLayout.LayoutParams(50, 50,
				Gravity.CENTER));

		setContentView(mFrameLayout);

		Intent intent = getIntent();

		String url = intent.getStringExtra("url");
		bTestMode = intent.getBooleanExtra("testmode", false);

		mWebView.loadUrl(url);
		
		// In test mode the activity closes itself after five seconds, whatever the page is doing.
		if(bTestMode){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SignUpActivity.this.finish();
				}
			}, 5000);
		}
	}

	private void onFinishSignUp(String url) {
		String userId = null, terminalId = null, name = null;
		boolean bResultOK = false;

		// Parses the query by hand: it splits the text after the first '?' on '&', then splits
		// each pair at its first '='. Pairs with no '=' or an empty name are dropped. For example,
		// ?result=OK&userId=u1&terminalId=t1&name=n1 sets all four values and marks success.
		int n = url.indexOf('?');
		if (n >= 0) {
			String[] queryParams = url.substring(n + 1).split("&");
			String param, paramName, paramValue;
			for (int i = 0; i < queryParams.length; i++) {
				param = queryParams[i];
				n = param.indexOf('=');
				if (n > 0) {
					paramName = param.substring(0, n);
					paramValue = param.substring(n + 1);
					try {
						// If decoding throws, the raw undecoded value is kept.
						paramValue = URLDecoder.decode(paramValue, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						// ignore
					}
					// 他のパラメータは無視
					if (paramName.equals("result")) {
						// Only the exact text OK counts as success, and a later result pair
						// overrides an earlier one.
						bResultOK = paramValue.equals("OK");
					} else if (paramName.equals("userId")) {
						userId = paramValue;
					} else if (paramName.equals("terminalId")) {
						terminalId = paramValue;
					} else if (paramName.equals("name")) {
						name = paramValue;
					}
				}
			}
		}

		// Success also needs all three identity values, so result=OK without a name pair is
		// treated as a failure.
		if (userId == null || terminalId == null || name == null) {
			bResultOK = false;
		}

		// On failure the activity just closes, and nothing is stored or handed to the controller.
		if (!bResultOK) {
			// Ｆａｉｌ！！
			finish();
			return;
		}

		// 登録成功時処理
		User user = new User(userId, name, terminalId);

		// The user is persisted, then set on the controller, and only then is authentication
		// started, so the controller already holds the new user when authentication begins.
		UserManager userMgr = new UserManager(this);
		userMgr.storeToPreference(user);

		mOblavexController.setCurrentUser(user);
		mOblavexController.doAuthentication();
		finish();
	}

	/**
	 * Builds the nickname dialog for any id; it is shown via showDialog(0) when an inputname: link
	 * is followed.
	 */
	protected Dialog onCreateDialog(int id) {
		final EditText editView = new EditText(this);
		editView.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		editView.setSingleLine();

		return new AlertDialog.Builder(this)
				.setTitle("ニックネームを入力してください。")
				.setCancelable(false)
				.setView(editView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The entered nickname is percent-encoded and appended as the name query
						// parameter.
						String name = Uri.encode(editView.getText().toString());
						String url;
						// A colon means the target is an absolute URL, which is used as it stands.
						if (inputNameReturnPageUrl.indexOf(':') >= 0) {
							url = inputNameReturnPageUrl + "?name="
									+ name;
						} else {
							String loadedUrl = mWebView.getUrl();
							if (inputNameReturnPageUrl.startsWith("/")) {
								int slashIndex = loadedUrl.indexOf("/",
										loadedUrl.indexOf("//") + 2);
								url = loadedUrl.substring(0, slashIndex)
										+ inputNameReturnPageUrl + "?name="
										+ name;
							} else {
								int slashIndex = loadedUrl.lastIndexOf('/');
								url = loadedUrl.substring(0, slashIndex + 1)
										+ inputNameReturnPageUrl + "?name="
										+ name;
							}
						}
						mWebView.loadUrl(url);
					}
				})
				.setNegativeButton("キャンセル",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
	}

	// Implement backward action and exit action when BACK key pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history and only closes the activity when no page is left
		// to go back to.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				finish();
			}
			return true; // the BACK key is consumed here
		}

		return super.onKeyDown(keyCode, event);
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * Besides hiding the spinner, this treats a finished page whose URL contains result=
		 * anywhere as the end of sign-up, just as shouldOverrideUrlLoading does for navigations.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			mProgressBar.setVisibility(View.INVISIBLE);

			// result=があったらFinish
			if (url.indexOf("result=") >= 0) {
				onFinishSignUp(url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the URLs handled here itself.
			if (url.indexOf("result=") >= 0) {
				onFinishSignUp(url);
				return true;
			} else if (url.startsWith("mailto:")) {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// メールアプリが無い場合は何もしない
				}
				return true;
			} else if (url.startsWith("inputname:")) {
				// Drops the 10-character inputname: prefix, leaving the return target.
				inputNameReturnPageUrl = url.substring(10);
				showDialog(0);
				return true;
			}
			// Any other URL loads in the WebView as usual.
			return false;
		}
	}
}
