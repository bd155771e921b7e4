/*
 * Runs as a Firebase JobDispatcher job service for the logged-in account. onCreate loads the
 * account id from the stores and, when one is found, subscribes to firebaseNetworkChange
 * notifications. Each onStartJob call, when online and with an id, resends pending messages,
 * starts the message expiry timer, updates the badge count and stores the job parameters. It then
 * binds to SinchService, and once the binder arrives the Sinch client is started for the account.
 * A later firebaseNetworkChange notification finishes the stored job and asks for it to be
 * rescheduled.
 */
package com.torrevex.cashewnut.connection.amqp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.annotation.RequiresApi;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.torrevex.cashewnut.CashewnutApplication;
import com.torrevex.cashewnut.ResendMessagesTaskClass;
import com.torrevex.cashewnut.SinchService;
import com.torrevex.cashewnut.activities.list.ControlMessageOptions;
import com.torrevex.cashewnut.database.ProfileStore;
import com.torrevex.cashewnut.database.mappers.DBAccountsMapper;
import com.torrevex.cashewnut.model.AccountsModel;
import com.torrevex.cashewnut.model.TorrevexDataModel;
import com.torrevex.cashewnut.util.TorrevexLog;
import com.torrevex.cashewnut.util.NotificationCenter;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class CashewService extends JobService implements ServiceConnection, NotificationCenter.NotificationCenterDelegate {

    /**
     * Stays empty if loading fails in onCreate; empty or null turns off the job work, the observer
     * registration and the Sinch start.
     */
    public String cashewnutId = "";
    TorrevexDataModel torrevexDataModel = null;
    private SinchService.SinchServiceInterface mSinchServiceInterface;
    /**
     * Set only when onStartJob did its work; until then didReceivedNotification ignores
     * notifications.
     */
    public JobParameters jobParameters = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT > 9) {
            // Permits all StrictMode checks on this thread, so disk or network access from the
            // main thread here is not flagged.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            ProfileStore profileStore = ProfileStore.getInstance();
            torrevexDataModel = profileStore.getTorrevexData();
            DBAccountsMapper dbAccountsMapper = DBAccountsMapper.getInstance();
            AccountsModel accountsModel = dbAccountsMapper.getAccount();
            cashewnutId = accountsModel.getCashewnutId();
        } catch (Exception e) {
            if (TorrevexLog.isLoggingEnabled) {
                TorrevexLog.i("CashewService" + e.getMessage());
            }
        }

        if (cashewnutId != null && !cashewnutId.equals("")) {
            // onDestroy removes this observer whether or not it was added here.
            NotificationCenter.getInstance().addObserver(this, NotificationCenter.firebaseNetworkChange);
        }
    }


    @Override
    public boolean onStartJob(JobParameters jobParameter) {

        if(CashewnutApplication.isInternetOn() && cashewnutId != null && !cashewnutId.equals("")){

            ResendMessagesTaskClass.getInstance().reSendMessages();
            jobParameters = jobParameter;

            //Start message expirary timer
            ControlMessageOptions.getInstance().startMessageExpiraryTimer();

            CashewnutApplication.setBadgeCount(cashewnutId);
        }

            // Binding happens even when offline or without an id; BIND_AUTO_CREATE creates
            // SinchService if it is not already running.
            getApplicationContext().bindService(new Intent(this, SinchService.class), this, BIND_AUTO_CREATE);

        // Returning false tells the dispatcher the job is finished when this method returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        //return true to indicate to JobManager that the job should be rescheduled based on the retry criteria provided at scheduling time
        TorrevexLog.i("stop job is called");
        // False means the dispatcher does not reschedule the job when it is stopped.
        return false;
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.firebaseNetworkChange);
        super.onDestroy();
    }

    protected SinchService.SinchServiceInterface getSinchServiceInterface() {
        return mSinchServiceInterface;
    }

    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Looks through the running services for this class by its fully qualified name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.torrevex.cashewnut.connection.amqp.CashewService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            // Only the SinchService connection is handled; its binder is cast to the Sinch
            // interface.
            mSinchServiceInterface = (SinchService.SinchServiceInterface) iBinder;
            onServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (SinchService.class.getName().equals(componentName.getClassName())) {
            mSinchServiceInterface = null;
            onServiceDisconnected();
        }
    }

    protected void onServiceConnected() {
        // for subclasses
        if (cashewnutId != null && !cashewnutId.equals("") && !getSinchServiceInterface().isStarted()  ) {
            getSinchServiceInterface().startClient(cashewnutId);
        }
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {

        if(jobParameters != null){
            if (id == NotificationCenter.firebaseNetworkChange) {
                TorrevexLog.i("Notification to finish the task");
                // Passing true asks the dispatcher to reschedule the job.
                jobFinished(jobParameters, true);
            }
        }

    }

    protected void onServiceDisconnected() {
    }

}
