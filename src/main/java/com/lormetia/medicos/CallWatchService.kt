/*
 * Keeps a foreground service running that watches the phone's call state and polls for calls
 * started from the web. onCreate registers a call-state watcher through watchCalls, using
 * TelephonyCallback on API 31+ and PhoneStateListener below that. It also starts a one-thread
 * scheduler that runs pollWebCall every five seconds while the stored webCallingEnabled flag is
 * on. Each state change goes through callStateChanged, which compares the new state with
 * lastCallState to spot a call ending and then asks CallSyncScheduler for a sync. onStartCommand
 * promotes the service to the foreground, and onDestroy stops the scheduler and unregisters the
 * watcher in the form it was registered.
 */
package com.lormetia.medicos

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Runs in the foreground while call sync is on: queues a sync shortly after each call ends and,
 * while web calling is on, polls the CRM for calls started from the web.
 */
class CallWatchService : Service() {
    private var telephony: TelephonyManager? = null

    // A TelephonyCallback on API 31+, else a PhoneStateListener.
    private var callWatch: Any? = null
    /**
     * Starts idle, so an IDLE report right after creation is not taken as a call ending; only a
     * move away from idle and back counts.
     */
    private var lastCallState = TelephonyManager.CALL_STATE_IDLE
    private var poller: ScheduledExecutorService? = null

    override fun onCreate() {
        super.onCreate()
        watchCalls()
        // Fixed delay, not fixed rate: each poll starts five seconds after the previous one
        // finishes, so a slow poll never overlaps the next, and the initial delay of 0 polls at
        // once.
        poller = Executors.newSingleThreadScheduledExecutor().apply {
            scheduleWithFixedDelay(
                {
                    // A failed poll must not end the schedule.
                    runCatching {
                        // The prefs are read afresh on every run, so turning web calling off stops
                        // the polling without restarting the service.
                        if (CrmPrefs(this@CallWatchService).webCallingEnabled) pollWebCall(this@CallWatchService)
                    }
                },
                0,
                5,
                TimeUnit.SECONDS,
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        goForeground()
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // registers the watcher and scheduler again.
        return START_STICKY
    }

    override fun onDestroy() {
        poller?.shutdownNow()
        poller = null
        val watch = callWatch
        if (watch != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // The cast matches what watchCalls stored under the same SDK check, so each branch
                // unregisters the type it registered.
                telephony?.unregisterTelephonyCallback(watch as TelephonyCallback)
            } else {
                @Suppress("DEPRECATION")
                telephony?.listen(watch as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        }
        callWatch = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun goForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Call sync", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.talkocrm_logo_transparent)
            .setContentTitle("Call sync is on")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the foreground service type is passed explicitly, here data sync.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun watchCalls() {
        // Guards against a second registration on the same instance.
        if (callWatch != null) return
        // Without READ_PHONE_STATE no watcher is registered and only web polling runs; watchCalls
        // is called only from onCreate, so a later grant takes effect only when the service is
        // created again.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return
        val manager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return
        telephony = manager
        callWatch = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) = callStateChanged(state)
            }.also { manager.registerTelephonyCallback(mainExecutor, it) }
        } else {
            @Suppress("DEPRECATION")
            object : PhoneStateListener() {
                @Deprecated("Deprecated in Java")
                override fun onCallStateChanged(state: Int, phoneNumber: String?) = callStateChanged(state)
            }.also { manager.listen(it, PhoneStateListener.LISTEN_CALL_STATE) }
        }
    }

    private fun callStateChanged(state: Int) {
        // A call has ended when the phone goes idle after ringing or an active call.
        if (state == TelephonyManager.CALL_STATE_IDLE && lastCallState != TelephonyManager.CALL_STATE_IDLE) {
            // Example: RINGING then IDLE (a missed call) or OFFHOOK then IDLE both queue a sync,
            // while IDLE followed by IDLE does not.
            CallSyncScheduler.soon(this, 10)
        }
        lastCallState = state
    }

    companion object {
        private const val CHANNEL = "call_watch"
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            // A service started this way must call startForeground soon after, which
            // onStartCommand does through goForeground.
            context.startForegroundService(Intent(context, CallWatchService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallWatchService::class.java))
        }
    }
}
