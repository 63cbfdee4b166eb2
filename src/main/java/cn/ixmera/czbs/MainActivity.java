package cn.ixmera.czbs;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabActivity {
	public static final String TAB_WIDGET_STATE_KEY = "tabwidget.state";
	public static final String TAB_WIDGET_STATE_ACTION = MainActivity.class.getName()
			+ "." + TAB_WIDGET_STATE_KEY;
	public static final int TAB_WIDGET_STATE_HIDDEN = 0;
	public static final int TAB_WIDGET_STATE_SHOW = 1;
	public static final int REFRESH_MESSAGE_COUNT = 1;
	
	private final String BUNDLE_LOGIN_USER_INFO = "LoginUserInfo";
	
	private List<Integer> mTabTxtResId;
	private List<Integer> mTabImgResId;
	private List<Integer> mTabImgResId_s;
	private List<Class<?>> mActivitys;
	private View[] mTabspecs;
	private TextView[] mTxtTabspecs;
	private ImageView[] mImgTabspecs;
	private String mCurrentTab;
	private boolean hasCheckVersion = false;
	private BroadcastReceiver mBroadcastReceiver;
	
	public static MyHandler handler;

	public static class MyHandler extends Handler {
		private WeakReference<MainActivity> mActivity;

		public MyHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = mActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case REFRESH_MESSAGE_COUNT:
					int count = (Integer) msg.obj;
					if(count > 0) {
						TextView countText = (TextView) activity.mTabspecs[1].findViewById(R.id.tabspec_count);
						if(count > 20) {
							countText.setText("20+");
						} else  {
							countText.setText(String.valueOf(count));
						}					
						countText.setVisibility(View.VISIBLE);
					} else {
						activity.mTabspecs[1].findViewById(R.id.tabspec_count).setVisibility(View.GONE);
					}
					
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		handler = new MyHandler(this);
		if (ApplicationCache.getLoginUser(this) == null)
			ApplicationCache.setLoginUser(this, (UserInfo) savedInstanceState.get(BUNDLE_LOGIN_USER_INFO));
		
		inti();
		
		((CZBSApplication) getApplication()).addActivity(this);
		
		DatabaseProvider dp = new DatabaseProvider(this);
		Message msg = handler.obtainMessage(REFRESH_MESSAGE_COUNT);
		msg.obj = new MessageInfoDao(dp).findUnreadCount();
		msg.sendToTarget();
		dp.closeDatabase();
	}

	private void inti() {
		mActivitys = new ArrayList<Class<?>>();
		mTabTxtResId = new ArrayList<Integer>();
		mTabImgResId = new ArrayList<Integer>();
		mTabImgResId_s = new ArrayList<Integer>();
		
		mActivitys.add(GrowthHelperActivity.class);	
		mTabTxtResId.add(R.string.tab_growthhelper);
		mTabImgResId.add(R.drawable.tab_parentsclass);
		mTabImgResId_s.add(R.drawable.tab_parentsclass_s);

		mActivitys.add(InteractionActivity.class);
		mTabTxtResId.add(R.string.tab_interaction);
		mTabImgResId.add(R.drawable.tab_interaction);
		mTabImgResId_s.add(R.drawable.tab_interaction_s);
		
		mActivitys.add(PhoneBookActivity.class);
		mTabTxtResId.add(R.string.tab_phonebook);
		mTabImgResId.add(R.drawable.tab_phonebook);
		mTabImgResId_s.add(R.drawable.tab_phonebook_s);		
		
		mTabTxtResId.add(R.string.tab_setting);		
		mTabImgResId.add(R.drawable.tab_setting);		
		mTabImgResId_s.add(R.drawable.tab_setting_s);
		mActivitys.add(SettingActivity.class);
		
		intiTabHost();
		
		//隐藏标签
		initBroadcastReceiver();
		getTabWidget().setVisibility(View.GONE);
	}

	private void intiTabHost() {
		final TabHost tabHost = getTabHost();
		tabHost.clearAllTabs();
		mTabspecs = new View[mActivitys.size()];
		mTxtTabspecs = new TextView[mTabTxtResId.size()];
		mImgTabspecs = new ImageView[mTabImgResId.size()];
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < mTabTxtResId.size(); i++) {
			mTabspecs[i] = inflater.inflate(R.layout.item_tabspec, null);

			mTxtTabspecs[i] = (TextView) mTabspecs[i]
					.findViewById(R.id.tabspec_txt);
			mImgTabspecs[i] = (ImageView) mTabspecs[i]
					.findViewById(R.id.tabspec_img);

			mTxtTabspecs[i].setText(mTabTxtResId.get(i));
			mImgTabspecs[i].setImageResource(mTabImgResId.get(i));
			tabHost.addTab(tabHost.newTabSpec(mActivitys.get(i).getName())
					.setIndicator(mTabspecs[i])
					.setContent(new Intent(this, mActivitys.get(i))));
		}
		mCurrentTab = mActivitys.get(0).getName();
		tabHost.setCurrentTabByTag(mCurrentTab);
		//设置第一项被选中状态
		mTxtTabspecs[0].setTextColor(getResources().getColor(R.color.yellow_txt_tab));
		mImgTabspecs[0].setImageResource(mTabImgResId_s.get(0));
		mTabspecs[0].setBackgroundResource(R.drawable.public_tab_cursor);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			public void onTabChanged(String tabId) {
				for (int i = 0; i < mActivitys.size(); i++) {
					if (tabId.endsWith(mActivitys.get(i).getName())) {
						mTxtTabspecs[i]
								.setTextColor(getResources().getColor(R.color.yellow_txt_tab));						
						mImgTabspecs[i].setImageResource(mTabImgResId_s.get(i));
						mTabspecs[i].setBackgroundResource(R.drawable.public_tab_cursor);
					} else {
						mTxtTabspecs[i]
								.setTextColor(Color.WHITE);
						mImgTabspecs[i].setImageResource(mTabImgResId.get(i));
						mTabspecs[i].setBackgroundResource(0);
					}
				}
			}
		});
	}
	
	private final void initBroadcastReceiver() {
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int state = intent.getIntExtra(TAB_WIDGET_STATE_KEY, -1);
				switch (state) {
				case TAB_WIDGET_STATE_HIDDEN:
					if (View.VISIBLE == getTabWidget().getVisibility())
						getTabWidget().setVisibility(View.GONE);
					break;
				case TAB_WIDGET_STATE_SHOW:
					if (View.GONE == getTabWidget().getVisibility())
						getTabWidget().setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}
			}
		};

		registerReceiver(mBroadcastReceiver, new IntentFilter(
				TAB_WIDGET_STATE_ACTION));
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable(BUNDLE_LOGIN_USER_INFO, ApplicationCache.getLoginUser(this));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		startService(new Intent(this,NewMessageUpdaterService.class));
		//通知清零
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NewMessageUpdaterService.NOTIFICATION_NEW_MESSAGE);
		if (NewMessageUpdaterService.IsReturnHome()) {
			getTabHost().setCurrentTab(0);
			NewMessageUpdaterService.SetReturnHome(false);
		}
		
		UserInfo loginUser = ApplicationCache.getLoginUser(this);
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
		String firstLoginLable = ApplicationConfig.VERSION + loginUser.getUserId() + loginUser.getAccountType();
		boolean isFirstLogin = preference.getBoolean(firstLoginLable, true);
		if (isFirstLogin) {
			AsyncDatabaseUpdater.updateGroup(new DatabaseProvider(this));
			SharedPreferences.Editor editor = preference.edit();
			editor.putBoolean(firstLoginLable, false);
			editor.commit();
		}
		else if(!hasCheckVersion)
		{
			((CZBSApplication) getApplication()).checkVersion(this);
			hasCheckVersion = true;
		}
		
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean isHandler ;		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			//屏蔽返回键
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
		        Intent intent = new Intent(Intent.ACTION_MAIN);
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        intent.addCategory(Intent.CATEGORY_HOME);
		        startActivity(intent);
				isHandler = false;
			} else {
				isHandler = super.dispatchKeyEvent(event);
			}
		} else {
			isHandler = super.dispatchKeyEvent(event);
		}
		
		return isHandler;
	}
}
