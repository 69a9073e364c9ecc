/*
 * Hosts one WebView on the portal's start page and swaps between the page, a loading spinner and a
 * problem panel with a retry button. onPageStarted shows the spinner and arms a 60-second timer.
 * onPageFinished shows the page, or the problem panel if onReceivedError fired first. The timer
 * shows a timeout panel if nothing clears it. Video-like links go to an external player and apk
 * links to the system instead of loading in the view. Back walks history except on the start page,
 * where it asks to exit.
 */
package tv.iptv.mypadtv;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

public class WebActivity extends AppCompatActivity {

  ProgressBar mSpinner;
  WebView mWebView;
  LinearLayout mProblemLayout;
  TextView mProblemText;
  Button mTryAgainButton;
  /**
   * Last address reported by onPageStarted; the retry button reloads it.
   */
  String latestUrl;
  /**
   * True only while the spinner is showing; the delayed runnable checks it, so a stale timer does
   * nothing.
   */
  boolean setTimeout;
  /**
   * Written by onReceivedError and read by the next onPageFinished, which resets it so one failure
   * is reported once.
   */
  boolean errorDetect;
  String errorName;
  /**
   * Null until the first onPageStarted; showWebView and showProblem use it without a check,
   * relying on showSpinner having run.
   */
  Handler handler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_web);

    // The update manager is registered once here at creation, while the crash manager is
    // registered in onResume.
    checkForUpdates();

    // bindView must come first because setUpWebView configures mWebView and ends by loading the
    // start page.
    bindView();
    setUpWebView();
  }

  private void bindView() {
    mWebView = (WebView) findViewById(R.id.webview);
    mSpinner = (ProgressBar) findViewById(R.id.spinner);
    mProblemLayout = (LinearLayout) findViewById(R.id.layout_problem);
    mProblemText = (TextView) findViewById(R.id.text_problem);
    mTryAgainButton = (Button) findViewById(R.id.btn_try_again);

    mTryAgainButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loadUrl(latestUrl);
      }
    });
  }

  private void setUpWebView() {
    mWebView.setBackgroundColor(Color.TRANSPARENT);

    WebSettings webSettings = mWebView.getSettings();
    // JavaScript and DOM storage let the portal's scripts run; overview mode with a wide viewport
    // fits the page to the screen width.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);

    // The app cache lives in the app's cache directory; LOAD_DEFAULT lets HTTP cache headers
    // decide reuse.
    String cacheDirectoryPath = getApplicationContext().getCacheDir().getAbsolutePath();
    mWebView.getSettings().setAppCachePath(cacheDirectoryPath);
    mWebView.getSettings().setAllowFileAccess(true);
    mWebView.getSettings().setAppCacheEnabled(true);
    mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    // All three zoom settings are off, so neither pinch zoom nor on-screen zoom buttons are
    // offered.
    webSettings.setBuiltInZoomControls(false);
    webSettings.setSupportZoom(false);
    webSettings.setDisplayZoomControls(false);

    // The client must be set before the first load so its callbacks drive the spinner and panels.
    mWebView.setWebViewClient(new CustomWebViewClient());
    mWebView.setWebChromeClient(new WebChromeClient());

    loadUrl(WebUrl.WEB_URL);
  }

  private void loadUrl(String url) {
    mWebView.loadUrl(url);
  }

  private void showWebView() {
    setTimeout = false;
    // Drops the pending timeout runnable so it cannot replace the shown page.
    handler.removeCallbacksAndMessages(null);
    mWebView.setVisibility(View.VISIBLE);
    mSpinner.setVisibility(View.GONE);
    mProblemLayout.setVisibility(View.GONE);
  }

  private void showSpinner() {
    setTimeout = true;
    mWebView.setVisibility(View.GONE);
    mSpinner.setVisibility(View.VISIBLE);
    mProblemLayout.setVisibility(View.GONE);

    // Clearing the old handler restarts the window per page start. For example, a load at 0 s
    // redirected at 5 s times out at 65 s.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (setTimeout) {
          // "timeout" selects the timeout text, since showProblem only treats "disconnect"
          // specially.
          showProblem("timeout");
        }
      }
    }, 60000);
  }

  private void showProblem(String error) {
    setTimeout = false;
    handler.removeCallbacksAndMessages(null);
    mWebView.setVisibility(View.GONE);
    mSpinner.setVisibility(View.GONE);
    mProblemLayout.setVisibility(View.VISIBLE);

    // Any value other than "disconnect" shows the timeout message.
    if (error.equals("disconnect")) {
      mProblemText.setText(getString(R.string.error_no_internet));
    } else {
      mProblemText.setText(getString(R.string.error_time_out));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    checkForCrashes();
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterManagers();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes the pending timer so its runnable cannot touch views after destruction.
    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
    unregisterManagers();
  }

  @Override
  public void onBackPressed() {
    // On the start address back asks to exit; elsewhere it steps back and asks only when history
    // is empty.
    if (WebUrl.WEB_URL.equals(mWebView.getUrl()) || WebUrl.WEB_INDEX_URL.equals(mWebView.getUrl())) {
      DialogUtils.displayExitDialog(this);
    } else {
      if (mWebView.canGoBack()) {
        mWebView.goBack();
      } else {
        DialogUtils.displayExitDialog(this);
      }
    }
  }

  private void checkForCrashes() {
    CrashManager.register(this);
  }

  private void checkForUpdates() {
    UpdateManager.register(this);
  }

  private void unregisterManagers() {
    UpdateManager.unregister();
  }

  private class CustomWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

      // True tells the WebView the app took the address, so the view does not load it.
      boolean handled = true;

      // Substring tests anywhere in the address, so a match inside a path or query also routes to
      // the player.
      if ( url.contains("mp4") || url.contains(".m3u8") || url.contains("rtmp://") || url.contains(".m4v")
        || url.contains(".ts") || url.contains(".mkv") || url.contains("googlevideo.com") ) {
        Intent playerIntent = new Intent(Intent.ACTION_VIEW);
        playerIntent.setDataAndType(Uri.parse(url), "video/*");
        // The loop stops at the first of the two player packages, so the returned order decides
        // which wins if both are installed.
        final List<ResolveInfo> activities = getPackageManager().queryIntentActivities(playerIntent, 0);
        String hasMxPlayer = "no";
        for (final ResolveInfo app : activities) {
          if (app.activityInfo.packageName.toLowerCase().equalsIgnoreCase("com.mxtech.videoplayer.pro")) {
            hasMxPlayer = "pro";
            break;
          } else if (app.activityInfo.packageName.toLowerCase().equalsIgnoreCase("com.mxtech.videoplayer.ad")) {
            hasMxPlayer = "free";
            break;
          }
        }
        if (hasMxPlayer.equalsIgnoreCase("pro")) {
          playerIntent.setData(Uri.parse(url));
          // An explicit component skips the chooser and opens that player directly.
          playerIntent.setClassName("com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ActivityScreen");
          startActivity(playerIntent);
        } else if (hasMxPlayer.equalsIgnoreCase("free")) {
          playerIntent.setData(Uri.parse(url));
          playerIntent.setClassName("com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.ad.ActivityScreen");
          startActivity(playerIntent);
        } else {
          // With no player installed the download dialog appears; the address stays consumed.
          DialogUtils.displayDownloadDialog(WebActivity.this);
        }
      } else if ( url.contains(".apk") ) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
      } else {
        // Other addresses defer to the base class, which returns false, so the WebView loads them
        // in place.
        handled = super.shouldOverrideUrlLoading(view, url);
      }
      return handled;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);

      Log.v("URL", url);
      latestUrl = url;
      // Every page start, redirects included, shows the spinner and restarts the timeout.
      showSpinner();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      if (!errorDetect) {
        showWebView();
      } else {
        errorDetect = false;
        // The flag is reset first, so the next load starts clean.
        showProblem(errorName);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      Log.v("ERROR", description);
      // Only records the failure; onPageFinished, which still runs for the failed load, does the
      // view switch.
      errorDetect = true;
      errorName = "disconnect";
    }

  }

}
