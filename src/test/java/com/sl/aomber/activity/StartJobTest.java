/*
 * Covers the launch path: with no saved "count" StartActivity opens the three-page guide, whose
 * last page opens MainActivity; with count 1 it opens MainActivity directly. MainActivity builds
 * four tabs, takes the position that StandIn.start sets, and keeps the cart across being
 * destroyed. The position, tab host and cart live in static fields of MainActivity and
 * ShopInfoActivity, so tests reset those they depend on, and the cart test clears its maps before
 * and after use.
 */
package com.sl.aomber.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.sl.aomber.R;
import com.sl.aomber.StandIn;
import com.sl.aomber.entity.CartCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

	@Before
	public void setUp() {
		StandIn.start();
	}

	private Intent launch() {
		StartActivity start = Robolectric.setupActivity(StartActivity.class);
		final ShadowActivity shadow = shadowOf(start);
		// a later launch starts MainActivity and then finishes on a Timer thread: wait for both
		StandIn.waitFor(() -> shadow.peekNextStartedActivity() != null && start.isFinishing());
		// Takes the started intent off the queue so each test sees only its own launch.
		return shadow.getNextStartedActivity();
	}

	@Test
	public void firstLaunchShowsGuideWhoseLastPageOpensMain() {
		Intent intent = launch();
		assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewPager_welcome_vp);
		assertEquals(3, pager.getAdapter().getCount());
		// Jumps to the last page without animation; idling the looper lets that page's fragment
		// build its view before it is searched.
		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		View last = ((FragmentPagerAdapter) pager.getAdapter()).getItem(2).getView();
		View enter = last.findViewById(R.id.button_welcome_enter);
		assertEquals(View.VISIBLE, enter.getVisibility());
		enter.performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void laterLaunchOpensMainWithTabsAndPosition() {
		// A count of 1 marks a launch after the first, which skips the guide.
		RuntimeEnvironment.getApplication().getSharedPreferences("count", 0).edit().putInt("count", 1).commit();
		Intent intent = launch();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		TabHost tabs = MainActivity.tabHost;
		String[] tags = { "home", "order", "cart", "user" };
		Class<?>[] screens = { HomeActivity.class, OrderActivity.class, UserCartActivity.class, UserActivity.class };
		for (int i = 0; i < tags.length; i++) {
			// Each tab's content is an intent naming the screen it hosts.
			Intent content = shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
		}
		// Checking a radio button switches the tab host to the matching tab.
		MainActivity.radioGroup.check(R.id.tab_item_cart);
		assertEquals("cart", tabs.getCurrentTabTag());

		// Locating ends asynchronously; once x is set, y, the city and the x saved in "userinfo"
		// are checked too.
		StandIn.waitFor(() -> "116.404".equals(MainActivity.x));
		assertEquals("39.915", MainActivity.y);
		assertEquals("北京市", MainActivity.city);
		assertEquals("116.404", main.get().getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("x", null));
	}

	@Test
	public void noFixLeavesThePositionUntouched() {
		// Without a latitude there is no fix; the finally block calls StandIn.start to put the
		// property back for later tests.
		System.clearProperty("baidu.location.latitude");
		try {
			MainActivity.x = null;
			MainActivity.city = null;
			Robolectric.buildActivity(MainActivity.class).setup();
			shadowOf(Looper.getMainLooper()).idle();
			// With no fix, x is set to "0" while city stays null.
			assertEquals("0", MainActivity.x);
			assertNull(MainActivity.city);
		} finally {
			StandIn.start();
		}
	}

	@Test
	public void cartIsKeptAcrossRestarts() {
		ShopInfoActivity.map.clear();
		ShopInfoActivity.shopid_joinMap.clear();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ShopInfoActivity.map.put("1:101", new CartCache("1:101", "1", "老王面馆", "牛肉面", "a.png", "碗", "2", 9, 12.5f, 0, 2400));
		// Destroying MainActivity keeps the cart, which the next MainActivity reloads into both
		// maps after they are cleared.
		main.destroy();
		ShopInfoActivity.map.clear();
		ShopInfoActivity.shopid_joinMap.clear();

		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("2", ShopInfoActivity.map.get("1:101").getCount());
		// The shop's entry is rebuilt from the cached item as count and total: 2 items at 12.5
		// make "2:25.0".
		assertEquals("2:25.0", ShopInfoActivity.shopid_joinMap.get("1").toString());
		// Clearing the static maps again keeps this cart out of other tests.
		ShopInfoActivity.map.clear();
		ShopInfoActivity.shopid_joinMap.clear();
	}
}
