/*
 * Full-screen popup offering to clear pictures, audio or everything, or to cancel. Each button
 * hands the clicked view to one static callback and then closes the popup. A touch outside the
 * inner panel closes it without the callback.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class ClearCachePopup extends Activity implements View.OnClickListener {
	private Button mBtnClearPic;
	private Button mBtnClearAudio;
	private Button mBtnClearAll;
	private Button mBtnCancel;
	private LinearLayout mLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_dialog_clear_cache);
		WindowManager.LayoutParams lay = getWindow().getAttributes();
		lay.height = WindowManager.LayoutParams.MATCH_PARENT;
		lay.width = WindowManager.LayoutParams.MATCH_PARENT;
		mBtnClearPic = (Button) findViewById(R.id.alert_dialog_btn_clear_pic);
		mBtnClearAudio = (Button) findViewById(R.id.alert_dialog_btn_clear_audio);
		mBtnClearAll = (Button) findViewById(R.id.alert_dialog_btn_clear_all);
		mBtnCancel = (Button) findViewById(R.id.alert_dialog_btn_cancel);
		mLayout = (LinearLayout) findViewById(R.id.alert_dialog_pop_layout);
		// 吞掉弹出区域内的点击，避免触发 onTouchEvent 关闭弹窗
		mLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		mBtnCancel.setOnClickListener(this);
		mBtnClearPic.setOnClickListener(this);
		mBtnClearAudio.setOnClickListener(this);
		mBtnClearAll.setOnClickListener(this);
	}

	/**
	 * Touches that no view consumes arrive here and finish the popup, so the caller's callback is
	 * not run for them.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		// The caller tells the three clear choices and cancel apart by the view's id. The callback
		// runs before finish, so the popup is still open while it runs.
		if (mCallBack != null) {
			mCallBack.onClickListener(v);
		}
		finish();
	}

	/**
	 * Static and shared across instances, so the last callback set stays in place for later popups
	 * until another call replaces it.
	 */
	public static OnClickCallBack mCallBack;

	public static void setClickCallBack(OnClickCallBack clickCallBack) {
		mCallBack = clickCallBack;
	}

	public interface OnClickCallBack {
		public void onClickListener(View v);
	}
}
