package com.quadato.datamigration.share.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.quadato.datamigration.util.MzLog;

/**
 * Job that waits for a network for the completion screen: started with the screen's Messenger
 * (extra "messenger_intent_key"), it tells the screen to request its app recommendations (message
 * 2) once the scheduled job runs, that is once a network is available.
 */
public class CompleteRecommendService extends JobService {
    private static final String TAG = "CompleteRecommendService";
    private static final int MESSAGE_START_REQUEST = 2;
    private static Messenger activityMessenger;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Messenger messenger = intent.getParcelableExtra("messenger_intent_key");
            if (messenger != null) {
                activityMessenger = messenger;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        MzLog.debugWithTag(TAG, "onStartJob " + params.getJobId());
        Messenger messenger = activityMessenger;
        if (messenger != null) {
            try {
                messenger.send(Message.obtain(null, MESSAGE_START_REQUEST));
            } catch (RemoteException e) {
                MzLog.errorMessage(TAG, "send start request : " + e);
            }
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    @Override
    public void onDestroy() {
        activityMessenger = null;
        super.onDestroy();
    }
}
