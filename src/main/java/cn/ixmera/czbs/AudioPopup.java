/*
 * Full-screen popup with play, delete and cancel buttons. A button click is passed to the one
 * static callback and then closes the popup. A touch outside the inner panel closes it without the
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

public class AudioPopup extends Activity implements View.OnClickListener {
	private Button mBtnPlay;
	private Button mBtnDelete;
	private Button mBtnCancel;
	private LinearLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog_audio);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;
		mBtnPlay = (Button) findViewById(R.id.alert_dialog_btn_play);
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
		mBtnPlay.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);
	}

	/**
	 * Touches that no view consumes, such as those outside the panel, arrive here and dismiss the
	 * popup without running the callback.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The callback gets the clicked button, so the caller tells play, delete and cancel apart
		// by its id. It runs before finish, while the popup is still open.
		if (mCallBack != null) {
			mCallBack.onClickListener(v);
		}
		finish();
	}

	/**
	 * Static, so every instance shares it, and it stays set until replaced.
	 */
	public static OnClickCallBack mCallBack;

	public static void setClickCallBack(OnClickCallBack clickCallBack) {
		mCallBack = clickCallBack;
	}

	public interface OnClickCallBack {
		public void onClickListener(View v);
	}
}
