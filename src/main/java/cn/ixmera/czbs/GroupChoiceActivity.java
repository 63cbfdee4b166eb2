/*
 * Lets the user pick message recipients by group or by single contact. The picks live in a list of
 * ContactSelecter objects, one per group, stored in MessageAddActivity.GROUP_SELECET_LIST, so a
 * later opening reuses them instead of reloading. There are three levels: the group list, one
 * group's contact list while mSelecter is set, and a search list while the text box is non-empty.
 * onClick, onItemClick and onBackPressed branch on which level is showing, and back steps from
 * search to contacts to groups to closing. After each change, refreshCount updates the total and
 * btnAllClickTextChange relabels the select-all button and updates the cached isAllSelected flag
 * that the next select-all tap reads. The adapters build rows live from the shared list, mSelecter
 * and the search text, so notifyDataSetChanged is enough to refresh them.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.bean.ContactGroup;
import cn.ixmera.czbs.bean.ContactSelecter;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.dao.ContactDao;
import cn.ixmera.czbs.dao.ContactGroupDao;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.quarivio.utility.KeyboardUtility;

import java.util.ArrayList;
import java.util.List;

public class GroupChoiceActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String GROUP_SELECTER_IMPLEMENT = "GROUP_SELECTER_IMPLEMENT";
	/**
	 * Same object as MessageAddActivity.GROUP_SELECET_LIST. Holds one selecter per group, in the
	 * order findAll returns the groups, and each selecter carries that group's contacts and which
	 * of them are picked.
	 */
	private List<ContactSelecter> mGroupSelecterList;// 群组
	/**
	 * Set by a tap on a group and cleared when back leaves the contact list. While it is set,
	 * select-all and back act on this group unless the search list is showing.
	 */
	private ContactSelecter mSelecter;
	/**
	 * Created on the first group tap, so it is null until then. Its uses here sit behind an
	 * mSelecter != null check or come after that tap.
	 */
	private ContactListAdapter mContactListAdapter;
	private GroupListAdapter mGroupListAdapter;
	private SearchListAdapter mSearchListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On the first opening this creates the shared list and loads it from the database. Later
		// openings reuse the existing selections and don't read the database.
		if (MessageAddActivity.GROUP_SELECET_LIST == null) {
			mGroupSelecterList = new ArrayList<ContactSelecter>();
			MessageAddActivity.GROUP_SELECET_LIST = mGroupSelecterList;
			mGroupListAdapter = new GroupListAdapter();
			mSearchListAdapter = new SearchListAdapter();
			// Posted rather than run inline, so loading happens on the main thread after onCreate
			// has built the views and set the adapters.
			mHandler.post(new RefreshList());
		} else {
			mGroupSelecterList = MessageAddActivity.GROUP_SELECET_LIST;
			mGroupListAdapter = new GroupListAdapter();
			mSearchListAdapter = new SearchListAdapter();
		}
		setContentView(R.layout.activity_group_choice);
		((ListView) findViewById(R.id.group_choice_group_list)).setAdapter(mGroupListAdapter);
		((ListView) findViewById(R.id.group_choice_group_list)).setOnItemClickListener(this);

		((ListView) findViewById(R.id.group_choice_search_list)).setAdapter(mSearchListAdapter);
		((ListView) findViewById(R.id.group_choice_search_list)).setOnItemClickListener(this);

		((EditText) findViewById(R.id.group_choice_edit_person)).addTextChangedListener(searchWatcher);
		// On the first opening the list is still empty at this point, so this shows 0 until the
		// loaded groups are picked.
		refreshCount();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Created with the activity on the main thread, so work posted to it runs there.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Rebuilds the shared list from the database: each group from findAll paired with its contacts
	 * from findByGroupId. It then redraws the group rows and closes the database. Because it
	 * clears first, running it again discards every current selection.
	 */
	private class RefreshList implements Runnable {

		@Override
		public void run() {
			DatabaseProvider databaseProvider = new DatabaseProvider(GroupChoiceActivity.this);
			ContactGroupDao contactGroupDao = new ContactGroupDao(databaseProvider);
			ContactDao contactDao = new ContactDao(databaseProvider);
			mGroupSelecterList.clear();
			List<ContactGroup> groupList = contactGroupDao.findAll();
			for (ContactGroup group : groupList) {
				List<Contact> contactList = contactDao.findByGroupId(group.getGroupId());
				ContactSelecter selecter = new ContactSelecter(group, contactList);
				mGroupSelecterList.add(selecter);
			}
			mGroupListAdapter.notifyDataSetChanged();
			databaseProvider.closeDatabase();
		}

	}

	/**
	 * Handles the select-all, back and OK buttons. Select-all acts on whichever level is showing:
	 * the search results, the open group's contacts, or every group.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.group_choice_btn_all:
			// 全选按钮
			if (findViewById(R.id.group_choice_search_list).isShown()) {
				// The flag was set by the last btnAllClickTextChange for these same results, and
				// true means this tap clears them.
				if (isAllSelected) {
					// The count is taken once. Clearing a pick does not change which contacts
					// match the text, so positions stay valid. Each getSelecter or getItem call
					// rescans every group.
					int searchResultCount = mSearchListAdapter.getCount();
					for (int i = 0; i < searchResultCount; i++) {
						mSearchListAdapter.getSelecter(i).removeSelectedItem(mSearchListAdapter.getItem(i));
					}
					mSearchListAdapter.notifyDataSetChanged();
					mGroupListAdapter.notifyDataSetChanged();
					if (mSelecter != null) {
						mContactListAdapter.notifyDataSetChanged();
					}
				} else {
					// Selecting goes through a confirm dialog. show() returns at once, so the
					// refresh calls after this block run before the user answers, and the dialog
					// callback refreshes again after a yes.
					new AlertDialog.Builder(this).setMessage(R.string.group_choice_if_select_all)
							.setNegativeButton(R.string.action_cancle, null)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									int searchResultCount = mSearchListAdapter.getCount();
									for (int i = 0; i < searchResultCount; i++) {
										if (!mSearchListAdapter.getSelecter(i).isSelected(mSearchListAdapter.getItem(i))) {
											mSearchListAdapter.getSelecter(i).selectedItem(mSearchListAdapter.getItem(i));
										}
									}
									mSearchListAdapter.notifyDataSetChanged();
									mGroupListAdapter.notifyDataSetChanged();
									if (mSelecter != null) {
										mContactListAdapter.notifyDataSetChanged();
									}
									refreshCount();
									btnAllClickTextChange();
								}
							}).show();
				}
			} else if (mSelecter != null) {
				// Reads the open group directly rather than isAllSelected, because
				// btnAllClickTextChange leaves that flag untouched at this level.
				if (mSelecter.isSelectedAll()) {
					mSelecter.cleanAllSelected();
				} else {
					new AlertDialog.Builder(this).setMessage(R.string.group_choice_if_select_all_contact)
							.setNegativeButton(R.string.action_cancle, null)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									mSelecter.selectedAll();
									mContactListAdapter.notifyDataSetChanged();
									refreshCount();
									btnAllClickTextChange();
								}
							}).show();
				}
				mContactListAdapter.notifyDataSetChanged();
			} else {
				// At group level the flag is true when every group that has contacts is fully
				// picked, and in that case this clears all groups.
				if (isAllSelected) {
					for (ContactSelecter selecter : mGroupSelecterList) {
						selecter.cleanAllSelected();
					}
				} else {
					new AlertDialog.Builder(this).setMessage(R.string.group_choice_if_select_all_group)
							.setNegativeButton(R.string.action_cancle, null)
							.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									for (ContactSelecter selecter : mGroupSelecterList) {
										if (!selecter.isSelectedAll()) {
											selecter.selectedAll();
										}
									}
									mGroupListAdapter.notifyDataSetChanged();
									refreshCount();
									btnAllClickTextChange();
								}
							}).show();
				}
				mGroupListAdapter.notifyDataSetChanged();
			}
			// Runs right after a direct clear, or before a dialog is answered. In the second case
			// nothing has changed yet.
			btnAllClickTextChange();
			refreshCount();
			break;

		case R.id.group_choice_btn_back:
			onBackPressed();
			break;

		// OK behaves like back: it leaves search or the contact list, and only from the group
		// level does it close the screen.
		case R.id.group_choice_btn_ok:
			// 确定按钮
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Cached result of the last btnAllClickTextChange at the search or group level. onClick reads
	 * it to choose between clearing and selecting.
	 */
	private boolean isAllSelected = false;

	// 刷新全选按钮上的文本
	private void btnAllClickTextChange() {
		// With no matching results the loop never runs and the flag stays true, so the button
		// offers to cancel all.
		if (findViewById(R.id.group_choice_search_list).isShown()) {
			isAllSelected = true;
			long start = System.currentTimeMillis();
			int searchResultCount = mSearchListAdapter.getCount();
			for (int i = 0; i < searchResultCount; i++) {
				if (!mSearchListAdapter.getSelecter(i).isSelected(mSearchListAdapter.getItem(i))) {
					isAllSelected = false;
					break;
				}
			}
			// Prints the scan time in milliseconds to standard output.
			System.out.println(System.currentTimeMillis() - start);
			if (isAllSelected) {
				((TextView) findViewById(R.id.group_choice_btn_all)).setText(R.string.action_cancel_all);
			} else {
				((TextView) findViewById(R.id.group_choice_btn_all)).setText(R.string.action_select_all);
			}
			((TextView) findViewById(R.id.group_choice_btn_ok)).setText(R.string.action_return);
		} else if (mSelecter == null) {
			// Groups without contacts are skipped because they can't be picked. If no group has
			// contacts, the flag stays true.
			isAllSelected = true;
			for (ContactSelecter selecter : mGroupSelecterList) {
				if (selecter.getContacts().size() == 0) {
					continue;
				}
				if (!selecter.isSelectedAll()) {
					isAllSelected = false;
					break;
				}
			}
			if (isAllSelected) {
				((TextView) findViewById(R.id.group_choice_btn_all)).setText(R.string.action_cancel_all);
			} else {
				((TextView) findViewById(R.id.group_choice_btn_all)).setText(R.string.action_select_all);
			}
			((TextView) findViewById(R.id.group_choice_btn_ok)).setText(R.string.action_ok);
		} else {
			// At contact level the flag is left as it was, and only the button text follows the
			// open group.
			if (mSelecter.isSelectedAll()) {
				((TextView) findViewById(R.id.group_choice_btn_all)).setText(R.string.action_cancel_all);
			} else {
				((TextView) findViewById(R.id.group_choice_btn_all)).setText(R.string.action_select_all);
			}
			((TextView) findViewById(R.id.group_choice_btn_ok)).setText(R.string.action_return);
		}
	}

	/**
	 * Routes taps by list. A group tap opens that group's contacts, and a contact or search-row
	 * tap changes one pick, then refreshes the total and the button.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.group_choice_group_list:
			mSelecter = mGroupSelecterList.get(position);
			if (mContactListAdapter == null) {
				mContactListAdapter = new ContactListAdapter();
				((ListView) findViewById(R.id.group_choice_contact_list)).setAdapter(mContactListAdapter);
				((ListView) findViewById(R.id.group_choice_contact_list)).setOnItemClickListener(this);
			}
			parent.setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			findViewById(R.id.group_choice_contact_list).setAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			findViewById(R.id.group_choice_contact_list).setVisibility(View.VISIBLE);
			// Invalidated rather than changed, because through mSelecter the adapter now reads a
			// different group.
			mContactListAdapter.notifyDataSetInvalidated();
			btnAllClickTextChange();
			break;

		case R.id.group_choice_contact_list: {
			// The icon is set from the state read back after selectedItem, so it shows whatever
			// that call left without rebinding the whole list.
			mSelecter.selectedItem(position);
			if (mSelecter.isSelected(mSelecter.getContacts().get(position))) {
				((ImageView) view.findViewById(R.id.item_group_contact_choice_check))
						.setImageResource(R.drawable.check_box_white_press);
			} else {
				((ImageView) view.findViewById(R.id.item_group_contact_choice_check))
						.setImageResource(R.drawable.check_box_white_normal);
			}
			refreshCount();
			btnAllClickTextChange();
			break;
		}
		case R.id.group_choice_search_list: {
			// Both lookups walk the matches in the same order, so they return this row's contact
			// and the group it came from.
			ContactSelecter selecter = mSearchListAdapter.getSelecter(position);
			Contact contact = mSearchListAdapter.getItem(position);

			selecter.selectedItem(contact);
			if (selecter.isSelected(contact)) {
				((ImageView) view.findViewById(R.id.item_group_contact_choice_check))
						.setImageResource(R.drawable.check_box_white_press);
			} else {
				((ImageView) view.findViewById(R.id.item_group_contact_choice_check))
						.setImageResource(R.drawable.check_box_white_normal);
			}
			refreshCount();
			btnAllClickTextChange();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Per-group select-all button, which gets its row position from the tag GroupListAdapter sets.
	 * A fully picked group is cleared, a group with nothing picked (null or empty) is selected at
	 * once, and a partly picked group asks for confirmation before selecting the rest.
	 */
	private View.OnClickListener allSelectButtonOnClickListener = new View.OnClickListener() {

		// Kept in a field so the dialog callback can reach it. It holds the group tapped most
		// recently.
		ContactSelecter selecter;

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			selecter = mGroupSelecterList.get(position);

			if (selecter.isSelectedAll()) {
				selecter.cleanAllSelected();
			} else if (selecter.getSelectedContacts() == null || selecter.getSelectedContacts().isEmpty()) {
				selecter.selectedAll();
			} else {
				new AlertDialog.Builder(GroupChoiceActivity.this)
						.setMessage(R.string.group_choice_if_select_all_contact)
						.setNegativeButton(R.string.action_cancle, null)
						.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								selecter.selectedAll();
								mGroupListAdapter.notifyDataSetChanged();
								refreshCount();
								btnAllClickTextChange();
							}
						}).show();
			}

			mGroupListAdapter.notifyDataSetChanged();
			refreshCount();
			btnAllClickTextChange();
		}
	};

	/**
	 * Sums the selected count of each group, so a contact picked under two groups counts once per
	 * group. For example, 3 picked in one group and 2 in another shows 5.
	 */
	public void refreshCount() {
		int count = 0;
		for (ContactSelecter seleter : mGroupSelecterList) {
			count += seleter.getSelectedCount();
		}
		((TextView) findViewById(R.id.group_choice_count)).setText(String.valueOf(count));
	}

	/**
	 * Drives the search level from the text box. Empty text backs out of search, and any other
	 * text shows the search list and filters it again.
	 */
	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() == 0) {
				if (findViewById(R.id.group_choice_search_list).isShown()) {
					// onBackPressed hides the search list before clearing the text, so its
					// setText(null) comes back here with the list already hidden and does not back
					// out a second time.
					onBackPressed();
				}
			} else {
				if (!findViewById(R.id.group_choice_search_list).isShown()) {
					findViewById(R.id.group_choice_group_list).setAnimation(
							AnimationUtils.loadAnimation(GroupChoiceActivity.this, R.anim.push_left_out));
					findViewById(R.id.group_choice_contact_list).setAnimation(
							AnimationUtils.loadAnimation(GroupChoiceActivity.this, R.anim.push_left_out));
					findViewById(R.id.group_choice_search_list).setVisibility(View.VISIBLE);
					findViewById(R.id.group_choice_search_list).setAnimation(
							AnimationUtils.loadAnimation(GroupChoiceActivity.this, R.anim.push_right_in));
				}
				// Enough to filter again, because SearchListAdapter reads the text box on every
				// call.
				mSearchListAdapter.notifyDataSetChanged();
				// After the search list is shown, so the button follows the results.
				btnAllClickTextChange();
			}
		}
	};

	/**
	 * Steps back one level: from search to whatever was under it, or from the contact list to the
	 * groups. Only at the group level does it close the activity.
	 */
	@Override
	public void onBackPressed() {
		KeyboardUtility.closeKeyboard(this);
		if (findViewById(R.id.group_choice_search_list).isShown()) {
			findViewById(R.id.group_choice_search_list).setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			findViewById(R.id.group_choice_group_list).setAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			// The contact list keeps its visibility, so leaving search returns to the open group
			// if there was one.
			findViewById(R.id.group_choice_contact_list).setAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			// Hidden before the text is cleared below, so the text watcher sees the list gone and
			// does not call back in.
			findViewById(R.id.group_choice_search_list).setVisibility(View.GONE);
			mGroupListAdapter.notifyDataSetChanged();
			if (mSelecter != null) {
				mContactListAdapter.notifyDataSetChanged();
			}
			((EditText) findViewById(R.id.group_choice_edit_person)).setText(null);
			btnAllClickTextChange();
		} else if (mSelecter != null) {
			findViewById(R.id.group_choice_contact_list).setAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_right_out));
			findViewById(R.id.group_choice_group_list).setAnimation(
					AnimationUtils.loadAnimation(this, R.anim.push_left_in));
			findViewById(R.id.group_choice_contact_list).setVisibility(View.GONE);
			mSelecter = null;
			mGroupListAdapter.notifyDataSetChanged();
			btnAllClickTextChange();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * One row per group with its name, a check icon and a remark for an empty group, nothing
	 * picked, all picked or some picked. In the remark strings "?" is replaced by the selected
	 * count, so 4 picked turns "?" into "4".
	 */
	private class GroupListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mGroupSelecterList.size();
		}

		@Override
		public ContactSelecter getItem(int i) {
			return mGroupSelecterList.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_group_choice, null);
			}
			ContactSelecter selecter = getItem(i);
			((TextView) view.findViewById(R.id.item_group_choice_name)).setText(selecter.getGroup().getGroupName());

			// Recycled rows can arrive in any state, so each branch sets the icon, remark text and
			// clickability again, and the empty and non-empty branches also set the select-all
			// listener.
			if (selecter.getContacts().size() == 0) {
				((ImageView) view.findViewById(R.id.item_group_choice_check))
						.setImageResource(R.drawable.check_box_none);
				((TextView) view.findViewById(R.id.item_group_choice_remark)).setText(R.string.group_empty);
				((TextView) view.findViewById(R.id.item_group_choice_remark)).setTextColor(getResources().getColor(
						R.color.green_bg));
				// A clickable row view takes the touch itself, so onItemClick does not open an
				// empty group. The other branches set false so item clicks reach the list again.
				view.setClickable(true);
				view.findViewById(R.id.item_group_choice_select_all).setOnClickListener(null);
			} else {
				// The tag carries the position to allSelectButtonOnClickListener.
				view.findViewById(R.id.item_group_choice_select_all).setTag(Integer.valueOf(i));
				view.findViewById(R.id.item_group_choice_select_all).setOnClickListener(
						allSelectButtonOnClickListener);

				if (selecter.getSelectedContacts().size() == 0) {
					((ImageView) view.findViewById(R.id.item_group_choice_check))
							.setImageResource(R.drawable.check_box_gray_normal);
					((TextView) view.findViewById(R.id.item_group_choice_remark)).setText(null);
					view.setClickable(false);
				} else if (selecter.isSelectedAll()) {
					((ImageView) view.findViewById(R.id.item_group_choice_check))
							.setImageResource(R.drawable.check_box_gray_press_all);
					((TextView) view.findViewById(R.id.item_group_choice_remark)).setText(getResources().getString(
							R.string.select_all_with_people).replace("?", String.valueOf(selecter.getSelectedCount())));
					((TextView) view.findViewById(R.id.item_group_choice_remark)).setTextColor(getResources().getColor(
							R.color.orange_bg_dark));
					view.setClickable(false);
				} else {
					((ImageView) view.findViewById(R.id.item_group_choice_check))
							.setImageResource(R.drawable.check_box_gray_press);
					((TextView) view.findViewById(R.id.item_group_choice_remark)).setText(getResources().getString(
							R.string.selected_with_people).replace("?", String.valueOf(selecter.getSelectedCount())));
					((TextView) view.findViewById(R.id.item_group_choice_remark)).setTextColor(getResources().getColor(
							R.color.green_bg));
					view.setClickable(false);
				}
			}
			return view;
		}

	}

	/**
	 * Rows for the open group's contacts, read live through mSelecter, so changing mSelecter and
	 * invalidating is enough to show another group.
	 */
	private class ContactListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mSelecter.getContacts().size();
		}

		@Override
		public Contact getItem(int position) {
			return mSelecter.getContacts().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_group_contact_choice, null);
			}
			// If mSelecter is null when a row is bound, the row is returned without being filled.
			if (mSelecter != null) {
				Contact contact = getItem(position);
				((TextView) convertView.findViewById(R.id.item_group_contact_name)).setText(contact.getLinkManName());
				// Any type other than ACCOUNT_TYPE_PARENTS is labelled as teacher.
				if (contact.getLinkManType().intValue() == TypeConfig.ACCOUNT_TYPE_PARENTS) {
					((TextView) convertView.findViewById(R.id.item_group_contact_type)).setText(R.string.parents);
				} else {
					((TextView) convertView.findViewById(R.id.item_group_contact_type)).setText(R.string.teacher);
				}

				if (mSelecter.isSelected(contact)) {
					((ImageView) convertView.findViewById(R.id.item_group_contact_choice_check))
							.setImageResource(R.drawable.check_box_gray_press);
				} else {
					((ImageView) convertView.findViewById(R.id.item_group_contact_choice_check))
							.setImageResource(R.drawable.check_box_gray_normal);
				}
			}
			return convertView;
		}
	}

	/**
	 * Flattens the matching contacts of every group into one list, in group order and then contact
	 * order. A contact in two groups appears twice, once under each. Nothing is cached, so every
	 * call rescans all contacts.
	 */
	private class SearchListAdapter extends BaseAdapter {
		/**
		 * Case-sensitive substring match of the current box text against name or phone. Empty text
		 * matches everyone, because indexOf of an empty string returns 0.
		 */
		public boolean isBeSearched(Contact contact) {
			String searchStr = ((EditText) findViewById(R.id.group_choice_edit_person)).getText().toString();
			return (contact.getLinkManName() != null && contact.getLinkManName().indexOf(searchStr) >= 0)
					|| (contact.getPhone() != null && contact.getPhone().indexOf(searchStr) >= 0);
		}

		@Override
		public int getCount() {
			int count = 0;
			for (ContactSelecter selecter : mGroupSelecterList) {
				for (Contact contact : selecter.getContacts()) {
					if (isBeSearched(contact)) {
						count++;
					}
				}
			}
			return count;
		}

		@Override
		public Contact getItem(int position) {
			// Finds the position by counting hits in the same order as getCount. For groups A{x,
			// y} and B{z} where only x and z match, 0 gives x, 1 gives z and 2 gives null.
			int count = 0;
			for (ContactSelecter selecter : mGroupSelecterList) {
				for (Contact contact : selecter.getContacts()) {
					if (isBeSearched(contact)) {
						if (count++ == position) {
							return contact;
						}
					}
				}
			}
			return null;
		}

		/**
		 * Same walk as getItem but returns the group, so the two always agree for the same
		 * position.
		 */
		public ContactSelecter getSelecter(int position) {
			int count = 0;
			for (ContactSelecter selecter : mGroupSelecterList) {
				for (Contact contact : selecter.getContacts()) {
					if (isBeSearched(contact)) {
						if (count++ == position) {
							return selecter;
						}
					}
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_group_contact_choice, null);
			}
			// Rows bound while the search level is hidden are blanked.
			if (!findViewById(R.id.group_choice_search_list).isShown()) {
				convertView.setVisibility(View.GONE);
			} else {
				convertView.setVisibility(View.VISIBLE);
				Contact contact = getItem(position);
				ContactSelecter selecter = getSelecter(position);
				String searchStr = ((EditText) findViewById(R.id.group_choice_edit_person)).getText().toString();
				// Repeats the isBeSearched test, which any row within getCount passes.
				if ((contact.getLinkManName() == null || contact.getLinkManName().indexOf(searchStr) < 0)
						&& (contact.getPhone() == null || contact.getPhone().indexOf(searchStr) < 0)) {
					convertView.setVisibility(View.GONE);
				} else {
					// The second line joins the group name, remarks and phone with " - ".
					convertView.setVisibility(View.VISIBLE);
					((TextView) convertView.findViewById(R.id.item_group_contact_name)).setText(contact
							.getLinkManName());
					((TextView) convertView.findViewById(R.id.item_group_contact_type)).setText(selecter.getGroup()
							.getGroupName()
							+ " - "
							+ contact.getRemarks()
							+ " - "
							+ contact.getPhone());
					if (selecter.isSelected(contact)) {
						((ImageView) convertView.findViewById(R.id.item_group_contact_choice_check))
								.setImageResource(R.drawable.check_box_white_press);
					} else {
						((ImageView) convertView.findViewById(R.id.item_group_contact_choice_check))
								.setImageResource(R.drawable.check_box_white_normal);
					}
				}
			}
			return convertView;
		}
	}

}
