/*
 * Starts the app under Robolectric, its host here: launches MainActivity as the launcher does and
 * prints what the screen shows, the activity's window and any dialog above it, one text a line
 * (buttons in brackets). The README's start command runs it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renratra.af60s_firmware_update.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
   @Test
   public void start() {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      StringBuilder screen = new StringBuilder("== Activity window ==\n");
      print(activity.getWindow().getDecorView(), screen);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing()) {
         screen.append("== Dialog ==\n");
         print(dialog.getWindow().getDecorView(), screen);
      }
      System.out.println(screen);
   }

   private static void print(View view, StringBuilder screen) {
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
         CharSequence text = ((TextView) view).getText();
         screen.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
      }
      if (view instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), screen);
         }
      }
   }
}
