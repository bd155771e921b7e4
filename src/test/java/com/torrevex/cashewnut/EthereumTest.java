/*
 * Checks the wallet flow against a backend that keeps accounts and a ledger of balances in wei.
 * From the settings, the signed-in account sees an account made on another phone, then creates one
 * and imports one, and each must show its balance. From a conversation it then sends 1.5 ether to
 * the other user, which must move the wei on the ledger and leave a message for that user. Further
 * cases cover a balance above what a long holds in wei, an amount that is not a number, and a
 * payment to a user with no account reaching the failure callback. runServices must be called
 * wherever the app's service work has to complete.
 */
package com.torrevex.cashewnut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MainTabsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.ethereum.EthereumManager;
import com.torrevex.cashewnut.ethereum.EthereumService;
import com.torrevex.cashewnut.ethereum.callbacks.SendEtherCallback;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Wallet: create and import accounts from the settings, see their balances, send ether to a contact's account; a chain error reaches the failure path. */
@RunWith(RobolectricTestRunner.class)
public class EthereumTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void newAccountShowsItsBalanceAndPaysTheOtherAccount() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Screens.user(store, "bob@mail.example", "bobby1");
		Screens.paid(alice);
		// accounts made earlier on alice's other phone and on bob's phone
		Store.EthAccount savings = account(store, "alice1", "savings", "2");
		Store.EthAccount bobAccount = account(store, "bobby1", "bob wallet", "5");

		MainTabsActivity tabs = (MainTabsActivity) Screens.signIn(alice);
		tabs.onNavigationItemSelected(new RoboMenuItem(R.id.settings));
		Activity settingsMenu = Screens.next(tabs);
		settingsMenu.findViewById(R.id.settings_wallet_ethereum).performClick();
		final Activity wallet = Screens.next(settingsMenu);
		final ListView list = (ListView) wallet.findViewById(R.id.ethereum_list);
		// Before any account loads, the list holds only its footer rows.
		assertEquals(3, list.getAdapter().getCount()); // none on this phone yet: the three footers
		// The account from the other phone loads in the background, so the count is polled.
		Screens.waitFor("account of the other phone", () -> EthereumManager.getAccounts().size() == 1);
		list.getAdapter().getView(0, null, list).performClick(); // "New Account"
		Activity create = Screens.next(wallet);
		((TextView) create.findViewById(R.id.ethereum_new_account_name)).setText("main");
		create.findViewById(R.id.ethereum_new_button).performClick();
		// Services run inside the condition so that each poll advances the pending work; the new
		// account comes second, after savings, and must hold 5 ether.
		Screens.waitFor("account on the chain, in the app and its balance", () -> {
			runServices();
			return EthereumManager.getAccounts().size() == 2 && EthereumManager.getAccounts().get(1).getEther() == 5f;
		});
		// The app's server id for the new account must map to a store entry owned by alice1.
		assertEquals("alice1", store.ethAccounts.get(EthereumManager.getAccounts().get(1).getServerId()).cashewId);
		// Reloads the list before its rows are read.
		wallet.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
		assertEquals("savings Balance: 2.0", row(list, 0));
		assertEquals("main Balance: 5.0", row(list, 1));

		// With two account rows first, the footers start at position 2, so position 3 is the
		// import footer.
		list.getAdapter().getView(3, null, list).performClick(); // "Import Account"
		final Activity importing = Screens.next(wallet);
		((TextView) importing.findViewById(R.id.ethereum_new_account_name)).setText("imported");
		((TextView) importing.findViewById(R.id.ethereum_import_json_edit)).setText("{\"address\":\"00000000000000000000000000000000000000aa\",\"crypto\":{}}");
		// The import is started and then finished with two separate buttons.
		importing.findViewById(R.id.ethereum_new_import).performClick();
		importing.findViewById(R.id.ethereum_new_finish).performClick();
		Screens.waitFor("imported account in the app and its balance", () -> {
			runServices();
			return EthereumManager.getAccounts().size() == 3 && EthereumManager.getAccounts().get(2).getEther() == 5f;
		});
		wallet.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
		assertEquals("imported Balance: 5.0", row(list, 2));

		// The thread id for alice1 writing to bobby1, which the conversation screen takes as an
		// extra.
		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		Activity chat = Screens.start(new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", ""));
		chat.onOptionsItemSelected(new RoboMenuItem(R.string.conversation_send_ether));
		Activity pay = Screens.next(chat);
		// Runs the services the payment screen started before the amount is entered.
		runServices();
		((TextView) pay.findViewById(R.id.ethereum_wallet_amount)).setText("1.5");
		pay.findViewById(R.id.ethereum_wallet_send).performClick();
		runServices();
		// Savings pays the amount: 2 ether minus 1.5 leaves 0.5.
		Screens.waitFor("payment made", () -> EthereumManager.getAccounts().get(0).getEther() == 0.5f);
		// 0.5 ether is 5 × 10^17 wei, and bob's 5 ether plus 1.5 gives 6.5 × 10^18 wei.
		assertEquals(new BigInteger("500000000000000000"), store.ledger.get(savings.publicKey));
		assertEquals(new BigInteger("6500000000000000000"), store.ledger.get(bobAccount.publicKey));
		// The payment also sends exactly one message, addressed to bob alone.
		Screens.waitFor("wallet message to bob", () -> store.messages.size() == 1);
		assertEquals("[bobby1]", store.messages.values().iterator().next().to.toString());

		wallet.onOptionsItemSelected(new RoboMenuItem(R.id.reload));
		assertEquals("savings Balance: 0.5", row(list, 0));

		// more ether than a long holds in wei (about 9.2 ether), and an amount that is no number
		store.ledger.put(savings.publicKey, new BigInteger("12000000000000000000"));
		chat.onOptionsItemSelected(new RoboMenuItem(R.string.conversation_send_ether));
		Activity payAgain = Screens.next(chat);
		runServices();
		// After services run, the balance must read exactly 12, with no tolerance.
		assertEquals(12f, EthereumManager.getAccounts().get(0).getEther(), 0f);
		TextView amount = (TextView) payAgain.findViewById(R.id.ethereum_wallet_amount);
		amount.setText(".");
		payAgain.findViewById(R.id.ethereum_wallet_send).performClick();
		// String.valueOf turns a missing error into the text null, so the assertion fails instead
		// of throwing.
		assertEquals("Invalid amount", String.valueOf(amount.getError()));

		// a payee with no account: the chain's error reaches the failure path
		final String[] failure = new String[1];
		// Called directly rather than through a screen; nobody1 has no account on the server.
		EthereumManager.sendEther(RuntimeEnvironment.getApplication(), "nobody1", savings.publicKey, 0.1f, new SendEtherCallback() {
			public void onSuccess(String txHash) {
				failure[0] = "success " + txHash;
			}

			public void onFailure(String error) {
				failure[0] = error;
			}
		});
		runServices();
		// The callback's own text serves as the assertion message; a success would have stored
		// "success" followed by the hash.
		assertTrue(failure[0], failure[0].contains("invalid destination address"));
	}

	/**
	 * Adds a server account with its balance; the id is the name, so names must be unique within
	 * one test.
	 */
	private static Store.EthAccount account(Store store, String cashewId, String name, String ether) {
		Store.EthAccount e = new Store.EthAccount();
		e.id = name;
		e.name = name;
		e.cashewId = cashewId;
		// %040x pads the name's hash code to 40 hex digits; an int gives at most 8 digits, so the
		// first 32 are always zeros.
		e.publicKey = String.format("%040x", name.hashCode());
		store.ethAccounts.put(e.id, e);
		// Ether times 10^18 gives wei, so "2" becomes 2000000000000000000.
		store.ledger.put(e.publicKey, new BigInteger(ether).multiply(BigInteger.TEN.pow(18)));
		return e;
	}

	/**
	 * Builds a fresh row and joins its name and balance texts with a space, giving strings such as
	 * "savings Balance: 2.0".
	 */
	private static String row(ListView list, int i) {
		View v = list.getAdapter().getView(i, null, list);
		return ((TextView) v.findViewById(R.id.ethereum_adapter_name)).getText() + " "
				+ ((TextView) v.findViewById(R.id.ethereum_adapter_balance)).getText();
	}

	/** Runs the service intents the app started, as the system would (here on this thread), and delivers their broadcasts. */
	private static void runServices() throws Exception {
		// onHandleIntent is protected, so it is reached through reflection on IntentService.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Intent intent;
		// Each call takes the next queued service start, so the loop ends once the queue is empty;
		// intents for other services are taken and dropped.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(EthereumService.class.getName())) {
				// Builds and creates a new service for each intent, then runs its handler on this
				// thread.
				handle.invoke(Robolectric.buildService(EthereumService.class, intent).create().get(), intent);
				// Idling the main looper delivers the work the handler posted before the next
				// intent is handled.
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}
}
