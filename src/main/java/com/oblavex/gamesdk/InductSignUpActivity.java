/*
 * Shows a full-screen prompt that asks a player with no registration to sign up, offering three
 * buttons. The controller is handed over through the static oblavexController field before the
 * activity starts. Without it, onCreate finishes at once. Sign up calls the controller's signUp.
 * Never again writes OblavexController.DIALOG_NOT_SHOW into the SDK's preference file, which
 * SignUpTest shows stops later prompts. Every click then closes the screen.
 */
package com.oblavex.gamesdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavex.gamesdk_lib.OblavexController;

/**
 * ユーザ未登録時に番付への登録を促す画面。
 * 登録する／あとで／今後表示しない の3択。
 */
public class InductSignUpActivity extends Activity implements View.OnClickListener {

	/**
	 * Set by whoever starts this activity. onCreate copies it into mOblavexController, so later
	 * clicks use the controller that was present at creation.
	 */
	public static OblavexController oblavexController;

	private OblavexController mOblavexController;

	/**
	 * These ids are given to the buttons with setId, and onClick switches on them. The tests also
	 * find and click the buttons by these ids.
	 */
	static final int BTN_SIGNUP_ID = 10;
	static final int BTN_LATER_ID = 11;
	static final int BTN_NEVER_ID = 12;
	/**
	 * Multiplied into each button's default background in addButton, so it tints that background
	 * rather than replacing it.
	 */
	static final int BTN_BK_COLOR = Color.rgb(153, 138, 121);
	static final int BTN_TX_COLOR = Color.WHITE;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// With no controller, the screen closes before any window or layout is built, and no
		// button can call signUp on null.
		if (oblavexController == null) {
			finish();
			return;
		}
		mOblavexController = oblavexController;

		// タイトルを非表示にする
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// ステータスバーを消す
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		RelativeLayout rl = new RelativeLayout(this);
		rl.setBackgroundColor(Color.rgb(155, 155, 155));
		// requestWindowFeature runs before setContentView because Android requires window features
		// to be requested before content is set.
		setContentView(rl);

		// 中央揃えになっているレイアウト：ll
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// The 20-pixel padding leaves a band of ll's dark background around ll2's light one, which
		// reads as a frame.
		ll.setPadding(20, 20, 20, 20);
		ll.setBackgroundColor(Color.rgb(86, 25, 47));
		RelativeLayout.LayoutParams rp0 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centres the wrap-content box in the grey full-screen RelativeLayout.
		rp0.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		rl.addView(ll, rp0);

		// 内側のレイアウト：ll2
		LinearLayout ll2 = new LinearLayout(this);
		ll2.setOrientation(LinearLayout.VERTICAL);
		ll2.setBackgroundColor(Color.rgb(236, 223, 217));
		ll.addView(ll2, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv1 = new TextView(this);
		tv1.setText("番 付 登 録");
		tv1.setTextColor(Color.BLACK);
		tv1.setTextSize(23);
		tv1.setPadding(50, 20, 50, 10);
		ll2.addView(tv1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView tv2 = new TextView(this);
		tv2.setText("番付に登録して、ランキングに参加しませんか？");
		tv2.setTextColor(Color.BLACK);
		tv2.setTextSize(11);
		tv2.setPadding(50, 10, 50, 30);
		ll2.addView(tv2, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// The buttons stack below the two texts in this order. Each is as wide as ll2.
		addButton(ll2, "登録する", BTN_SIGNUP_ID);
		addButton(ll2, "あとで", BTN_LATER_ID);
		addButton(ll2, "今後表示しない", BTN_NEVER_ID);
	}

	private void addButton(LinearLayout parent, String text, int id) {
		Button btn = new Button(this);
		btn.setText(text);
		btn.setTextColor(BTN_TX_COLOR);
		btn.setId(id);
		btn.setOnClickListener(this);
		btn.getBackground().setColorFilter(BTN_BK_COLOR, PorterDuff.Mode.MULTIPLY);
		parent.addView(btn, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onClick(View view) {
		// BTN_LATER_ID has no case, so it only closes the screen, and the prompt can appear at the
		// next doAuthentication.
		switch (view.getId()) {
		case BTN_SIGNUP_ID:
			mOblavexController.signUp();
			break;
		case BTN_NEVER_ID:
			// 以後、登録を促す画面を出さない
			SharedPreferences prefs = getSharedPreferences(OblavexController.PREF_FILE_NAME, MODE_PRIVATE);
			// commit writes synchronously, so the flag is stored before finish runs.
			prefs.edit().putInt(OblavexController.PREF_ITEM_NAME, OblavexController.DIALOG_NOT_SHOW).commit();
			break;
		}
		// Every button ends here. After sign up the prompt closes while the controller goes on to
		// open SignUpActivity, as SignUpTest checks.
		finish();
	}
}
