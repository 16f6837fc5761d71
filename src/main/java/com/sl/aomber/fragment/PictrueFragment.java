/*
 * One page of the full-screen picture viewer. It copies the drawable of the given ImageView into
 * its own image, and a tap anywhere on the page closes ShowBigPictrue.
 */
package com.sl.aomber.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.sl.aomber.R;
import com.sl.aomber.activity.ShowBigPictrue;

/**
 * 大图浏览的一页：全屏显示商品详情里那张小图的图片，点击关闭
 */
public class PictrueFragment extends Fragment {

	private ImageView source;

	/**
	 * This constructor leaves source null, so onCreateView skips setting a drawable. A fragment
	 * that the system recreates is built through this constructor.
	 */
	public PictrueFragment() {
	}

	public PictrueFragment(ImageView source) {
		this.source = source;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.scale_pic_item, container, false);
		ImageView picture = (ImageView) view.findViewById(R.id.scale_pic_item);
		if (source != null) {
			picture.setImageDrawable(source.getDrawable());
		}
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewer is reached through its static instance, so a tap does nothing when no
				// viewer is registered.
				if (ShowBigPictrue.instance != null) {
					ShowBigPictrue.instance.finish();
				}
			}
		});
		return view;
	}
}
