/*
 * Shows the contacts of one group, or of a keyword search, as a list sorted by the pinyin
 * comparator, with a first-letter header on the first row of each letter and a side bar for
 * jumping between letters. bindGroupButton builds one tab per stored group. Checking a tab stores
 * its id in mSelectGroupId and queues notifyPoneBookRunnable on a single-thread pool, which
 * rebuilds the list and its letter map and swaps both in on the main thread. Typing in the keyword
 * box clears the tab check and rebuilds the same two structures from a search. The adapter reads
 * mContactList and sectionMap for every row and section lookup, and the refresh button reloads the
 * selected group once the database update calls back.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.ContactGroup;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.dao.ContactDao;
import cn.ixmera.czbs.dao.ContactGroupDao;
import cn.ixmera.czbs.database.DatabaseProvider;
import cn.ixmera.czbs.net.AsyncDatabaseUpdater;

import com.quarivio.utility.KeyboardUtility;
import com.quarivio.utility.PingYinUtil;
import com.quarivio.view.SideBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhoneBookActivity extends Activity {
	private RadioGroup mTabGroup;
	private ListView mPhoneBookListView;
	private SideBar mPhoneBookSideBar;
	private TextView mDlgTxt;
	private PhoneBookAdapter mPhoneBookAdapter;
	private EditText mKeywordEditText;
	/**
	 * The rows on screen. Both loaders replace the whole reference, and the adapter and every
	 * click listener index it by row position.
	 */
	private List<Contact> mContactList;
	/**
	 * Maps each first-letter string to the index of its first row in mContactList, in list order;
	 * e.g. sorted names starting A, A, B give {A=0, B=2}.
	 */
	private LinkedHashMap<String, Integer> sectionMap = new LinkedHashMap<String, Integer>();
	/**
	 * The group path and the search path sort with this one comparator, so their section maps are
	 * built the same way.
	 */
	private PingYinUtil.PinyinComparator mComparator = new PingYinUtil.PinyinComparator();
	private List<ContactGroup> mGroupList;
	/**
	 * Null when no group is checked or no groups were loaded; the runnable then shows an empty
	 * list.
	 */
	private String mSelectGroupId;
	private ContactDao mContactDao;
	private DatabaseProvider mDatabaseProvider;
	private DisplayImageOptions mHeadOptions;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One worker thread, so reloads run one at a time in request order and the last one queued
	 * sets the final list.
	 */
	private ExecutorService pool = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Runs on the pool thread. The new list and sections are handed to the adapter through
	 * mHandler, because the list view reads them on the main thread. With no group selected, the
	 * list is emptied.
	 */
	private Runnable notifyPoneBookRunnable = new Runnable() {

		@Override
		public void run() {
			final List<Contact> contactList = new ArrayList<Contact>();
			final LinkedHashMap<String, Integer> sections = new LinkedHashMap<String, Integer>();
			if (mSelectGroupId != null) {
				contactList.addAll(mContactDao.findByGroupId(mSelectGroupId));
				Collections.sort(contactList, mComparator);
				// Because the list is already sorted, the first index stored for a letter is where
				// that letter's block starts; later rows with the same letter leave it unchanged.
				for (int i = 0; i < contactList.size(); i++) {
					String first = PingYinUtil.converterToFirstSpell(contactList.get(i).getLinkManName());
					Integer k = sections.get(first);
					if (k == null)
						sections.put(first, i);
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mContactList = contactList;
					sectionMap = sections;
					mPhoneBookAdapter.notifyDataSetChanged();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView calls onContentChanged, which fills the view fields and creates the
		// adapter used below.
		setContentView(R.layout.activity_phonebook);

		mDatabaseProvider = new DatabaseProvider(this);
		mContactDao = new ContactDao(mDatabaseProvider);
		// Set before setAdapter because getCount reads this list straight away.
		mContactList = new ArrayList<Contact>();

		// Needs mDatabaseProvider, so it must follow the line that creates it.
		bindGroupButton();

		mPhoneBookListView.setAdapter(mPhoneBookAdapter);
		mPhoneBookSideBar.setListView(mPhoneBookListView);

		// A floating letter label added straight to the window manager, not touchable or
		// focusable, which the side bar shows while it is dragged; onDestroy removes it.
		mDlgTxt = (TextView) LayoutInflater.from(this).inflate(R.layout.list_position, null);
		mDlgTxt.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(mDlgTxt, lp);
		mPhoneBookSideBar.setTextView(mDlgTxt);
		// Checking the first tab fires its listener, which sets mSelectGroupId and starts the
		// first background load; with no groups the list stays empty.
		if (mTabGroup.getChildCount() > 0) {
			RadioButton radio = (RadioButton) mTabGroup.getChildAt(0);
			radio.setChecked(true);
		}

		// Returning true consumes every touch, so the EditText's own touch handling does not run;
		// on finger-up the keyboard is toggled unless the window's soft input mode is
		// STATE_VISIBLE.
		mKeywordEditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				WindowManager.LayoutParams lp = PhoneBookActivity.this.getWindow().getAttributes();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (lp.softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE) {
						InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
				return true;
			}
		});
		mKeywordEditText.addTextChangedListener(new TextWatcher() {
			// The same tab strip as mTabGroup, looked up once when the watcher is built.
			private RadioGroup group = (RadioGroup) findViewById(R.id.phonebook_tab_group);

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A checked id is positive only when a tab is checked. Unchecking does not start a
				// group load, because the tab listeners act only when isChecked is true.
				if (group.getCheckedRadioButtonId() > 0)
					group.clearCheck();
				// The list is replaced by the search result, sorted with its sections as a group's
				// list is, synchronously on the main thread.
				mContactList = mContactDao.findAll(mKeywordEditText.getText().toString());
				Collections.sort(mContactList, mComparator);
				// Cleared in place rather than swapped, since this runs on the main thread where
				// the adapter reads it.
				sectionMap.clear();
				for (int i = 0; i < mContactList.size(); i++) {
					String first = PingYinUtil.converterToFirstSpell(mContactList.get(i).getLinkManName());
					if (sectionMap.get(first) == null)
						sectionMap.put(first, i);
				}
				mPhoneBookAdapter.notifyDataSetInvalidated();
				// An empty box brings the tab strip back with a slide-in animation; any text hides
				// it.
				if (mKeywordEditText.getText().toString().equals("")) {
					findViewById(R.id.phonebook_tab_scrollView).setVisibility(View.VISIBLE);
					findViewById(R.id.phonebook_tab_scrollView).setAnimation(AnimationUtils.loadAnimation(PhoneBookActivity.this, R.anim.push_right_in));
				} else {
					if (findViewById(R.id.phonebook_tab_scrollView).isShown())
						findViewById(R.id.phonebook_tab_scrollView).setVisibility(View.GONE);
				}
			}
		});
		mPhoneBookListView.setOnItemClickListener(mPhoneBookItemClickListener);
		mPhoneBookListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state closes the keyboard.
				KeyboardUtility.closeKeyboard(PhoneBookActivity.this);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// Avatars are cached in memory and on disk and drawn with corners rounded by the given
		// dimension.
		mHeadOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(getResources().getDimensionPixelSize(R.dimen.bitmap_rounded_size_normal))).build();
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mTabGroup = (RadioGroup) findViewById(R.id.phonebook_tab_group);
		mPhoneBookListView = (ListView) findViewById(R.id.phonebook_list);
		mPhoneBookSideBar = (SideBar) findViewById(R.id.phonebook_sideBar);
		mPhoneBookAdapter = new PhoneBookAdapter();
		mKeywordEditText = (EditText) findViewById(R.id.phonebook_edit_person);

	}

	@Override
	protected void onDestroy() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Undoes the addView in onCreate; a view left in the window manager after the activity is
		// destroyed would be a leaked window.
		windowManager.removeView(mDlgTxt);
		super.onDestroy();
	}

	/**
	 * Acts only on the refresh button id; any other id does nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.phonebook_btn_refresh:
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.turn);
			v.startAnimation(anim);
			KeyboardUtility.closeKeyboard(PhoneBookActivity.this);
			AsyncDatabaseUpdater.updateGroup(mDatabaseProvider, new AsyncDatabaseUpdater.DatabaseUpadterCallback() {
				@Override
				public void onResult(String result) {
					// A non-empty result text is shown as a toast, and the selected group is
					// reloaded in either case.
					if (result != null && !result.equals("")) {
						Toast.makeText(PhoneBookActivity.this, result, Toast.LENGTH_SHORT).show();
					}
					notifyPoneBookAdapter();
				}
			});
			break;
		}
	}

	/**
	 * Only queues the reload; the adapter changes later, when the runnable posts back to the main
	 * thread.
	 */
	public void notifyPoneBookAdapter() {
		pool.execute(notifyPoneBookRunnable);
	}

	private AdapterView.OnItemClickListener mPhoneBookItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			KeyboardUtility.closeKeyboard(PhoneBookActivity.this);
			Intent intent = new Intent(PhoneBookActivity.this, InterlocutionActivity.class);
			// The tapped position indexes mContactList directly to pick the Contact passed to the
			// conversation screen.
			intent.putExtra(InterlocutionActivity.BUNDLE_CONTACT, mContactList.get(position));
			PhoneBookActivity.this.startActivity(intent);

		}
	};

	/**
	 * Besides the rows, it answers section queries from sectionMap so the list and side bar can
	 * jump to a letter.
	 */
	public class PhoneBookAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * The three listeners are shared by all rows. Each reads its row index from the content
		 * description set in getView and ignores an index outside the current list, which can
		 * occur when the list was replaced after the row was drawn.
		 */
		private View.OnClickListener mHeadImgOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtility.closeKeyboard(PhoneBookActivity.this);
				if (v.getContentDescription() != null) {
					int position = Integer.parseInt(v.getContentDescription().toString());
					if (position >= 0 && position < getCount()) {
						Intent intent = new Intent();
						intent.setClass(PhoneBookActivity.this, ContactInfoActivity.class);
						intent.putExtra(ContactInfoActivity.BUNDLE_CONTACT, mContactList.get(position));
						PhoneBookActivity.this.startActivity(intent);
					}
				}
			}
		};
		private View.OnClickListener mPhoneBtnOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtility.closeKeyboard(PhoneBookActivity.this);
				if (v.getContentDescription() != null) {
					int position = Integer.parseInt(v.getContentDescription().toString());
					if (position >= 0 && position < getCount()) {
						Intent intent = new Intent();
						intent.setClass(PhoneBookActivity.this, SelectPhonePopup.class);
						intent.putExtra(SelectPhonePopup.POP_SELECTER_PHONE, mContactList.get(position));
						PhoneBookActivity.this.startActivity(intent);
					}
				}
			}
		};
		private View.OnClickListener mMessageBtnOnClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtility.closeKeyboard(PhoneBookActivity.this);
				if (v.getContentDescription() != null) {
					int position = Integer.parseInt(v.getContentDescription().toString());
					if (position >= 0 && position < getCount()) {
						Intent intent = new Intent();
						intent.setClass(PhoneBookActivity.this, SelectMessagePopup.class);
						intent.putExtra(SelectMessagePopup.POP_SELECTER_PHONE, mContactList.get(position));
						PhoneBookActivity.this.startActivity(intent);
					}
				}
			}
		};

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public int getCount() {
			return mContactList.size();
		}

		@Override
		public Contact getItem(int position) {
			return mContactList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row index doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below sets visibility explicitly to undo what an
			// earlier row left behind.
			if (convertView == null) {
				convertView = LayoutInflater.from(PhoneBookActivity.this).inflate(R.layout.item_contact_list_item, null);
			}
			Contact user = null;
			// An index that no longer exists in mContactList leaves the recycled row as it was.
			try {
				user = mContactList.get(position);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return convertView;
			}
			String fireLetter = PingYinUtil.converterToFirstSpell(user.getLinkManName());
			Integer section = sectionMap.get(fireLetter);
			TextView groupTag = (TextView) convertView.findViewById(R.id.contact_list_item_group_tag);
			// The header shows only on the row whose index is the stored first index for its
			// letter; with {A=0, B=2}, row 2 shows "B" while rows 1 and 3 show the divider.
			if (section != null && section == position) {
				groupTag.setText(fireLetter);
				groupTag.setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.contact_list_divider).setVisibility(View.INVISIBLE);
			} else {
				groupTag.setVisibility(View.GONE);
				convertView.findViewById(R.id.contact_list_divider).setVisibility(View.VISIBLE);
			}
			TextView userName = (TextView) convertView.findViewById(R.id.contact_list_item_user_name);
			userName.setText(user.getLinkManName());
			TextView userRemarks = (TextView) convertView.findViewById(R.id.contact_list_item_user_remarks);
			userRemarks.setText(user.getRemarks());
			// Phone number and call and message buttons are hidden for parent accounts and for
			// contacts with no phone.
			if (ApplicationCache.getLoginUser(PhoneBookActivity.this).getAccountType() == TypeConfig.ACCOUNT_TYPE_PARENTS ||
					user.getPhone() == null || user.getPhone().equals("")) {
				convertView.findViewById(R.id.contact_list_item_user_phone_num).setVisibility(View.GONE);
				convertView.findViewById(R.id.contact_list_item_btn_phone).setVisibility(View.GONE);
				convertView.findViewById(R.id.contact_list_item_btn_message).setVisibility(View.GONE);
			} else {
				TextView userPhone = (TextView) convertView.findViewById(R.id.contact_list_item_user_phone_num);
				userPhone.setVisibility(View.VISIBLE);
				userPhone.setText(user.getPhone());
				ImageView btnPhone = (ImageView) convertView.findViewById(R.id.contact_list_item_btn_phone);
				btnPhone.setVisibility(View.VISIBLE);
				// The row index travels on the button itself so the shared listener can find the
				// contact.
				btnPhone.setContentDescription(String.valueOf(position));
				btnPhone.setOnClickListener(mPhoneBtnOnClick);
				ImageView btnMessage = (ImageView) convertView.findViewById(R.id.contact_list_item_btn_message);
				btnMessage.setVisibility(View.VISIBLE);
				btnMessage.setContentDescription(String.valueOf(position));
				btnMessage.setOnClickListener(mMessageBtnOnClick);
			}
			ImageView userImage = (ImageView) convertView.findViewById(R.id.contact_list_item_user_image);
			// Starts loading the avatar into the recycled view with the rounded, cached options.
			ImageLoader.getInstance().displayImage(user.getThumbAvatar(), userImage, mHeadOptions, null);
			userImage.setContentDescription(String.valueOf(position));
			userImage.setOnClickListener(mHeadImgOnClick);
			return convertView;
		}

		@Override
		public Object[] getSections() {
			// Letters come out in the order they first appear in the sorted list.
			return sectionMap.keySet().toArray();
		}

		@Override
		public int getPositionForSection(int section) {
			System.out.println("getPositionForSection(" + (char) section + ")");
			// The section argument is read as a character code, e.g. 66 looks up "B"; -1 means no
			// row starts with that letter.
			Integer position = sectionMap.get(String.valueOf((char) section));
			System.out.println("position = " + position);
			return position == null ? -1 : position;
		}

		@Override
		public int getSectionForPosition(int position) {
			System.out.println("getSectionForPosition(" + position + ")");
			return 0;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
		}
	}

	/**
	 * Rebuilds the tab strip from all stored groups. A null result leaves no tabs and clears the
	 * selection, and each tab's listener keeps its own group.
	 */
	private void bindGroupButton() {
		ContactGroupDao mGroupDao = new ContactGroupDao(mDatabaseProvider);
		mGroupList = mGroupDao.findAll();
		mTabGroup.removeAllViews();
		if (mGroupList == null) {
			mSelectGroupId = null;
		} else {
			LayoutInflater inflater = LayoutInflater.from(this);
			RadioButton btnTab;
			for (final ContactGroup item : mGroupList) {
				// Inflated against mTabGroup without attaching, so it gets RadioGroup layout
				// parameters and is then added explicitly.
				btnTab = (RadioButton) inflater.inflate(R.layout.item_contact_group, mTabGroup, false);
				btnTab.setText(item.getGroupName());
				btnTab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						KeyboardUtility.closeKeyboard(PhoneBookActivity.this);
						// Only the newly checked tab starts a load; the callback for the tab being
						// unchecked is ignored.
						if (isChecked) {
							mSelectGroupId = item.getGroupId();
							notifyPoneBookAdapter();
						}
					}
				});
				mTabGroup.addView(btnTab);
			}
		}
	}
}
