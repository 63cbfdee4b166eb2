/*
 * Shows one contact's details, replacing the contact passed in the intent with the local database
 * copy when one exists. The view fields are filled once the layout is set. The avatar loads
 * through the shared image loader. The message and phone buttons open selector popups carrying the
 * contact and are hidden for parent accounts.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.config.ApplicationCache;
import cn.ixmera.czbs.config.TypeConfig;
import cn.ixmera.czbs.dao.ContactDao;
import cn.ixmera.czbs.database.DatabaseProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 联系人信息界面
 *
 */
public class ContactInfoActivity extends Activity implements View.OnClickListener {
	 /**
	  * Intent extra key. Its value is cast to Contact and getLinkManId is read from it, so the
	  * extra must be present.
	  */
	 public static final String BUNDLE_CONTACT = "BUNDLE_CONTACT";
	 private Contact contact;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 contact = (Contact) getIntent().getExtras().get(BUNDLE_CONTACT);

	        // 从本地数据库读取该联系人的最新信息
	        DatabaseProvider dp = new DatabaseProvider(this);
	        ContactDao contactDao = new ContactDao(dp);
	        // A contact not found locally (null) keeps the copy from the intent unchanged.
	        final Contact temp = contactDao.findById(contact.getLinkManId());
	        if (temp != null) {
	            this.contact = temp;
	        }

	        dp.closeDatabase();

		 // setContentView triggers onContentChanged, which reads contact, so the database lookup
		 // has to finish before this call.
		 setContentView(R.layout.activity_contact_info);
	     super.onCreate(savedInstanceState);
	}



	@Override
	public void onContentChanged() {
		ImageLoader.getInstance().displayImage(contact.getThumbAvatar(), (ImageView)findViewById(R.id.contact_info_image));
		((TextView)findViewById(R.id.contact_info_contact_name)).setText(contact.getLinkManName());
		// 备注
		TextView mTextRemarks = (TextView)findViewById(R.id.contact_info_contact_remarks);
		mTextRemarks.setText(contact.getRemarks());

		// Only teacher and parent types set a type label; any other type leaves the layout's text
		// unchanged.
		switch (contact.getLinkManType()) {
		case TypeConfig.ACCOUNT_TYPE_TEACHER:
			((TextView) findViewById(R.id.contact_info_contact_type)).setText("教师");
			break;
		case TypeConfig.ACCOUNT_TYPE_PARENTS:
			((TextView) findViewById(R.id.contact_info_contact_type)).setText("家长");
			break;
		default:break;
		}
		if (contact.getPhone() != null && !contact.getPhone().equals("")) {
			((TextView)findViewById(R.id.contact_info_phone_number)).setText(contact.getPhone());
		} else {
			((TextView)findViewById(R.id.contact_info_phone_number)).setText("暂无");
		}
		// For a logged-in parent the message and phone actions are hidden, so only other account
		// types reach those onClick cases.
		if (ApplicationCache.getLoginUser(this).getAccountType() == TypeConfig.ACCOUNT_TYPE_PARENTS) {
			findViewById(R.id.contact_info_message).setVisibility(View.GONE);
			findViewById(R.id.contact_info_phone).setVisibility(View.GONE);
		}
		super.onContentChanged();
	}

	public void onClick(View v)
	  {
	    switch (v.getId())
	    {
	      case R.id.contact_info_btn_home:
	        finish();
	        break;
	      case R.id.contact_info_message:
	          Intent intent = new Intent();
	          intent.setClass(this, SelectMessagePopup.class);
	          // The whole contact is passed to the popup under that popup's own key.
	          intent.putExtra(SelectMessagePopup.POP_SELECTER_PHONE, contact);
	          startActivity(intent);
	          break;
	      case R.id.contact_info_phone:
	          Intent phoneintent = new Intent();
	          phoneintent.setClass(this, SelectPhonePopup.class);
	          phoneintent.putExtra(SelectPhonePopup.POP_SELECTER_PHONE, contact);
	          startActivity(phoneintent);
	          break;
	      }
	  }
}
