package com.sl.aomber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sl.aomber.activity.HomeActivity;
import com.sl.aomber.activity.MainActivity;
import com.sl.aomber.activity.StartActivity;
import com.sl.aomber.activity.WelcomeActivity;
import com.sl.aomber.entity.Shop;
import com.sl.aomber.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host (`mvn test -Dtest=RunApp`) and prints what each screen shows. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() {
		StandIn.start();
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		StandIn.waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		show(welcome);
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager_welcome_vp);
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView()
				.findViewById(R.id.button_welcome_enter).performClick();
		Intent main = shadowOf(welcome).getNextStartedActivity();
		// The home tab is created before MainActivity starts locating, as its TabHost does on a device.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		show(Robolectric.buildActivity(MainActivity.class, main).setup().get());
		ListView list = ((PullToRefreshListView) home.findViewById(R.id.listView_home_listView)).getRefreshableView();
		// Home's first load goes out before the position reaches it (distance 0, or around 0,0 when a poll tick
		// comes first); its poll then reloads around the stand-in's position, whose nearest shop is under 1 km.
		StandIn.waitFor(() -> {
			if ("正在获取您的位置...".equals(HomeActivity.locationInfo.getText().toString())
					|| list.getAdapter() == null || list.getAdapter().getCount() <= 3) {
				return false;
			}
			float nearest = ((Shop) list.getAdapter().getItem(list.getHeaderViewsCount())).getDistance();
			return nearest > 0 && nearest < 1;
		});
		show(home);
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list), indent + "  ");
			}
			return;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
