/*
 * Drives the app by hand under Robolectric and supplies the start and wait helpers that the tests
 * share. main runs the one test method, run, through JUnitCore, because only Robolectric's runner
 * sets up the Android environment, and it turns the result into the exit code. run starts the
 * activity, applies each line from standard input and prints the screen. print and the info action
 * share the last toast and dialog seen, so only new ones are printed, and a new dialog after a tap
 * means there is no fetch to wait for.
 */
package clmm.de.delltag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as the phone's launcher would, then plays the user's part:
 * one action a line from standard input, and after each what the screen shows.
 * Actions: "tag TEXT" types TEXT into the tag field, "info" taps Get Info,
 * "scan CODE" taps Scan and answers as the scanner app that read CODE, "scan" taps Scan and backs out of the scanner.
 * Not a test: run it with main (README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  private Toast shownToast;
  private AlertDialog shownDialog;

  public static void main(String[] args) {
    System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
  }

  /** Starts the manifest's launcher activity. */
  static Activity start() throws Exception {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // The class comes from the launch intent's component, so the manifest decides which activity
    // starts; setup takes it through create, start and resume.
    Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(main, launch).setup().get();
  }

  /** Waits up to 5 s for the UI thread to load a new page in place of page, as a lookup does when its fetch ends. */
  static void awaitPage(Activity activity, String page) throws InterruptedException {
    WebView web = activity.findViewById(R.id.web_engine);
    // by identity: looking up the same tag again loads an equal page
    for (int n = 0; n < 100 && shadowOf(web).getLastLoadDataWithBaseURL().data == page; n++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void run() throws Exception {
    Activity activity = start();
    print(activity);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      // Splits at the first space only, so the tag text may itself hold spaces; a bare "tag"
      // clears the field.
      String[] action = line.split(" ", 2);
      System.out.println("> " + line);
      if (action[0].equals("tag")) {
        ((EditText) activity.findViewById(R.id.delltag)).setText(action.length > 1 ? action[1] : "");
      } else if (action[0].equals("info")) {
        WebView web = activity.findViewById(R.id.web_engine);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        activity.findViewById(R.id.getinfo).performClick();
        // A new dialog means the tap was refused, as with an empty tag, and nothing will load, so
        // it waits only while the latest dialog is still the one last printed.
        if (ShadowAlertDialog.getLatestAlertDialog() == shownDialog) {
          awaitPage(activity, page);
        }
      } else if (action[0].equals("scan")) {
        activity.findViewById(R.id.btn_scan).performClick();
        // This is null when the tap started no activity. Otherwise the intent is answered as the
        // scanner would: RESULT_OK with SCAN_RESULT when a code was given, and RESULT_CANCELED
        // with no data when none was.
        Intent scan = shadowOf(activity).getNextStartedActivity();
        if (scan != null) {
          Intent result = new Intent();
          if (action.length > 1) {
            result.putExtra("SCAN_RESULT", action[1]);
          }
          shadowOf(activity).receiveResult(scan,
              action.length > 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, action.length > 1 ? result : null);
        }
      } else {
        System.out.println("unknown action; use: tag TEXT | info | scan CODE | scan");
        // Skips print, since nothing on the screen has changed.
        continue;
      }
      print(activity);
    }
  }

  private void print(Activity activity) {
    System.out.println("tag field: " + ((EditText) activity.findViewById(R.id.delltag)).getText());
    if (ShadowToast.getLatestToast() != shownToast) {
      shownToast = ShadowToast.getLatestToast();
      System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
    if (ShadowAlertDialog.getLatestAlertDialog() != shownDialog) {
      shownDialog = ShadowAlertDialog.getLatestAlertDialog();
      System.out.println("dialog: " + shadowOf(shownDialog).getMessage());
    }
    WebView web = activity.findViewById(R.id.web_engine);
    System.out.println("web view:\n" + shadowOf(web).getLastLoadDataWithBaseURL().data);
    System.out.println();
  }
}
