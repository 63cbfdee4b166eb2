/*
 * Shows the logged-in user's message list: one-to-one conversations and group-send messages, read
 * page by page from the local database through the message DAO. Every list reload, page append and
 * end-of-refresh step is posted as a code to the static handler, which changes the backing list
 * and adapter on the thread that built it in onCreate. Pull-down asks the async updater for new
 * data, and its onResult callback ends the refresh. Pull-up appends the next page. Tapping a row
 * opens either the conversation or the group-send detail. Long-pressing a row offers deletion on a
 * background thread, which holds the database provider's lock and then posts a reload.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.MessageInfo;
import cn.ixmera.czbs.bean.UserInfo;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.ApplicationConfig;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.dao.MessageInfoDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;

import com.quarivio.utility.TimeUtility;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives the async updater's result through onResult, which only forwards it to the handler.
 */
public class InteractionActivity extends Activity implements AsyncDatabaseUpdater.DatabaseUpadterCallback{

	/**
	 * Shared by the DAO and the delete threads, which must hold its lock while they write.
	 */
	private DatabaseProvider mDatabaseProvider;
	private MessageInfoDao mMessageInfoDao;
	
	private MessageListAdapter mMessageListAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Backing list for the adapter; it is cleared and filled only inside handleMessage.
	 */
	private List<MessageInfo> mMessageInfoList;
	private UserInfo loginUser;
	/**
	 * Offset of the last page loaded, kept as a multiple of the configured page size and never
	 * reset, so a full reload brings back as many pages as were shown.
	 */
	private int mPageIndex = 0;
	
	/**
	 * Codes passed in Message.what to MyHandler; each selects one branch of handleMessage.
	 */
	@Deprecated
	public static final int NOTIFY_DATASET_INVALIDATED = 1;
	public static final int NOTIFY_DATASET_CHANGED = 2;
	public static final int REFRESH_COMPLETE = 3;
	public static final int REFRESH_MESSAGE = 4;
	public static final int MORE_MESSAGE = 5;

	/**
	 * Static so other code can reach it; each onCreate replaces it with a handler bound to the new
	 * instance.
	 */
	public static MyHandler mHandler;

	/**
	 * Avatar options: images are cached in memory and on disk and drawn with rounded corners of
	 * the dimension-resource radius.
	 */
	private DisplayImageOptions mHeadOptions;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new MyHandler(this);
		
		// Must be set before setContentView, because setContentView triggers onContentChanged,
		// which reads loginUser.
		loginUser = ApplicationCache.getLoginUser(this);
		mDatabaseProvider = new DatabaseProvider(this);
		mMessageInfoDao = new MessageInfoDao(mDatabaseProvider);

		mMessageInfoList = new ArrayList<MessageInfo>();
		mMessageListAdapter = new MessageListAdapter();
		
		setContentView(R.layout.activity_interaction);
		mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.message_list);
		mPullToRefreshListView.setAdapter(mMessageListAdapter);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				AsyncDatabaseUpdater.updateMessage(mDatabaseProvider, InteractionActivity.this); 
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				moreMessage();
			}
		});

		mHeadOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.bitmap_rounded_size_normal))).build();

		mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list view's header occupies position 0
				int i = position - 1;

				// Taps whose adjusted index is not below the row count are ignored.
				if (mMessageListAdapter.getCount() > i) {
					
					// A personal row rebuilds a Contact from the message's link-man fields for the
					// conversation screen; any other row passes only its message id.
					if (mMessageListAdapter.getItemViewType(i) == MessageListAdapter.VIEW_TYPE_PERSONAL) {
						Intent intent = new Intent();
						intent.setClass(InteractionActivity.this, InterlocutionActivity.class);
						Contact contact = new Contact();
						MessageInfo msg = mMessageInfoList.get(i);
						contact.setLinkManId(msg.getLinkManId());
						contact.setLinkManName(msg.getLinkManName());
						contact.setLinkManType(msg.getLinkMandType());
						contact.setOrgUserPic(msg.getOrgUserPic());
						contact.setThumbAvatar(msg.getThumbAvatar());
						intent.putExtra(InterlocutionActivity.BUNDLE_CONTACT, contact);
						startActivity(intent);
					}
					else {
						Intent intent = new Intent();
						intent.setClass(InteractionActivity.this, GroupSendInfoActivity.class);
						intent.putExtra(GroupSendInfoActivity.BUNDLE_MSG_ID, mMessageInfoList.get(i).getMsgId());
						startActivity(intent);
					}
				}
			}
		});
		
		mPullToRefreshListView.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one for the header row, as the click listener does.
				deleteItemDialog(position - 1);
				return true;
			}
		});
	}
	
	/**
	 * Builds a two-item dialog whose first item deletes the row's whole conversation (personal) or
	 * the single group message. The second item has no action and just closes the dialog.
	 */
	private void deleteItemDialog(int position) {
		if (mMessageListAdapter.getCount() > position) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			CharSequence[] items;
			// Captured as final so the delete thread still targets this message even if the list
			// is reloaded before the user chooses.
			final MessageInfo msg = mMessageInfoList.get(position);
			String title;
			
			if (mMessageListAdapter.getItemViewType(position) == MessageListAdapter.VIEW_TYPE_PERSONAL) {
				items = new String[]{"删除该聊天", "取消"};
				title = msg.getLinkManName();
				
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										// Polls every 10 ms until the provider grants the lock.
										// The Runnable itself is the owner token, so the same
										// object must be passed to unlock.
										while (!mDatabaseProvider.lock(this)) {
											Thread.sleep(10);
										}
										mMessageInfoDao.deleteDialogByLinkManId(msg.getLinkManId());
										mDatabaseProvider.unlock(this);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									// Runs even after an interruption and only posts to the
									// handler, so the list is rebuilt on the handler's thread, not
									// on this worker.
									refreshMessages();
								}
							}).start();
						}
					}
				});
				
			}
			else {
				items = new String[]{"删除该消息", "取消"};
				title = "群发消息";
				
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										while (!mDatabaseProvider.lock(this)) {
											Thread.sleep(10);
										}
										mMessageInfoDao.deleteMessageByMsgId(msg.getMsgId());
										mDatabaseProvider.unlock(this);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									refreshMessages();
								}
							}).start();
						}
					}
				});
			}
			
			builder.setTitle(title);
			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// Only teacher accounts get the mass-send button and its separator line; for other
		// accounts the layout's own visibility is kept.
		if (loginUser.getAccountType() == TypeConfig.ACCOUNT_TYPE_TEACHER) {
			findViewById(R.id.interaction_btn_mass).setVisibility(View.VISIBLE);
			findViewById(R.id.public_top_bar_btn_line_left).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		// Reloads on every return to the screen, so changes made in the opened conversation,
		// detail or add screens show up here.
		refreshMessages();
		
		super.onResume();
	}

	/**
	 * Click handler with a View parameter, matching an XML onClick hook; it acts only for the
	 * mass-send button.
	 */
	public void addMass(View view) {
		if (view.getId() == R.id.interaction_btn_mass) {
			startActivity(new Intent(this, MessageAddActivity.class));
		}
	}
	public void refreshMessages() {
		mHandler.sendEmptyMessage(REFRESH_MESSAGE);
	}
	public void moreMessage() {
		mHandler.sendEmptyMessage(MORE_MESSAGE);
	}
	
	/**
	 * Holds the activity weakly, so a pending message neither keeps a finished activity alive nor
	 * runs once it is gone.
	 */
	public static class MyHandler extends Handler {
		private WeakReference<InteractionActivity> mActivity;

		public MyHandler(InteractionActivity activity) {
			mActivity = new WeakReference<InteractionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			InteractionActivity activity = mActivity.get();
			if (activity != null) {
				switch(msg.what) {
				case NOTIFY_DATASET_INVALIDATED:
					activity.mMessageListAdapter.notifyDataSetInvalidated();
					break;
				case NOTIFY_DATASET_CHANGED:
					activity.mMessageListAdapter.notifyDataSetChanged();
					break;
				case REFRESH_COMPLETE:
					// A null or empty result string ends the refresh without a toast.
					if (msg.obj != null && !((String)msg.obj).equals(""))
						Toast.makeText(activity, (String)msg.obj, Toast.LENGTH_SHORT).show();
					activity.mMessageListAdapter.notifyDataSetChanged();
					activity.mPullToRefreshListView.onRefreshComplete();
					break;
				case REFRESH_MESSAGE:
					// Example with page size N after two pull-ups: mPageIndex is 2N, so the loop
					// below fetches offsets 0, N and 2N again.
					activity.mMessageInfoList.clear();
					// reload every page loaded so far, 15 entries per page
					for (int i = 0; i <= activity.mPageIndex; i += ApplicationConfig.MESSAGE_PAGE_NUMBER) {
						activity.mMessageInfoList.addAll(activity.mMessageInfoDao.findMessageGroup(i));
					}
					// The empty-state layout is shown exactly when no rows were loaded.
					activity.findViewById(R.id.no_message_layout).setVisibility(activity.mMessageInfoList.size() == 0 ? View.VISIBLE : View.GONE);
					activity.mMessageListAdapter.notifyDataSetChanged();
					activity.mPullToRefreshListView.onRefreshComplete();
					break;
				case MORE_MESSAGE:
					// Advances by one page before querying, so the first pull-up reads offset N
					// after the initial offset 0.
					activity.mPageIndex += ApplicationConfig.MESSAGE_PAGE_NUMBER;
					activity.mMessageInfoList.addAll(activity.mMessageInfoDao.findMessageGroup(activity.mPageIndex));
					activity.mMessageListAdapter.notifyDataSetChanged();
					activity.mPullToRefreshListView.onRefreshComplete();
					break;
				}
			}
		}
	}
	
	/**
	 * Two row layouts keyed by the message mode; ListView hands back only a convertView of the
	 * same type, so a recycled view always has the matching child ids.
	 */
	private class MessageListAdapter extends BaseAdapter {
		private static final int VIEW_TYPE_PERSONAL = 0;
		private static final int VIEW_TYPE_GROUP = 1;
		
		@Override
		public int getCount() {
			return mMessageInfoList.size();
		}
		@Override
		public MessageInfo getItem(int position) {
			return mMessageInfoList.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getItemViewType(int position) {
			// The message mode is used directly as the view type, so it must be 0 or 1 to stay
			// within getViewTypeCount.
			return mMessageInfoList.get(position).getMsgMode();
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// An index past the end of the list yields a blank placeholder view instead of
			// throwing.
			MessageInfo message = null;
			try {
				message = mMessageInfoList.get(position);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return new View(InteractionActivity.this);
			}
			
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(InteractionActivity.this);
				switch(getItemViewType(position)) {
				case VIEW_TYPE_PERSONAL:
					// Inflated without a parent, so the list attaches the row itself.
					convertView = inflater.inflate(R.layout.item_interaction_single, null);
					break;
				case VIEW_TYPE_GROUP:
					convertView = inflater.inflate(R.layout.item_interaction_group, null);
					break;
				}
			}
			
			if (getItemViewType(position) == VIEW_TYPE_PERSONAL) {
				ImageLoader.getInstance().displayImage(message.getThumbAvatar(), (ImageView)convertView.findViewById(R.id.iteraction_img), mHeadOptions, null);
				((TextView)convertView.findViewById(R.id.iteraction_name)).setText(message.getLinkManName());

				// Badge rule: 0 hides it, 1 to 20 shows the number, and above 20 shows "20+". For
				// example, 7 shows "7" and 25 shows "20+".
				int count = message.getUnreadCount();
				if (count == 0) {
					convertView.findViewById(R.id.iteraction_count).setVisibility(View.GONE);
				} else if (count > 20) {
					convertView.findViewById(R.id.iteraction_count).setVisibility(View.VISIBLE);
					((TextView)convertView.findViewById(R.id.iteraction_count)).setText("20+");
				} else {
					convertView.findViewById(R.id.iteraction_count).setVisibility(View.VISIBLE);
					((TextView)convertView.findViewById(R.id.iteraction_count)).setText(count + "");
				}
				
				// Empty text falls back to an image marker, then an audio marker, and otherwise
				// clears the text. Clearing matters because the view may be recycled from another
				// row.
				String content = message.getContent();
				if (content != null && !content.equals("")) {
					((TextView)convertView.findViewById(R.id.iteraction_content)).setText(content);
				} else {
					if (message.getImages() != null && message.getImages().size() > 0) {
						((TextView)convertView.findViewById(R.id.iteraction_content)).setText("[图片]");
					} else if (message.getAudios() != null && message.getAudios().size() > 0) {
						((TextView)convertView.findViewById(R.id.iteraction_content)).setText("[声音]");
					} else {
						((TextView)convertView.findViewById(R.id.iteraction_content)).setText(null);
					}
				}
			}
			else {
				// Both branches of each attachment indicator are set, since a recycled row may
				// carry the other state.
				if (message.getImages() != null && message.getImages().size() > 0) {
					convertView.findViewById(R.id.iteraction_picture).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.iteraction_picture).setVisibility(View.GONE);
				}
				if (message.getAudios() != null && message.getAudios().size() > 0) {
					convertView.findViewById(R.id.iteraction_audio).setVisibility(View.VISIBLE);
				} else {
					convertView.findViewById(R.id.iteraction_audio).setVisibility(View.GONE);
				}
				
				((TextView)convertView.findViewById(R.id.iteraction_content)).setText(message.getContent());
				((TextView)convertView.findViewById(R.id.iteracton_msg_count)).setText(message.getMessageCount().getMsgUnReadCount() + "/" + message.getMessageCount().getMsgReadCount());
				((TextView)convertView.findViewById(R.id.iteracton_sms_count)).setText(message.getMessageCount().getSmsUnSuccessCount() + "/" + message.getMessageCount().getSmsSuccessCount());
			}
			
            // A date that fails to parse leaves the time view unchanged, which on a recycled row
            // is the previous row's time.
            try {
				Calendar c = TimeUtility.formatFrom(message.getDateTime(), TimeUtility.TIME_STYLE_DATE_TIME_1);
				Calendar c2 = Calendar.getInstance();
				String str = null;
				
				// Relative labels apply only within the current calendar month. Example: today the
				// 10th and the message on the 9th gives difference 1, so the yesterday prefix plus
				// style 3. A message from the last day of the previous month takes the else
				// branch, and so does a future date in this month (negative difference, default
				// case).
				if (c.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c.get(Calendar.MONTH) == c2.get(Calendar.MONTH))
				{
					switch(c2.get(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH)) {
					case 0:
						str = "今天" + TimeUtility.format(c.getTime(), TimeUtility.TIME_STYLE_DATE_TIME_3);
						break;
					case 1:
						str = "昨天" + TimeUtility.format(c.getTime(), TimeUtility.TIME_STYLE_DATE_TIME_3);
						break;
					case 2:
						str = "前天" + TimeUtility.format(c.getTime(), TimeUtility.TIME_STYLE_DATE_TIME_3);
						break;
					default:
						str = TimeUtility.format(c.getTime(), TimeUtility.TIME_STYLE_DATE_TIME_2);
					}
				}
				else
				{
					str = TimeUtility.format(c.getTime(), TimeUtility.TIME_STYLE_DATE_TIME_2);
				}
				((TextView)convertView.findViewById(R.id.iteraction_time)).setText(str);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return convertView;
		}
	}
	/**
	 * Posts the updater's result string to the handler, so the toast, the adapter notify and
	 * ending the pull animation run on the handler's thread.
	 */
	@Override
	public void onResult(String result) {
		Message msg = mHandler.obtainMessage(REFRESH_COMPLETE);
		msg.obj = result;
		msg.sendToTarget();
	}
}
