/*
 * Covers an unpaid account: the back-end reports its subscription as Inactive, and the test grants
 * none. A payment request from bob opens the card screens, and paying shows only a receipt built
 * from the request. The in-app purchase then leaves no response and no subscription on the
 * account. Finally the chat's send is refused with the activate-subscription toast, and nothing
 * new reaches the back-end. The chat activity opened for the payment request is reused for that
 * final send.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.header;
import static com.torrevex.cashewnut.OtherPhone.message;
import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.CreditCardActivity;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.Payment;
import com.torrevex.cashewnut.activities.PaymentSuccess;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.inappbilling.InAppBillingActivity;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** An unpaid account: a card payment only shows its result, a purchase fails, and the send gate holds. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Fresh back-end per test.
	 */
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void unpaidAccountStaysUnpaidAndCannotSend() throws Exception {
		final Store store = backend.backend.store;
		final Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		// Waits for the phone to fetch the subscription, so the Inactive checks below read the
		// fetched value.
		Screens.waitFor("subscription fetched", () -> "Inactive".equals(ProfileStore.getInstance().getTorrevexData().getSubscriptionStatus()));

		// bob asks for a payment; alice pays it with a new card
		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		// The body 12.50 is the amount the receipt later shows as $12.50.
		publishAs(bob, "bobby1", message(header("bob-phone-1", "bobby1", "alice1", "", thread, "", 5, 2, System.currentTimeMillis()), "12.50"));
		final Activity chat = Screens.start(new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", ""));
		final ListView list = (ListView) chat.findViewById(R.id.conversation_list);
		Screens.waitFor("payment request", () -> list.getAdapter().getCount() == 1);
		// Clicking the request row starts the card screen, which next then picks up.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity card = Screens.next(chat);
		assertTrue(card instanceof CreditCardActivity);
		ViewGroup form = (ViewGroup) card.findViewById(R.id.cardList).getParent();
		// The control after the card list is clicked to move on to the payment form.
		form.getChildAt(form.getChildCount() - 1).performClick();
		Activity payment = Screens.next(card);
		assertTrue(payment instanceof Payment);
		((TextView) payment.findViewById(R.id.payment_card_holder)).setText("Alice");
		((TextView) payment.findViewById(R.id.payment_card_number)).setText("4111 1111 1111 1111");
		// The holder and number must be filled before pay is clicked.
		payment.findViewById(R.id.payment_pay).performClick();
		Activity receipt = Screens.next(payment);
		assertTrue(receipt instanceof PaymentSuccess);
		assertEquals("$12.50", ((TextView) receipt.findViewById(R.id.success_amount)).getText().toString());
		// The masked number keeps the last four digits: 16 digits give twelve stars followed by
		// 1111.
		assertEquals("************1111", ((TextView) receipt.findViewById(R.id.success_card_number)).getText().toString());

		// settings show the account unpaid; the store's purchase fails
		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		final Activity settings = Screens.next(tabs);
		assertEquals("Inactive", ((TextView) settings.findViewById(R.id.subscript_status)).getText().toString());
		settings.onOptionsItemSelected(new RoboMenuItem(R.id.inapp_purchase));
		// The purchase screen starts later, so the test waits for a started activity before taking
		// it.
		Screens.waitFor("purchase screen", () -> shadowOf(settings).peekNextStartedActivity() != null);
		final Activity buy = Screens.next(settings);
		assertTrue(buy instanceof InAppBillingActivity);
		Screens.waitFor("purchase button", () -> buy.findViewById(R.id.btn_purchase).getVisibility() == View.VISIBLE);
		buy.findViewById(R.id.btn_purchase).performClick();
		// Runs the callbacks the purchase click posted before the outcome is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, buy.findViewById(R.id.response_layout).getVisibility());
		// The back-end user got no subscription from the purchase.
		assertNull(alice.sub);

		// the gate refuses to send
		((TextView) chat.findViewById(R.id.conversation_text)).setText("hello bob");
		chat.findViewById(R.id.conversation_send).performClick();
		// The refusal shows as a toast with the activate-subscription text.
		Screens.waitFor("refusal", () -> chat.getString(R.string.compose_activate_subscription).equals(ShadowToast.getTextOfLatestToast()));
		// Gives a send that slipped through time to arrive; only bob's request may be on the
		// server.
		Thread.sleep(1000);
		assertEquals(1, store.messages.size());
	}
}
