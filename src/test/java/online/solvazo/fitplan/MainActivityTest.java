package online.solvazo.fitplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The launcher screen shows, saves and arms reminders; the scheduling rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Context app = RuntimeEnvironment.getApplication();

  private MainActivity launch() {
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
  }

  private static LinearLayout root(MainActivity a) {
    return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  private List<ScheduledAlarm> alarms() {
    return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
  }

  @Test public void launcherShowsStoredRemindersAndAsksToNotify() {
    Reminders.save(app, "[{\"time\":\"08:30\",\"title\":\"Oats\"}]");
    MainActivity a = launch();
    EditText text = (EditText) root(a).getChildAt(0);
    assertEquals("[{\"time\":\"08:30\",\"title\":\"Oats\"}]", text.getText().toString());
    assertEquals("Save", ((Button) root(a).getChildAt(1)).getText().toString());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test public void saveStoresAndArmsEachReminderAtItsNextWeekdayAndTime() {
    MainActivity a = launch();
    ((EditText) root(a).getChildAt(0)).setText("[{\"time\":\"07:15\",\"title\":\"Run\",\"days\":[1]},"
        + "{\"time\":\"19:45\",\"title\":\"Dinner\",\"days\":[5]}]");
    root(a).getChildAt(1).performClick();
    assertEquals(2, Reminders.load(app).length());
    assertEquals(2, alarms().size());
    assertNext(alarms(), 100, 7, 15, Calendar.MONDAY);
    assertNext(alarms(), 101, 19, 45, Calendar.FRIDAY);
  }

  /**
   * Slot's alarm is at h:m on weekday dow (0: any day), more than 30 s ahead, and less than a
   * week (a day for any day) plus a DST hour ahead.
   */
  private static void assertNext(List<ScheduledAlarm> alarms, int slot, int h, int m, int dow) {
    ScheduledAlarm alarm = null;
    for (ScheduledAlarm a : alarms) if (shadowOf(a.operation).getRequestCode() == slot) alarm = a;
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(alarm.getTriggerAtMs());
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    assertEquals(h, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(m, at.get(Calendar.MINUTE));
    if (dow != 0) assertEquals(dow, at.get(Calendar.DAY_OF_WEEK));
    long ahead = alarm.getTriggerAtMs() - System.currentTimeMillis();
    assertTrue(ahead > 30_000 && ahead < (dow == 0 ? 1 : 7) * 86_400_000L + 3_600_000);
  }

  @Test public void schedulingRules() {
    // A time without exactly one colon or with a part that is no number, and days that name no
    // weekday, stay unarmed; no "days" means every day.
    Reminders.save(app, "[{\"time\":\"0830\"},{\"time\":\"08:30:00\"},{\"time\":\"23:10\"},"
        + "{\"time\":\"8:3o\"},{\"time\":\"08:30\",\"days\":[]}]");
    Reminders.scheduleAll(app);
    assertEquals(1, alarms().size());
    assertNext(alarms(), 102, 23, 10, 0);

    // Only the first 12 entries get alarms.
    StringBuilder many = new StringBuilder("[");
    for (int i = 0; i < 13; i++) many.append(i == 0 ? "" : ",").append("{\"time\":\"06:00\"}");
    Reminders.save(app, many.append("]").toString());
    Reminders.scheduleAll(app);
    assertEquals(12, alarms().size());

    // Unparsable text loads as an empty list, and saving it leaves nothing armed.
    Reminders.save(app, "not json");
    Reminders.scheduleAll(app);
    assertEquals(0, Reminders.load(app).length());
    assertEquals(0, alarms().size());
  }
}
