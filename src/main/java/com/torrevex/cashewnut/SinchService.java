/*
 * Binds callers to one Sinch client at a time through SinchServiceInterface: startClient builds
 * and starts a client for a user id, the call and controller methods forward to it, and onDestroy
 * terminates it. The fields mSinchClient and mUserId are shared by the binder, by the client
 * listener, which clears them when the current client fails, and by the missed-call listener,
 * which uses mUserId as owner and recipient of the stored entry. Incoming calls reach
 * SinchCallClientListener, which attaches a MissedCallListener before opening the call screen, so
 * the missed-call check runs when that call ends.
 */
package com.torrevex.cashewnut;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.database.mappers.DBHeaderMapper;
import com.torrevex.cashewnut.database.mappers.DBRecipientMapper;
import com.torrevex.cashewnut.model.HeaderModel;
import com.torrevex.cashewnut.model.MessageModel;
import com.torrevex.cashewnut.model.RecipientModel;
import com.torrevex.cashewnut.util.NotificationCenter;
import com.torrevex.cashewnut.util.ThreadIdGenerator;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.videocall.VideoCallScreenActivity;
import com.sinch.android.rtc.AudioController;
import com.sinch.android.rtc.ClientRegistration;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchClientListener;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;
import java.util.Vector;

/**
 * Keeps the Sinch client of the signed-in cashew id. Incoming calls open VideoCallScreenActivity,
 * which answers voice and video calls; an incoming call that is never answered is stored as a
 * missed call in the caller's thread.
 */
public class SinchService extends Service {
	private static final String TAG = "SinchService ";
	private static final String APP_KEY = "";
	private static final String APP_SECRET = "";
	private static final String ENVIRONMENT = "";

	/**
	 * One binder for the service's lifetime; every onBind returns it, so all bound components
	 * share the same Sinch client.
	 */
	private final SinchServiceInterface mSinchServiceInterface = new SinchServiceInterface();
	/**
	 * Null until start runs and again after the current client fails; mUserId holds the user id
	 * that client was built for and is what start compares against.
	 */
	private SinchClient mSinchClient = null;
	private String mUserId = null;

	public interface StartFailedListener {
		void onStartFailed(SinchError error);

		void onStarted();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSinchServiceInterface;
	}

	@Override
	public void onDestroy() {
		if (mSinchClient != null && mSinchClient.isStarted()) {
			mSinchClient.terminate();
		}
		super.onDestroy();
	}

	private void start(String userName) {
		// Calling start again with the same user id keeps the existing client, so repeated binds
		// don't restart it; a different id terminates the old client first, so at most one client
		// is kept.
		if (mSinchClient != null && userName.equals(mUserId)) {
			return;
		}
		if (mSinchClient != null) {
			mSinchClient.terminate();
		}
		mUserId = userName;
		mSinchClient = Sinch.getSinchClientBuilder().context(getApplicationContext()).userId(userName)
				.applicationKey(APP_KEY).applicationSecret(APP_SECRET).environmentHost(ENVIRONMENT).build();
		// Calling support, connection listening and both listeners are set before start, so the
		// start result and any incoming call after it reach the listeners.
		mSinchClient.setSupportCalling(true);
		mSinchClient.startListeningOnActiveConnection();
		mSinchClient.addSinchClientListener(new MySinchClientListener());
		mSinchClient.getCallClient().addCallClientListener(new SinchCallClientListener());
		mSinchClient.start();
	}

	public class SinchServiceInterface extends Binder {

		public boolean isStarted() {
			return mSinchClient != null && mSinchClient.isStarted();
		}

		public void startClient(String userName) {
			start(userName);
		}

		/**
		 * Both call methods expect a client created through startClient, as they use mSinchClient
		 * directly.
		 */
		public Call callUser(String userId) {
			return mSinchClient.getCallClient().callUser(userId);
		}

		public Call callUserVideo(String userId) {
			return mSinchClient.getCallClient().callUserVideo(userId);
		}

		public Call getCall(String callId) {
			// Gives null when no client exists, such as before startClient or after onClientFailed
			// cleared it.
			return mSinchClient == null ? null : mSinchClient.getCallClient().getCall(callId);
		}

		public AudioController getAudioController() {
			return mSinchClient.getAudioController();
		}

		public VideoController getVideoController() {
			return mSinchClient.getVideoController();
		}
	}

	private class MySinchClientListener implements SinchClientListener {

		@Override
		public void onClientFailed(SinchClient client, SinchError error) {
			TorrevexLog.i(TAG + error.toString());
			// The failed client is always terminated, but the fields are cleared only if it is
			// still the current one, so a client already replaced by start can't wipe the newer
			// client's state.
			client.terminate();
			if (client == mSinchClient) {
				mSinchClient = null;
				mUserId = null;
			}
		}

		@Override
		public void onClientStarted(SinchClient client) {
			TorrevexLog.i(TAG + " started for " + client.getLocalUserId());
		}

		@Override
		public void onClientStopped(SinchClient client) {
			TorrevexLog.i(TAG + " stopped for " + client.getLocalUserId());
		}

		@Override
		public void onLogMessage(int level, String area, String message) {
			TorrevexLog.i(TAG + area + " " + message);
		}

		@Override
		public void onRegistrationCredentialsRequired(SinchClient client, ClientRegistration clientRegistration) {
		}
	}

	private class SinchCallClientListener implements CallClientListener {

		@Override
		public void onIncomingCall(CallClient callClient, Call call) {
			// The listener is attached before the call screen starts, so a call that ends before
			// it is answered is still seen.
			call.addCallListener(new MissedCallListener());
			Intent intent = new Intent(SinchService.this, VideoCallScreenActivity.class);
			intent.putExtra("CALL_ID", call.getCallId());
			intent.putExtra("Call_Type", 1);
			// Needed because startActivity is called from a Service context, which has no task of
			// its own.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	/** An incoming call that ends unanswered, and not declined here, becomes a missed call entry. */
	private class MissedCallListener implements CallListener {

		@Override
		public void onCallEnded(Call call) {
			// A call with any duration was answered; DENIED and HUNG_UP are also skipped. Every
			// other end cause with zero duration falls through and is saved as a missed call.
			if (call.getDetails().getDuration() > 0 || call.getDetails().getEndCause() == CallEndCause.DENIED
					|| call.getDetails().getEndCause() == CallEndCause.HUNG_UP) {
				return;
			}
			try {
				HeaderModel header = new HeaderModel();
				header.setMessageType(MessageModel.MESSAGE_TYPE_CALL);
				header.setPriority(5);
				header.setSubject(getString(R.string.missed_call));
				header.setMessageFrom(call.getRemoteUserId());
				header.setGroupId("");
				// With expiry, schedule time and expiry start at -1, ControlMessageOptions neither
				// schedules nor expires the entry, as it only acts on a schedule time in the
				// future and a positive expiry start.
				header.setExpiry(-1);
				header.setScheduleTime(-1);
				header.setExpiryStartTime(-1);
				header.setCreationTime(System.currentTimeMillis());
				header.setLastUpdateTime(System.currentTimeMillis());
				Vector<String> own = new Vector<String>();
				own.add(mUserId);
				// The thread id comes from the caller's id and a one-element list holding the
				// local user.
				header.setThreadId(ThreadIdGenerator.getThreadId(call.getRemoteUserId(), own));
				int headerId = (int) DBHeaderMapper.getInstance().insert(header);
				// insert's result is cast to int; only a positive id leads to the recipient row
				// and the missedCalls notification, so a failed insert adds nothing more.
				if (headerId > 0) {
					header.setLocalHeaderId(headerId);
					RecipientModel recipient = new RecipientModel();
					recipient.setLocalHeaderId(headerId);
					// The local user is the single recipient, marked unread.
					recipient.setRecepientCashewnutId(mUserId);
					recipient.setReceipientReadStatus(MessageModel.RECIPIENT_STATUS_UNREAD);
					Vector<RecipientModel> recipients = new Vector<RecipientModel>();
					recipients.add(recipient);
					DBRecipientMapper.getInstance().bulkInsertFromRecipientStore(recipients, headerId);
					NotificationCenter.getInstance().postNotificationName(NotificationCenter.missedCalls, header);
				}
			} catch (Exception e) {
				// Any failure is only logged, so a database error never propagates into the Sinch
				// callback.
				TorrevexLog.i(TAG + e.getMessage());
			}
		}

		@Override
		public void onCallEstablished(Call call) {
		}

		@Override
		public void onCallProgressing(Call call) {
		}

		@Override
		public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
		}
	}
}
