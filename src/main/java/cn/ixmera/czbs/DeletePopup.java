/*
 * Full-screen confirm popup with delete and cancel buttons. A button click goes to the static
 * delete callback and then closes the popup. A touch outside the inner panel closes it without the
 * callback.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class DeletePopup extends Activity implements View.OnClickListener {
	public static final String POP_SELECTER_PHONE = "POP_SELECTER_PHONE";
	private Button mBtnDelete;
	private Button mBtnCancel;
	/**
	 * Static, so every instance shares it, and it stays set after the popup closes until another
	 * call replaces it.
	 */
	private static OnDeleteCallBack mDeleteCallBack;
	private LinearLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog_delete);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;

		mBtnDelete = (Button) findViewById(R.id.alert_dialog_btn_delete);
		mBtnCancel = (Button) findViewById(R.id.alert_dialog_btn_cancel);
		mLayout = (LinearLayout) findViewById(R.id.alert_dialog_pop_layout);
		// 吞掉弹出区域内的点击，避免触发 onTouchEvent 关闭弹窗
		mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		mBtnCancel.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no view consumes ends up here, and returning true marks it as handled.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Both buttons reach the callback, so the caller checks the view's id to tell delete from
		// cancel.
		if (mDeleteCallBack != null) {
			mDeleteCallBack.onDeleteListener(v);
		}
		finish();
	}

	public static void setDeleteCallBack(OnDeleteCallBack mCallBack) {
		DeletePopup.mDeleteCallBack = mCallBack;
	}

	public interface OnDeleteCallBack {
		public void onDeleteListener(View v);
	}
}
