/*
 * On any received broadcast, cancels and re-arms every stored reminder alarm through
 * Reminders.scheduleAll.
 */
package online.solvazo.fitplan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context c, Intent intent) {
    Reminders.scheduleAll(c); // re-arm everything
  }
}
