/*
 * Sends the forgot-password requests, asking for a verification code and then resetting the
 * password with it, as JSON-serialized BaseRequest objects posted asynchronously through
 * AsyncFormExecutor. Both calls use the same endpoint and are told apart by the command set on the
 * request. Each reply string goes through formateResponse before it reaches the caller's
 * ForgetPasswordListener.
 */
package com.quarivio.utility;

import android.content.Context;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.response.BaseResponse;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.config.StateConfig;
import cn.ixmera.czbs.net.AsyncFormExecutor;

import com.google.gson.Gson;

/**
 * 忘记密码功能，获取验证码、修改密码
 */
public class ModifyPasswordUtility {

	public interface ForgetPasswordListener {
		void requireResult(BaseResponse response);
	}

	private Context mContext = null;

	private Gson mGson = null;

	/**
	 * Passed to executePost as the request code; the callbacks here ignore their what argument.
	 */
	public static final int ASK_VER_CODE = 1;
	public static final int MODIFY_PASSWORD = 2;

	public ModifyPasswordUtility(Context context) {
		mContext = context;
		mGson = new Gson();
	}

	/**
	 * The listener must be non-null, because it is called without a check once the reply arrives.
	 */
	public void askVerCode(String phoneNumber,
			final ForgetPasswordListener listener) {
		BaseRequest request = new BaseRequest();
		request.setCmd(CMDConfig.SYS_PASSWORD_FORGET);
		request.setAccount(phoneNumber);
		AsyncFormExecutor.executePost("http://server.example/mobile/pull/combine/sys",
				mGson.toJson(request), ASK_VER_CODE, new AsyncFormExecutor.FromCallback() {
			
			@Override
			public void formResult(int what, String string) {
				BaseResponse response = formateResponse(string);
				listener.requireResult(response);
			}
		});
	}

	public void modifyPassword(String account, String password,
			String verCode, final ForgetPasswordListener listener) {
		BaseRequest request = new BaseRequest();
		request.setCmd(CMDConfig.SYS_PASSWORD_RESET);
		request.setAccount(account);
		request.setPsw(password);
		request.setVerCode(verCode);
		AsyncFormExecutor.executePost("http://server.example/mobile/pull/combine/sys",
				mGson.toJson(request), MODIFY_PASSWORD, new AsyncFormExecutor.FromCallback() {
			
			@Override
			public void formResult(int what, String string) {
				BaseResponse response = formateResponse(string);
				listener.requireResult(response);
			}
		});
	}

	/**
	 * Never returns null. When the text fails to parse or lacks a result state, a response with
	 * StateConfig.RESPONSE_STATE_EXCEPTION is built and the raw text is kept as its message.
	 */
	public BaseResponse formateResponse(String responseStr) {
		BaseResponse response = null;
		try {
			response = mGson.fromJson(responseStr, BaseResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response == null || response.getResultState() == null) {
			response = new BaseResponse();
			response.setResultState(StateConfig.RESPONSE_STATE_EXCEPTION);
			response.setResultMsg(responseStr);
		}
		return response;
	}

}
