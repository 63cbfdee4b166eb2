/*
 * Full-screen confirmation that offers to text the phone number of the Contact passed in the
 * launching intent under POP_SELECTER_PHONE. The ok button opens a message composer through an
 * ACTION_SENDTO intent with an smsto: address, while cancel, and any touch outside the panel, just
 * close the screen.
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

public class SelectMessagePopup extends Activity implements View.OnClickListener {
	private Button mBtnCancel;
	private LinearLayout mLayout;
	private Button mBtnOk;
	private Contact mContact;
	public static final String POP_SELECTER_PHONE = "POP_SELECTER_PHONE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launcher must put a Contact under POP_SELECTER_PHONE; the cast expects that type.
		mContact = (Contact) this.getIntent().getExtras().get(POP_SELECTER_PHONE);
		setContentView(R.layout.alert_dialog_select_message);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.FILL_PARENT;
		lay.width = WindowManager.LayoutParams.FILL_PARENT;
		mBtnOk = (Button) findViewById(R.id.alert_dialog_btn_ok);
		mBtnCancel = (Button) findViewById(R.id.alert_dialog_btn_cancel);
		mLayout = (LinearLayout) findViewById(R.id.alert_dialog_pop_layout);

		// The empty listener makes the panel consume its own taps, so only touches outside it
		// reach onTouchEvent and close the screen.
		mLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		mBtnCancel.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		TextView to = (TextView) findViewById(R.id.alert_dialog_tv_message_to);
		to.setText(this.getResources().getString(R.string.alert_dialog_send_message_to) + mContact.getPhone());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alert_dialog_btn_ok:
			Uri uri = Uri.parse("smsto:" + mContact.getPhone());
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			startActivity(it);
			break;
		}
		// Reached by both buttons, so the screen closes after ok as well as after cancel.
		finish();
	}
}
