/*
 * Holds the SDK's configuration and signed-in user, and sends the game's ranking, sign-up and
 * achievement calls to helper objects. The constructor loads endpoint URLs from asset files and
 * builds the user store and ranking helper. It then restores the user from this app's preferences,
 * or failing that from other apps, and only after that creates the achievement helper. Each
 * ranking call runs doAuthentication first, which opens a sign-up prompt when no user exists.
 * Achievement calls return early instead. Sign-up, prompt and withdraw screens get this controller
 * through a static field set just before each activity starts.
 */
package com.oblavex.gamesdk_lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.oblavex.gamesdk.Achievement;
import com.oblavex.gamesdk.InductSignUpActivity;
import com.oblavex.gamesdk.RequestAchievementListener;
import com.oblavex.gamesdk.RequestRankListener;
import com.oblavex.gamesdk.RequestRankingDataListener;
import com.oblavex.gamesdk.ResultListener;
import com.oblavex.gamesdk.SignUpActivity;
import com.oblavex.gamesdk.User;
import com.oblavex.gamesdk.Oblavex;
import com.oblavex.gamesdk.OblavexListener;
import com.oblavex.gamesdk.WithdrawActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * OblavexController
 * ランキング、認証、アチーブメントを提供するVan2k SDK
 */
public class OblavexController {

    /**
     * Used for reading assets, opening preferences and starting the SDK's activities.
     */
    private Context mContext;

    /**
     * Null means no user; ranking calls then open the sign-up prompt, and achievement calls return
     * early or return empty results.
     */
    private User mCurrentUser;

    private UserManager mUserManager;

    /**
     * Created lazily by the first doAuthentication that has a user, so it may still be null when
     * clearAllData runs.
     */
    private AuthenticationManager mAuthenticationManager;

    private RankingController mRankingController;

    private AchievementController mAchievementController;

    private OblavexListener oblavexListener;

    private String apiKey;

    private String developerId;

    private int appId;

    private int appVersion;

    /**
     * Epoch milliseconds when the sign-up prompt was last launched; the initial 0 lets the first
     * prompt through.
     */
    private long inductSignUpLastTime = 0;

    // 以下のURLは設定ファイルで上書きされることがある
    private String commandEntryPoint = "https://rank.gameservice.example/api/v1";

    /**
     * Base address of the sign-up page; signUp appends the country and language query.
     */
    private String signUpURL = "https://rank.gameservice.example/signup/v1/";


    // 内部向けの定数
    public static final String PREF_FILE_NAME = "InductSignUp";

    /**
     * Preference key in PREF_FILE_NAME; a stored value equal to DIALOG_NOT_SHOW stops the prompt
     * for good, and a missing key reads as 0.
     */
    public static final String PREF_ITEM_NAME = "NoShowFlag";

    public static final int DIALOG_NOT_SHOW = 1;

    static final String LOG_TAG = "Van2kController";

    /**
     * コンストラクタ
     * @param context       現在の実行コンテキスト
     * @param apiKey        APIキー
     * @param developerId   ディベロッパーID
     * @param appId         アプリ固有のID
     * @param appVersion    アプリのバージョン
     * @param oblavexListener 認証結果を受け取るリスナ
     */
    public OblavexController(Context context, String apiKey, String developerId, int appId, int appVersion, OblavexListener oblavexListener) {
        this.apiKey = apiKey;
        this.developerId = developerId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.oblavexListener = oblavexListener;
        this.mContext = context;
        // The settings file is read before the test file, so a key present in both ends with the
        // test file's value, and a missing file leaves the earlier value.
        readParamsFromJSONFile(_Constants.RANKING_SETTINGS_FILE);
        readParamsForTest();
        // Both helpers must exist before the restore calls below, which read through mUserManager.
        mUserManager = new UserManager(mContext);
        mRankingController = new RankingController(mContext, this);

        // ユーザ情報の復帰にあたる処理、最初に自分自身のアプリ、次に他のアプリの順に調べる
        restoreUserFromPreference();
        // Another app's copy of the user is used only when this app has none stored.
        if(mCurrentUser == null) {
            restoreUserFromOtherApps();
            if(mCurrentUser!= null) {
                // 他のアプリで見つかった場合は復帰したユーザ情報を保存する
                mUserManager.storeToPreference(mCurrentUser);
            }
        }
        // The achievement caches are kept per user, so they are restored once the user is known.
        mAchievementController = new AchievementController(mContext, this);
    }

    //
    // アクセサ関数群
    // （内部向けのため使わないこと）
    //

    public User getCurrentUser() {
        return mCurrentUser;
    }

    public void setCurrentUser(User user) {
        mCurrentUser = user;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getDeveloperId() {
        return developerId;
    }

    public int getAppId() {
        return appId;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public String getCommandEntryPoint() { return commandEntryPoint; }

    //
    // ユーザ管理系処理
    //

    private void restoreUserFromPreference() {
        mCurrentUser = mUserManager.restoreFromPreference();
    }

    private void restoreUserFromOtherApps() {
        mCurrentUser = mUserManager.restoreFromOtherApps();
    }

    public void removeUserFromPreference() {
        mUserManager.removeFromPreference();
    }

    /**
     * With no user this only tries to show the sign-up prompt; otherwise one AuthenticationManager
     * is built and reused for every later call.
     */
    public void doAuthentication() {
        if(mCurrentUser == null) {
            inductSignUp();
            return;
        }

        if (mAuthenticationManager == null) {
            mAuthenticationManager = new AuthenticationManager(this, oblavexListener);
        }
        mAuthenticationManager.doAuthentication();
    }

    //
    // サインアップ要求関数群
    //

    public void signUp() {
        // A signed-in user never gets the sign-up page.
        if(mCurrentUser != null) {
            return;
        }

        Locale locale = Locale.getDefault();
        // For example, with a default locale of Japan and Japanese, the query becomes
        // "?country=JP&language=ja" after signUpURL.
        String url = signUpURL + "?country=" + locale.getCountry() + "&language=" + locale.getLanguage();
        Intent intent = new Intent(mContext, SignUpActivity.class);
        intent.putExtra("url", url);
        // The static reference is set before the activity starts so it can reach this controller;
        // a later call from another controller replaces it.
        SignUpActivity.oblavexController = this;
        mContext.startActivity(intent);
    }

    public void inductSignUp() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // The user's permanent opt-out wins over the time check below.
        if(prefs.getInt(PREF_ITEM_NAME, 0) == DIALOG_NOT_SHOW) {
            return;
        }

        // 連続でダイアログを出さない措置
        if (System.currentTimeMillis() < inductSignUpLastTime + 10 * 1000) {
            return;
        }
        // Reached only after 10 seconds have passed: with the last launch at 50,000 ms, a call at
        // 59,999 ms returns and one at 60,000 ms opens the prompt.
        Intent intent = new Intent(mContext, InductSignUpActivity.class);
        InductSignUpActivity.oblavexController = this;
        mContext.startActivity(intent);
        // Stamped only when the prompt actually opens, so blocked calls do not extend the
        // 10-second window.
        inductSignUpLastTime = System.currentTimeMillis();
    }

    public void withdraw() {
        // No check on the current user is made before opening the withdraw screen.
        Intent intent = new Intent(mContext, WithdrawActivity.class);
        WithdrawActivity.oblavexController = this;
        mContext.startActivity(intent);
    }

    //
    // ログアウト関数群
    //

    public void clearAllData() {
        Log.d(LOG_TAG, "Clear all data.");
        // The in-memory user is dropped as well as the stored one, so later calls act as signed
        // out.
        setCurrentUser(null);
        removeUserFromPreference();
        mRankingController.clearAll();
        if (mAuthenticationManager != null) {
            // Stops any authentication still running for the user who was just cleared.
            mAuthenticationManager.cancel();
        }
    }

    //
    // ランキング関数群
    //

    public void sendScore(int rankingId, long score, ResultListener resultListener) {
        if(mRankingController == null) {
            return;
        }
        // The ranking call goes ahead as soon as doAuthentication returns, whether it started
        // authentication or only opened the sign-up prompt.
        doAuthentication();
        mRankingController.sendScore(rankingId, score, resultListener);
    }

    public void sendScore(int rankingId, float score, ResultListener resultListener) {
        if(mRankingController == null) {
            return;
        }
        doAuthentication();
        mRankingController.sendScore(rankingId, score, resultListener);
    }

    /**
     * Asks the ranking helper to send scores it has cached but not yet sent.
     */
    public void sendAllScoresNotSentYet() {
        if(mRankingController == null) {
            return;
        }
        doAuthentication();
        mRankingController.sendAllScoresNotSentYet();
    }

    public void requestRankingData(int rankingId, Oblavex.TermType termType, int termInfo, Oblavex.CollectionType collectionType, RequestRankingDataListener listener) {
        if(mRankingController == null) {
            return;
        }
        doAuthentication();
        mRankingController.requestRankingData(rankingId, termType, termInfo, collectionType, listener);
    }

    public void requestRankOfCurrentUser(int rankingId, Oblavex.TermType termType, int termInfo, Oblavex.CollectionType collectionType, RequestRankListener listener) {
        if(mRankingController == null) {
            return;
        }
        doAuthentication();
        mRankingController.requestRankOfCurrentUser(rankingId, termType, termInfo, collectionType, listener);
    }

    public void showRanking(int rankingId, Oblavex.TermType termType, int termInfo, Oblavex.CollectionType collectionType) {
        if(mRankingController == null) {
            return;
        }
        doAuthentication();
        mRankingController.showRanking(rankingId, termType, termInfo, collectionType);
    }

    // 設定値をJSONファイルから読み込む処理
    private void readParamsFromJSONFile(String fileName) {
        try {
            // The whole asset is read into a buffer sized by available() and decoded with the
            // platform's default charset.
            InputStream is = mContext.getAssets().open(fileName);
            byte[] buff = new byte[is.available()];
            is.read(buff);
            is.close();
            String json = new String(buff);
            JSONObject jsonObj = new JSONObject(json);
            // Each key is read in its own try, so a missing key keeps that field's current value
            // without affecting the other key.
            try {
                commandEntryPoint = jsonObj.getString("CommandEntryPoint");
            } catch (Exception e) { }
            try {
                signUpURL = jsonObj.getString("SignUpURL");
            } catch (Exception e) { }

        } catch (Exception e) { }
    }

    // テスト用変数をテスト用のファイルから読み込む
    private void readParamsForTest() {
        readParamsFromJSONFile(_Constants.TEST_PARAMS_FILE_NAME);
    }

    //
    // アチーブメント系処理
    //
    public void giveAchievement(int achievementId, ResultListener listener) {
        // Achievement calls do not start authentication or sign-up; without a user they do
        // nothing.
        if(mCurrentUser == null) {
            return;
        }
        if(mAchievementController == null) {
            return;
        }
        mAchievementController.giveAchievement(achievementId, listener);
    }

    public void requestAchievementState(RequestAchievementListener listener) {
        if(mCurrentUser == null) {
            return;
        }
        if(mAchievementController == null) {
            return;
        }
        mAchievementController.requestAchievementStateOfCurrentUser(listener);
    }

    public List<Achievement> getAchievementState() {
        if(mCurrentUser == null) {
            // Returns a new empty list rather than null, so callers can iterate without checking.
            return new ArrayList<Achievement>();
        }
        if(mAchievementController == null) {
            return new ArrayList<Achievement>();
        }
        return mAchievementController.getAchievementState();
    }

    /**
     * Name lookup does not need a signed-in user; null is returned only when there is no
     * achievement helper.
     */
    public String getAchievementName(int achievementId) {
        if(mAchievementController == null) {
            return null;
        }
        return mAchievementController.getAchievementName(achievementId);
    }

    /**
     * Unlike the other achievement calls, this does not check for a current user.
     */
    public void sendGivenAchievementNotYetSent() {
        if(mAchievementController == null) {
            return;
        }
        mAchievementController.sendNotPostedAchievement();
    }

    public boolean hasAchievementGiven(int achievementId) {
        if(mAchievementController == null) {
            return false;
        }
        if(mCurrentUser == null) {
            return false;
        }
        return mAchievementController.hasAchievementGiven(achievementId);
    }
}
