/*
 * Sends a "WithdrawUser" command with empty JSON parameters and reports the outcome through an
 * optional ResultListener. Success, a server rejection and a communication failure each map to a
 * ResultListener result.
 */
package com.oblavex.gamesdk_lib;

import com.oblavex.gamesdk.ResultListener;

import org.json.JSONObject;

public class WithdrawCommand extends Command {

    private ResultListener mResultListener;

    public WithdrawCommand(ResultListener resultListener) {
        super("WithdrawUser");
        mResultListener = resultListener;
        setParams(new JSONObject());
    }

    @Override
    public void onSucceeded(JSONObject jsonObject) {
        // The listener may be null, in which case every outcome is dropped silently.
        if(mResultListener != null) {
            mResultListener.onFinishProcess(ResultListener.Result.SUCCEEDED);
        }
    }

    @Override
    public void onFailedOnServer(String resultString, JSONObject jsonObject) {
        // Only the server result "UserAuthFailed" maps to AUTHENTICATION_ERROR; any other server
        // result string reports OTHER.
        if(resultString.equals("UserAuthFailed")) {
            if (mResultListener != null) {
                mResultListener.onFinishProcess(ResultListener.Result.AUTHENTICATION_ERROR);
            }
        } else {
            if(mResultListener != null) {
                mResultListener.onFinishProcess(ResultListener.Result.OTHER);
            }
        }
    }

    @Override
    public void onFailedOnCommunication(CommandSender.ResultCode resultCode) {
        // Only NETWORK_ERROR and DATA_ERROR produce a callback; any other result code leaves the
        // listener uncalled.
        if(resultCode == CommandSender.ResultCode.NETWORK_ERROR) {
            if(mResultListener != null) {
                mResultListener.onFinishProcess(ResultListener.Result.NETWORK_ERROR);
            }
        } else if(resultCode == CommandSender.ResultCode.DATA_ERROR) {
            if(mResultListener != null) {
                mResultListener.onFinishProcess(ResultListener.Result.OTHER);
            }
        }
    }
}
