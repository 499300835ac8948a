package com.meltano.hnu.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.meltano.hnu.AppTest;
import com.meltano.hnu.R;
import com.meltano.hnu.dataengine.DE;
import com.meltano.hnu.ui.activity.main.MainActivity;
import com.meltano.hnu.ui.views.viewpage.MyViewPager;

public class SplashActivityTest extends AppTest {

	@Test
	public void aFirstStartShowsThreeGuidePagesAndTheLastOpensTheGuestScreen() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MyViewPager pager = (MyViewPager) splash.findViewById(R.id.vPage_introduce);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.hasOnClickListeners()) {
				page.performClick();
			}
		}
		TouristActivity tourist = next(splash, TouristActivity.class).get();
		final ListView news = (ListView) tourist.findViewById(R.id.tourist_multiple_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return news.getAdapter().getCount() > news.getHeaderViewsCount();
			}
		});
	}

	@Test
	public void aLaterStartOfALoggedInUserLandsOnTheMainScreen() throws Exception {
		login("T1001", "pass1001").get().finish();
		DE.setGlobalVar("new_version202", "true");
		DE.setGlobalVar("look_introduce", "2.0.2");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
		next(splash, MainActivity.class);
	}
}
