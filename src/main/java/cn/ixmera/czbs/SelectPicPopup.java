/*
 * Full-screen picker with capture, pick and cancel buttons. It hands whichever button is pressed
 * to a callback held in a static field, then closes. Callers register the callback with
 * setClickCallBack before starting the activity and tell the buttons apart by view id; with no
 * callback, a press only closes the screen. Touches outside the panel close it too.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class SelectPicPopup extends Activity implements View.OnClickListener {
	private Button mBtnCancel;
	private LinearLayout mLayout;
	private Button mBtnCapture;
	private Button mBtnPick;
	/**
	 * Static, so one callback is shared by every launch and the last registration replaces any
	 * earlier one.
	 */
	public static OnClickCallBack mCallBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog_select_pic);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.FILL_PARENT;
		lay.width = WindowManager.LayoutParams.FILL_PARENT;
		mBtnCapture = (Button) findViewById(R.id.alert_dialog_btn_capture);
		mBtnPick = (Button) findViewById(R.id.alert_dialog_btn_pick);
		mBtnCancel = (Button) findViewById(R.id.alert_dialog_btn_cancel);
		mLayout = (LinearLayout) findViewById(R.id.alert_dialog_pop_layout);
		// The empty listener keeps taps on the panel from reaching onTouchEvent, which would close
		// the screen.
		mLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		mBtnCancel.setOnClickListener(this);
		mBtnCapture.setOnClickListener(this);
		mBtnPick.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	public void onClick(View v) {
		if (mCallBack != null)
			mCallBack.onClickListener(v);
		finish();
	}

	public static void setClickCallBack(OnClickCallBack clickCallBack) {
		mCallBack = clickCallBack;
	}

	public interface OnClickCallBack {
		public void onClickListener(View view);
	}
}
