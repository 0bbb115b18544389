/*
 * Runs a periodic background check for new replies to the device's tickets and posts a
 * notification for each ticket whose newest reply id passes the one stored under "replies" in the
 * vault. schedule starts or cancels the job from the current settings, and acknowledge records the
 * newest reply of a ticket that was opened, so it raises no notification again. onStartJob does
 * its network work on its own thread, and onStopJob signals that thread through the shared
 * cancelled flag.
 */
package de.torravex.tickets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyJob extends JobService {
    /**
     * One fixed job id, so rescheduling replaces the job and cancel reaches it.
     */
    private static final int JOB = 23101;
    private volatile boolean cancelled;

    static void schedule(Context context) {
        TicketApp app = (TicketApp) context.getApplicationContext();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Without a vault, with notifications turned off or in demo mode, any scheduled check is
        // cancelled.
        if (app.vault == null || !app.vault.enabled("notifications") || app.vault.get("server").isEmpty()) {
            scheduler.cancel(JOB);
            return;
        }
        // Runs every 15 minutes (900,000 ms) on any network and is kept across reboots.
        scheduler.schedule(new JobInfo.Builder(JOB, new ComponentName(context, ReplyJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60 * 1000).setPersisted(true).build());
    }

    static void acknowledge(Vault vault, JSONObject ticket) throws Exception {
        JSONArray messages = ticket.getJSONArray("messages");
        int latest = 0;
        // Only replies of type "R" count; a ticket without any stores 0.
        for (int i = 0; i < messages.length(); i++) if (messages.getJSONObject(i).getString("type").equals("R")) latest = Math.max(latest, messages.getJSONObject(i).getInt("id"));
        JSONObject replies = vault.object("replies"); replies.put(ticket.getString("id"), latest); vault.put("replies", replies);
    }

    @Override public boolean onStartJob(JobParameters params) {
        cancelled = false;
        // Returning true tells the system the work goes on in this thread, which reports
        // completion through jobFinished.
        new Thread(() -> {
            boolean reschedule = false;
            try {
                TicketApp app = (TicketApp) getApplication();
                if (app.vault == null || !app.vault.enabled("notifications") || app.vault.get("server").isEmpty()) return;
                // A fresh Api starts outside staff mode, so this uses the device token against
                // native.php.
                JSONArray updates = new Api(app.vault).call("updates", null, null).getJSONArray("updates");
                JSONObject replies = app.vault.object("replies");
                for (int i = 0; i < updates.length() && !cancelled; i++) {
                    JSONObject update = updates.getJSONObject(i);
                    String ticket = update.getString("id");
                    int reply = update.getInt("reply");
                    // The stored id only advances when a notification was actually posted, so a
                    // blocked notification is tried again next run; with 3 stored and reply 5
                    // reported, it notifies and stores 5.
                    if (reply > replies.optInt(ticket, 0) && notifyReply(update.getInt("id"))) replies.put(ticket, reply);
                }
                // A cancelled run saves nothing, so unprocessed updates are checked again later.
                if (!cancelled) app.vault.put("replies", replies);
            } catch (Exception e) {
                reschedule = true;
            } finally {
                // After a stop, onStopJob has already asked for a reschedule, so jobFinished is
                // skipped.
                if (!cancelled) jobFinished(params, reschedule);
            }
        }, "ticket-reply-check").start();
        return true;
    }

    /**
     * Returns false when the runtime permission is missing on API 33 or later, or when the app's
     * notifications or the channel are switched off.
     */
    private boolean notifyReply(int id) {
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("antworten", "Antworten auf Meldungen", NotificationManager.IMPORTANCE_DEFAULT));
        if (!manager.areNotificationsEnabled() || manager.getNotificationChannel("antworten").getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // Using the ticket id as request code gives each ticket its own PendingIntent, which opens
        // MainActivity with that ticket.
        PendingIntent pending = PendingIntent.getActivity(this, id, new Intent(this, MainActivity.class).putExtra("ticket", id).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The ticket id as notification id makes a newer reply replace the older notification for
        // the same ticket.
        manager.notify(id, new Notification.Builder(this, "antworten").setSmallIcon(R.drawable.ic_notification).setContentTitle("Kita Tickets").setContentText("Eine neue Antwort ist da. Zum Lesen öffnen.").setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setContentIntent(pending).build());
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) { cancelled = true; return true; }
}
