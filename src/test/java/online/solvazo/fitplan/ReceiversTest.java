/*
 * Tests that armed alarms, once fired, reach ReminderReceiver and that BOOT_COMPLETED reaches
 * BootReceiver, using Robolectric shadows of the alarm and notification managers. Each test stores
 * reminder JSON through Reminders.save, often arms it with Reminders.scheduleAll, then delivers a
 * broadcast and idles the main looper before asserting. The tests rest on one numbering: entry i
 * is armed under request code 100 + i and posts notification id 200 + i.
 */
package online.solvazo.fitplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Alarms reach ReminderReceiver and BOOT_COMPLETED reaches BootReceiver through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final ShadowNotificationManager notes =
      shadowOf(app.getSystemService(NotificationManager.class));

  /**
   * Broadcasts are queued on the main looper, so idling it runs the receivers before any assertion
   * reads their effects.
   */
  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Returns null when no armed alarm carries that request code.
   */
  private ScheduledAlarm slot(int requestCode) {
    for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
      if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
    }
    return null;
  }

  @Test public void firedAlarmPostsNotificationThatOpensTheAppAndRearms() throws Exception {
    Reminders.save(app, "[{\"time\":\"07:00\"},{\"time\":\"12:30\",\"title\":\"Lunch\",\"text\":\"Salad\"}]");
    Reminders.scheduleAll(app);
    // Slot 101 is the second entry, so its notification is expected under id 201.
    alarms.fireAlarm(slot(101));
    shadowOf(Looper.getMainLooper()).idle();

    Notification n = notes.getNotification(201);
    assertEquals(1, notes.size());
    assertEquals("reminders", n.getChannelId());
    assertEquals("Lunch", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Salad", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
    // Both alarms are still armed: the fired slot was re-armed, not dropped.
    assertEquals(2, alarms.getScheduledAlarms().size());
    assertTrue(slot(101).triggerAtTime > System.currentTimeMillis() + 30_000);

    n.contentIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
  }

  @Test public void missingOrStaleIndexPostsNothing() {
    Reminders.save(app, "[{\"time\":\"07:00\"}]");
    // The first broadcast has no "i" extra; the second names index 1 while only index 0 exists,
    // and neither may post or arm anything.
    broadcast(new Intent(app, ReminderReceiver.class));
    broadcast(new Intent(app, ReminderReceiver.class).putExtra("i", 1));
    assertEquals(0, notes.size());
    assertEquals(0, alarms.getScheduledAlarms().size());
  }

  @Test public void bootRearmsStoredRemindersAndLeavesRemovedSlotsCancelled() {
    Reminders.save(app, "[{\"time\":\"07:00\"},{\"time\":\"18:00\"}]");
    Reminders.scheduleAll(app);
    // Shrinking the list leaves slot 101 armed until something re-runs scheduling.
    Reminders.save(app, "[{\"time\":\"07:00\"}]");
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
    assertEquals(1, armed.size());
    assertEquals(100, shadowOf(armed.get(0).operation).getRequestCode());
    assertTrue(armed.get(0).triggerAtTime > System.currentTimeMillis() + 30_000);
  }
}
