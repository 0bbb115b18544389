/*
 * On any broadcast it receives, re-applies ReplyJob's scheduling, which starts or cancels the
 * periodic reply check.
 */
package de.torravex.tickets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        ReplyJob.schedule(context);
    }
}
