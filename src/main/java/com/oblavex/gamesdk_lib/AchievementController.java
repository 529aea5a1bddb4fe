/*
 * Keeps the set of achievements a game can grant, read from a JSON asset, and two per-user id
 * lists stored in SharedPreferences: ids already granted, and ids granted locally that the server
 * has not yet confirmed. Granting adds the id to both lists and saves them before a
 * GiveAchievementCommand goes out through a BasicCommandSender, then shows a notification that is
 * removed after five seconds. onPostSuccess trims the unsent list, and sendNotPostedAchievement
 * resends whatever remains in one command. When a state request fails, the granted list stands in
 * for the server's answer.
 */
package com.oblavex.gamesdk_lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.SparseArray;

import com.oblavex.gamesdk.Achievement;
import com.oblavex.gamesdk.RequestAchievementListener;
import com.oblavex.gamesdk.ResultListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  取得可能な実績とGiveAchievementを管理するクラスです。
 *
 */
public class AchievementController {

	/** ログタグ */
	private static final String LOG_TAG = AchievementController.class.getSimpleName();
	/** ログ出力フラグ(デフォルトはログ出力しない) */
	private static final boolean DEBUG_FLG = false;

	/**
	 * Every achievement that can be granted, keyed by its id; the two restore methods below drop
	 * any stored id that has no entry here.
	 */
	protected SparseArray<Achievement> mHashMapAchievement = new SparseArray<Achievement>();
	private Context mContext;
	private OblavexController mOblavexController;
	/**
	 * Ids granted for the current user, in grant order, mirrored in preferences under the key
	 * "given"; giveAchievement checks this list before adding, but setCache copies whatever it is
	 * given.
	 */
	private List<Integer> mGivenAchievementCacheList = new ArrayList<Integer>(20);
	/** 未送信分の実績　一旦Giveし損なった実績のID。 */
	private List<Integer> mNotPostedAchievementList = new ArrayList<Integer>(10);
	
	/**
	 * Both id lists live in this preferences file, each as one string of the form userId,id,id...,
	 * e.g. user "u1" with ids 3 and 7 is stored as "u1,3,7".
	 */
	private static final String CACHE_PREFERENCE_NAME = "_OBLAVEX_ACH_CACHE_";
	
	/**
	 * @param ctx アプリケーションコンテキスト
	 * @param oblavexCtrl OblavexController
	 */
	public AchievementController(Context ctx,OblavexController oblavexCtrl){
		// The settings must be loaded before the two caches, because each restore skips ids
		// missing from mHashMapAchievement; in the reverse order every stored id would be dropped.
		// The caches are also matched against the controller's current user, so that user must
		// already be set when this runs.
		mContext = ctx;
		mOblavexController = oblavexCtrl;
		
		// 得られる可能性のある実績のリストをアセットの中のファイルより取得
		restoreAchievementFromSettingsFile();
		
		// Giveに成功した実績のリストをローカルファイルより取得
		restoreGivenAchievementCacheFromFile();
		
		// GiveはしたがPostに失敗した実績のリストをローカルファイルより取得
		restoreNotPostedAchievementListFromFile();
	}
	
	// 得られる可能性のある実績のリストを取得する
	protected void restoreAchievementFromSettingsFile() {
		
		// Any I/O or JSON error is swallowed: entries parsed before the failure stay in the map
		// and the rest are absent, so later lookups return null for them.
		try{
			if (mContext == null) {
				return;
			}
			
			// アセットを取得
			InputStream is = mContext.getAssets().open(_Constants.RANKING_SETTINGS_FILE);
	        // ファイル情報を読み出す
	        int byteSize = is.available();
	        // The buffer is sized from available() and filled by a single read, and the bytes are
	        // decoded with the platform's default charset.
	        byte[] readBytes = new byte[byteSize];
	        is.read(readBytes);
	        is.close();
	        
	        // ファイルの設定情報
	        String settingsFile = new String(readBytes);
	        
	        // JSONパース
	        JSONObject baseObj = new JSONObject(settingsFile);
	        // Each element needs an integer "id" and a string "name"; a missing
	        // "AchievementSettings" array throws and leaves the map empty.
	        JSONArray jsonAchievementSettings = baseObj.getJSONArray("AchievementSettings");
	        
	        // JSON -> Achievement型に変換
	        for(int i = 0;i < jsonAchievementSettings.length();i++){
	        	JSONObject jsonObject = jsonAchievementSettings.getJSONObject(i);
	        	int id = jsonObject.getInt("id");
	        	String name = jsonObject.getString("name");
	        	
	    		// 管理用HashMapに追加
	        	Achievement achievement = new Achievement(id, name);
	        	// A repeated id replaces the earlier entry, so the last one in the file wins.
	        	mHashMapAchievement.put(id, achievement);		        
	        }
		}catch(IOException e) {
		}catch(JSONException e) {
		}
	}

	public Achievement getAchievement(int id){
		return mHashMapAchievement.get(id);
	}
	public String getAchievementName(int id){
		Achievement achievement = mHashMapAchievement.get(id);
		if( achievement==null ) return null;
		return achievement.getName();
	}
	
	private void restoreGivenAchievementCacheFromFile(){
		SharedPreferences pref = mContext.getSharedPreferences(CACHE_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String encodeStr = pref.getString("given", null);
		if( encodeStr == null ) return;
		
		// split[0] is the user id the list was saved for and the rest are achievement ids; a
		// string holding only a user id has length 1 and restores nothing.
		String[] split = encodeStr.split(",");
		if( split.length <2 ) return; // 切り分けた結果が二個より少ない
		
		// UserIDが変わっている場合も無視
		if( mOblavexController.getCurrentUser()==null || !split[0].equals(mOblavexController.getCurrentUser().getUserId()) ) return;
		

		// Entries that fail to parse or name no defined achievement are skipped one at a time,
		// e.g. "u1,3,x,99" with 99 undefined restores only 3.
		for( int i=1; i<split.length; i++ ){
			try{
				int id = Integer.parseInt(split[i]);
				// 取り得る実績か検査
				if( mHashMapAchievement.get(id)==null ) continue;
				
				mGivenAchievementCacheList.add(id);
			}catch(Exception e){
			}
		}
	}
	private void storeGivenAchievementCacheToFile(){
		StringBuilder sb = new StringBuilder();
		
		// Writes the whole list under the logged-in user's id, replacing the previous string;
		// commit writes synchronously, so the value is stored before the method returns.
		String userId = mOblavexController.getCurrentUser().getUserId();
		if( userId == null ) return;
		sb.append(userId);
		for( int id: mGivenAchievementCacheList ){
			sb.append(',');
			sb.append(id);
		}
		SharedPreferences pref = mContext.getSharedPreferences(CACHE_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putString("given", sb.toString());
		editor.commit();
	}
	
	/**
	 * Replaces the granted list with the ids of the given achievements and saves it; the unsent
	 * list is left as it is.
	 */
	public void setCache( List<Achievement> achievementState ){
		mGivenAchievementCacheList.clear();
		for( Achievement ac: achievementState ){
			mGivenAchievementCacheList.add(ac.getId());
		}
		storeGivenAchievementCacheToFile();
	}
	public void requestAchievementStateOfCurrentUser(final RequestAchievementListener listener){
		// On success the server's list goes to the caller unchanged.
		RequestAchievementListener stateListener = new RequestAchievementListener(){
			@Override
			public void onFinishProcess(Result result,
					List<Achievement> achievementState) {
				// Failure falls back to the local cache.
				if( result == Result.SUCCEEDED ){
					listener.onFinishProcess(result, achievementState);
				}
				else{
					// 失敗したらローカルにキャッシュされた情報を使う
					List<Achievement> achList = new ArrayList<Achievement>( mGivenAchievementCacheList.size() );
					for( int id: mGivenAchievementCacheList ){
						Achievement ac = mHashMapAchievement.get(id);
						if( ac != null ) achList.add( ac );
					}
					listener.onFinishProcess(result, achList);
				}
			}
		};
		
		// コマンドをCommandSenderに登録
		GetAchievementStateCommand command = new GetAchievementStateCommand( this, stateListener );
		// A fresh sender is built from the controller's current credentials and user, and it
		// carries only this one command.
		BasicCommandSender sender = new BasicCommandSender(
				mOblavexController.getCommandEntryPoint(),
				mOblavexController.getApiKey(),
				mOblavexController.getDeveloperId(),
				mOblavexController.getAppId(),
				mOblavexController.getAppVersion(),
				mOblavexController.getCurrentUser() );
		sender.addCommand(command);
		// 実行指示
		sender.sendCommands();
	}

	/**
	 * Same format and the same user and id checks as the granted list, stored under the key "ns".
	 */
	private void restoreNotPostedAchievementListFromFile(){
		SharedPreferences pref = mContext.getSharedPreferences(CACHE_PREFERENCE_NAME, Context.MODE_PRIVATE);
		String encodeStr = pref.getString("ns", null);
		if( encodeStr == null ) return;
		
		String[] split = encodeStr.split(",");
		if( split.length <2 ) return; // 切り分けた結果が二個より少ない
		
		// UserIDが変わっている場合も無視
		if( mOblavexController.getCurrentUser()==null || !split[0].equals(mOblavexController.getCurrentUser().getUserId()) ) return;
		
		for( int i=1; i<split.length; i++ ){
			try{
				int id = Integer.parseInt(split[i]);
				// 取り得る実績か検査
				if( mHashMapAchievement.get(id)==null ) continue;
				
				mNotPostedAchievementList.add(id);
			}catch(Exception e){
			}
		}
	}
	private void storeNotPostedAchievementListToFile(){
		StringBuilder sb = new StringBuilder();
		
		String userId = mOblavexController.getCurrentUser().getUserId();
		if( userId == null ) return;
		sb.append(userId);
		for( int id: mNotPostedAchievementList ){
			sb.append(',');
			sb.append(id);
		}
		SharedPreferences pref = mContext.getSharedPreferences(CACHE_PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putString("ns", sb.toString());
		editor.commit();
	}
	/**
	 * 成功したPostに含まれていたAchievementをNotPostリストから削除する。
	 * @param postedAchievementIdArray 送信に成功したPostに含まれていたAchievementIDの配列。
	 */
	public void onPostSuccess( int[] postedAchievementIdArray ){
		// For each posted id, searches from the end and removes just one matching entry; an id not
		// in the list is ignored. E.g. list [3,7,3] with posted {3} leaves [3,7].
		for( int pid: postedAchievementIdArray ){
			int i = mNotPostedAchievementList.size() - 1;
			for( ; i >=0 ; i-- ){
				if( mNotPostedAchievementList.get(i) == pid ){
					break;
				}
			}
			if( i < 0 ) continue;
			mNotPostedAchievementList.remove(i);
		}
		storeNotPostedAchievementListToFile();
	}

	public void giveAchievement(int id, ResultListener givenListener ){
		
		// 既に取っているか、チェック
		for( int givenId: mGivenAchievementCacheList ){
			// An id already in the granted list succeeds at once, with no request, no notification
			// and no change to either list.
			if( givenId == id ){
				if( givenListener != null ){
					givenListener.onFinishProcess(ResultListener.Result.SUCCEEDED);
				}
				return;
			}
		}
		// An id not defined in the settings asset is answered with OTHER and recorded nowhere.
		Achievement ach = mHashMapAchievement.get(id);
		if( ach==null ){
			if( givenListener != null ){
				givenListener.onFinishProcess(ResultListener.Result.OTHER);
			}
			return;
		}
		// とりあえず(送信成功するか否かに関わらず)，取得したとする
		mGivenAchievementCacheList.add(id);
		storeGivenAchievementCacheToFile();
		// Both lists are saved before the request goes out, so the grant survives a failed
		// request; the id stays in the unsent list, where sendNotPostedAchievement can resend it,
		// until onPostSuccess removes it.
		mNotPostedAchievementList.add(id);
		storeNotPostedAchievementListToFile();
		
		// コマンドをCommandSenderに登録
		int[] ids = new int[1];
		ids[0] = id;
		// The listener travels with the command and is not called on this path; the notification
		// below is shown before any reply arrives.
		GiveAchievementCommand command = new GiveAchievementCommand( this, ids ,givenListener );
		BasicCommandSender sender = new BasicCommandSender(
				mOblavexController.getCommandEntryPoint(),
				mOblavexController.getApiKey(),
				mOblavexController.getDeveloperId(),
				mOblavexController.getAppId(),
				mOblavexController.getAppVersion(),
				mOblavexController.getCurrentUser() );
		sender.addCommand(command);
		// 実行指示
		sender.sendCommands();
		
		// 通知を出す
		showGiveAchievementMessage(ach);
	}
	
	private void showGiveAchievementMessage(Achievement ach){
		// 表示するメッセージを作る
		String message = ach.getName()+" を獲得しました！";

		ApplicationInfo applicationInfo = mContext.getApplicationInfo();
		final NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice uses the app's icon, blinks the LED red, clears when tapped and opens the
		// app's launch activity; the achievement message is passed as the title and the app label
		// as the text.
		Notification notification = new Notification(applicationInfo.icon,
				message, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = Color.argb(255, 255, 0, 0);
		notification.ledOffMS = 250;
		notification.ledOnMS = 250;
		PackageManager packageManager = mContext.getPackageManager();
		Intent notificationIntent = packageManager
				.getLaunchIntentForPackage(applicationInfo.packageName);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				notificationIntent, 0);
		CharSequence contentTitle = packageManager
				.getApplicationLabel(applicationInfo);
		CharSequence contentText = message;
		notification.setLatestEventInfo(mContext.getApplicationContext(),
				contentText, contentTitle, contentIntent);
		
		// Offsetting gives each achievement its own notification id, e.g. achievement 5 uses
		// 1000005; a second notice for the same achievement replaces the first, and the timer
		// cancels it by the same id.
		final int notificationId = ach.getId() + 1000000;
		notificationManager.notify(notificationId, notification);

		// タイマーで5秒後くらいに消すようにする
		final Timer timer = new Timer();
		// The Timer is cancelled once it has fired, which ends its thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				notificationManager.cancel(notificationId);
				timer.cancel();
			}
		}, 5000);
	}

	public void sendNotPostedAchievement(){
		// Nothing is sent when the list is empty or no user is logged in.
		if( mNotPostedAchievementList.isEmpty() ) return;
		if( mOblavexController.getCurrentUser()==null ) return;
		// All unsent ids go out together in one command with no listener; the list itself is not
		// changed here.
		int[] ids = new int[mNotPostedAchievementList.size()];
		for( int i=0; i<ids.length; i++ ){
			ids[i] = mNotPostedAchievementList.get(i);
		}
		// コマンドをCommandSenderに登録
		GiveAchievementCommand command = new GiveAchievementCommand( this, ids ,null );
		BasicCommandSender sender = new BasicCommandSender(
				mOblavexController.getCommandEntryPoint(),
				mOblavexController.getApiKey(),
				mOblavexController.getDeveloperId(),
				mOblavexController.getAppId(),
				mOblavexController.getAppVersion(),
				mOblavexController.getCurrentUser() );
		sender.addCommand(command);
		// 実行指示
		sender.sendCommands();
	}

	/**
	 * Checks only the local granted list and makes no request.
	 */
	public boolean hasAchievementGiven(int achievementId){
		// 既に取っているか、チェック
		for( int id: mGivenAchievementCacheList ){
			if( id == achievementId ){
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns the local granted list as Achievement objects in grant order, skipping ids with no
	 * settings entry.
	 */
	public List<Achievement> getAchievementState(){
		List<Achievement> achList = new ArrayList<Achievement>( mGivenAchievementCacheList.size() );
		for( int id: mGivenAchievementCacheList ){
			Achievement ac = mHashMapAchievement.get(id);
			if( ac != null ) achList.add( ac );
		}
		return achList;
	}
	

}
