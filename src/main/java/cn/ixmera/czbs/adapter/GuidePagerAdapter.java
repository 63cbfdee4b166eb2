/*
 * Serves a fixed list of prebuilt views as pager pages, adding a view to the container when its
 * page is created and removing it when the page is destroyed.
 */
package cn.ixmera.czbs.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pages of the given guide pictures, one view a page.
 */
public class GuidePagerAdapter extends PagerAdapter {

	private List<ImageView> views;

	public GuidePagerAdapter(List<ImageView> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * The view itself is returned as the page key, which is why isViewFromObject compares by
	 * identity.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
