/*
 * Builds the settings screen from two string arrays and routes each row's tap to about,
 * introduction, version check, history, cache clearing, account switching or logout. Rows get
 * small integer ids in the order they are added, and onClick dispatches on those ids, so the array
 * contents and order decide what each row does. Cache clearing runs through ClearCachePopup, which
 * calls back into onClickListener once this activity has registered itself. logout is shared by
 * the logout row and the exit dialog: it reports the logout to the server, clears the cached login
 * user and stops the message service.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.net.AsyncFormExecutor;

import com.quarivio.utility.FileUtility;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class SettingActivity extends Activity implements View.OnClickListener,ClearCachePopup.OnClickCallBack{
	private Gson gson = new Gson();
	private boolean isGetMsgCheck = false;
	/**
	 * Id counter shared by both menu loops, so ids run on across groups: a first array of 3 items
	 * gives ids 0, 1 and 2, and the second group starts at 3; the cases in onClick assume this
	 * numbering.
	 */
	private int mPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		String[] items =getResources().getStringArray(R.array.setting_menu_01);
		LinearLayout layout = (LinearLayout)findViewById(R.id.setting_item_layout_01);
		if (items != null && items.length != 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < items.length; i++) {
				// Because a parent is passed, the divider is attached directly, so each divider
				// sits between two rows and never above the first.
				if (i != 0) {
					inflater.inflate(R.layout.line1, layout);
				}
				TextView textView;
				// The background variant depends on position: a lone item is single, otherwise 4
				// items come out as first, center, center, last.
				if (items.length == 1) {
					textView = (TextView) inflater.inflate(R.layout.item_setting_single, null);
				} else if (i == 0) {
					textView = (TextView) inflater.inflate(R.layout.item_setting_first, null);
				} else if (i == items.length - 1) {
					textView = (TextView) inflater.inflate(R.layout.item_setting_last, null);
				} else {
					textView = (TextView) inflater.inflate(R.layout.item_setting_center, null);
				}
				textView.setText(items[i]);
				textView.setId(mPosition++);
				textView.setOnClickListener(this);
				layout.addView(textView);
			}
		}
		// Same construction for the second group; mPosition is not reset, so its ids continue from
		// the first group.
		items =getResources().getStringArray(R.array.setting_menu_02);
		layout = (LinearLayout)findViewById(R.id.setting_item_layout_02);
		if (items != null && items.length != 0) {
			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < items.length; i++) {
				if (i != 0) {
					inflater.inflate(R.layout.line1, layout);
				}
				TextView textView;
				if (items.length == 1) {
					textView = (TextView) inflater.inflate(R.layout.item_setting_single, null);
				} else if (i == 0) {
					textView = (TextView) inflater.inflate(R.layout.item_setting_first, null);
				} else if (i == items.length - 1) {
					textView = (TextView) inflater.inflate(R.layout.item_setting_last, null);
				} else {
					textView = (TextView) inflater.inflate(R.layout.item_setting_center, null);
				}
				textView.setText(items[i]);
				textView.setId(mPosition++);
				textView.setOnClickListener(this);
				layout.addView(textView);
			}
		}
		// The registration is static, so the popup started by id 4 delivers its button clicks to
		// onClickListener here.
		ClearCachePopup.setClickCallBack(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 0:
			startActivity(new Intent(this, AboutActivity.class));
			
			break;
		case 1:
			Intent intent = new Intent(this, IntroductionActivity.class);
			startActivity(intent);
			break;
		case 2:
			// A toast appears only when checkVersion returns false.
			if (!((CZBSApplication)getApplication()).checkVersion(this)) {
				Toast.makeText(this, "已经是最新版本", Toast.LENGTH_LONG).show();
			}
			break;
		case 3:
			intent = new Intent(this, HistoryActivity.class);
			startActivity(intent);
			break;
		case 4:
			startActivity(new Intent(this, ClearCachePopup.class));
			break;
		// Switches identity without calling logout, unlike id 6; auto-login is turned off for the
		// next screen.
		case 5:
			((CZBSApplication) getApplication()).exit();
			intent = new Intent(this, IdentityActivity.class);
			intent.putExtra(LoginActivity.NEED_AUTO_LOGIN, false);
			startActivity(intent);
			break;
		case 6:
			// Full logout: the server is notified, the login user and the cached user list are
			// cleared, and login opens with auto-login off.
			logout();
			ApplicationCache.setUserListCache(null, this);
			((CZBSApplication) getApplication()).exit();
			intent = new Intent(this, LoginActivity.class);
			intent.putExtra(LoginActivity.NEED_AUTO_LOGIN, false);
			startActivity(intent);
			break;
		// The exit button keeps its layout id, so it cannot collide with the numbered row ids.
		case R.id.setting_item_exit:
			exitApp();
			break;
		default:
			break;
		}
	}
	
	private void exitApp() {
		// Reset because the dialog's checkbox always starts unchecked from a fresh boolean array,
		// and a value left from an earlier dialog would otherwise skip logout.
		isGetMsgCheck = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.exit_app_txt).setIcon(R.drawable.ic_launcher)
				.setCancelable(true)
				.setMultiChoiceItems(new String[] { getResources().getString(R.string.exit_app_mode) }, new boolean[1],
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								isGetMsgCheck = isChecked;
							}
						})
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// With the box unchecked, the user is logged out before the exit;
								// with it checked, logout is skipped.
								if (!isGetMsgCheck) {
									logout();
								}
								((CZBSApplication) getApplication()).exit();
							}
						}).setNegativeButton(R.string.action_cancle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	private void clearPicCache() {
		ImageLoader.getInstance().clearDiscCache();
	}
	private void clearAudioCache() {
		File cacheFile = FileUtility.getAudioCacheFile(this);
		if (cacheFile.exists()) {
			File[] allFiles = cacheFile.listFiles();
			// Only plain files are deleted; subdirectories of the audio cache are left in place.
			for (File file : allFiles) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}
	@Override
	public void onClickListener(View v) {
		switch (v.getId()) {
		case R.id.alert_dialog_btn_clear_pic:
			clearPicCache();
			break;
		case R.id.alert_dialog_btn_clear_audio:
			clearAudioCache();
			break;
		case R.id.alert_dialog_btn_clear_all:
			clearPicCache();
			clearAudioCache();
			break;
		}
	}
	private void logout() {
		// The cached login user is dereferenced without a check, so a user must be logged in when
		// this runs.
		UserInfo user = ApplicationCache.getLoginUser(this);
		BaseRequest request = new BaseRequest();
		request.setCmd(CMDConfig.SYS_LOGOUT);
		request.setUserId(user.getUserId());
		request.setAccountType(user.getAccountType());
		request.setAreaAbb(user.getAreaAbb());
		// The reply is never inspected, so the local logout steps below run whatever the server
		// answers.
		AsyncFormExecutor.executePost("http://api.example/mobile/pull/combine/sys", gson.toJson(request));
		ApplicationCache.setLoginUser(this, null);
		Intent netService = new Intent(this, NewMessageUpdaterService.class);
		stopService(netService);
	}
}
