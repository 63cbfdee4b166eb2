package cn.ixmera.czbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.BaseRequest;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.bean.response.MessageArriveInfoResponse;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.CMDConfig;
import cn.ixmera.czbs.config.StateConfig;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.net.AsyncFormExecutor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class MessStatusActivity extends Activity implements AsyncFormExecutor.FromCallback {
	public static final String BUNDLE_MSG_ID = "BUNDLE_MSG_ID";
	
	private Gson mGson = new Gson();
	
	//控件对象
	private RadioButton mClientButton;
	private RadioButton mSmsButton;
	private TextView mUnreadCount;
	private TextView mReadCount;
	private TextView mUnreadPerson;
	private TextView mReadPerson;
	private CompoundButton.OnCheckedChangeListener mChangeListener;
	
	//客户端与短信获取的数据Item
	private List<String> mClientReadItems;
	private List<String> mClientUnReadItems;
	private List<String> mSmsReadItems;
	private List<String> mSmsUnReadItems;
	
	//标识
	private boolean isClientComplete = false;
	private boolean isSmsComplete = false;
	private boolean isRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mess_status);
		
		mChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				intiView();
			}
		};
		mClientButton.setOnCheckedChangeListener(mChangeListener);
		mSmsButton.setOnCheckedChangeListener(mChangeListener);
		
		intiView();
	}
	
	@Override
	public void onContentChanged() {
		refresh();
		mClientButton = (RadioButton) findViewById(R.id.mess_status_tab_item_client);
		mSmsButton = (RadioButton) findViewById(R.id.mess_status_tab_item_sms);
		mUnreadCount = (TextView) findViewById(R.id.mess_status_txt_unread_count);
		mReadCount = (TextView) findViewById(R.id.mess_status_txt_read_count);
		mUnreadPerson = (TextView) findViewById(R.id.mess_status_txt_unread_person);
		mReadPerson = (TextView) findViewById(R.id.mess_status_txt_read_person);
		super.onContentChanged();
	}
	
	private void intiView() {
		((ScrollView) findViewById(R.id.mess_status_scrollview)).scrollTo(0, 0);
		
		String readCountTemplate;
		String unreadCountTemplate;
		
		List<String> readList;
		List<String> unreadList;
		
		readCountTemplate = getResources().getString(R.string.mess_status_read);
		unreadCountTemplate = getResources().getString(R.string.mess_status_unread);
		
		if(mClientButton.isChecked())
		{
			readList = mClientReadItems;
			unreadList = mClientUnReadItems;
			readCountTemplate = getResources().getString(R.string.mess_status_read);
			unreadCountTemplate = getResources().getString(R.string.mess_status_unread);
		}
		else
		{
			readList = mSmsReadItems;
			unreadList = mSmsUnReadItems;
			readCountTemplate = getResources().getString(R.string.mess_status_send_success);
			unreadCountTemplate = getResources().getString(R.string.mess_status_send_faile);
		}
		
		String readCount = String.format(readCountTemplate, 0);
		String unreadCount = String.format(unreadCountTemplate, 0);
		String readVisitor = "";
		if(readList != null)
		{	
			readCount = String.format(readCountTemplate, readList.size());
			for(int i = 0; i < readList.size(); i++)
			{
				if(i != 0)
				{
					readVisitor += "，";
				}
				
				readVisitor += ((readList.get(i) == null || readList.get(i).equals(""))? "未知联系人" : readList.get(i) );
			}
		}
		mReadCount.setText(readCount);
		mReadPerson.setText(readVisitor);
		
		String unreadVisitor = "";
		if(unreadList != null)
		{
			unreadCount = String.format(unreadCountTemplate, unreadList.size());
			
			for(int i = 0; i < unreadList.size(); i++)
			{
				if(i != 0)
				{
					unreadVisitor += "，";
				}
				
				unreadVisitor += ((unreadList.get(i) == null || unreadList.get(i).equals(""))? "未知联系人" : unreadList.get(i) );
			}
		}
		mUnreadCount.setText(unreadCount);
		mUnreadPerson.setText(unreadVisitor);
	}
	
	public void onClickBack(View view) {
		finish();
	}
	
	public void onClickRefresh(View view){
		if(!isRefresh)
		{
			Animation turnAnimation = AnimationUtils.loadAnimation(this, R.anim.turn);
			view.startAnimation(turnAnimation);
			refresh();
		}
	}

	private void refresh() {
		isRefresh = true;
		
		UserInfo user = ApplicationCache.getLoginUser(this);
		BaseRequest request = new BaseRequest();
		request.setCmd(CMDConfig.JXHD_MESSAGE_RECEIVED_INFO);
		request.setUserId(user.getUserId());
		request.setAreaAbb(user.getAreaAbb());
		request.setSchoolId(user.getSchoolId());
		request.setMsgId(getIntent().getStringExtra(BUNDLE_MSG_ID));	
		request.setAccountType(user.getAccountType());
		request.setType(TypeConfig.MESSAGE_TYPE_CLIENT);
		AsyncFormExecutor.executePost(
				"http://czapp.example/mobile/pull/combine/jxhd",
				mGson.toJson(request), TypeConfig.MESSAGE_TYPE_CLIENT, this);
		
		BaseRequest request2 = new BaseRequest();
		request2.setCmd(CMDConfig.JXHD_MESSAGE_RECEIVED_INFO);
		request2.setUserId(user.getUserId());
		request2.setAreaAbb(user.getAreaAbb());
		request2.setSchoolId(user.getSchoolId());
		request2.setMsgId(getIntent().getStringExtra(BUNDLE_MSG_ID));	
		request2.setAccountType(user.getAccountType());
		request2.setType(TypeConfig.MESSAGE_TYPE_SMS);
		AsyncFormExecutor.executePost(
				"http://czapp.example/mobile/pull/combine/jxhd",
				mGson.toJson(request2), TypeConfig.MESSAGE_TYPE_SMS, this);		
	}

	@Override
	public void formResult(int what, String responseStr) {
		isRefresh = false;
		
		if (responseStr == null || responseStr.equals("")) {
			Toast.makeText(this, "请求失败...", Toast.LENGTH_SHORT).show();
		} else {
			MessageArriveInfoResponse response = null;
			try {
				response = mGson.fromJson(responseStr,
						MessageArriveInfoResponse.class);
			} catch (JsonSyntaxException e) {
			}

			if (response == null) {
				Toast.makeText(this, "网络不够给力哦亲！", Toast.LENGTH_SHORT).show();
				return;
			}

			if (response.getResultState().intValue() != StateConfig.RESPONSE_STATE_SUCCESS) {
				Toast.makeText(this, response.getResultMsg(), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			
			switch (what) {
			case TypeConfig.MESSAGE_TYPE_CLIENT:
				mClientReadItems = response.getReadItems();
				mClientUnReadItems = response.getUnReadItems();
				isClientComplete = true;
				break;
				
			case TypeConfig.MESSAGE_TYPE_SMS:
				mSmsReadItems = response.getReadItems();
				mSmsUnReadItems = response.getUnReadItems();
				isSmsComplete = true;
				break;

			default:
				break;
			}
			
			if(isClientComplete && isSmsComplete)
			{
				intiView();
			}			
		}
	}
}
