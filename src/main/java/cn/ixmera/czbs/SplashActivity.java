/*
 * Shows a three-image guide and then leaves for the main screen or the login screen. On the first
 * launch the guide starts on page one; on later launches it jumps straight to the last page and
 * shows the guide button. Reaching the last page schedules mIntentRunnable after 3000 ms, and the
 * guide button runs the same route at once after cancelling that timer. Both paths first clear the
 * first-launch flag, then go to main only when auto-login applies and this is not the first
 * launch.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixmera.czbs.adapter.GuidePagerAdapter;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.FileConfig;

import com.quarivio.view.GuideViewPager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity implements View.OnClickListener {
	/**
	 * Delay in milliseconds on the last page before leaving on its own.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	private static final String IS_FIRST = "is_first";
	private static final int[] imgIds = new int[] { R.drawable.start_01, R.drawable.start_02, R.drawable.start_03 };
	private int index = 0;
	private List<ImageView> views;
	private GuideViewPager guideViewPager;
	private GuidePagerAdapter guidePagerAdapter;
	private ImageButton guideButton;
	private ImageButton nextButton;
	private boolean isFirst;
	private boolean isAutoLogin;
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// Auto-login needs both the saved preference and a cached login user.
		isAutoLogin = 
				getSharedPreferences(FileConfig.SHAREDPREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
				.getBoolean(LoginActivity.IS_AUTOMATIC_LOGIN, false)
				&& ApplicationCache.getLoginUser(this) != null;
		// Defaults to true, so a missing key means this is the first launch.
		isFirst = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(IS_FIRST, true);
		mHandler = new Handler();
		views = new ArrayList<ImageView>();
		guideButton = (ImageButton) findViewById(R.id.guide_btn);
		guideButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next_btn);
		nextButton.setOnClickListener(this);

		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// One full-size, center-cropped image per drawable, in pager order.
		for (int i = 0; i < imgIds.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(mParams);
			iv.setImageResource(imgIds[i]);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			views.add(iv);
		}
		guideViewPager = (GuideViewPager) findViewById(R.id.guide);
		guidePagerAdapter = new GuidePagerAdapter(views);
		guideViewPager.setAdapter(guidePagerAdapter);
		guideViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				index = position;
				// Position 2 is the last of the three images. Removing the callback first means
				// selecting the page again restarts the 3-second timer instead of queueing a
				// second jump.
				if (position == 2) {
					nextButton.setVisibility(View.INVISIBLE);
					guideButton.setVisibility(View.VISIBLE);
					mHandler.removeCallbacks(mIntentRunnable);
					mHandler.postDelayed(mIntentRunnable, SPLASH_DISPLAY_LENGHT);
				} else {
					guideButton.setVisibility(View.INVISIBLE);
					nextButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		if (!isFirst) {
			guideButton.setVisibility(View.VISIBLE);
			guideViewPager.setCurrentItem(2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Drops any pending jump so it cannot start an activity after this one is destroyed.
		mHandler.removeCallbacks(mIntentRunnable);
		super.onDestroy();
	}

	/**
	 * Back is swallowed, so the guide can only be left by the buttons or the timer.
	 */
	@Override
	public void onBackPressed() {
	}

	private Runnable mIntentRunnable = new Runnable() {

		@Override
		public void run() {
			// isFirst still holds the value read in onCreate, so a first launch goes to login even
			// though the flag has just been cleared.
			writestartupMark();

			//未登录过时跳转到登录界面，设置登录过且设置自动登录时跳转到主界面
			if (isAutoLogin && !isFirst) {
				jumpToMain();
			} else {
				jumpToLogin();
			}
		}
	};

	private void jumpToMain() {
		Intent intent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void jumpToLogin() {
		Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * The flag is written only once, on the first launch; commit stores it before either jump.
	 */
	private void writestartupMark() {
		if (isFirst) {
			//获取Editor修改SharedPreferences内数据
			SharedPreferences.Editor sharedata = PreferenceManager.getDefaultSharedPreferences(this).edit();
			sharedata.putBoolean(IS_FIRST, false);
			sharedata.commit();// 使修改内容生效
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_btn:
			// The timer is cancelled so the route cannot run a second time.
			mHandler.removeCallbacks(mIntentRunnable);

			writestartupMark();
			if (isAutoLogin && !isFirst) {
				jumpToMain();
			} else {
				jumpToLogin();
			}
			break;
		case R.id.next_btn:
			// index is advanced here and also set by onPageSelected when the page changes.
			guideViewPager.setCurrentItem(++index, true);
			break;
		default:
			break;
		}
	}
}
