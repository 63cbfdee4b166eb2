/*
 * Shows the introduction pictures as swipeable pages, one center-cropped ImageView per drawable in
 * imgIds order, and closes when the OK button is tapped.
 */
package cn.ixmera.czbs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.ixmera.czbs.adapter.GuidePagerAdapter;

import com.quarivio.view.GuideViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能介绍：翻看介绍图片，点击按钮关闭
 */
public class IntroductionActivity extends Activity implements View.OnClickListener {
	/**
	 * Page order follows this array; adding an id adds a page.
	 */
	private static final int[] imgIds = new int[] { R.drawable.introduction_00, R.drawable.introduction_01, R.drawable.introduction_02 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);

		List<ImageView> views = new ArrayList<ImageView>();
		for (int i = 0; i < imgIds.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setImageResource(imgIds[i]);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			views.add(iv);
		}
		((GuideViewPager) findViewById(R.id.introduction_view_pager)).setAdapter(new GuidePagerAdapter(views));
		findViewById(R.id.introduction_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the OK button has this listener, so any click here closes the screen.
		finish();
	}
}
