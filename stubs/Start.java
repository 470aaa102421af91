/*
 * Example host, not a test, in place of the device's launcher: launches Home under Robolectric,
 * prints each screen and delivers each input line (a button's label, or "back") to it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Start {
  public static void main(final String[] args) {
    var result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    var app = RuntimeEnvironment.getApplication();
    var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    var type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    var controller = Robolectric.buildActivity(type, launch).setup();
    var activity = controller.get();
    var input = new BufferedReader(new InputStreamReader(System.in));
    for (String line = ""; line != null; line = input.readLine()) {
      var button = button(activity);
      if (line.equals("back")) activity.onBackPressed();
      else if (button != null && button.getText().toString().equals(line)) button.performClick();
      System.out.println(screen(activity));
    }
    controller.pause().stop().destroy();
  }

  /** Runs Home's main looper until its update check has answered, then describes what it shows. */
  public static String screen(final Activity activity) throws InterruptedException {
    var root = root(activity);
    for (int wait = 0; wait < 300 && "Checking for updates…".equals(text(root)); wait++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    var screen = new StringBuilder();
    if (root.getChildAt(0) instanceof WebView web) {
      screen.append("WebView loads ").append(shadowOf(web).getLastLoadedUrl()).append(" with headers ").append(shadowOf(web).getLastAdditionalHttpHeaders()).append(" as ").append(web.getSettings().getUserAgentString());
    } else {
      var button = button(activity);
      screen.append(text(root));
      if (button != null) screen.append(" [").append(button.getText()).append("]");
    }
    for (Intent opened; (opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      screen.append("\nOpened ").append(opened.getAction()).append(' ').append(opened.getData());
    }
    if (ShadowToast.getLatestToast() != null) screen.append("\nToast: ").append(ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    if (activity.isFinishing()) screen.append("\nHome finished");
    return screen.toString();
  }

  public static ViewGroup root(final Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String text(final ViewGroup root) {
    return root.getChildAt(0) instanceof LinearLayout column ? ((TextView) column.getChildAt(1)).getText().toString() : null;
  }

  public static Button button(final Activity activity) {
    return root(activity).getChildAt(0) instanceof LinearLayout column && column.getChildCount() > 2 ? (Button) column.getChildAt(2) : null;
  }
}
