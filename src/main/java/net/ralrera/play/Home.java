/*
 * Gates a full-screen web game behind a version check. On creation the activity shows a status
 * screen and fetches a small JSON version document on a background thread. It then either sends
 * the user to an update page or builds a restricted WebView that loads the game. Each background
 * result is tied to the check that started it, so only the newest check, while the activity lives,
 * can change the screen. Failed checks, load errors and renderer crashes return to a notice screen
 * whose Retry button starts the check again.
 */
package net.ralrera.play;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.json.JSONObject;

public final class Home extends Activity {
  private static final String VERSION = "https://gamehub.example/android/version.json";
  private static final String SITE = "https://gamehub.example";
  private static final String GAME = "https://play.gamehub.example/";
  private FrameLayout root;
  private WebView web;
  // Bumped on each update check and on destroy so stale background results are ignored.
  private int generation;
  /**
   * Set once an update is required; from then on Back finishes the activity instead of navigating.
   */
  private boolean blocked;

  @Override
  public void onCreate(final Bundle state) {
    super.onCreate(state);
    root = new FrameLayout(this);
    root.setBackgroundColor(Color.rgb(6, 19, 35));
    // Pads the root by the system insets so notices and the WebView stay clear of the system bars;
    // the insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    setContentView(root);
    check();
  }

  /**
   * Replaces everything in root with a centered icon and message, plus a button labelled action
   * only when next is non-null; a null next gives a status screen with no control.
   */
  private void notice(final String message, final String action, final Runnable next) {
    root.removeAllViews();
    var column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER);
    column.setPadding(32, 24, 32, 24);
    var icon = new ImageView(this);
    icon.setImageResource(getApplicationInfo().icon);
    // Converts 64 dp to pixels; at density 2.0 the icon is 128 px square.
    int size = (int) (64 * getResources().getDisplayMetrics().density);
    column.addView(icon, size, size);
    var text = new TextView(this);
    text.setText(message);
    text.setTextSize(18);
    text.setGravity(Gravity.CENTER);
    text.setPadding(0, 24, 0, 24);
    column.addView(text);
    if (next != null) {
      var button = new Button(this);
      button.setText(action);
      button.setOnClickListener(view -> next.run());
      column.addView(button);
    }
    root.addView(column);
  }

  private void check() {
    // Captures this check's number; the UI-thread callbacks compare it with generation, so a Retry
    // or onDestroy that bumps the counter first makes this result be dropped.
    int run = ++generation;
    notice("Checking for updates…", null, null);
    new Thread(() -> {
      HttpURLConnection con = null;
      try {
        con = (HttpURLConnection) new URL(VERSION).openConnection();
        con.setUseCaches(false);
        // With redirects not followed, a 3xx answer fails the HTTP_OK test and ends in the Retry
        // screen.
        con.setInstanceFollowRedirects(false);
        con.setRequestProperty("Cache-Control", "no-cache");
        con.setConnectTimeout(6000);
        con.setReadTimeout(6000);
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
        byte[] body = new byte[4096];
        int size = 0;
        try (var in = con.getInputStream()) {
          // Reads until the buffer is full or the stream ends (read returns -1).
          while (size < body.length) {
            int count = in.read(body, size, body.length - size);
            if (count <= 0) break;
            size += count;
          }
        }
        // A full buffer means the response is too large to be trusted.
        if (size == body.length) throw new IOException();
        var json = new JSONObject(new String(body, 0, size, "UTF-8"));
        int code = json.getInt("code");
        String version = json.getString("version");
        // The version must be three dot-separated digit groups such as "2.10.3", which limits it
        // to digits and dots before it goes into the update URL. A non-positive code or missing
        // key (JSONException) also lands in the catch.
        if (code < 1 || !version.matches("[0-9]+[.][0-9]+[.][0-9]+")) throw new IOException();
        // Example: installed versionCode 7 and code 8 show the update screen; a code of 7 or lower
        // starts the game.
        int current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        runOnUiThread(() -> {
          if (generation != run) return;
          if (code > current) {
            blocked = true;
            String url = SITE + "/play?newversion=" + version + "&platform=android";
            notice("Update RalreRa to " + version + " to keep playing.", "Get update", () -> external(url));
            // Opens the update page at once, and the button lets the user open it again after
            // returning.
            external(url);
          } else {
            startGame();
          }
        });
      } catch (final Exception failure) {
        runOnUiThread(() -> {
          if (generation == run) {
            notice("Can’t check for updates. Check your connection and try again.", "Retry", this::check);
          }
        });
      } finally {
        if (con != null) con.disconnect();
      }
    }).start();
  }

  private void external(final String url) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (final ActivityNotFoundException failure) {
      // With no app to handle the link, the URL is shown so the user can open it by hand.
      Toast.makeText(this, "Open " + url + " in a browser", Toast.LENGTH_LONG).show();
    }
  }

  private void startGame() {
    // The constructor can throw when no usable WebView provider is installed; Retry then reruns
    // the whole check.
    try {
      web = new WebView(this);
    } catch (final RuntimeException failure) {
      notice("Update Android System WebView or Chrome, then try again.", "Retry", this::check);
      return;
    }
    var settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    settings.setUserAgentString(settings.getUserAgentString() + " PHCAndroid/1");
    web.setBackgroundColor(Color.rgb(6, 19, 35));
    web.setWebChromeClient(new WebChromeClient());
    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        var url = request.getUrl();
        // Non-https navigations are cancelled silently in every frame.
        if (!"https".equals(url.getScheme())) return true;
        // Https subframe navigations load without the host checks below.
        if (!request.isForMainFrame()) return false;
        // Only the site's own hosts on the default port stay in the WebView; everything else opens externally on a user gesture.
        if ((!"gamehub.example".equals(url.getHost()) && !"play.gamehub.example".equals(url.getHost())) || (url.getPort() != -1 && url.getPort() != 443) || url.getPath().endsWith(".apk")) {
          // Only a user gesture opens the link outside the app; script-driven navigations are just
          // cancelled.
          if (request.hasGesture()) external(url.toString());
          return true;
        }
        return false;
      }

      @Override
      public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        // Comparing with web ignores callbacks from a WebView that failed has already detached.
        if (request.isForMainFrame() && view == web) failed(view);
      }

      @Override
      public void onReceivedHttpError(final WebView view, final WebResourceRequest request, final WebResourceResponse response) {
        // Only main-frame 5xx responses count as failure; 4xx pages are shown as served.
        if (request.isForMainFrame() && view == web && response.getStatusCode() >= 500) failed(view);
      }

      @Override
      public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
        if (view == web) failed(view);
        // Returning true reports the crash as handled so the app process survives; the dead view
        // is replaced through failed.
        return true;
      }
    });
    root.removeAllViews();
    root.addView(web);
    web.loadUrl(GAME, Collections.singletonMap("Cache-Control", "no-cache"));
  }

  /**
   * Clears web first so lifecycle calls and Back skip the dead view. Its destroy is posted so it
   * runs after the current callback returns, once notice has removed it from root.
   */
  private void failed(final WebView old) {
    web = null;
    notice("Home couldn’t load. Check your connection and Android System WebView.", "Retry", this::check);
    root.post(old::destroy);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (web != null) web.onResume();
  }

  @Override
  public void onPause() {
    if (web != null) web.onPause();
    // Writes cookies to storage when leaving the foreground so the game session persists.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Invalidates any pending check so its result never touches the destroyed activity.
    generation++;
    root.removeAllViews();
    if (web != null) web.destroy();
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Steps back through the WebView history when possible; otherwise, or while an update is
    // required, Back closes the activity.
    if (!blocked && web != null && web.canGoBack()) web.goBack();
    else finish();
  }
}
