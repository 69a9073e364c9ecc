/*
 * Runs the behaviour both apps share once per app through the parameterized Robolectric runner.
 * apps() gives each run its app name, activity class, portal and index URLs, player download URL
 * and expected zoom. Before each test launch() starts a set-up activity and keeps its WebView, the
 * shadow of that view and the WebViewClient the activity installed. Tests call that client's
 * callbacks directly to stand in for page loads, errors and link taps. The helpers read view
 * state, register fake players with the package manager, run the main looper and take started
 * intents.
 */
package tv.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.hockeyapp.android.ExceptionHandler;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
// Both apps share one resource set, so the ids of either R serve both.
import tv.iptv.iptvhero.R;

/** The jobs that both apps share, run over each app's WebActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebActivityTest {

  /**
   * Links that both apps must treat as video; tests that need a single link use index 0 or 1.
   */
  private static final String[] COMMON_VIDEO_LINKS = {
    "https://cdn.example/film.mp4", "https://cdn.example/live/index.m3u8",
    "rtmp://cdn.example/live/channel", "https://r1.googlevideo.com/videoplayback?id=1"
  };
  /**
   * Links that only mypadtv treats as video; iptvhero must leave them to the WebView.
   */
  private static final String[] MYPADTV_ONLY_VIDEO_LINKS = {
    "https://cdn.example/film.m4v", "https://cdn.example/live/segment.ts", "https://cdn.example/film.mkv"
  };
  /**
   * An ordinary page, neither video nor apk, that stays in the WebView; it also serves as the page
   * that fails to load.
   */
  private static final String PAGE_LINK = "https://portal.example/channels.php";

  @Parameters(name = "{0}")
  public static List<Object[]> apps() {
    // Each row must follow the constructor's parameter order; the final boolean is the expected
    // zoom, on only for iptvhero.
    return Arrays.asList(new Object[][] {
      {"iptvhero", tv.iptv.iptvhero.WebActivity.class, tv.iptv.iptvhero.WebUrl.WEB_URL,
          tv.iptv.iptvhero.WebUrl.WEB_INDEX_URL, tv.iptv.iptvhero.WebUrl.DOWNLOAD_PLAYER_URL, true},
      {"mypadtv", tv.iptv.mypadtv.WebActivity.class, tv.iptv.mypadtv.WebUrl.WEB_URL,
          tv.iptv.mypadtv.WebUrl.WEB_INDEX_URL, tv.iptv.mypadtv.WebUrl.DOWNLOAD_PLAYER_URL, false},
    });
  }

  private final String app;
  private final Class<? extends Activity> activityClass;
  private final String webUrl;
  private final String webIndexUrl;
  private final String downloadPlayerUrl;
  private final boolean zoom;

  private Activity activity;
  private WebView webView;
  private ShadowWebView shadowWebView;
  private WebViewClient client;

  public WebActivityTest(String app, Class<? extends Activity> activityClass, String webUrl,
      String webIndexUrl, String downloadPlayerUrl, boolean zoom) {
    this.app = app;
    this.activityClass = activityClass;
    this.webUrl = webUrl;
    this.webIndexUrl = webIndexUrl;
    this.downloadPlayerUrl = downloadPlayerUrl;
    this.zoom = zoom;
  }

  @Before
  public void launch() {
    // setupActivity drives the activity through create, start and resume, so the portal is already
    // loading and the client is set.
    activity = Robolectric.setupActivity(activityClass);
    webView = (WebView) activity.findViewById(R.id.webview);
    shadowWebView = shadowOf(webView);
    client = shadowWebView.getWebViewClient();
  }

  private List<String> videoLinks() {
    List<String> links = new ArrayList<>(Arrays.asList(COMMON_VIDEO_LINKS));
    // mypadtv gets all seven links, iptvhero only the four common ones.
    if (app.equals("mypadtv")) {
      links.addAll(Arrays.asList(MYPADTV_ONLY_VIDEO_LINKS));
    }
    return links;
  }

  private int visibility(int id) {
    return activity.findViewById(id).getVisibility();
  }

  private String problemText() {
    return ((TextView) activity.findViewById(R.id.text_problem)).getText().toString();
  }

  /** Installs a player that, like a real one, takes only video links. */
  private void installPlayer(String packageName) {
    // The ".Player" component only gives the package manager an entry; the intents checked later
    // name ActivityScreen classes instead.
    ComponentName player = new ComponentName(packageName, packageName + ".Player");
    ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
    packageManager.addActivityIfNotPresent(player);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addDataScheme("https");
    filter.addDataScheme("rtmp");
    try {
      filter.addDataType("video/*");
    } catch (IntentFilter.MalformedMimeTypeException e) {
      // The checked exception arises only for a malformed type, so it is turned into a test
      // failure.
      throw new AssertionError(e);
    }
    packageManager.addIntentFilterForActivity(player, filter);
  }

  private static void idle() {
    // Runs queued main-thread work, such as dialog button handlers, before the test asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent nextStartedActivity() {
    // Each call takes the oldest recorded intent, so consecutive calls see consecutive starts;
    // null means none is left.
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void loadsThePortalAndShowsTheSpinnerWhileAPageLoads() {
    assertEquals(webUrl, shadowWebView.getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertEquals(zoom, webView.getSettings().supportZoom());
    assertEquals(zoom, webView.getSettings().getBuiltInZoomControls());

    // A page start shows only the spinner and hides both the page and the problem view.
    client.onPageStarted(webView, webUrl, null);
    assertEquals(View.VISIBLE, visibility(R.id.spinner));
    assertEquals(View.GONE, visibility(R.id.webview));
    assertEquals(View.GONE, visibility(R.id.layout_problem));

    client.onPageFinished(webView, webUrl);
    assertEquals(View.VISIBLE, visibility(R.id.webview));
    assertEquals(View.GONE, visibility(R.id.spinner));
  }

  @Test
  public void aFailedPageShowsNoInternetAndTryAgainLoadsItAgain() {
    client.onPageStarted(webView, PAGE_LINK, null);
    // The error arrives between start and finish, so the finish must show the problem view in
    // place of the page.
    client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE_LINK);
    client.onPageFinished(webView, PAGE_LINK);
    assertEquals(View.VISIBLE, visibility(R.id.layout_problem));
    assertEquals(View.GONE, visibility(R.id.webview));
    assertEquals(activity.getString(R.string.error_no_internet), problemText());

    // Try again reloads the page that failed, PAGE_LINK, not the portal.
    activity.findViewById(R.id.btn_try_again).performClick();
    assertEquals(PAGE_LINK, shadowWebView.getLastLoadedUrl());

    // the error is spent: the page that loads next shows
    client.onPageStarted(webView, PAGE_LINK, null);
    client.onPageFinished(webView, PAGE_LINK);
    assertEquals(View.VISIBLE, visibility(R.id.webview));
  }

  @Test
  public void onlyAPageUnfinishedAfterSixtySecondsTimesOut() {
    client.onPageStarted(webView, webUrl, null);
    client.onPageFinished(webView, webUrl);
    // A page that finished well before sixty seconds must not turn into a timeout even after 61 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(View.VISIBLE, visibility(R.id.webview));

    client.onPageStarted(webView, PAGE_LINK, null);
    // At 59 s the new page is still loading; one more second, 59 + 1 = 60, reaches the timeout and
    // the time-out message.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
    assertEquals(View.VISIBLE, visibility(R.id.spinner));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.VISIBLE, visibility(R.id.layout_problem));
    assertEquals(activity.getString(R.string.error_time_out), problemText());
  }

  @Test
  public void aVideoLinkWithoutMxPlayerOffersToDownloadIt() {
    // With no MX package installed, the link is consumed (true) and a download dialog opens in
    // place of playback.
    assertTrue(client.shouldOverrideUrlLoading(webView, COMMON_VIDEO_LINKS[0]));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.download_dialog_title), shadowOf(dialog).getTitle().toString());

    // The negative button only closes the dialog and starts nothing.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(dialog.isShowing());
    assertNull(nextStartedActivity());

    assertTrue(client.shouldOverrideUrlLoading(webView, COMMON_VIDEO_LINKS[0]));
    // The positive button opens the app's player download URL with ACTION_VIEW.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent download = nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, download.getAction());
    assertEquals(Uri.parse(downloadPlayerUrl), download.getData());
  }

  @Test
  public void videoLinksOpenInTheMxPlayerListedFirst() {
    // With only the pro package present, every video link for this app goes to its ActivityScreen
    // and keeps the link unchanged as data.
    installPlayer("com.mxtech.videoplayer.pro");
    for (String link : videoLinks()) {
      assertTrue(link, client.shouldOverrideUrlLoading(webView, link));
      Intent pro = nextStartedActivity();
      assertEquals(link, Uri.parse(link), pro.getData());
      assertEquals("com.mxtech.videoplayer.pro", pro.getComponent().getPackageName());
      assertEquals("com.mxtech.videoplayer.ActivityScreen", pro.getComponent().getClassName());
    }

    // Once the free package is installed too, the same link goes to the free player, whose class
    // sits under its own package.
    installPlayer("com.mxtech.videoplayer.ad");
    assertTrue(client.shouldOverrideUrlLoading(webView, COMMON_VIDEO_LINKS[1]));
    Intent free = nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, free.getAction());
    assertEquals("com.mxtech.videoplayer.ad", free.getComponent().getPackageName());
    assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", free.getComponent().getClassName());
  }

  @Test
  public void apkLinksOpenOutsideAndOtherLinksStayInTheWebView() {
    String apk = "https://portal.example/download/app.apk";
    // An apk link is consumed and handed to an ACTION_VIEW intent with the link as its data.
    assertTrue(client.shouldOverrideUrlLoading(webView, apk));
    Intent open = nextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals(Uri.parse(apk), open.getData());

    // Returning false lets the WebView load the page itself.
    assertFalse(client.shouldOverrideUrlLoading(webView, PAGE_LINK));
    if (app.equals("iptvhero")) {
      for (String link : MYPADTV_ONLY_VIDEO_LINKS) {
        assertFalse(link, client.shouldOverrideUrlLoading(webView, link));
      }
    }
    // None of the links left to the WebView started an activity or opened a dialog.
    assertNull(nextStartedActivity());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void backOnThePortalAsksBeforeExiting() {
    // before the first page commits, the WebView has no address yet
    ReflectionHelpers.setField(shadowWebView, "originalUrl", null);
    activity.onBackPressed();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    shadowWebView.pushEntryToHistory(webUrl);
    // The index URL counts as the portal too: back asks to exit even though there is history
    // behind it.
    shadowWebView.pushEntryToHistory(webIndexUrl);
    activity.onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.exit_dialog_title), shadowOf(dialog).getTitle().toString());
    // The negative button keeps the activity open and must not go back either.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(activity.isFinishing());
    assertEquals(0, shadowWebView.getGoBackInvocations());

    // With the portal URL itself current, the positive button finishes the activity.
    webView.loadUrl(webUrl);
    activity.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backElsewhereGoesBackOrAsksWhenThereIsNoHistory() {
    shadowWebView.pushEntryToHistory(webUrl);
    shadowWebView.pushEntryToHistory(PAGE_LINK);
    // Away from the portal, with history behind it, back goes back one step and opens no dialog.
    activity.onBackPressed();
    assertEquals(1, shadowWebView.getGoBackInvocations());
    assertEquals(webUrl, webView.getUrl());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    webView.loadUrl(PAGE_LINK);
    // After loadUrl the shadow reports no page to go back to, so back asks to exit and the goBack
    // count stays at 1.
    activity.onBackPressed();
    assertEquals(1, shadowWebView.getGoBackInvocations());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
  }

  @Test
  public void aCrashTheSdkSavedBringsItsDialogAtTheNextStart() {
    // Stores a crash as the SDK's handler would, so the next launch finds a pending report.
    ExceptionHandler.saveException(new IllegalStateException("crash"), Thread.currentThread(), null);

    // A fresh activity, launched after the crash was saved, is the one that brings up the SDK's
    // crash dialog; the activity from launch() is used only to look up the string.
    Robolectric.setupActivity(activityClass);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(net.hockeyapp.android.R.string.hockeyapp_crash_dialog_message),
        shadowOf(dialog).getMessage().toString());
  }
}
