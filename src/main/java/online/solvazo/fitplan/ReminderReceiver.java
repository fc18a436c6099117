/*
 * Passes each alarm broadcast's reminder index, extra "i", to Reminders.fire.
 */
package online.solvazo.fitplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires when a reminder alarm goes off: post the notification, re-arm it. */
public class ReminderReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent intent) {
    // Without the extra, -1 finds no reminder and nothing posts.
    Reminders.fire(c, intent.getIntExtra("i", -1));
  }
}
