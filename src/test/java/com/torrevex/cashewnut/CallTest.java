/*
 * Places a voice call from alice's chat screen to a second call client, started in the same test
 * for bob's cashew id. alice's account is marked paid and the feature flag is awaited before the
 * call menu is used. The call screen gets the placed call's intent, and the app's next started
 * activity is bob's ringing screen with the same call id. bob's client answers, the duration
 * counts up, and hanging up must end the call on both sides and list it in the chat list with its
 * duration. Destroying the call screen must unbind its service connection.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.audiocall.CallScreenActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.fragments.ChatsFragment;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import com.torrevex.cashewnut.videocall.VideoCallScreenActivity;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** A voice call from the chat screen rings the other account, and its duration shows in the chat list. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * Fresh back-end per test.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void voiceCallFromTheChatIsAnsweredAndListedWithItsDuration() throws Exception {
		Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Screens.user(store, "bob@mail.example", "bobby1");
		// paid, with calls, by the test alone: the back-end grants no subscription
		Screens.paid(alice);
		final FragmentActivity tabs = (FragmentActivity) Screens.signIn(alice);
		// The call options depend on the feature flag being 1, so the test waits for it before the
		// menu is used.
		Screens.waitFor("audio/video feature", () -> "1".equals(ProfileStore.getInstance().getTorrevexData().getIsFeature()));

		// the other account's phone: its own SinchService, started for its cashew id
		final SinchService.SinchServiceInterface bob = (SinchService.SinchServiceInterface)
				Robolectric.buildService(SinchService.class).create().get().onBind(null);
		// bob's client must be started so the call has someone to reach.
		bob.startClient("bobby1");

		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		final Activity chat = Screens.start(new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", ""));
		// The call client must be running before the call is placed from the menu.
		Screens.waitFor("call client", () -> ((CashewnutActivity) chat).getSinchServiceInterface().isStarted());
		RoboMenu menu = new RoboMenu(chat);
		// The menu is created first so the voice call item exists; its id is the string resource
		// id.
		chat.onCreateOptionsMenu(menu);
		chat.onOptionsItemSelected(menu.findItem(R.string.conversation_voice_call));
		Intent callIntent = shadowOf(chat).getNextStartedActivity();
		assertEquals(CallScreenActivity.class.getName(), callIntent.getComponent().getClassName());
		// started without a new binding: the screen uses the service that placed the call
		ActivityController<CallScreenActivity> call = Robolectric.buildActivity(CallScreenActivity.class, callIntent).setup();
		final CallScreenActivity screen = call.get();

		Screens.waitFor("ringing on the other phone", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The ring starts from the application context, not from the chat, and the ringing screen
		// class differs from the caller's.
		assertEquals(VideoCallScreenActivity.class.getName(), ring.getComponent().getClassName());
		assertEquals(callIntent.getStringExtra("CALL_ID"), ring.getStringExtra("CALL_ID"));
		// The shared call id lets bob's interface find the incoming call and answer it.
		bob.getCall(ring.getStringExtra("CALL_ID")).answer();

		final TextView duration = (TextView) screen.findViewById(R.id.callDuration);
		// The pattern accepts 00:01 to 00:09: at least one second of talk, with fewer than ten
		// passing before the check.
		Screens.waitFor("call duration", () -> duration.getText().toString().matches("00:0[1-9]"));
		screen.findViewById(R.id.hangupButton).performClick();
		Screens.waitFor("call screen closed", screen::isFinishing);

		ChatsFragment chats = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof ChatsFragment) {
				chats = (ChatsFragment) f;
			}
		}
		final ListView list = (ListView) chats.getView().findViewById(R.id.chat_list_view);
		Screens.waitFor("call in the chat list", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				String text = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message)).getText().toString();
				// The call appears as a chat row with the same duration format.
				if (text.matches("Voice call 00:0[1-9]")) {
					return true;
				}
			}
			return false;
		});
		// After hangup, bob's side no longer knows the call.
		assertTrue(bob.getCall(ring.getStringExtra("CALL_ID")) == null);
		// destroyed, the screen lets go of its binding to the call service
		call.pause().stop().destroy();
		// The screen itself is the service connection, so its unbinding is checked by looking for
		// the screen in the list of unbound connections.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(screen));
	}
}
