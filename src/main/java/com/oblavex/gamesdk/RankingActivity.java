/*
 * Builds a ranking screen in code: a title bar, a scrollable list of ranks, a fixed row for the
 * current user and an OK button. onCreate reads the server connection and ranking parameters from
 * the launching Intent, then creates a CommTask that shows a spinner and sends two requests, one
 * for the current user's rank and one for the ranking table. Each listener callback stores its
 * result and sets a bit in a shared flag. Only when both bits are set and the spinner is still
 * showing does onFinishComm dismiss it and fill the rows. In test mode, both senders are replaced
 * by delayed fake results and the activity closes itself after five seconds.
 */
package com.oblavex.gamesdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavex.gamesdk.Oblavex.CollectionType;
import com.oblavex.gamesdk.Oblavex.TermType;
import com.oblavex.gamesdk_lib.BasicCommandSender;
import com.oblavex.gamesdk_lib.CachedRank;
import com.oblavex.gamesdk_lib.GetRankCommand;
import com.oblavex.gamesdk_lib.GetRankingTableCommand;
import com.oblavex.gamesdk_lib.Ranking;

import java.util.ArrayList;
import java.util.List;

public class RankingActivity extends Activity implements View.OnClickListener {
	/**
	 * View id given to the OK button so onClick can pick it out in its switch.
	 */
	static final int BTN_OK_ID = 10;

	private String commandEntryPoint;
	private String apiKey;
	private String developerId;
	private int appId;
	private int appVersion;

	private TermType termType;
	private int termInfo;
	private CollectionType collectionType;

	private LinearLayout mLinearLayoutRanking;
	private RankView mRankViewThisUser;

	private User mCurrentUser;

	private boolean bTestMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout lvParent = new LinearLayout(this);
		lvParent.setOrientation(LinearLayout.VERTICAL);

		setContentView(lvParent);

		// タイトルバー
		TextView tvTitle = new TextView(this);
		tvTitle.setText(getTitle());
		tvTitle.setTextColor(Color.BLACK);
		tvTitle.setBackgroundColor(Color.rgb(0x8b, 0x75, 0x00));
		tvTitle.setTextSize(16);
		tvTitle.setPadding(30, 20, 30, 20);
		tvTitle.setGravity(Gravity.CENTER);

		// 幅の設定
		float density = getResources().getDisplayMetrics().density;
		int dpValue = 250;
		// Converts dp to pixels and rounds to the nearest pixel before the int cast truncates,
		// e.g. 250 dp at density 2.0 gives 500.5, which becomes 500 px.
		int titleWidth = (int) (dpValue * density + 0.5f);
		tvTitle.setWidth(titleWidth);

		lvParent.addView(tvTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// スクロール
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.rgb(0x56, 0x19, 0x2f));
		scroll.setPadding(5, 5, 5, 5);

		LinearLayout.LayoutParams lvpScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// The scroll view is the only weighted child, so it takes the height left over and the
		// user row and OK button below it stay on screen.
		lvpScroll.weight = 1;

		scroll.setLayoutParams(lvpScroll);

		lvParent.addView(scroll);

		mLinearLayoutRanking = new LinearLayout(this);
		mLinearLayoutRanking.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(mLinearLayoutRanking);

		// 自分のランキング
		LinearLayout llThisUser = new LinearLayout(this);
		llThisUser.setOrientation(LinearLayout.VERTICAL);
		llThisUser.setBackgroundColor(Color.rgb(0x56, 0x19, 0x2f));
		llThisUser.setPadding(5, 5, 5, 5);
		lvParent.addView(llThisUser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		mRankViewThisUser = new RankView(this);
		mRankViewThisUser.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		llThisUser.addView(mRankViewThisUser);

		// 下部
		LinearLayout llBottom = new LinearLayout(this);
		llBottom.setOrientation(LinearLayout.VERTICAL);
		llBottom.setBackgroundColor(Color.rgb(0x56, 0x19, 0x2f));
		llBottom.setPadding(5, 5, 5, 5);
		lvParent.addView(llBottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		Button btnOK = new Button(this);
		btnOK.setText("OK");
		btnOK.setTextColor(Color.WHITE);
		btnOK.setId(BTN_OK_ID);
		btnOK.setOnClickListener(this);
		// MULTIPLY tints the button's default background drawable toward this brown without
		// replacing it.
		btnOK.getBackground().setColorFilter(Color.rgb(153, 138, 121), PorterDuff.Mode.MULTIPLY);

		llBottom.addView(btnOK, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// アクティビティ開始要求Intentの解析
		Intent intent = getIntent();

		// Missing string extras come back as null; missing int extras fall back to 0, so appId and
		// appVersion are 0 when not supplied.
		commandEntryPoint = intent.getStringExtra("commandEntryPoint");
		apiKey = intent.getStringExtra("apiKey");
		developerId = intent.getStringExtra("developerId");
		appId = intent.getIntExtra("appId", 0);
		appVersion = intent.getIntExtra("appVersion", 0);

		int rankingId = intent.getIntExtra("rankingId", 0);
		// The settings travel as a Serializable extra, which is why RankingSettings implements
		// Serializable.
		RankingSettings rankingSettings = (RankingSettings) intent.getSerializableExtra("rankingSettings");

		termType = (TermType) intent.getSerializableExtra("termType");
		termInfo = intent.getIntExtra("termInfo", 0);
		collectionType = (CollectionType) intent.getSerializableExtra("collectionType");

		mCurrentUser = (User) intent.getSerializableExtra("user");

		bTestMode = intent.getBooleanExtra("testmode", false);

		// Test mode closes the screen on its own 5000 ms after creation, whatever the state of the
		// requests.
		if (bTestMode) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					finish();
				}
			}, 5000);
		}

		Ranking ranking = new Ranking(this, rankingId, rankingSettings);
		// The task is not stored in a field; its constructor shows the spinner and sends both
		// requests at once.
		new CommTask(ranking, termType, termInfo, collectionType);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Only the OK button is registered with this listener, and it closes the activity.
		case BTN_OK_ID:
			finish();
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sends both requests and gathers their results; it keeps its own copies of the term and
	 * collection values passed in from the activity.
	 */
	private class CommTask implements RequestRankListener, RequestRankingDataListener {
		private Ranking mRanking;

		// 各コマンドに共通の項目
		private TermType termType;
		private int termInfo;
		private CollectionType collectionType;

		// リクエスト結果
		private int rank;
		private Score score;
		private List<RankingListElement> mRankingList;
		private int otherUserNum;

		// リクエスト結果コード
		private RequestRankListener.Result mRankResultCode;
		private RequestRankingDataListener.Result mRankingDataResultCode;

		/**
		 * Bit 1 is set when the ranking table arrives and bit 2 when the user's own rank arrives,
		 * so a value of 3 means both are done.
		 */
		private int commFinishFlag = 0; // ビットフラグ

		private ProgressDialog mProgressDialog;

		private CommTask(Ranking ranking, TermType tt, int ti, CollectionType ct) {
			mRanking = ranking;

			termType = tt;
			termInfo = ti;
			collectionType = ct;

			mProgressDialog = new ProgressDialog(RankingActivity.this);

			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancelling the spinner finishes the activity, and because onFinishComm checks
			// isShowing, results that arrive after a cancel draw nothing.
			mProgressDialog.setCancelable(true);
			mProgressDialog.setMessage("ランキング準備中...");
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			mProgressDialog.show();

			// The two requests go out through separate senders, so their answers may come back in
			// either order; the bit flag copes with that.
			requestRankOfCurrentUser();
			requestRankingData();
		}

		private void requestRankingData() {
			final GetRankingTableCommand com = new GetRankingTableCommand(mRanking, termType, termInfo,
					collectionType, this);

			BasicCommandSender sender;

			// The test sender reports, after 1000 ms, a three-entry table with otherUserNum 0
			// instead of contacting the server.
			if (bTestMode) {
				sender = new BasicCommandSender(commandEntryPoint, apiKey, developerId, appId, appVersion, mCurrentUser) {
					@Override
					public void sendCommands() {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								List<RankingListElement> list = new ArrayList<RankingListElement>(5);
								list.add(new RankingListElement("いちばん", 1, new ScoreLong(50000)));
								list.add(new RankingListElement("にばん", 2, new ScoreLong(40000)));
								list.add(new RankingListElement("さんばん", 3, new ScoreLong(30000)));
								CommTask.this.onFinishProcess(RequestRankingDataListener.Result.SUCCEEDED, list, 0);
							}
						}, 1000);
					}
				};
			} else {
				sender = new BasicCommandSender(commandEntryPoint, apiKey, developerId, appId, appVersion, mCurrentUser);
			}

			sender.addCommand(com);
			sender.sendCommands();
		}

		private void requestRankOfCurrentUser() {
			final GetRankCommand com = new GetRankCommand(mRanking, termType, termInfo, collectionType, this);

			BasicCommandSender sender;

			// The test sender reports, after 50 ms, rank 50 with a ScoreLong of 999.
			if (bTestMode) {
				sender = new BasicCommandSender(commandEntryPoint, apiKey, developerId, appId, appVersion, mCurrentUser) {
					@Override
					public void sendCommands() {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								CommTask.this.onFinishProcess(RequestRankListener.Result.SUCCEEDED, 50,
										new ScoreLong(999));
							}
						}, 50);
					}
				};
			} else {
				sender = new BasicCommandSender(commandEntryPoint, apiKey, developerId, appId, appVersion, mCurrentUser);
			}

			sender.addCommand(com);
			sender.sendCommands();
		}

		public void onFinishProcess(RequestRankingDataListener.Result result, List<RankingListElement> rankingList,
				int otherUserNum) {
			mRankingDataResultCode = result;
			mRankingList = rankingList;
			this.otherUserNum = otherUserNum;

			// Marks the table as received; OR keeps any bit the rank callback has already set.
			commFinishFlag |= 1;
			onFinishComm();
		}

		public void onFinishProcess(RequestRankListener.Result resultCode, int rank, Score score) {
			mRankResultCode = resultCode;
			this.rank = rank;
			this.score = score;

			// Marks the own rank as received.
			commFinishFlag |= 2;
			onFinishComm();
		}

		private void onFinishComm() {
			// Returns until both callbacks have run, e.g. after only the table callback the flag
			// is 1 and nothing is drawn.
			if (commFinishFlag != 3)
				return;

			// A dismissed or cancelled spinner means the results were already shown or the user
			// left, so the rows are not added a second time.
			if (!mProgressDialog.isShowing())
				return;

			mProgressDialog.dismiss();

			// A failed table request only shows a toast; any list that came back is still drawn
			// below.
			if (mRankingDataResultCode != RequestRankingDataListener.Result.SUCCEEDED) {
				Toast.makeText(RankingActivity.this, "ランキングを取得できませんでした。", Toast.LENGTH_LONG).show();
			}

			// If the rank request failed, the rank falls back to the cached rank and score. With
			// no cache, rank becomes 0, which RankView shows as "-", and score keeps whatever the
			// callback passed.
			if (mRankResultCode != RequestRankListener.Result.SUCCEEDED) {
				CachedRank cr = mRanking.getCachedRank(this.termType, this.termInfo, this.collectionType);

				if (cr != null) {
					rank = cr.getRank();
					score = cr.getScore();
				} else {
					rank = 0;
				}
			}

			// (小数点以下)桁数
			int afterDecimalPoint = mRanking.getRankingSettings().getAfterDecimalPoint();

			String name;

			// In OLYMPIC collections, the user row shows the "country" property instead of the
			// user name, and an empty string when that property is absent.
			if (collectionType == Oblavex.CollectionType.OLYMPIC) {
				name = (String) mCurrentUser.getProperty("country");
				if (name == null)
					name = "";
			} else {
				name = mCurrentUser.getName();
			}

			mRankViewThisUser.setRankInfo(rank, name, score, afterDecimalPoint);

			if (mRankingList != null) {
				for (RankingListElement element : mRankingList) {
					RankView rv = new RankView(RankingActivity.this);
					rv.setRankInfo(element.getRank(), element.getName(), element.getScore(), afterDecimalPoint);

					mLinearLayoutRanking.addView(rv);
				}

				// An extra row repeats the last entry's rank and score with a count label. For
				// example, a last entry of rank 3 and score 30000 with otherUserNum 4 gives a row
				// "3位 / 他4人 / 30000".
				if (otherUserNum > 0) {
					RankingListElement element = mRankingList.get(mRankingList.size() - 1);
					RankView rv = new RankView(RankingActivity.this);
					rv.setRankInfo(element.getRank(), "他" + otherUserNum + "人", element.getScore(), afterDecimalPoint);
					mLinearLayoutRanking.addView(rv);
				}
			}
		}
	}

	/**
	 * One ranking row, made of rank, name and score cells on a black background.
	 */
	private class RankView extends LinearLayout {
		private TextView mTextViewRank;
		private TextView mTextViewName;
		private TextView mTextViewScore;

		public RankView(Context context) {
			super(context);

			setOrientation(LinearLayout.HORIZONTAL);

			// 背景色・黒にしとくと、paddingが淵取り的な役目を果たす
			setBackgroundColor(Color.BLACK);

			// The 1 px bottom padding lets the black background show through as a thin line under
			// each row.
			setPadding(0, 0, 0, 1);

			mTextViewRank = new TextView(RankingActivity.this);
			mTextViewName = new TextView(RankingActivity.this);
			mTextViewScore = new TextView(RankingActivity.this);

			mTextViewRank.setTextColor(Color.BLACK);
			mTextViewRank.setBackgroundColor(Color.rgb(218, 217, 182));
			mTextViewRank.setPadding(0, 0, 0, 0);

			mTextViewName.setTextColor(Color.BLACK);
			mTextViewName.setBackgroundColor(Color.rgb(231, 234, 216));
			mTextViewName.setPadding(5, 0, 0, 0);

			mTextViewScore.setTextColor(Color.BLACK);
			mTextViewScore.setBackgroundColor(Color.rgb(183, 211, 176));
			mTextViewScore.setPadding(0, 0, 10, 0);

			// Width 0 with weights 2, 5 and 3 splits the row 20%, 50% and 30% between the cells.
			addView(mTextViewRank, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
			addView(mTextViewName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 5f));
			addView(mTextViewScore, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f));
		}

		public void setRankInfo(int rank, String name, Score score, int afterDecimalPoint) {
			// A rank of 0 means no rank is known: both rank and score show "-" and score is not
			// read, so it may be null here.
			if (rank == 0) {
				mTextViewRank.setText("-");
				mTextViewScore.setText("-");
			} else {
				// For example, rank 5 is shown as "5位".
				mTextViewRank.setText(rank + "位");

				// Float scores are printed with afterDecimalPoint decimal places, e.g. 2 gives "12.50";
				// other scores use their own toString.
				if (score instanceof ScoreFloat) {
					mTextViewScore.setText(String.format("%." + afterDecimalPoint + "f",
							score.getPrimitiveObject()));
				} else {
					mTextViewScore.setText(score.toString());
				}
			}

			mTextViewName.setText(name);
			// Gravity is set on every call, so a reused row keeps its alignment.
			mTextViewRank.setGravity(Gravity.CENTER);
			mTextViewScore.setGravity(Gravity.RIGHT);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
