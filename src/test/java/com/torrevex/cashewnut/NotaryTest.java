/*
 * Covers a notarised document from creation to both signatures. Alice and bob get funded wallets
 * in the in-memory store; alice signs in, adds bob as a contact, loads her account and makes a
 * two-member group. In the group chat's documents screen she picks a temp file and deploys it,
 * which must record one document on the documents API and announce it to bob. Bob's side is played
 * by a direct sign request on that API plus a queue message, after which the app lists him as a
 * signer and shows 1/2. Alice then signs from the list row, the count reaches 2/2 and opening the
 * row starts a viewer.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.header;
import static com.torrevex.cashewnut.OtherPhone.message;
import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import backend.Store;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.ethereum.EthereumHTTPConnection;
import com.torrevex.cashewnut.ethereum.EthereumManager;
import com.torrevex.cashewnut.ethereum.EthereumSettingsActivity;
import com.torrevex.cashewnut.ethereum.NotaryManager;
import com.torrevex.cashewnut.fragments.GroupFragment;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Notarised document: added in a group chat, tracked on the documents API, signed by the other member, count shown. */
@RunWith(RobolectricTestRunner.class)
public class NotaryTest {
	@Rule
	public BackendRule backend = new BackendRule();

	@Test
	public void documentAddedInGroupIsSignedByTheOtherMember() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		Screens.paid(alice);
		// Both accounts get a wallet on the server, each with a funded ledger balance under its
		// public key.
		Store.EthAccount aliceAccount = account(store, "alice1", "main");
		Store.EthAccount bobAccount = account(store, "bobby1", "bob wallet");
		FragmentActivity tabs = (FragmentActivity) Screens.signIn(alice);
		DBContactsMapper.getInstance().insert("bobby1", "Bob", "15550000001", "bob@mail.example");
		// Once the Ethereum settings screen is open, the app's account list must hold exactly one
		// entry, alice's.
		Screens.start(new Intent(tabs, EthereumSettingsActivity.class));
		Screens.waitFor("alice's account in the app", () -> EthereumManager.getAccounts().size() == 1);

		((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(1);
		GroupFragment groups = null;
		for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
			if (f instanceof GroupFragment) {
				groups = (GroupFragment) f;
			}
		}
		Screens.click(groups, R.id.fab);
		final Activity create = Screens.next(tabs);
		((TextView) create.findViewById(R.id.groupname)).setText("Deal");
		ListView pick = (ListView) create.findViewById(R.id.list);
		((CheckBox) pick.getAdapter().getView(0, null, pick).findViewById(R.id.cbBox)).performClick();
		create.onOptionsItemSelected(new RoboMenuItem(R.id.next));
		Screens.waitFor("chat of the new group", () -> shadowOf(create).peekNextStartedActivity() != null);
		Activity chat = Screens.start(shadowOf(create).getNextStartedActivity());
		// The group id comes from the chat's intent, which the create screen filled.
		final String gid = chat.getIntent().getStringExtra("groupId");

		// The documents item is matched by a string resource id, not a menu id.
		chat.onOptionsItemSelected(new RoboMenuItem(R.string.conversation_documents));
		final Activity signing = Screens.next(chat);
		signing.onOptionsItemSelected(new RoboMenuItem(R.id.signing_add));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Choosing a document starts a picker for a result; the test answers it with the URI of a
		// temp file holding "terms".
		dialog.findViewById(R.id.signing_select_document).performClick();
		File file = new File(Files.createTempDirectory("doc").toFile(), "contract.txt");
		Files.write(file.toPath(), "terms".getBytes(StandardCharsets.UTF_8));
		// receiveResult delivers RESULT_OK with that URI to the request the screen started; the
		// dialog then shows the file's name.
		shadowOf(signing).receiveResult(shadowOf(signing).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		assertEquals("contract.txt", ((TextView) dialog.findViewById(R.id.signing_document_name)).getText().toString());
		dialog.findViewById(R.id.signing_deploy).performClick();

		// Deploying must both record the document on the documents API and send one group message
		// announcing it.
		Screens.waitFor("document tracked and announced to the group", () -> store.docs.size() == 1 && store.messages.size() == 1);
		final Store.Doc doc = store.docs.values().iterator().next();
		assertEquals("contract.txt", doc.filename);
		// The document's address is alice's public key as stored, with no 0x prefix.
		assertEquals(aliceAccount.publicKey, doc.address);
		Store.Msg sent = store.messages.values().iterator().next();
		assertEquals(gid, sent.groupId);
		assertEquals("[bobby1]", sent.to.toString());
		// The announcement's subject has a 14-character prefix, then JSON whose server_id must
		// equal the tracked document's id.
		assertEquals(doc.id, new org.json.JSONObject(sent.header.get("subject").getAsString().substring(14)).getString("server_id"));

		// bob's phone: signs on the documents API and tells the group
		EthereumHTTPConnection.sendPostJSONRequest("https://api-staging.example/documents/sign",
				"{\"id\":\"" + doc.id + "\",\"address\":\"0x" + bobAccount.publicKey + "\",\"password\":\"p\"}");
		// Bob's group message uses the group id as both group and thread, so OtherPhone encrypts
		// it with the group key; its subject names the document and the signer.
		publishAs(bob, "bobby1", message(header("bob-phone-1", "bobby1", "alice1", gid, gid,
				"CONTRACT-TRUE-{\"server_id\":\"" + doc.id + "\",\"signer\":\"bobby1\"}", 0, 2, System.currentTimeMillis()),
				"has signed document contract.txt"));
		// Both must hold: the app lists bobby1 as a signer of the group's first document, and the
		// store reports the document mined.
		Screens.waitFor("bob's signature stored and mined", () -> NotaryManager.getDocuments(gid).get(0).getSigners().contains("bobby1") && doc.mined() == 1);

		// The first signing screen is closed and a new one opened, so its list is loaded afresh.
		signing.finish();
		chat.onOptionsItemSelected(new RoboMenuItem(R.string.conversation_documents));
		Activity again = Screens.next(chat);
		final ListView list = (ListView) again.findViewById(R.id.signing_existing_documents);
		final View row = list.getAdapter().getView(0, null, list);
		assertEquals("contract.txt", ((TextView) row.findViewById(R.id.ethereum_document_name)).getText().toString());
		// 1/2 means bob's signature out of the group's two members.
		Screens.waitFor("signers count", () -> "1/2".equals(((TextView) row.findViewById(R.id.ethereum_document_sign_count)).getText().toString()));
		assertEquals(View.VISIBLE, row.findViewById(R.id.ethereum_document_sign).getVisibility()); // alice has not signed yet

		// Alice signs from the row; the wait needs two signers on the API and a third message, her
		// signature told to bob after the announcement and bob's message.
		row.findViewById(R.id.ethereum_document_sign).performClick();
		Screens.waitFor("alice's signature on the API and told to bob", () -> doc.signers.size() == 2 && store.messages.size() == 3);
		// The signers are keyed by address: bob's first, then alice's.
		assertEquals("[" + bobAccount.publicKey + ", " + aliceAccount.publicKey + "]", doc.signers.keySet().toString());
		// The sign button hides once alice has signed.
		assertEquals(View.GONE, row.findViewById(R.id.ethereum_document_sign).getVisibility());
		// her signature is not mined yet when the count is read; the screen counts it
		Screens.waitFor("signers count with hers", () -> "2/2".equals(((TextView) row.findViewById(R.id.ethereum_document_sign_count)).getText().toString()));
		// The app's own signer list, in the order bob then alice.
		assertEquals("[bobby1, alice1]", NotaryManager.getDocuments(gid).get(0).getSigners().toString());

		// opened for viewing, its plain copy stays in the app's own files, off shared storage
		list.performItemClick(row, 0, 0);
		assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "cashew/temp/contract.txt").exists());
	}

	/**
	 * Id and name are the same string; the public key is the name's hashCode in hex, zero-padded
	 * to 40 digits (a hash of 0x1f gives 38 zeros then 1f). The ledger credits that key with
	 * 10^18.
	 */
	private static Store.EthAccount account(Store store, String cashewId, String name) {
		Store.EthAccount e = new Store.EthAccount();
		e.id = name;
		e.name = name;
		e.cashewId = cashewId;
		e.publicKey = String.format("%040x", name.hashCode());
		store.ethAccounts.put(e.id, e);
		store.ledger.put(e.publicKey, BigInteger.TEN.pow(18));
		return e;
	}
}
