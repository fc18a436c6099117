/*
 * The launcher screen: shows the stored reminders as editable JSON text; Save stores the text
 * through Reminders.save and re-arms every alarm through Reminders.scheduleAll. On Android 13+
 * it asks for POST_NOTIFICATIONS, which Reminders.fire presumes.
 */
package online.solvazo.fitplan;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class MainActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    EditText text = new EditText(this);
    text.setText(Reminders.load(this).toString());
    Button save = new Button(this);
    save.setText("Save");
    save.setOnClickListener(v -> {
      Reminders.save(this, text.getText().toString());
      Reminders.scheduleAll(this);
    });
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.addView(text);
    root.addView(save);
    setContentView(root);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }
  }
}
