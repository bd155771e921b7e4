/*
 * Screen for one voice call, identified by the CALL_ID intent extra. onCreate wires the buttons
 * and picks the incoming or outgoing label, while onServiceConnected fetches the call, attaches
 * SinchCallListener, fills in the caller's name and photo and starts the progress tone. A Timer
 * created in onResume ticks every 500 ms and refreshes the duration label on the UI thread,
 * showing waiting text until onCallEstablished sets isResume and restarts mCallStart. The hang-up
 * button, the end of the call and onDestroy all go through endCall, which stops the tone, hangs
 * up, clears the notification and finishes.
 */
package com.torrevex.cashewnut.audiocall;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torrevex.cashew.R;
import com.torrevex.cashewnut.CashewnutActivity;
import com.torrevex.cashewnut.database.mappers.DBContactsMapper;
import com.torrevex.cashewnut.model.ContactsModel;
import com.torrevex.cashewnut.util.AudioPlayer;
import com.torrevex.cashewnut.util.ContactPhotoHandler;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CallScreenActivity extends CashewnutActivity {

    static final String TAG = "CallScreenActivity";

    private AudioPlayer mAudioPlayer;
    /**
     * Created in onResume and cancelled in onPause, so the duration ticker runs only while the
     * screen is in front.
     */
    private Timer mTimer;
    private UpdateCallDurationTask mDurationTask;

    private String mCallId;

    private TextView mCallDuration;
    private TextView mCallerName;
    private LinearLayout topPanel;
    private View line;

    ImageButton speaker;
    ImageButton mic;

    private ImageView imageView;

    /**
     * True means the speaker is currently off and the next tap turns it on; it starts true to
     * match disableSpeaker in onServiceConnected.
     */
    private boolean isSpeakerEnable;
    /**
     * True means the mic is live and the next tap mutes it; it starts true to match unmute in
     * onServiceConnected.
     */
    private boolean isMute;
    /**
     * Last formatted elapsed time, such as "02:05"; it stays null until the call is established
     * and a tick has run.
     */
    String totalDuration=null;
    long timeDiff=0;
    /**
     * Set at screen creation, then reset when the call is established, so the shown duration
     * counts talk time rather than ringing time.
     */
    private long mCallStart = 0;
    private boolean isResume=false;
    String callerName="";
    /**
     * Incoming or outgoing label, shown in the notification and passed to lastCallDuration when
     * the call ends.
     */
    String callInfo="";

    DBContactsMapper profileMapper=DBContactsMapper.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callscreen);

        isSpeakerEnable = true;
        isMute = true;

        mAudioPlayer = new AudioPlayer(this);
        mCallDuration = (TextView) findViewById(R.id.callDuration);
        mCallerName = (TextView) findViewById(R.id.remoteUser);
        Button endCallButton = (Button) findViewById(R.id.hangupButton);

        speaker = (ImageButton) findViewById(R.id.speaker);
        mic = (ImageButton) findViewById(R.id.mic);
        imageView=(ImageView) findViewById(R.id.imageView);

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

        endCallButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endCall();
            }
        });

        mCallStart = System.currentTimeMillis();
        mCallId = getIntent().getStringExtra("CALL_ID");

        // A Call_Type of 0, or a missing extra, means outgoing; any other value means incoming.
        if(getIntent().getIntExtra("Call_Type",0) == 0) {
            this.callInfo = getString(R.string.outgoing_voice_call);

        } else {
            this.callInfo = getString(R.string.incoming_voice_call);

        }


        topPanel = (LinearLayout) findViewById(R.id.top_panel);
        line = (View) findViewById(R.id.line);
        // On API 21 and up the panel casts a shadow through elevation, so the separator line is
        // hidden; older versions show the line instead.
        if (Build.VERSION.SDK_INT >= 21) {
            topPanel.setElevation(10);
            line.setVisibility(View.GONE);
        } else {
            line.setVisibility(View.VISIBLE);
        }

        // callerName is still empty here because the caller is only resolved in
        // onServiceConnected.
        showNotification(this.callerName,this.callInfo,false);
    }

    @Override
    public void onServiceConnected() {
        // Looks up the call by mCallId and starts it on earpiece and unmuted, matching the initial
        // flag values.
        Call call = getSinchServiceInterface().getCall(mCallId);
        getSinchServiceInterface().getAudioController().disableSpeaker();
        getSinchServiceInterface().getAudioController().unmute();

        mAudioPlayer.playProgressTone();

        if (call != null) {
            call.addCallListener(new SinchCallListener());
            // Uses the stored contact's first name, falling back to the remote user ID when there
            // is no contact or the first name is empty.
            ContactsModel contactDetails = profileMapper.getContact(call.getRemoteUserId());
            if (contactDetails != null && contactDetails.getFirstName() != null && !contactDetails.getFirstName().equals("")) {
                this.callerName = contactDetails.getFirstName();
            } else {
                this.callerName = call.getRemoteUserId();
            }
            // A contact with a phone number shows its photo if one is found; with no number the
            // generic user icon is used, and a number without a photo leaves the image as it was.
            String phone_number = contactDetails != null ? contactDetails.getPhone() : null;
            if(phone_number!=null && !phone_number.equals("")){
                ContactPhotoHandler contactPhotoHandler=new ContactPhotoHandler();
                Bitmap bitmap=contactPhotoHandler.getUserImage(context,phone_number,true);
                if(bitmap!=null){
                    imageView.setImageBitmap(bitmap);
                }
            }else{
                imageView.setBackgroundResource(R.drawable.ic_user);
            }
            mCallerName.setText(this.callerName);
            mCallDuration.setText(R.string.calling_state);

        } else {
            // The call ID matched no call, so there is nothing to show and the screen closes.
            Log.e(TAG, "Started with invalid callId, aborting.");
            finish();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        mDurationTask.cancel();
        mTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled Timer cannot be reused, so each resume creates a fresh Timer and task; the
        // delay of 0 updates the label at once.
        mTimer = new Timer();
        mDurationTask = new UpdateCallDurationTask();
        mTimer.schedule(mDurationTask, 0, 500);
    }

    @Override
    public void onBackPressed() {
        // User should exit activity by ending call, not by going back.
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the screen also hangs up the call.
        endCall();
    }

    /**
     * Resets the toggle flags, stops the progress tone, hangs up if the call still exists and
     * closes the screen; it can run twice, since finish from onCallEnded leads to onDestroy
     * calling it again.
     */
    private void endCall() {
        isSpeakerEnable = true;
        isMute = true;
        mAudioPlayer.stopProgressTone();
        Call call = getSinchServiceInterface().getCall(mCallId);
        if (call != null) {
            call.hangup();
        }
        this.clearNotification();
        finish();

    }

    /**
     * Toggles the loudspeaker; switching it back off happens only while the service reports it is
     * started, otherwise the tap does nothing.
     */
    private void speakerControls() {

        if (isSpeakerEnable) {
            speaker.setBackgroundResource(R.drawable.mic_spe_button_selected);
            isSpeakerEnable = false;
            getSinchServiceInterface().getAudioController().enableSpeaker();
        } else {
            if (getSinchServiceInterface().isStarted()) {
                speaker.setBackgroundResource(R.drawable.mic_spe_button_unselected);
                isSpeakerEnable = true;
                getSinchServiceInterface().getAudioController().disableSpeaker();

            }
        }
    }

    /**
     * Toggles mute; unmuting happens only while the service reports it is started, otherwise the
     * tap does nothing.
     */
    private void micControls() {
        if (isMute) {
            mic.setBackgroundResource(R.drawable.mic_spe_button_selected);
            getSinchServiceInterface().getAudioController().mute();
            isMute = false;
        } else {
            if (getSinchServiceInterface().isStarted()) {
                mic.setBackgroundResource(R.drawable.mic_spe_button_unselected);
                getSinchServiceInterface().getAudioController().unmute();
                isMute = true;
            }
        }
    }

    /**
     * For example, 125000 ms becomes 125 s and then "02:05"; minutes never wrap into hours, so
     * 3725000 ms gives "62:05". Locale.US keeps the digits ASCII.
     */
    private String formatTimespan(long timespan) {
        long totalSeconds = timespan / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Runs on every tick; mCallStart is set in onCreate, so the check passes from the first tick
     * onward.
     */
    private void updateCallDuration() {
        if (mCallStart > 0) {
            getSinchServiceInterface().getCall(mCallId);
            // Before the call is answered the label shows waiting text; after that it shows the
            // time since mCallStart.
            if (isResume == true) {
                totalDuration = formatTimespan(System.currentTimeMillis() - mCallStart);

                mCallDuration.setText(totalDuration);
            } else {
                mCallDuration.setText(R.string.calling_intial);

            }
        }
    }

    /**
     * Timer callbacks run on a background thread, so the label update is posted to the UI thread,
     * the only thread allowed to touch views.
     */
    private class UpdateCallDurationTask extends TimerTask {

        @Override
        public void run() {
            CallScreenActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCallDuration();
                }
            });
        }
    }


    private class SinchCallListener implements CallListener {

        @Override
        public void onCallEnded(Call call) {
            CallEndCause cause = call.getDetails().getEndCause();
            Log.d(TAG, "Call ended. Reason: " + cause.toString());
            mAudioPlayer.stopProgressTone();
            // Once the call is over, the volume keys go back to the default stream.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            System.out.println("cause value is"+cause.getValue());
            // Each end-cause value maps to one toast (timeout, declined or no response); any other
            // value shows no toast.
            if (cause.getValue() == 1||cause.getValue() == 0||cause.getValue() == 4) {
                Toast.makeText(CallScreenActivity.this,R.string.call_end_cause_timeout,Toast.LENGTH_SHORT).show();
            }
            else    if (cause.getValue() == 2) {
                Toast.makeText(CallScreenActivity.this,R.string.call_end_cause_decline,Toast.LENGTH_SHORT).show();
            }
            else    if (cause.getValue() == 3) {
                Toast.makeText(CallScreenActivity.this,R.string.call_end_cause_not_respond,Toast.LENGTH_SHORT).show();
            }

            // Records a duration only for a call that was answered and has been timed at least
            // once.
            if (isResume == true&&totalDuration!=null) {
                lastCallDuration(call,totalDuration,callInfo);
            }

            // Closes the screen whenever the call ends from either side.
            endCall();

        }

        @Override
        public void onCallEstablished(Call call) {
            Log.d(TAG, "Call established");
            mAudioPlayer.stopProgressTone();
            isResume = true;
            // While the call is connected, the volume keys adjust call volume.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            // Restarts the clock at answer time so ringing time is left out of the duration.
            mCallStart = System.currentTimeMillis();
            mDurationTask = new UpdateCallDurationTask();

        }

        @Override
        public void onCallProgressing(Call call) {
            Log.d(TAG, "Call progressing");
            // Plays the progress tone again while the call is still progressing.
            mAudioPlayer.playProgressTone();


        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> pushPairs) {
        }

    }
}
