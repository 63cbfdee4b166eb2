/*
 * Full-screen choice of how to call the Contact passed under POP_SELECTER_PHONE. One button dials
 * its phone number directly, the other posts to the contact's dial request address with an empty
 * body. Each button is hidden with its caption when its value is null or empty. Any button press,
 * and any touch outside the panel, closes the screen.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixmera.czbs.bean.Contact;
import cn.ixmera.czbs.net.AsyncFormExecutor;

public class SelectPhonePopup extends Activity implements View.OnClickListener {
	private Button mBtnCancel;
	private LinearLayout mLayout;
	private Button mBtnPhone1;
	private Button mBtnPhone2;
	private Contact mContact;
	public static final String POP_SELECTER_PHONE = "POP_SELECTER_PHONE";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContact = (Contact) this.getIntent().getExtras().get(POP_SELECTER_PHONE);
		setContentView(R.layout.alert_dialog_select_phone);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.FILL_PARENT;
		lay.width = WindowManager.LayoutParams.FILL_PARENT;
		mBtnPhone1 = (Button) findViewById(R.id.alert_dialog_btn_phone1);
		mBtnPhone2 = (Button) findViewById(R.id.alert_dialog_btn_phone2);
		mBtnCancel = (Button) findViewById(R.id.alert_dialog_btn_cancel);

		// Without a phone number the direct-call button and its caption are hidden, leaving only
		// the dial request option, if present.
		if(mContact.getPhone() == null || mContact.getPhone().equals("")){
			mBtnPhone1.setVisibility(View.GONE);
			findViewById(R.id.alert_dialog_tv_call_to).setVisibility(View.GONE);
		}
		if(mContact.getDialReq() == null || mContact.getDialReq().equals("")){
			mBtnPhone2.setVisibility(View.GONE);
			findViewById(R.id.alert_dialog_tv_ctd).setVisibility(View.GONE);
		}
		mLayout = (LinearLayout) findViewById(R.id.alert_dialog_pop_layout);

		// The empty listener makes the panel consume its own taps, so only touches outside it
		// reach onTouchEvent and close the screen.
		mLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		mBtnCancel.setOnClickListener(this);
		mBtnPhone1.setOnClickListener(this);
		mBtnPhone2.setOnClickListener(this);
		TextView to = (TextView)findViewById(R.id.alert_dialog_tv_call_to);
		// Every "?" in the caption text is replaced by the phone number (the caption is hidden
		// without one).
		if (mContact.getPhone() != null)
			to.setText(this.getResources().getString(R.string.alert_dialog_call_to).replace("?", mContact.getPhone()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alert_dialog_btn_phone1:
			System.out.println(mContact.getPhone());
			Uri uri = Uri.parse("tel:"+mContact.getPhone());  
			// ACTION_CALL places the call without a dialer step and needs the call-phone
			// permission.
			Intent intent = new Intent(Intent.ACTION_CALL, uri); 
			startActivity(intent);
			break;
		case R.id.alert_dialog_btn_phone2:
			System.out.println(mContact.getDialReq());
			// The dial request value is used as the post target, with an empty form body.
			AsyncFormExecutor.executePost(mContact.getDialReq(), "");
			break;
		}
		finish();
	}
}
