/*
 * Checks the tag lookup screen end to end under Robolectric: each test starts the launcher
 * activity, types into the tag field, taps a button and reads what the web view, toast or dialog
 * then shows. Lookups reach a warranty website on localhost port 8436, which is either the stub
 * process from startWebsite or a bare socket that never answers. Waiting for a lookup relies on
 * Launcher.awaitPage, which runs the main looper until the fetch has loaded a new page.
 */
package clmm.de.delltag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DellTagActivityTest {

  /**
   * Returns the HTML last passed to loadDataWithBaseURL as that very String object, so callers can
   * compare pages by identity.
   */
  private static String shown(Activity activity) {
    WebView web = activity.findViewById(R.id.web_engine);
    return shadowOf(web).getLastLoadDataWithBaseURL().data;
  }

  /**
   * The page is taken before the tap so that awaitPage can tell when the lookup has replaced it.
   */
  private static void getInfo(Activity activity, String tag) throws Exception {
    String page = shown(activity);
    ((EditText) activity.findViewById(R.id.delltag)).setText(tag);
    activity.findViewById(R.id.getinfo).performClick();
    Launcher.awaitPage(activity, page);
  }

  /** Starts the warranty website's stand-in and waits until it serves. */
  private static Process startWebsite() throws Exception {
    // Runs the stub as a single-file program with this JVM's java, so the tests must run from the
    // project root; error output is merged into the one stream that is read.
    Process site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WarrantySite.java")
        .redirectErrorStream(true).start();
    // The stub prints its one line only after its server has started, so blocking here keeps the
    // lookup from reaching a closed port.
    new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
    return site;
  }

  @Test
  public void startScreenShowsNameAndVersion() throws Exception {
    String page = shown(Launcher.start());
    assertTrue(page, page.contains(RuntimeEnvironment.getApplication().getString(R.string.app_name) + " 1.0"));
  }

  @Test
  public void getInfoShowsKnownTagAndNotFoundForUnknown() throws Exception {
    Activity activity = Launcher.start();
    Process site = startWebsite();
    try {
      // The test expects the tag to be upper-cased and stripped of its hyphen, so abc-12 becomes
      // ABC12, and the stub's data to appear in the app's own table.
      getInfo(activity, "abc-12");
      String page = shown(activity);
      assertEquals("DELL Service for ABC12", ShadowToast.getTextOfLatestToast());
      assertTrue(page, page.contains("<td class=main_data>ABC12</td>"));
      assertTrue(page, page.contains("<td class=main_data>Desktop D100</td>"));
      assertTrue(page, page.contains("<td class=main_data>15.03.2010</td>"));
      assertTrue(page, page.contains("<td class=main_data>173-249-66</td>"));
      assertTrue(page, page.contains("<td class=\"contract_evenrow\">Next Business Day Onsite</td>"));
      assertTrue(page, page.endsWith("</table></body></html>"));

      // The stub answers an unknown tag with a page that has no contract table, and the test
      // expects the app to show not found.
      getInfo(activity, "ZZ 999");
      assertTrue(shown(activity).contains(activity.getString(R.string.label_out_delltagnotfound)));
    } finally {
      site.destroy();
      site.waitFor();
    }
  }

  @Test
  public void getInfoWithEmptyTagShowsDialogAndFetchesNothing() throws Exception {
    Activity activity = Launcher.start();
    String startPage = shown(activity);
    ((EditText) activity.findViewById(R.id.delltag)).setText(" - ");
    activity.findViewById(R.id.getinfo).performClick();
    assertEquals(activity.getString(R.string.error_delltag_missing),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    assertNull(ShadowToast.getLatestToast());
    assertEquals(startPage, shown(activity));
  }

  @Test
  public void getInfoLeavesUiThreadFreeAndShowsNotFoundWhenWebsiteFails() throws Exception {
    Activity activity = Launcher.start();
    String startPage = shown(activity);
    CountDownLatch tapped = new CountDownLatch(1);
    // Binding 8436 takes the website's place. The request is held open until the tap has returned,
    // so the start page can still be shown right after performClick only if the fetch runs off the
    // UI thread.
    ServerSocket site = new ServerSocket(8436);
    // takes the request, then closes without an answer once the tap has returned (or after 5 s)
    new Thread(() -> {
      try (ServerSocket closing = site; Socket request = site.accept()) {
        tapped.await(5, TimeUnit.SECONDS);
      } catch (Exception e) {
      }
    }).start();
    ((EditText) activity.findViewById(R.id.delltag)).setText("ABC12");
    activity.findViewById(R.id.getinfo).performClick();
    assertEquals(startPage, shown(activity));
    tapped.countDown();
    Launcher.awaitPage(activity, startPage);
    assertTrue(shown(activity).contains(activity.getString(R.string.label_out_delltagnotfound)));
  }

  @Test
  public void scanStartsScannerAndFillsTagFromItsResult() throws Exception {
    Activity activity = Launcher.start();
    activity.findViewById(R.id.btn_scan).performClick();
    Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
    assertEquals("PRODUCT_MODE", scan.getStringExtra("SCAN_MODE"));
    assertTrue(scan.getStringExtra("SCAN_FORMATS").contains("CODE_39"));

    // A cancelled scan leaves the field empty; only RESULT_OK with SCAN_RESULT fills it.
    shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
    EditText tag = activity.findViewById(R.id.delltag);
    assertEquals("", tag.getText().toString());
    shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5XJ28M1"));
    assertEquals("5XJ28M1", tag.getText().toString());
  }

  @Test
  public void scanWithoutScannerAppShowsNoBarcodereader() throws Exception {
    Activity activity = Launcher.start();
    // With activity checks on, Robolectric throws ActivityNotFoundException when no activity
    // handles the scan intent, as on a phone without a scanner app.
    shadowOf(activity.getApplication()).checkActivities(true);
    activity.findViewById(R.id.btn_scan).performClick();
    assertEquals("No Barcodereader", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
