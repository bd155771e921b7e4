/*
 * Runs a call screen for one Sinch call named by the CALL_ID extra. onCreate wires the buttons and
 * reads the extras. Once the service is bound, onServiceConnected finds the call, sets the labels,
 * speaker and ring-back tone, and registers SinchCallListener. That listener's events stop the
 * tone, start the duration clock and close the screen. A Timer started in onResume ticks every 500
 * ms and, once the call is established, shows the elapsed time. Hang-up, call end and destroy all
 * leave through endCall.
 */
package com.torrevex.cashewnut.videocall;

import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.util.AudioPlayer;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen of a video call placed here ("Call_Type" 0) and of every incoming call ("Call_Type" 1,
 * voice or video), which is answered or declined here. Video calls show the remote picture full
 * size and the local one small.
 */
public class VideoCallScreenActivity extends CashewnutActivity {

    static final String TAG = "VideoCallScreenActivity";

    private AudioPlayer mAudioPlayer;
    private Timer mTimer;
    private UpdateCallDurationTask mDurationTask;

    private String mCallId;
    /**
     * True when Call_Type is any value other than 0. It decides the labels, the answer button and
     * whether the ring-back tone plays.
     */
    private boolean incoming;
    private boolean isVideo;
    /**
     * Set once both video views are attached, so a second call to addVideoViews does nothing.
     */
    private boolean videoAdded = false;

    private TextView mCallDuration;
    private TextView mCallerName;
    private Button answerButton;
    private FrameLayout localVideo;
    private FrameLayout remoteVideo;
    ImageButton speaker;
    ImageButton mic;

    /**
     * True while the speaker is off, so the first tap turns it on. Video calls start with it on.
     */
    private boolean isSpeakerEnable = true;
    /**
     * True while the microphone is live, so the first tap mutes it.
     */
    private boolean isMute = true;
    /**
     * True once the call is established; until then the duration tick leaves the status label
     * alone.
     */
    private boolean isResume = false;
    String totalDuration = null;
    /**
     * Set in onCreate and reset when the call is established, so the clock counts from the answer.
     * A call that is already established when the service connects counts from screen creation.
     */
    private long mCallStart = 0;
    String callerName = "";
    String callInfo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call_screen);

        mAudioPlayer = new AudioPlayer(this);
        mCallDuration = (TextView) findViewById(R.id.callDuration);
        mCallerName = (TextView) findViewById(R.id.remoteUser);
        answerButton = (Button) findViewById(R.id.answerButton);
        localVideo = (FrameLayout) findViewById(R.id.localVideo);
        remoteVideo = (FrameLayout) findViewById(R.id.remoteVideo);
        speaker = (ImageButton) findViewById(R.id.speaker);
        mic = (ImageButton) findViewById(R.id.mic);

        speaker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speakerControls();
            }
        });
        mic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                micControls();
            }
        });
        answerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Looks the call up again by id instead of holding a reference, so a call that has
                // gone away is simply skipped.
                Call call = getSinchServiceInterface().getCall(mCallId);
                if (call != null) {
                    call.answer();
                }
                answerButton.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.hangupButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endCall();
            }
        });

        mCallStart = System.currentTimeMillis();
        mCallId = getIntent().getStringExtra("CALL_ID");
        incoming = getIntent().getIntExtra("Call_Type", 0) != 0;
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        Call call = getSinchServiceInterface().getCall(mCallId);
        // Without a matching call there is nothing to show, so the screen closes.
        if (call == null) {
            Log.e(TAG, "Started with invalid callId, aborting.");
            finish();
            return;
        }
        isVideo = call.getDetails().isVideoOffered();
        if (incoming) {
            callInfo = getString(isVideo ? R.string.incoming_video_call : R.string.incoming_voice_call);
        } else {
            callInfo = getString(isVideo ? R.string.outgoing_video_call : R.string.outgoing_voice_call);
            // Only the caller hears the ring-back tone. onCallProgressing may start it again, and
            // playProgressTone stops the earlier track first.
            mAudioPlayer.playProgressTone();
        }
        call.addCallListener(new SinchCallListener());
        ContactsModel contact = DBContactsMapper.getInstance().getContact(call.getRemoteUserId());
        callerName = contact != null && contact.getFirstName() != null && !contact.getFirstName().equals("")
                ? contact.getFirstName() : call.getRemoteUserId();
        mCallerName.setText(callerName);
        // The screen can open on a call that is already up; the clock then runs at once and the
        // video is attached straight away.
        if (call.getState() == CallState.ESTABLISHED) {
            isResume = true;
            addVideoViews();
        } else {
            mCallDuration.setText(incoming ? callInfo : getString(R.string.calling_state));
            answerButton.setVisibility(incoming ? View.VISIBLE : View.GONE);
        }
        // Video calls route audio to the speaker and mark the button selected, matching
        // isSpeakerEnable being false.
        if (isVideo) {
            isSpeakerEnable = false;
            speaker.setBackgroundResource(R.drawable.mic_spe_button_selected);
            getSinchServiceInterface().getAudioController().enableSpeaker();
        } else {
            getSinchServiceInterface().getAudioController().disableSpeaker();
        }
        getSinchServiceInterface().getAudioController().unmute();
        showNotification(callerName, callInfo, true);
    }

    private void addVideoViews() {
        // Both onServiceConnected and onVideoTrackAdded can reach this point; voice calls never
        // attach views.
        if (!isVideo || videoAdded) {
            return;
        }
        VideoController controller = getSinchServiceInterface().getVideoController();
        attach(localVideo, controller.getLocalView());
        attach(remoteVideo, controller.getRemoteView());
        videoAdded = true;
    }

    private void attach(FrameLayout container, View view) {
        // A View can have only one parent, and the controller's views may still sit in an earlier
        // container, so they are detached before being added.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, which is why onResume creates a new Timer
        // and task each time.
        mDurationTask.cancel();
        mTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        mTimer = new Timer();
        mDurationTask = new UpdateCallDurationTask();
        mTimer.schedule(mDurationTask, 0, 500);
    }

    @Override
    public void onBackPressed() {
        // The call is left with the hang-up button.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A call still running when the screen is destroyed is hung up.
        endCall();
    }

    /**
     * Can run more than once: onCallEnded calls it, and the finish() it triggers leads to
     * onDestroy calling it again. The tone stop is a no-op once stopped, and the null checks guard
     * the call lookup.
     */
    private void endCall() {
        mAudioPlayer.stopProgressTone();
        if (getSinchServiceInterface() != null) {
            Call call = getSinchServiceInterface().getCall(mCallId);
            if (call != null) {
                call.hangup();
            }
        }
        localVideo.removeAllViews();
        remoteVideo.removeAllViews();
        clearNotification();
        finish();
    }

    private void speakerControls() {
        if (isSpeakerEnable) {
            speaker.setBackgroundResource(R.drawable.mic_spe_button_selected);
            isSpeakerEnable = false;
            getSinchServiceInterface().getAudioController().enableSpeaker();
        } else if (getSinchServiceInterface().isStarted()) {
            speaker.setBackgroundResource(R.drawable.mic_spe_button_unselected);
            isSpeakerEnable = true;
            getSinchServiceInterface().getAudioController().disableSpeaker();
        }
    }

    private void micControls() {
        if (isMute) {
            mic.setBackgroundResource(R.drawable.mic_spe_button_selected);
            getSinchServiceInterface().getAudioController().mute();
            isMute = false;
        } else if (getSinchServiceInterface().isStarted()) {
            mic.setBackgroundResource(R.drawable.mic_spe_button_unselected);
            getSinchServiceInterface().getAudioController().unmute();
            isMute = true;
        }
    }

    private String formatTimespan(long timespan) {
        // Formats minutes and seconds: 125000 ms gives "02:05". Past 99 minutes the minutes field
        // just grows, for example "100:00".
        long totalSeconds = timespan / 1000;
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    private void updateCallDuration() {
        if (isResume) {
            totalDuration = formatTimespan(System.currentTimeMillis() - mCallStart);
            mCallDuration.setText(totalDuration);
        }
    }

    private class UpdateCallDurationTask extends TimerTask {

        @Override
        public void run() {
            // The Timer runs on its own thread, so the label is updated on the UI thread.
            VideoCallScreenActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCallDuration();
                }
            });
        }
    }

    private class SinchCallListener implements VideoCallListener {

        @Override
        public void onCallEnded(Call call) {
            CallEndCause cause = call.getDetails().getEndCause();
            Log.d(TAG, "Call ended. Reason: " + cause.toString());
            mAudioPlayer.stopProgressTone();
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            // End causes 0, 1 and 4 share the timeout message; values other than 0 to 4 show no
            // toast.
            if (cause.getValue() == 1 || cause.getValue() == 0 || cause.getValue() == 4) {
                Toast.makeText(VideoCallScreenActivity.this, R.string.call_end_cause_timeout, Toast.LENGTH_SHORT).show();
            } else if (cause.getValue() == 2) {
                Toast.makeText(VideoCallScreenActivity.this, R.string.call_end_cause_decline, Toast.LENGTH_SHORT).show();
            } else if (cause.getValue() == 3) {
                Toast.makeText(VideoCallScreenActivity.this, R.string.call_end_cause_not_respond, Toast.LENGTH_SHORT).show();
            }
            // The duration is recorded only for a call that was established and whose time the
            // timer has shown at least once.
            if (isResume && totalDuration != null) {
                lastCallDuration(call, totalDuration, callInfo);
            }
            endCall();
        }

        @Override
        public void onCallEstablished(Call call) {
            Log.d(TAG, "Call established");
            mAudioPlayer.stopProgressTone();
            answerButton.setVisibility(View.GONE);
            isResume = true;
            // From here the volume keys set the call volume; onCallEnded hands them back to the
            // default stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            mCallStart = System.currentTimeMillis();
        }

        @Override
        public void onCallProgressing(Call call) {
            Log.d(TAG, "Call progressing");
            if (!incoming) {
                mAudioPlayer.playProgressTone();
            }
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }

        @Override
        public void onVideoTrackAdded(Call call) {
            addVideoViews();
        }

        @Override
        public void onVideoTrackPaused(Call call) {
            Log.d(TAG, "Video paused");
        }

        @Override
        public void onVideoTrackResumed(Call call) {
            Log.d(TAG, "Video resumed");
        }
    }
}
