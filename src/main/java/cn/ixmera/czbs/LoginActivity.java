/*
 * Drives the login screen: it restores remembered account names, the saved password and the two
 * checkbox states from shared preferences, then logs in against the server either from the button
 * or automatically a moment after each resume. The login request is posted through
 * AsyncFormExecutor, and the result arrives in formResult. On success, formResult persists the
 * choices, caches the returned user list and moves to IdentityActivity. A forgot-password path
 * requests a verification code, then shows a cached dialog whose submission goes through the same
 * ModifyPasswordUtility instance. A single lazily created progress dialog is shared by all of
 * these network calls.
 */
package cn.ixmera.czbs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.response.BaseResponse;
import cn.ixmera.czbs.bean.response.LoginResponse;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.config.FileConfig;
import cn.ixmera.czbs.config.StateConfig;
import cn.ixmera.czbs.net.AsyncFormExecutor;

import com.quarivio.utility.AbstractNetworkFactory;
import com.quarivio.utility.ImageUtility;
import com.quarivio.utility.ModifyPasswordUtility;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.umeng.analytics.MobclickAgent;

public class LoginActivity extends Activity implements AsyncFormExecutor.FromCallback {
    public static final String USER_INFO_LIST = "user_info_list";
    
    private static final String IS_REMEMBER_PAWWWORD = "isRememberPassword";
    public static final String IS_AUTOMATIC_LOGIN = "isAutomaticLogin";
    private static final String PERSON_NAME = "personName";
    private static final String PASSWORD = "password";
    /**
     * 使用该常量传递参数，防止在此界面不能进行自动登陆
     */
    public static final String NEED_AUTO_LOGIN = "NeedAutomaticLogin";
    
    /**
     * Each stored name carries this suffix and names are joined by the delimiter, so the saved
     * value looks like "alice#;bob#" with the most recent name first.
     */
    private static final String PERSON_NAME_SUFFIX = "#";
    private static final String PERSON_NAME_DELIMITER = ";";

    private static final String SERVER_URL = "http://api.example/mobile/pull/combine/sys";

    //1.获得控件
    private AutoCompleteTextView mEtPersonName;
    private EditText mEtPassword;
    private CheckBox mCbRememberPassword;
    private CheckBox mCbAutomaticLogin;
    private ProgressDialog mProgressDialog;
    private SharedPreferences mSharedPrefrences;
    private Gson mGson;
    private Bitmap mBitmap;
    /**
     * Built once by changePasswordDialog and reused; it is reset to null after a successful change
     * so the next one starts with empty fields.
     */
    private Dialog mChangePasswordDialog;
    /**
     * Created in onClick when a verification code is requested; changePassword reuses it, so a
     * change can only be submitted after a code request.
     */
    private ModifyPasswordUtility mPasswordUtility;

    //实现功能1 关于两个CheckBox的一些联动功能
    /**
     * 不选中记住密码 默认不选中自动登陆
     * 选中自动登陆 默认选中记住密码
     * **/
    
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener=new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeps the rule that automatic login implies a remembered password: unchecking
			// "remember" clears "auto", and checking "auto" sets "remember".
			switch (buttonView.getId()) {
			case R.id.login_checkBox_remember_password:
				if(!isChecked){
					mCbAutomaticLogin.setChecked(false);
				}
				break;
			case R.id.login_checkBox_automatic_login:
				if(isChecked){
					mCbRememberPassword.setChecked(true);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		//读取保存的键值对
		mSharedPrefrences = getSharedPreferences(FileConfig.SHAREDPREFERENCES_FILE_NAME, Activity.MODE_PRIVATE);
		//上次登陆是否记住了密码
		boolean rememberPassword = mSharedPrefrences.getBoolean(IS_REMEMBER_PAWWWORD, false);
		//上次登陆是否自动登陆
		boolean isAutomaticLogin = mSharedPrefrences.getBoolean(IS_AUTOMATIC_LOGIN, false);
		//在编辑窗口中显示checkbox
		mCbRememberPassword.setChecked(rememberPassword);
		// The states are restored before the listeners are attached, so restoring them does not
		// trigger the linkage between the two boxes.
		mCbAutomaticLogin.setChecked(isAutomaticLogin);
		//设置监听
		mCbRememberPassword.setOnCheckedChangeListener(onCheckedChangeListener);
		mCbAutomaticLogin.setOnCheckedChangeListener(onCheckedChangeListener);
		
		String[] nameList=getPersonName();
		if (nameList != null && nameList.length > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.item_auto_complete, nameList);
			mEtPersonName.setAdapter(adapter);
			// getPersonName returns the most recently used name first, so that name is the one
			// prefilled.
			mEtPersonName.setText(nameList[0]);
			
			// The saved password is filled only when at least one name was remembered and
			// "remember" was checked at the last successful login.
			if (mCbRememberPassword.isChecked()) {
				mEtPassword.setText(mSharedPrefrences.getString(PASSWORD, ""));
			}
		}

		//将当前的activity存储起来
		((CZBSApplication) getApplication()).addActivity(this);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		//获得背景图，并显示
		ImageView bgImg = (ImageView) findViewById(R.id.login_bg);
		mBitmap = ImageUtility.readBitMap(this, R.drawable.login_bg);
		bgImg.setImageBitmap(mBitmap);
		ImageView logoImg = (ImageView) findViewById(R.id.login_img_logo);
		mBitmap = ImageUtility.readBitMap(this, R.drawable.public_logo);
		logoImg.setImageBitmap(mBitmap);
		
		
		mEtPersonName = (AutoCompleteTextView) findViewById(R.id.login_editText_personName);
		mEtPassword = (EditText) findViewById(R.id.login_editText_password);
		mCbRememberPassword = (CheckBox) findViewById(R.id.login_checkBox_remember_password);
		mCbAutomaticLogin = (CheckBox) findViewById(R.id.login_checkBox_automatic_login);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		//友盟统计代码 onResume
		MobclickAgent.onResume(this);
		//进行登陆
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The delay runs off the main thread; the message then goes to mLoginHandler,
					// which was created with the activity on the main thread, so login() touches
					// the views on that thread.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// This runs on every resume, so returning to this screen retries automatic login
				// whenever the conditions in mLoginHandler hold.
				mLoginHandler.sendMessage(mLoginHandler.obtainMessage());
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟统计代码 onPause
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}

	/**
	 * 点击登陆按钮时访问的方法
	 * @param view
	 */
	public void onLoginBtnClick(View view) {
		switch (view.getId()) {
		case R.id.login_btn:
			login();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 设置成自动
	 */
	private Handler mLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			//判断自启动（必须同时满足 自启动 和 自动登陆的条件
			boolean needLogin = getIntent().getBooleanExtra(NEED_AUTO_LOGIN, true);
			//判断是否checked
			boolean isChecked = mCbAutomaticLogin.isChecked();
			if (needLogin && isChecked)
				login();
		}
	};

	/**
	 * 点击忘记密码访问的方法
	 */
	public void onClick(View v) {
		if(v.getId() ==R.id.login_forgot_password){
			//重新构造一个ModifyPasswordUtility
			progressDialog(true, "请求验证码中，请稍后……");
    		mPasswordUtility = new ModifyPasswordUtility(this);
    		// The verification code is requested for whatever name is currently typed; the reply
    		// is handled in the listener below.
    		mPasswordUtility.askVerCode(mEtPersonName.getText().toString()
    				, new ModifyPasswordUtility.ForgetPasswordListener() {
						@Override
						public void requireResult(BaseResponse baseResponse) {
							progressDialog(false, null);
							// Only a non-null response with the success state opens the
							// change-password dialog; every other outcome shows a toast.
							if(baseResponse != null && baseResponse.getResultState() == StateConfig.RESPONSE_STATE_SUCCESS){
								changePasswordDialog(LoginActivity.this).show();
							}else{
								// A null response, an empty message, or the literal text checked
								// on the next branch all produce the same generic toast; any other
								// server message is shown as it is.
								if(baseResponse==null ||TextUtils.isEmpty(baseResponse.getResultMsg())){
									Toast.makeText(getApplicationContext(), "数据请求异常", Toast.LENGTH_LONG).show();
								} else if (baseResponse.getResultMsg().equals("{\"result_code\":\"\"}")) {
									Toast.makeText(getApplicationContext(), "数据请求异常", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(getApplicationContext(), baseResponse.getResultMsg(), Toast.LENGTH_LONG).show();
								}
							}
						}
					});
		}
	}
	
	//*************************************************关于修改密码的dialog************************start************
	/**
	 * 忘记密码获取验证码后的修改密码Dialog
	 * @param context  上下文环境
	 * @return
	 */
	private Dialog changePasswordDialog(Context context) {
		if (mChangePasswordDialog == null) {
			mChangePasswordDialog = new Dialog(context,R.style.AlertDialog);
			View view = getLayoutInflater().inflate(R.layout.alert_dialog_change_password, null);
			// Not cancelable, so the cancel button or a successful change are the only ways to
			// close it.
			mChangePasswordDialog.setCancelable(false);
			final EditText newPasswordEditText = (EditText) view.findViewById(R.id.change_password_editText_new_password);
			final EditText confirmPasswordEditText = (EditText) view.findViewById(R.id.change_password_editText_confirm_password);
			final EditText verificationCodeEditText = (EditText) view.findViewById(R.id.change_password_editText_verification_code);
			View.OnClickListener changePasswordClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.change_password_submit_btn:
						String newPassword = newPasswordEditText.getText().toString();
						String confirmPassword = confirmPasswordEditText.getText().toString();
						String verificationCode = verificationCodeEditText.getText().toString();
						changePassword(newPassword, confirmPassword,verificationCode);
						break;
					case R.id.change_password_cancle_btn:
						mChangePasswordDialog.dismiss();
						break;
					}
				}
				
			};
			view.findViewById(R.id.change_password_submit_btn).setOnClickListener(changePasswordClickListener);
			view.findViewById(R.id.change_password_cancle_btn).setOnClickListener(changePasswordClickListener);
			mChangePasswordDialog.setContentView(view);
		}
		return mChangePasswordDialog;
	}

	/**
	 * 修改密码
	 * @param newPassword 新密码
	 * @param confirmPassword 确认密码
	 * @param verificationCode 验证码
	 */
	private void changePassword(String newPassword, String confirmPassword,
			String verificationCode) {
		// Checks run in a fixed order: new password, confirmation, whether the two match, then the
		// verification code; the first failure shows a toast and stops.
		if (newPassword == null || newPassword.equals("")) {
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (confirmPassword == null || confirmPassword.equals("")) {
			Toast.makeText(this, "确认密码不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		if (!confirmPassword.equals(newPassword)) {
			Toast.makeText(this, "密码两次输入不一致", Toast.LENGTH_LONG).show();
			return;
		}
		if (verificationCode == null || verificationCode.equals("")) {
			Toast.makeText(this, "验证码不能为空", Toast.LENGTH_LONG).show();
			return;
		}
		progressDialog(true, "修改密码中，请稍后……");
		// The account is read again from the login name field, so it is the name currently typed
		// rather than necessarily the one the code was requested for.
		mPasswordUtility.modifyPassword(mEtPersonName.getText().toString(),
				newPassword, verificationCode, new ModifyPasswordUtility.ForgetPasswordListener() {

					@Override
					public void requireResult(BaseResponse baseResponse) {
						progressDialog(false, null);
						if(baseResponse.getResultState() == StateConfig.RESPONSE_STATE_SUCCESS){
							mChangePasswordDialog.dismiss();
							// Clearing the cached dialog makes the next forgot-password flow build
							// a fresh one instead of showing the old inputs.
							mChangePasswordDialog = null;
						}else{
							Toast.makeText(getApplicationContext(), baseResponse.getResultMsg(), Toast.LENGTH_LONG).show();
						}
					}

				});
	}
	//******************************************关于修改密码的dialog************************end******************
	
	
	/**
	 * 在登陆时使用的方法，与服务端链接
	 */
	private void login() {
		// Nothing is sent and no progress dialog appears when a field is empty or the network is
		// unavailable.
		if (checkEdit()) {
			//若网络不可用
			if (!AbstractNetworkFactory.isNetworkAvailable(this)) {
				Toast.makeText(this, "请检查网络连接。", Toast.LENGTH_SHORT).show();
			} else {
				// 向后台请求
				BaseRequest loginRequest = new BaseRequest();
				loginRequest.setCmd(CMDConfig.SYS_LOGIN);
				loginRequest.setAccount(mEtPersonName.getText().toString());
				loginRequest.setPsw(mEtPassword.getText().toString());
				
				try {
					// The installed package's version name is sent; the catch branch derives a
					// value from ApplicationConfig.VERSION instead.
					loginRequest.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					loginRequest.setAppVersion(ApplicationConfig.VERSION.replaceAll("_", "//."));
				}
				loginRequest.setSysVersion(String.valueOf(android.os.Build.VERSION.SDK_INT));
				loginRequest.setAppId(ApplicationConfig.APP_ID);
				
				if(mGson==null){
					mGson = new Gson();
				};
				
				try {
					progressDialog(true, "登陆中,请稍候...");
					
					// The activity's hashCode is the request code, and formResult ignores any
					// reply that carries a different one.
					AsyncFormExecutor.executePost(SERVER_URL,
												mGson.toJson(loginRequest),
												hashCode(), this);

				} catch (Exception e) {
					// Only exceptions thrown while the request is being started are caught here;
					// failures that come back later arrive in formResult.
					Toast.makeText(this, "登陆失败，连接出错。", Toast.LENGTH_SHORT).show();
					progressDialog(false, null);
				}
			}
		}
	}

	/**
	 * 检查账号密码格式
	 * @return
	 */
	private boolean checkEdit() {
		boolean b = true;
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		// The name is checked first, so when both fields are empty only the name field gets the
		// error and the shake animation.
		if (mEtPersonName.getText().toString() == null || mEtPersonName.getText().toString().equals("")) {
			mEtPersonName.setFocusable(true);
			mEtPersonName.requestFocus();// 获取焦点 光标出现
			mEtPersonName.setFocusableInTouchMode(true);
			mEtPersonName.setError(getString(R.string.login_personname_null_error));
			mEtPersonName.setAnimation(shake);
			b = false;
		} else if (mEtPassword.getText().toString() == null || mEtPassword.getText().toString().equals("")) {
			mEtPassword.setFocusable(true);
			mEtPassword.requestFocus();// 获取焦点 光标出现
			mEtPassword.setFocusableInTouchMode(true);
			mEtPassword.setError(getString(R.string.login_password_null_error));
			mEtPassword.setAnimation(shake);
			b = false;
		}
		return b;
	}
	/**
	 * 获取所记住的所有用户名
	 * @return 字符串数组
	 */
	private String[] getPersonName(){
		String infoName = mSharedPrefrences.getString(PERSON_NAME, null);
		if(infoName == null ||infoName.equals("")){
			return null;
		}
		// The suffix is stripped before splitting, e.g. "alice#;bob#" becomes "alice;bob" and then
		// ["alice", "bob"].
		return infoName.replace(PERSON_NAME_SUFFIX, "").split(PERSON_NAME_DELIMITER);
	}
	
	/**
	 * 记住用户名
	 * @param name
	 */
	@SuppressLint("CommitPrefEdits")
	private void setPersonName(String name){
		// The comparisons and stored entries below all use the suffixed form, for example
		// "alice#".
		String personName = name+PERSON_NAME_SUFFIX;
		String infoName = mSharedPrefrences.getString(PERSON_NAME, null);
		if(infoName== null || infoName.equals("")){
			infoName=personName;
		}else if(infoName == personName){
			return;
		}else{
			// Example: stored "bob#;alice#" and a login as alice; the entry is found at index 1,
			// ";alice#" is removed to give "bob#", and "alice#;bob#" is written, so the newest
			// name comes first.
			String[] temp = infoName.split(";");
			for(int i = 0;i<temp.length;i++){
				String str = temp[i];
				if(str.equals(personName)){
					if(i != 0){
						// 已记住的用户名移到最前面
						infoName = infoName.replace(";"+str, "");
						infoName= str+";"+infoName;
						mSharedPrefrences.edit().putString(PERSON_NAME,infoName).commit();
					}
					return;
				}
			}
			// A name that is not stored yet is prepended, so the list stays ordered by most recent
			// login.
			infoName=personName+";"+infoName;
		}
		mSharedPrefrences.edit().putString(PERSON_NAME, infoName).commit();
	}
	
	
	
	@Override
	public void formResult(int requestCode, String jsonString) {

		// A reply meant for another request only hides the progress dialog.
		if (requestCode != hashCode()) {
			progressDialog(false, null);
			return;
		}

		//防止出现异常
		if (jsonString == null) {
			Toast.makeText(this, "服务器连接失败...", Toast.LENGTH_SHORT).show();
			progressDialog(false, null);
			return;
		}
		if (mGson == null) {
			mGson = new Gson();
		}
		LoginResponse loginResponse = null;

		try {
			loginResponse = mGson.fromJson(jsonString, LoginResponse.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			// When parsing fails, the raw response text is shown to the user as the message.
			Toast.makeText(this, jsonString, Toast.LENGTH_SHORT).show();
			progressDialog(false, null);
			return;
		}

		if (loginResponse != null && loginResponse.getResultState() == StateConfig.RESPONSE_STATE_SUCCESS) {
			// loginResponse.resultState=1 服务器验证成功

			//初始化appversioncode ,appurl ,appdesc
			((CZBSApplication) getApplication()).initGlobal(loginResponse.getVersionCode(),loginResponse.getVersionUrl(),
											loginResponse.getVersionDesc());
			//保存checkbox的记录
			mSharedPrefrences.edit().putBoolean(IS_REMEMBER_PAWWWORD, mCbRememberPassword.isChecked()).commit();
			// The checkbox states are stored only after a successful login, so the next start
			// restores what was used for the last login that worked.
			mSharedPrefrences.edit().putBoolean(IS_AUTOMATIC_LOGIN, mCbAutomaticLogin.isChecked()).commit();
			//存储人员的姓名记录
			setPersonName(mEtPersonName.getText().toString());
			
			if (mCbRememberPassword.isChecked()) {
				mSharedPrefrences.edit().putString(PASSWORD, mEtPassword.getText().toString()).commit();
			} else {
				// With "remember" unchecked, an empty string overwrites any earlier password, and
				// onCreate then fills in nothing.
				mSharedPrefrences.edit().putString(PASSWORD,"").commit();
			}
			IdentityActivity.back2Login=true;
			Intent intent = new Intent(LoginActivity.this, IdentityActivity.class);
			//将从服务器获取的用户信息存入缓存
			ApplicationCache.setUserListCache(loginResponse.getItems(),this);
			progressDialog(false, null);
			// Finishing before the next activity starts takes this screen off the back stack.
			finish();
			startActivity(intent);
			
		} else {
			// A response that parsed but did not succeed shows the server's message; a null parse
			// result shows the generic connection error.
			Toast.makeText(this, loginResponse != null ? loginResponse.getResultMsg() : "服务器连接失败...", Toast.LENGTH_SHORT).show();
			progressDialog(false, null);
		}
	}

	/**
	 * A single non-cancelable dialog is created on first use and shared by every request. A call
	 * with show true while the dialog is already visible goes to the else branch and dismisses it,
	 * and a call with show false on a hidden dialog does nothing.
	 */
	private void progressDialog(boolean show, String msg) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
		}
		if (show && !mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(msg);
			mProgressDialog.show();
		} else {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
