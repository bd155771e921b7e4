package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;

import com.torrevex.cashewnut.util.NotificationCenter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotificationCenterTest {
	@Test
	public void postReachesOnlyTheObserversOfThatId() {
		final List<Object> seen = new ArrayList<>();
		NotificationCenter.NotificationCenterDelegate d = new NotificationCenter.NotificationCenterDelegate() {
			@Override
			public void didReceivedNotification(int id, Object... args) {
				seen.add(id + ":" + args[0]);
			}
		};
		NotificationCenter nc = NotificationCenter.getInstance();
		nc.addObserver(d, NotificationCenter.addMessage);
		nc.postNotificationName(NotificationCenter.addMessage, "m1");
		nc.postNotificationName(NotificationCenter.updateGroup, "g1");
		nc.removeObserver(d, NotificationCenter.addMessage);
		nc.postNotificationName(NotificationCenter.addMessage, "m2");
		assertEquals("[1:m1]", seen.toString());
	}
}
