/*
 * Mirrors the CRM's pending call follow-ups as notifications for the signed-in user. update
 * creates the channel if it is missing and posts one notification per follow-up, each under a tag
 * made from the user id and the follow-up id. It then cancels every active notification with the
 * shared prefix that this pass did not post, so finished follow-ups and those of an earlier user
 * disappear. An empty array clears all follow-up notifications.
 */
package com.lormetia.medicos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import org.json.JSONArray

/**
 * One notification per pending call follow-up, tagged "follow-up:<userId>:<id>"; finished ones
 * and another user's are cleared.
 */
internal object PendingFollowUpNotifier {
    private const val CHANNEL = "follow_ups"
    private const val TAG_PREFIX = "follow-up:"

    fun update(context: Context, userId: String, followUps: JSONArray) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, "Call follow-ups", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // Request code 0 makes every notification share one PendingIntent, and FLAG_UPDATE_CURRENT
        // refreshes that intent instead of creating another.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val posted = mutableSetOf<String>()
        for (index in 0 until followUps.length()) {
            val followUp = followUps.optJSONObject(index) ?: continue
            val id = followUp.optString("id")
            val owner = followUp.optString("userId")
            // && binds tighter than ||, so an entry is skipped when it has no id, or when it names
            // an owner other than userId; an entry without a userId counts as the caller's.
            if (id.isBlank() || owner.isNotBlank() && owner != userId) continue
            val tag = "$TAG_PREFIX$userId:$id"
            val notification = Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.talkocrm_logo_transparent)
                .setContentTitle("Follow up: ${followUp.optString("leadName")}")
                .setContentText(followUp.optString("phone"))
                .setContentIntent(open)
                .setAutoCancel(true)
                // Each sync posts again; only the first post makes a sound.
                .setOnlyAlertOnce(true)
                .build()
            // The tag carries the identity, so the id stays 1; posting the same tag again replaces
            // the earlier notification instead of adding a second one.
            manager.notify(tag, 1, notification)
            posted += tag
        }
        // Matching on the prefix rather than the user id means another user's tags are never in
        // posted, so they are cancelled here.
        manager.activeNotifications
            .filter { it.tag?.startsWith(TAG_PREFIX) == true && it.tag !in posted }
            .forEach { manager.cancel(it.tag, it.id) }
    }
}
