/*
 * Shows a full-screen withdrawal confirmation with yes and no buttons. On yes, it sends a withdraw
 * command through a command sender built from the controller's endpoint, key, ids, version and
 * current user. While the command runs, a spinner the user cannot cancel is shown. The
 * ResultListener callback dismisses it, clears all controller data on success and, unless the
 * activity is already finishing, shows a result dialog whose OK button closes the screen. The
 * static controller must be assigned before launch; test mode can force the result and closes the
 * screen after nine seconds.
 */
package com.oblavex.gamesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavex.gamesdk_lib.BasicCommandSender;
import com.oblavex.gamesdk_lib.OblavexController;
import com.oblavex.gamesdk_lib.WithdrawCommand;

public class WithdrawActivity extends Activity implements View.OnClickListener {

	/**
	 * Must be assigned before launch; onCreate finishes at once when it is null.
	 */
	public static OblavexController oblavexController;

	private boolean bTestMode;
	/**
	 * Read only when bTestMode is true, and then it decides the reported outcome: true forces
	 * SUCCEEDED and false forces OTHER.
	 */
	private boolean bTestModeResult;
	
	private OblavexController mOblavexController;
	/**
	 * Reset to null before each send and set from the listener callback.
	 */
	private ResultListener.Result mResult;
	private ProgressDialog mProgressDialog;

	/**
	 * View ids that onClick uses to tell the two buttons apart.
	 */
	static final int BTN_YES_ID = 10;
	static final int BTN_NO_ID = 11;
	/**
	 * Multiplied onto each button's default background through a color filter.
	 */
	static final int BTN_BK_COLOR = Color.rgb(153, 138, 121);
	static final int BTN_TX_COLOR = Color.WHITE;
	static final boolean DEBUG_FLG = false;
	static final String LOG_TAG = "WithdrawActivity";

	// ------------------------------------------------------------------------
	// Methods

	/**
	 * Activity's onCreate().
	 * @param icicle  (Instance Status)
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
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
		// Runs after requestWindowFeature above, because Android requires window features to be
		// requested before the content view is set.
		setContentView(rl);

		// 中央揃えになっているレイアウト：ll
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(20, 20, 20, 20);
		ll.setBackgroundColor(Color.rgb(86, 25, 47));
		ll.setId(1);
		RelativeLayout.LayoutParams rp0 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		rp0.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
		rl.addView(ll, rp0);

		// 内側のレイアウト：ll2
		LinearLayout ll2 = new LinearLayout(this);
		ll2.setOrientation(LinearLayout.VERTICAL);

		ll2.setBackgroundColor(Color.rgb(236, 223, 217));
		ll.addView(ll2, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// TV1
		TextView tv1 = new TextView(this);
		tv1.setText("番 付 退 会 処 理");
		tv1.setTextColor(Color.BLACK);
		tv1.setTextSize(23);
		tv1.setPadding(50, 20, 50, 10);
		ll2.addView(tv1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// TV2
		TextView tv2 = new TextView(this);
		tv2.setText("本当に番付を退会しますか？");
		tv2.setTextColor(Color.BLACK);
		tv2.setTextSize(11);
		tv2.setPadding(70, 10, 50, 30);
		ll2.addView(tv2, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// LL３
		LinearLayout ll3 = new LinearLayout(this);
		ll3.setOrientation(LinearLayout.VERTICAL);
		ll3.setPadding(0, 0, 0, 0);
		ll3.setBackgroundColor(Color.TRANSPARENT);
		// FILL_PARENT lets the button column span the inner box, so both buttons take its full
		// width.
		ll2.addView(ll3, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Ｂｕｔｔｏｎ０１
		Button btn0 = new Button(this);
		btn0.setText("は  い");
		btn0.setTextColor(BTN_TX_COLOR);
		btn0.setId(BTN_YES_ID);
		btn0.setOnClickListener(this);
		// MULTIPLY tints the button's existing background rather than replacing it, so the default
		// button shape is kept.
		btn0.getBackground().setColorFilter(BTN_BK_COLOR,
				PorterDuff.Mode.MULTIPLY);
		ll3.addView(btn0, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Ｂｕｔｔｏｎ０２
		Button btn1 = new Button(this);
		btn1.setText("いいえ");
		btn1.setTextColor(BTN_TX_COLOR);
		btn1.setId(BTN_NO_ID);
		btn1.setOnClickListener(this);
		btn1.getBackground().setColorFilter(BTN_BK_COLOR,
				PorterDuff.Mode.MULTIPLY);
		ll3.addView(btn1, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		Intent intent = getIntent();

		bTestMode = intent.getBooleanExtra("testmode", false);
		bTestModeResult = intent.getBooleanExtra("testmoderesult", false);

		
		// In test mode the screen closes after nine seconds even while a result is pending;
		// onFinishProcess then skips its dialog because isFinishing() returns true.
		if(bTestMode){
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					WithdrawActivity.this.finish();
				}
			}, 9000);
		}
	}

	/**
	 * OnClickListener's onClick()
	 * @param view   ( Target of click )
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case BTN_YES_ID:
			ResultListener listener = new ResultListener() {

				@Override
				public void onFinishProcess(Result result) {
					mResult = result;
					mProgressDialog.dismiss();
					
					// Test mode discards the real result and substitutes the forced one before the
					// result is used.
					if(bTestMode){
						if(bTestModeResult){
							mResult = Result.SUCCEEDED;
						} else {
							mResult = Result.OTHER;
						}
					}
					
					// Data is cleared before the isFinishing check, so a successful withdrawal
					// still clears it when the screen has already closed.
					if (mResult == Result.SUCCEEDED) {
						mOblavexController.clearAllData();
					}
					// 画面が既に閉じられていれば結果のダイアログは出さない
					if (isFinishing()) {
						return;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WithdrawActivity.this);
					builder.setTitle("番 付 退 会 処 理");
					// Every result other than SUCCEEDED, including OTHER, gets the error message.
					if (mResult == Result.SUCCEEDED) {
						builder.setMessage("退会処理が完了しました。");
					} else {
						builder.setMessage("退会処理を実行しましたがエラーが発生しました。");
					}
					builder.setCancelable(false);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			};
			// The spinner is shown before the command is sent, and only the callback dismisses it.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("退会処理中...");
			mProgressDialog.show();
			mResult = null;
			WithdrawCommand command = new WithdrawCommand(listener);
			// A new sender is built on each click from the controller's current settings and user.
			BasicCommandSender basicCommandSender = new BasicCommandSender(
					mOblavexController.getCommandEntryPoint(),
					mOblavexController.getApiKey(),
					mOblavexController.getDeveloperId(),
					mOblavexController.getAppId(),
					mOblavexController.getAppVersion(),
					mOblavexController.getCurrentUser());
			basicCommandSender.addCommand(command);
			basicCommandSender.sendCommands();
			break;
		// No closes the screen without sending anything.
		case BTN_NO_ID:
			finish();
			break;

		}
	}

	/**
	 * Called when the device's configuration changed.
	 * @param newConfig  (New device's configuration data)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only passes the change to the superclass; no layout is rebuilt here.
		super.onConfigurationChanged(newConfig);
	}
}
