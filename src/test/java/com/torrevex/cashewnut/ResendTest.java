/*
 * Checks that a message sent without a network is kept and later delivered exactly once. Losing
 * the network is simulated by setting the active, wifi and mobile network infos of the
 * ConnectivityManager shadow to null, after saving them so they can be restored. The message's
 * local header id is read from the JSON resend list that the app keeps in shared preferences under
 * "resendMessages". HeaderStore's copy of the header tracks progress: send parts is -1 while held,
 * and equals the body-part count, together with the server id, once sent. runJobs lets delayed job
 * scheduling fire and then runs each CashewService start that carries extras.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.connection.amqp.CashewService;
import com.torrevex.cashewnut.database.HeaderStore;
import com.torrevex.cashewnut.database.preferences.Preferences;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.time.Duration;
import java.util.Collections;
import java.util.Vector;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;

/** A message sent while the phone is offline waits in the resend list and reaches the back-end once when the network returns. */
@RunWith(RobolectricTestRunner.class)
public class ResendTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void messageSentOfflineIsDeliveredOnceWhenTheNetworkReturns() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Screens.user(store, "bob@mail.example", "bobby1");
		// Gives the sender an active subscription, set by the test itself.
		Screens.paid(alice);
		Activity tabs = Screens.signIn(alice);

		ShadowConnectivityManager net = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The three infos are saved before being cleared so that the connection can be restored
		// later.
		NetworkInfo active = cm.getActiveNetworkInfo();
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// With no active, wifi or mobile info, the app sees no connection at all.
		net.setActiveNetworkInfo(null);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		Intent open = new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", "");
		Activity chat = Screens.start(open);
		((TextView) chat.findViewById(R.id.conversation_text)).setText("sent offline");
		chat.findViewById(R.id.conversation_send).performClick();
		final SharedPreferences prefs = Preferences.getPreferences(CashewnutApplication.app).getPreferences();
		// The resend list is a JSON object keyed by header id, and the one message must appear in
		// it.
		Screens.waitFor("message in the resend list", () -> new JSONObject(prefs.getString("resendMessages", "{}")).length() == 1);
		// The only key, parsed as an int, is the local header id used for the lookups below.
		final int id = Integer.parseInt(new JSONObject(prefs.getString("resendMessages", "{}")).keys().next());
		// A send-part count of -1 marks the header as held back rather than partly sent.
		Screens.waitFor("message held back", () -> new HeaderStore().getHeaderById(id, true).getSendParts() == -1);
		// While offline, the dispatcher starts no CashewService with extras, so runJobs returns 0.
		assertEquals(0, runJobs(1));
		// Three real seconds give any background thread a chance to reach the back-end; the store
		// must still be empty.
		Thread.sleep(3000);
		assertEquals(0, store.messages.size());

		// the network returns: the job replays the resend list (cmd 15), here twice before the reply
		net.setActiveNetworkInfo(active);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// One job service starts, and it receives two start commands before any reply. The later
		// count check shows that the replay still leaves a single copy.
		assertEquals(1, runJobs(2));
		Screens.waitFor("message on the server", () -> store.messages.size() == 1);
		final Store.Msg sent = store.messages.values().iterator().next();
		assertEquals("[bobby1]", sent.to.toString());
		Screens.waitFor("marked sent", () -> {
			HeaderModel h = new HeaderStore().getHeaderById(id, true);
			// The header counts as sent when all body parts went out and its server id matches the
			// id the back-end gave the message.
			return h.getSendParts() == h.getNumberOfBodyparts() && h.getServerMessageId() == sent.id;
		});

		// the next run only clears the list: no second copy on the back-end
		assertEquals(1, runJobs(1));
		Screens.waitFor("resend list emptied", () -> new JSONObject(prefs.getString("resendMessages", "{}")).length() == 0);
		assertEquals(1, store.messages.size());
		assertTrue(sent.delivered);
	}

	/** Lets the job dispatcher's window pass and runs each job service it started, as the system does; returns how many. */
	private static int runJobs(int times) {
		// Advances the main looper's clock by 45 seconds without real waiting, so work the
		// dispatcher delayed runs now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		int n = 0;
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Other started services are drained from the queue but not counted or run.
			if (i.getComponent().getClassName().equals(CashewService.class.getName()) && i.getExtras() != null) {
				ServiceController<CashewService> job = Robolectric.buildService(CashewService.class, i).create();
				for (int k = 1; k <= times; k++) {
					// Start ids run from 1 up to times with no flags, as the system numbers
					// repeated starts of one service.
					job.startCommand(0, k);
				}
				n++;
			}
		}
		// Runs the main-thread work that the start commands posted, before the count is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return n;
	}
}
