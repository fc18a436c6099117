/*
 * Keeps reminders as a JSON array string in private preferences and gives each array index one
 * one-shot alarm that is re-armed by hand. scheduleAll cancels every slot and arms the first MAX
 * entries, while schedule finds the next allowed weekday at the stored time. When an alarm fires,
 * fire reloads the array, posts that index's notification and calls schedule again, chaining to
 * the next occurrence. Alarm slot, notification id and stored position all follow the index.
 */
package online.solvazo.fitplan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reminder persistence + scheduling via AlarmManager.
 * Reminders are stored as a JSON array:
 *   [{ "time":"08:30", "title":"…", "text":"…", "days":[0..6] }]
 * Each stored reminder holds exactly one AlarmManager PendingIntent (one-shot,
 * re-armed to the next matching weekday), so cancel-by-request-code is reliable.
 */
final class Reminders {
  private static final String PREFS = "fitplan";
  private static final String KEY = "reminders";
  private static final String CHANNEL = "reminders";
  /**
   * Only indices 0 to 11 get alarm slots; later stored entries are never armed.
   */
  private static final int MAX = 12; // reminder cap

  // ---------- storage ----------
  static void save(Context c, String json) {
    prefs(c).edit().putString(KEY, json == null ? "[]" : json).apply();
  }
  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
  static JSONArray load(Context c) {
    // Missing or unparsable data yields an empty array instead of an exception.
    try { return new JSONArray(prefs(c).getString(KEY, "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  // ---------- alarms ----------
  /** The single PendingIntent slot for reminder index i (stable across re-arms). */
  private static PendingIntent pending(Context c, int i) {
    Intent it = new Intent(c, ReminderReceiver.class)
        .putExtra("i", i)
        .setData(Uri.parse("fitplan://reminder/" + i)); // unique per index → PI not deduped away
    // Request code 100+i with FLAG_UPDATE_CURRENT yields the same slot on every call, so cancel
    // and re-arm always hit one alarm per index.
    return PendingIntent.getBroadcast(c, 100 + i, it,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Cancel all slots, then arm every stored reminder. Safe to call repeatedly. */
  static void scheduleAll(Context c) {
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // Cancelling all slots first clears alarms of reminders deleted since the last run.
    for (int i = 0; i < MAX; i++) am.cancel(pending(c, i));
    JSONArray arr = load(c);
    for (int i = 0; i < Math.min(arr.length(), MAX); i++) {
      schedule(c, i, arr.optJSONObject(i));
    }
  }

  /** Arm one reminder at its next matching weekday/time (null days = every day). */
  static void schedule(Context c, int i, JSONObject r) {
    if (r == null) return;
    // time must hold exactly one colon, as in "08:30"; otherwise this reminder stays unarmed.
    String[] hm = r.optString("time", "").split(":");
    if (hm.length != 2) return;
    Calendar cal = Calendar.getInstance();
    try {
      cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
      cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
    } catch (NumberFormatException e) { return; } // a part that is no number: stays unarmed too
    cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0);
    JSONArray days = r.optJSONArray("days");
    // advance to the first time slot > now that falls on an allowed weekday
    for (int guard = 0; guard < 8; guard++) {
      // Example: time 08:30, days [3], now Monday 09:00. Monday is past and Tuesday is day 2, so
      // Wednesday 08:30 is armed. The 30-second margin sends a call made from fire at alarm time
      // to a later day.
      if (cal.getTimeInMillis() > System.currentTimeMillis() + 30_000
          && onDay(days, cal.get(Calendar.DAY_OF_WEEK) - 1)) break;
      cal.add(Calendar.DAY_OF_MONTH, 1);
    }
    // Days that name no weekday (empty, or only values outside 0 to 6) leave it unarmed.
    if (!onDay(days, cal.get(Calendar.DAY_OF_WEEK) - 1)) return;
    AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending(c, i));
  }

  private static boolean onDay(JSONArray days, int dow /*0=Sun..6=Sat*/) {
    if (days == null) return true; // no day filter → daily
    // Non-numeric entries read as -1 and never match; an empty array matches no day.
    for (int k = 0; k < days.length(); k++) if (days.optInt(k, -1) == dow) return true;
    return false;
  }

  // ---------- posting ----------
  static void fire(Context c, int i) {
    JSONArray arr = load(c);
    // An index no longer stored gives null, so the alarm is not re-armed.
    JSONObject r = arr.optJSONObject(i);
    if (r == null) return;
    NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Meal & workout reminders",
          NotificationManager.IMPORTANCE_DEFAULT));
    }
    // All reminders share request code 1 for this tap intent that opens MainActivity.
    PendingIntent open = PendingIntent.getActivity(c, 1,
        new Intent(c, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_stat)
        .setContentTitle(r.optString("title", "FitPlan"))
        .setContentText(r.optString("text", ""))
        .setColor(0xFFB6F24A)
        .setAutoCancel(true)
        .setContentIntent(open);
    // Id 200+i makes a later firing of the same reminder replace its old notification.
    try { nm.notify(200 + i, b.build()); }
    catch (SecurityException ignored) {} // POST_NOTIFICATIONS denied → skip silently
    schedule(c, i, r); // recurring: arm for the next occurrence
  }
}
