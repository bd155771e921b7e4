/*
 * Plays a one-to-one chat between a signed-in phone and a second account that exists only as calls
 * made by the OtherPhone helpers over AMQP and HTTP. alice's chat sends an image, and the test
 * decrypts the file the back-end stored using the key built from the message header. bob's side
 * then sends a read flag, a message and its encrypted attachment; alice's chat must open the image
 * decrypted and show it on the details screen. Deleting bob's message must mark it deleted for
 * alice on the server. request builds the flag command, and upload posts the attachment as a
 * hand-written multipart form.
 */
package com.torrevex.cashewnut;

import static com.torrevex.cashewnut.OtherPhone.authKey;
import static com.torrevex.cashewnut.OtherPhone.header;
import static com.torrevex.cashewnut.OtherPhone.key;
import static com.torrevex.cashewnut.OtherPhone.message;
import static com.torrevex.cashewnut.OtherPhone.publishAs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ImageView;
import backend.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torrevex.cashew.R;
import com.torrevex.cashewnut.activities.MessagesDetailsActivity;
import com.torrevex.cashewnut.activities.list.ConversationViewActivity;
import com.torrevex.cashewnut.activities.list.ImageGalleryActivity;
import com.torrevex.cashewnut.crypto.CashewnutMessageCrypter;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.enc.Key;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** One-to-one attachments, read status and delete, with the other phone played over AMQP/HTTP. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {
	/**
	 * Fixed attachment bytes; every check in the test compares decrypted output against them byte
	 * for byte.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

	/**
	 * Fresh back-end and store for each test.
	 */
	@Rule
	public BackendRule backend = new BackendRule();
	/**
	 * Holds the picked image file and removes it after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imagesTravelEncryptedBothWaysAndReadAndDeleteReachTheOtherSide() throws Exception {
		final Store store = backend.backend.store;
		Store.User alice = Screens.user(store, "alice@mail.example", "alice1");
		Store.User bob = Screens.user(store, "bob@mail.example", "bobby1");
		Screens.paid(alice);
		Activity tabs = Screens.signIn(alice);
		// The thread id is derived from the sender and the recipient list; the chat screen and
		// bob's header below must use the same one.
		String thread = ThreadIdGenerator.getThreadId("alice1", new Vector<>(Collections.singletonList("bobby1")));
		final Activity chat = Screens.start(new Intent(tabs, ConversationViewActivity.class).putExtra("from", "alice1")
				.putExtra("to", "bobby1").putExtra("threadId", thread).putExtra("groupId", ""));

		// alice picks an image and sends it: bob's key opens the uploaded copy
		File png = tmp.newFile("dot.png");
		// The file must exist on disk before the picker result points at it.
		Files.write(png.toPath(), PNG);
		chat.findViewById(R.id.conversation_attach).performClick();
		// The attach click started a picker; feeding its intent back with RESULT_OK and the file's
		// URI acts as if the user chose the file. This has to happen before the send click.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		chat.findViewById(R.id.conversation_send).performClick();
		// Waits for the message to be stored and also delivered, so its attachment is in place
		// before it is read.
		Screens.waitFor("image on the server", () -> store.messages.size() == 1 && store.messages.values().iterator().next().delivered);
		final Store.Msg sent = store.messages.values().iterator().next();
		Store.Att att = sent.atts.get(0);
		assertEquals("dot.png image/png", att.name + " " + att.type);
		// The stored padding is a string, parsed to an int here. Only bob's key opening the upload
		// back into the same bytes shows it was encrypted for him.
		assertArrayEquals(PNG, new CashewnutMessageCrypter().decryptAttachment(Files.readAllBytes(att.file.toPath()),
				key(sent.header, "alice1", "bobby1"), Integer.parseInt(att.padding)));

		// bob reads it: the details screen shows it read
		JsonObject read = new JsonObject();
		read.addProperty("message_id", sent.id);
		read.addProperty("flag", "read");
		read.addProperty("box", "inbox");
		// request(5, "flags", read) gives {"cmd":5,"data":{"flags":[read]}}, published as bob's
		// client.
		publishAs(bob, "bobby1", request(5, "flags", read));
		// The phone keeps its own local header id apart from the server id, and the recipient
		// table and details screen key on that local id.
		final int sentLocal = DBHeaderMapper.getInstance().getMessageHeaderById(sent.id, false).getLocalHeaderId();
		// The read flag arrives asynchronously, so the test waits until alice's copy shows the
		// first recipient with read status 1.
		Screens.waitFor("read status", () -> DBRecipientMapper.getInstance().getReceipientsModelByHeaderId(sentLocal)
				.get(0).getReceipientReadStatus() == 1);
		Activity details = Screens.start(new Intent(chat, MessagesDetailsActivity.class).putExtra("messageId", sentLocal));
		assertEquals(View.VISIBLE, details.findViewById(R.id.lastUpdateTimeLayout).getVisibility());

		// bob sends an image back: alice's chat opens it decrypted
		JsonObject h = header("bob-phone-1", "bobby1", "alice1", "", thread, "", 0, 3, System.currentTimeMillis());
		// Encrypting with a key made from the same header means alice's phone can derive it from
		// the header it receives.
		Key bobKey = key(h, "bobby1", "alice1");
		publishAs(bob, "bobby1", message(h, "look"));
		Screens.waitFor("bob's message on the server", () -> store.messages.size() == 2);
		// bob's message is the newest, so the largest store id picks it.
		final Store.Msg back = store.messages.get(store.messages.keySet().stream().max(Integer::compare).get());
		// The attachment is posted separately after the message exists. The padding is computed
		// from the plaintext length and sent with the cipher text.
		upload(bob, back.id, new CashewnutMessageCrypter().encryptAttachment(PNG, bobKey),
				new CashewnutMessageCrypter().getPadding(PNG.length));
		final ListView list = (ListView) chat.findViewById(R.id.conversation_list);
		Screens.waitFor("bob's image in the chat", () -> list.getAdapter().getCount() == 2);
		// Position 1 is the second row, bob's image; alice's own image is row 0.
		list.performItemClick(null, 1, 1);
		Intent open = shadowOf(chat).getNextStartedActivity();
		assertEquals(ImageGalleryActivity.class.getName(), open.getComponent().getClassName());
		// The path extra must point at a decrypted copy, so its bytes equal the original.
		assertArrayEquals(PNG, Files.readAllBytes(new File(open.getStringExtra("path")).toPath()));
		// Started from the click's intent, the gallery titles bob's image as the second of the two
		// images.
		assertEquals("2 of 2", ((AppCompatActivity) Screens.start(open)).getSupportActionBar().getTitle());
		Activity shown = Screens.start(new Intent(chat, MessagesDetailsActivity.class)
				.putExtra("messageId", DBHeaderMapper.getInstance().getMessageHeaderById(back.id, false).getLocalHeaderId()));
		Bitmap image = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.imageView3)).getDrawable()).getBitmap();
		// The details screen's bitmap must come from the same decrypted file the gallery opened.
		assertEquals(open.getStringExtra("path"), shadowOf(image).getCreatedFromPath());

		// alice deletes bob's message: the server hides it from her inbox
		final View row = list.getAdapter().getView(1, null, list);
		// The item id is the delete string's resource id, which the handler matches on.
		chat.onContextItemSelected(new RoboMenuItem(R.string.conversation_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Supplies position 1, which tells the handler which message to delete.
				return new AdapterView.AdapterContextMenuInfo(row, 1, 1);
			}
		});
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server records deletion per user in deletedInbox, and the chat must drop back to one
		// row.
		Screens.waitFor("delete on the server and in the chat", () -> back.deletedInbox.contains("alice1") && list.getAdapter().getCount() == 1);
	}

	/**
	 * Builds the JSON command string that bob's side publishes.
	 */
	private static String request(int cmd, String listName, JsonObject item) {
		JsonObject data = item;
		// With a list name the item is wrapped in a one-element array under that name; with null
		// the item itself becomes data.
		if (listName != null) {
			JsonArray a = new JsonArray();
			a.add(item);
			data = new JsonObject();
			data.add(listName, a);
		}
		JsonObject request = new JsonObject();
		request.addProperty("cmd", cmd);
		request.add("data", data);
		return request.toString();
	}

	/** The other phone's upload.php call for attachment 0 of its message. */
	private static void upload(Store.User bob, int messageId, byte[] cipher, int padding) throws Exception {
		// The body is assembled in memory so it can be sent in one write.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The fields identify the upload: bob's auth key, the server message id, attachment index
		// 0, its name, its type and the padding decryption needs.
		String[][] fields = {{"auth_key", authKey(bob, "bobby1")}, {"message_id", "" + messageId}, {"index", "0"},
				{"name", "back.png"}, {"type", "image/png"}, {"padding", "" + padding}};
		// Each field becomes its own part, opened by --B, matching the boundary=B given in the
		// Content-Type header.
		for (String[] f : fields) {
			body.write(("--B\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// The file part comes last, and its raw cipher bytes follow the blank line with no
		// encoding.
		body.write("--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"back.png\"\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		body.write(cipher);
		// The closing --B-- ends the multipart body.
		body.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) new URL("https://api-chat.example/upload.php").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		// try-with-resources closes the request stream before the response is read.
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.toByteArray());
		}
		// Only the first 11 characters are compared, so anything after a status of 0 is accepted;
		// a shorter response throws and fails the test.
		assertEquals("{\"status\":0", new String(org.apache.commons.io.IOUtils.toByteArray(c.getInputStream()), StandardCharsets.UTF_8).substring(0, 11));
	}
}
