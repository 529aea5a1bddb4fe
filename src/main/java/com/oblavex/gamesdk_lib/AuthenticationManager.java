/*
 * Runs login for the controller's current user by sending one GetUserInfoCommand, and handles the
 * reply in onCommandFinished. bProcessing blocks a second request while one is in flight, and
 * bAuthenticationSucceeded stops further attempts after a success. A success stores the returned
 * user, resends pending scores and achievements and tells the listener; an authentication error
 * clears data and starts sign-up.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.User;
import com.oblavex.gamesdk.OblavexListener;

public class AuthenticationManager {
	
	public enum CommandResult{
		SUCCEEDED,
		AUTHENTICATION_ERROR,
		NETWORK_ERROR,
		DATA_ERROR,
		OTHER
	}

	private boolean bProcessing = false;
	private boolean bAuthenticationSucceeded = false;
	private OblavexListener mOblavexListener = null;
	private OblavexController mOblavexController;
	
	public AuthenticationManager( OblavexController controller, OblavexListener oblavexListener){
		mOblavexController = controller; // コントローラの参照
		mOblavexListener = oblavexListener;
	}
	
	public boolean isAuthenticationSucceeded(){
		return bAuthenticationSucceeded;
	}
	
	public void doAuthentication(){
		if( bProcessing ) return;
		if( bAuthenticationSucceeded ) return;
		bProcessing = true;
		// コマンドをCommandSenderに登録
		GetUserInfoCommand command = new GetUserInfoCommand( this, mOblavexController.getCurrentUser() );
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
	 * Clearing bProcessing makes onCommandFinished drop a reply that arrives afterwards, and
	 * clearing the success flag lets doAuthentication run again.
	 */
	public void cancel(){
		bProcessing = false;
		bAuthenticationSucceeded = false;
	}
	public void onCommandFinished( CommandResult result, User authenticationUser ){
		if(!bProcessing) return; // 予定されていた処理中断
		bProcessing = false;
		
		switch(result){
		case SUCCEEDED:
			bAuthenticationSucceeded = true;
			// 未送信のスコアがあれば送信
			mOblavexController.setCurrentUser(authenticationUser);
			mOblavexController.sendAllScoresNotSentYet();
			mOblavexController.sendGivenAchievementNotYetSent();
			if( mOblavexListener != null ){
				mOblavexListener.onLogin( true );
			}
			break;
		case AUTHENTICATION_ERROR: // ユーザー登録し直し
			mOblavexController.clearAllData();
			mOblavexController.inductSignUp();
			break;
		default:
			if( mOblavexListener != null ){
				mOblavexListener.onLogin(false);
			}
			break;
		}
	}
	
}
