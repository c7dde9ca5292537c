/*
 * Looks up a tag that the user types, scans or speaks. The tag is cleaned down to base-36
 * characters, and a page is fetched on a background thread from a URL held in resources. Extracted
 * fields and a contract table are then shown in a WebView. onCreate wires the buttons and shows an
 * about page, and onClick sends each click to the scanner, the speech recognizer or the lookup.
 * onActivityResult only writes scanner or speech results into the text field, so a second click
 * starts the lookup. getHtmlInfo pulls values from the page by plain string search, and
 * Tag2ExpressServiceCode turns the tag into grouped decimal digits through fromOtherBaseToDecimal.
 */
package clmm.de.delltag;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DellTagActivity extends Activity implements View.OnClickListener {
  /**
   * Request code for speech results; the scanner uses 0, and onActivityResult tells the two kinds
   * of result apart by these codes alone.
   */
  private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
  private static final String LOG_TAG = null;
  private Button GetInfoButton;
  private Button speakButton;
  private Button scanButton;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
    
    // Stays in place if the package lookup fails, so the about page always has some version text.
    String strVersion = "unknown";
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      strVersion = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
    }

    GetInfoButton = (Button) findViewById(R.id.getinfo);
    GetInfoButton.setOnClickListener(this);
    
    String ToWebEngine="<html><style type=text/css>"+
        "body {background-color:black;font-size:12px;color:white;text-align:center;}"+
        "</style><body>"+
        getString(R.string.app_name) + " " + strVersion+
        "<br><br>Copyright (c) 2011 by<br>Example Media GmbH & Co.KG<br>Germany, Sampletown<br>www.vendor.example<br><br>"+
        getString(R.string.label_datasource)+
        "</body></html>";
    WebView engine=(WebView) findViewById(R.id.web_engine);
    // The lookup results later load into this same WebView with the same base URL, so each load
    // replaces what was shown before.
    engine.loadDataWithBaseURL("fake://this.is.not.real", ToWebEngine,"text/html", "UTF-8","");
    
    speakButton = (Button) findViewById(R.id.btn_speak);

    scanButton = (Button)findViewById(R.id.btn_scan);
    scanButton.setOnClickListener(this);

    //Speech-Button is disabled yet
    speakButton.setVisibility(View.GONE);

    // Keeps the soft keyboard closed when the activity opens, even though the layout holds an
    // EditText.
    getWindow ().setSoftInputMode ( (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN ));
  }
  
  private void startScanActivity() {
      // Asks an external barcode scanner app through an implicit intent; request code 0 is what
      // onActivityResult matches for its answer.
      Intent intent = new Intent("com.google.zxing.client.android.SCAN");
      intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
      intent.putExtra("SCAN_FORMATS", "CODE_128,UPC_A,UPC_E,EAN_8,EAN_13,CODE_39,CODE_93");

      try {
          // Throws ActivityNotFoundException when no installed app handles the scan action; it is
          // caught so a dialog shows instead of a crash.
          startActivityForResult(intent, 0);
      } catch (ActivityNotFoundException e) {
          new AlertDialog.Builder(this)
          .setMessage("No Barcodereader")
          .setNeutralButton(R.string.error_ok, null)
          .show();
      }
  }

  private void startVoiceRecognitionActivity() {
    ArrayList<String> lang = new ArrayList<String>();
    lang.add("de-DE");

    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Spracherkennung");
    // The result comes back in onActivityResult under VOICE_RECOGNITION_REQUEST_CODE; onCreate
    // hides the only button that leads here.
    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
  }
  
  // returns the first non-empty text between tags following SearchFor (within 100 chars)
  private String getHtmlInfo(String html,String SearchFor) {
      final String tagOpen="<";
      final String tagClose=">";
      boolean getchar = false;
      int i;
      String text = "";
      
      // Only the first occurrence of SearchFor counts; if it is absent, the empty string is
      // returned.
      i = html.indexOf(SearchFor);
          
      if (i >= 0 ) {  // if SearchFor was found
          // Scanning stops 100 characters after the match or at the end of html. Example: for
          // "Tag</td><td>AB1</td>", the first '>' turns collecting on, the '<' right after finds
          // no text and turns it off, the next '>' turns it on again, "AB1" is gathered, and the
          // following '<' returns it.
          for (int j = i; (j - i) < 100 && j < html.length(); j++) {
              // Any character between a '>' and the next '<' counts as text, whitespace included.
              if (getchar && !html.substring(j,j+1).equals(tagOpen)) {
                  text= text + html.substring(j,j+1);
              }
              // An empty run between tags, as in "></td>", just switches collecting off without
              // returning.
              if (html.substring(j,j+1).equals(tagOpen)) {
                  if (getchar && text.length() > 0) {
                      return text;
                  }
                  getchar=false;
              }
              if (html.substring(j,j+1).equals(tagClose)) {
                  getchar=true;
              }
          }
      }
      return text;
  }
  
  // converts the base-36 service tag to its decimal express service code, grouped by 3 digits
  private String Tag2ExpressServiceCode(String dellservicetag) {
      String tmp="";
      String WDashes="";
      int j=0;
      
      // Example: tag "ABC" gives 10*1296 + 11*36 + 12 = 13368, which the loop below writes as
      // "133-68".
      tmp = Long.toString(fromOtherBaseToDecimal(36,dellservicetag));
      for (int i = 0; i < tmp.length(); i++) {
          WDashes = WDashes + tmp.charAt(i);
          j++;
          // A dash follows every third digit except the last one, so no trailing dash appears when
          // the digit count is a multiple of three.
          if (j == 3 && i < tmp.length() - 1 ) {
              j=0;
              WDashes = WDashes + "-";
          }
      }

      return WDashes;
  }
  
  private  long fromOtherBaseToDecimal(int base, String numberIn) {
      long returnValue=0;
      long multiplier;
      
      String number="";
      
      // Reverses the input so that the character at position iterator carries the weight
      // base^iterator.
      for (int i=numberIn.length()-1; i> -1; i--) {
          number += numberIn.charAt(i);
      }
      // Uppercasing lets lowercase letters match baseDigits; onClick has already removed every
      // character that is not in baseDigits.
      number = number.toUpperCase();
      
      final String baseDigits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

      for (int iterator=0; iterator<number.length(); iterator++) {
          if (iterator == 0) {
              multiplier = 1;
          } else  {
              // Math.pow works in double and is cast back to long; the largest 7-character base-36
              // value is 36^7 - 1 = 78364164095.
              multiplier =  (long) Math.pow(base, iterator );
          }
          returnValue += baseDigits.indexOf(number.charAt(iterator)) * multiplier;
      }
      return returnValue;
  }

    /**
     * Fills the tag field from a returned result without starting a lookup; a cancelled or failed
     * result leaves the field as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // get edittext component
        EditText  DellTag  = (EditText) findViewById(R.id.delltag);

        // Voice-Input results
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) { 
            // Recognizer candidates come ordered best first, so only the top one is used.
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            DellTag.setText(thingsYouSaid.get(0));
        }

        // Barcode Scanner-Input results
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // The scanned text goes into the field as it is; the next click cleans it.
                String contents = data.getStringExtra("SCAN_RESULT");
                DellTag.setText(contents);
            }
        }
        super.onActivityResult( requestCode, resultCode, data);
    }

    /**
     * Every click first reduces the field to uppercase letters and digits, whichever button was
     * pressed; only GetInfoButton uses the cleaned tag.
     */
    @Override
    public void onClick(View v) {
        // get edittext component
        EditText  DellTag  = (EditText) findViewById(R.id.delltag);
        String cleaneddelltag = "";

        // get the Dell Tag that was entered
        String mydelltag = DellTag.getText().toString();
        mydelltag = mydelltag.toUpperCase();

        // only allow valid Dell Tag-chars, delete all others
        final String baseDigits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // Example: " ab-12 3" becomes "AB123"; a field holding only symbols becomes empty and
        // leads to the missing-tag dialog.
        for (int i=0; i< mydelltag.length(); i++) {
            if (baseDigits.indexOf(mydelltag.charAt(i)) >= 0) {
                cleaneddelltag += mydelltag.charAt(i);
            }
        }
        mydelltag = cleaneddelltag;
        
        // This test stands apart from the scan/info chain below, so a click is still checked
        // against those buttons afterwards.
        if (v == speakButton) {
            startVoiceRecognitionActivity();
        }
        
        // scanButton clicketd?
        if (v == scanButton) {
            startScanActivity();
        }
        
        // getInfoButton clicked?
        else if (v == GetInfoButton) {
          // check if a Dell Tag was entered
          if (mydelltag.length() == 0) {
              // inform the user that the Tag is missing
              new AlertDialog.Builder(this)
                  .setMessage(R.string.error_delltag_missing)
                  .setNeutralButton(R.string.error_ok, null)
                  .show();
          } else {
              // acceptet the entered Dell Tag, search information
              // hide soft-keyboard
              InputMethodManager imm=(InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
                  // Hides the keyboard opened while typing, using the EditText's window token.
                  imm.hideSoftInputFromWindow(DellTag.getWindowToken(),0);
              // inform user about the update to display
              Toast.makeText(DellTagActivity.this, "DELL Service for "+mydelltag, Toast.LENGTH_LONG).show();

              // get the contract information from Dell's Website, off the UI thread
              final String delltag = mydelltag;
              // Runs the request on a new thread because blocking network I/O is not allowed on
              // the UI thread; the final local delltag lets the inner classes read the tag.
              new Thread(new Runnable() { public void run() {
              // The tag is appended straight to the resource URL, which works because cleaning
              // left only letters and digits.
              Uri u = Uri.parse(getString(R.string.dell_url) + delltag);
              HttpClient httpclient = new DefaultHttpClient();
              HttpGet method = new HttpGet(u.toString());

              // get the contract-html-code from Dell
              HttpResponse response = null;

              try {
                  // On either exception, response stays null, so the reading steps are skipped and
                  // page stays empty.
                  response = httpclient.execute(method);
              } catch (ClientProtocolException e) {
                  Log.w(LOG_TAG, "httpclient:Client Protocol Exeption:" + e.getMessage());
              } catch (IOException e) {
                  Log.w(LOG_TAG, "httpclient:IO Exeption:" + e.getMessage());
              }

              // read the contract-html-code from Dell
              String page = "";
              BufferedReader reader = null;

              if (response != null) {
                  try {
                      // No charset is given, so the platform default charset decodes the body.
                      reader = new BufferedReader(new InputStreamReader( response.getEntity().getContent() ));
                  } catch (IllegalStateException e) {
                      Log.w(LOG_TAG, "BufferedReader:Illegal State Exeption:" + e.getMessage());
                  } catch (IOException e) {
                      Log.w(LOG_TAG, "BufferedReader:IO Exeption:" + e.getMessage());
                  }
              }

              // get line per line
              String line;
              if (reader != null) {
                  try {
                      while ( (line = reader.readLine()) != null) {
                          // Lines are joined again with '\n' so the later searches see the page
                          // much as it was sent.
                          page += line + "\n";
                      }
                  } catch (IOException e) {
                      Log.w(LOG_TAG, "Reader:IO Exeption:" + e.getMessage());
                  }
              }
              // Releases the client's connections whether or not reading succeeded.
              httpclient.getConnectionManager().shutdown();

              // show it on the UI thread
              final String result = page;
              // Views may only be touched on the UI thread, so the parsing and the WebView update
              // are posted back there.
              runOnUiThread(new Runnable() { public void run() {

              int i;
              int j;
              // Exact opening tag of the contract table, attribute order and quoting included; any
              // other spelling sends the lookup to the not-found message.
              String contractTableStart = '<'+"table cellpadding="+'"'+"0"+'"'+" cellspacing="+'"'+"0"+'"'+" width="+'"'+"100%"+'"'+" class="+'"'+"contract_table"+'"'+'>';

              // search for begin and end of the contract
              i = result.indexOf(contractTableStart);
              // Requires the table to start past position 10; a missing table (-1), including the
              // empty page after a failed request, goes to the not-found branch.
              if (i > 10) {
                  // Below, j+8 adds the length of "</table>" so the closing tag is kept; if no
                  // closing tag follows, the rest of the page is taken.
                  j = result.indexOf("</table>",i);
                  String ToWebEngine = "<html>"+
                      "<style type=text/css>"+
                      "body {background-color:black;font-size:9px;color:white;}"+
                      "td.contract_header {color:white;font-size:9px;}"+
                      "td.contract_oddrow {background-color:lightgrey;color:black;font-size:9px;}"+
                      "td.contract_evenrow {background-color:lightgrey;color:black;font-size:9px;}"+
                      "td.main_data {background-color:black;color:white;font-size:11px;}"+
                      "</style>"+
                      "<body>"+
                      "<table>"+
                      "<tr><td class=main_data>"+ getString(R.string. label_out_delltag) + "</td><td class=main_data>" + getHtmlInfo(result,getString(R.string.dell_service_tag)) + "</td></tr>"+
                      "<br>"+
                      "<tr><td class=main_data>"+ getString(R.string.label_out_system) + "</td><td class=main_data>" + getHtmlInfo(result,getString(R.string.dell_system_type)) + "</td></tr>"+
                      "<br>"+
                      "<tr><td class=main_data>"+ getString(R.string.label_out_deliverydate) + "</td><td class=main_data>" + getHtmlInfo(result,getString(R.string.dell_deliverydate)) + "</td></tr>"+
                      "<br>"+
                      "<tr><td class=main_data>"+ getString(R.string.label_out_express_service_code) + "</td><td class=main_data>" + Tag2ExpressServiceCode(delltag) + "</td></tr>"+
                      "<br>"+
                      "</table>"+
                      result.substring(i, j < 0 ? result.length() : j+8) +
                      "</body></html>";
                  // Replaces the about page or an earlier result in the same WebView.
                  WebView engine = (WebView) findViewById(R.id.web_engine);
                  engine.loadDataWithBaseURL("fake://this.is.not.real", ToWebEngine,"text/html", "UTF-8","");
              } else {
                  // no Tag was found, give the user some information about this
                  String ToWebEngine="<html><style type=text/css>"+
                      "body {background-color:black;font-size:10px;color:white;}"+
                      "</style><body>"+
                      getString(R.string.label_out_delltagnotfound)+
                      "</body></html>";
                  // Uses the same WebView as the success branch, so a failed lookup also clears
                  // any earlier result.
                  WebView engine=(WebView) findViewById(R.id.web_engine);
                  engine.loadDataWithBaseURL("fake://this.is.not.real", ToWebEngine,"text/html", "UTF-8","");
              }
              }});
              }}).start();
          }
        }
    }
}
