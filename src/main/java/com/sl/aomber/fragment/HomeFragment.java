/*
 * Shows one header image in a fragment, chosen by its arguments. onCreate reads the bundle and
 * builds the placeholder config; onCreateView, which the fragment lifecycle calls afterwards,
 * inflates the layout and hands the chosen address to BitmapUtils for asynchronous loading.
 */
package com.sl.aomber.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.sl.aomber.R;
import com.sl.aomber.constant.AppURL;

public class HomeFragment extends Fragment {

	private ImageView mImageView;
	private int status;
	private int tag;
	private String image1, img1;
	private String image2, img2;
	private String image3, img3;
	private BitmapUtils bitmapUtils;
	private BitmapDisplayConfig mDisplayConfig;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects arguments set before creation; missing keys fall back to 0 for ints and null for
		// strings.
		Bundle bundle = getArguments();
		status = bundle.getInt("status");
		tag = bundle.getInt("tag");
		img1 = bundle.getString("img1");
		img2 = bundle.getString("img2");
		img3 = bundle.getString("img3");
		image1 = bundle.getString("image1");
		image2 = bundle.getString("image2");
		image3 = bundle.getString("image3");

		bitmapUtils = new BitmapUtils(getActivity());
		mDisplayConfig = new BitmapDisplayConfig();
		// Tag 10 sets only a failure image, with nothing while loading; any other tag uses shop_bg
		// for both.
		if (tag == 10) {
			mDisplayConfig.setLoadFailedDrawable(getActivity().getResources().getDrawable(R.drawable.default_img));
		} else {
			mDisplayConfig.setLoadingDrawable(getActivity().getResources().getDrawable(R.drawable.shop_bg));
			mDisplayConfig.setLoadFailedDrawable(getActivity().getResources().getDrawable(R.drawable.shop_bg));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.fragment_home_header, null);
		mImageView = (ImageView) view.findViewById(R.id.imageView_fragment_header);
		// With tag 10, img1 to img3 are file names joined to the item image prefix, e.g. status 1
		// with img2 "a.jpg" loads the prefix plus "a.jpg"; other tags pass image1 to image3
		// unchanged as full addresses.
		if (tag == 10) {
			switch (status) {
			case 0:
				bitmapUtils.display(mImageView, AppURL.SERVER_GET_ITEM_IMG + img1, mDisplayConfig);
				break;
			case 1:
				bitmapUtils.display(mImageView, AppURL.SERVER_GET_ITEM_IMG + img2, mDisplayConfig);
				break;
			case 2:
				bitmapUtils.display(mImageView, AppURL.SERVER_GET_ITEM_IMG + img3, mDisplayConfig);
				break;
			// A status outside 0 to 2 loads nothing into the view.
			default:
				break;
			}
		} else {
			switch (status) {
			case 0:
				bitmapUtils.display(mImageView, image1, mDisplayConfig);
				break;
			case 1:
				bitmapUtils.display(mImageView, image2, mDisplayConfig);
				break;
			case 2:
				bitmapUtils.display(mImageView, image3, mDisplayConfig);
				break;
			default:
				break;
			}
		}

		return view;
	}

}
