/*
 * Drives Home through Robolectric against a local HTTPS server that answers /android/version.json
 * with whatever the test last wrote to target/version.json, then reads the result through Start's
 * screen, root and button helpers. Each test writes an answer, builds and sets up a fresh Home,
 * and lets screen run the main looper until the checking text is gone before asserting on the view
 * tree. The server is shared across tests, so a test that adds a more specific context on the
 * version path must remove it again to restore the file-backed answer.
 */
package net.ralrera.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Start.button;
import static stubs.Start.root;
import static stubs.Start.screen;

import android.content.Context;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.GameSite;

/** Runs Home against the stand-in site, serving target/version.json. */
@RunWith(RobolectricTestRunner.class)
public final class HomeTest {
  /**
   * Relative to the working directory; the server reads it again on each request, so a rewrite
   * between launches changes the next answer, as failedCheckRetries relies on.
   */
  private static final Path FILE = Path.of("target/version.json");
  private static final String CURRENT = "{\"code\": 1, \"version\": \"1.0.0\"}";
  /**
   * Shared by every test, and started at most once because startSite checks it for null first.
   */
  private static HttpsServer site;
  /**
   * Set by launch so lifecycleReachesWebView can drive pause, resume and destroy on the same
   * activity.
   */
  private ActivityController<Home> controller;
  /**
   * The first settled screen, including any activity Home opened during its check, such as the
   * update page.
   */
  private String shown;

  /** Started once the sandbox has installed its security provider, so that both ends use it. */
  @Before
  public void startSite() throws Exception {
    if (site == null) site = GameSite.start(FILE);
  }

  /** Serves json, launches Home and waits for its check to answer. */
  private Home launch(final String json) throws Exception {
    // Written before the activity is built so that the check's request reads this answer.
    Files.writeString(FILE, json);
    controller = Robolectric.buildActivity(Home.class).setup();
    // screen waits up to 300 × 50 ms = 15 s for the check, and drains started intents and toasts,
    // so later calls to opened see only what happens after this point.
    shown = screen(controller.get());
    return controller.get();
  }

  private static WebView web(final Home home) {
    // Once the game is shown, the WebView is the root's first child; any other view makes this
    // cast throw ClassCastException.
    return (WebView) root(home).getChildAt(0);
  }

  private static Uri opened() {
    var intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    // getNextStartedActivity removes the intent it returns, so each call sees a newer start, or
    // null once none is left.
    return intent == null ? null : intent.getData();
  }

  private static WebResourceRequest request(final String url, final boolean main, final boolean gesture) {
    // Every request is a GET with no headers that is not a redirect; the tests vary only the URL,
    // the main-frame flag and the gesture flag.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return main; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return gesture; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void launchShowsCheckingStatus() throws Exception {
    // Zero permits, so the handler blocks until the finally block releases one.
    var answer = new Semaphore(0);
    // Holds the answer back so that the first screen stays up.
    var context = site.createContext("/android/version.json", exchange -> {
      answer.acquireUninterruptibly();
      exchange.close();
    });
    try {
      // Built without launch so that screen does not wait out its 15 s timeout for an answer that
      // is held back.
      var column = (LinearLayout) root(Robolectric.buildActivity(Home.class).setup().get()).getChildAt(0);
      assertEquals(R.drawable.icon, shadowOf(((ImageView) column.getChildAt(0)).getDrawable()).getCreatedFromResId());
      assertEquals("Checking for updates…", ((TextView) column.getChildAt(1)).getText().toString());
      // Exactly two children means no button, which is how Start.button tells a bare status screen
      // from one with an action.
      assertEquals(2, column.getChildCount());
    } finally {
      // Releasing first lets the blocked server thread close its exchange before the context is
      // removed.
      answer.release();
      site.removeContext(context);
    }
  }

  @Test
  public void upToDateShowsLockedDownGame() throws Exception {
    var web = web(launch(CURRENT));
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, web.getLayoutParams().height);
    assertEquals("https://play.gamehub.example/", shadowOf(web).getLastLoadedUrl());
    assertEquals(Map.of("Cache-Control", "no-cache"), shadowOf(web).getLastAdditionalHttpHeaders());
    var settings = web.getSettings();
    assertTrue(settings.getUserAgentString().endsWith(" PHCAndroid/1"));
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
  }

  @Test
  public void updateRequiredOpensUpdatePage() throws Exception {
    var home = launch("{\"code\": 2, \"version\": \"1.2.3\"}");
    var url = "https://gamehub.example/play?newversion=1.2.3&platform=android";
    // The page is opened at once during the check, before any click, so the first screen already
    // lists one VIEW intent.
    assertEquals("Update RalreRa to 1.2.3 to keep playing. [Get update]\nOpened android.intent.action.VIEW " + url, shown);
    button(home).performClick();
    assertEquals(url, opened().toString());
    // Robolectric now requires some activity to resolve each started intent; none does here, so
    // the next click cannot start a browser and Home shows a toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    button(home).performClick();
    assertEquals("Open " + url + " in a browser", ShadowToast.getTextOfLatestToast());
    home.onBackPressed();
    assertTrue(home.isFinishing());
  }

  @Test
  public void failedCheckRetries() throws Exception {
    var home = launch("{\"code\": 1}");
    assertEquals("Can’t check for updates. Check your connection and try again. [Retry]", shown);
    // Rewritten before Retry so that the second request gets the current answer.
    Files.writeString(FILE, CURRENT);
    button(home).performClick();
    assertTrue(screen(home).startsWith("WebView"));
  }

  @Test
  public void badAnswersFailTheCheck() throws Exception {
    // Unparsable text, code 0, a two-part version, and the current answer padded with 4096 spaces,
    // which is still valid JSON, all fail the check; each pass builds a new Home.
    for (var json : new String[] {"not json", "{\"code\": 0, \"version\": \"1.0.0\"}", "{\"code\": 1, \"version\": \"1.0\"}", CURRENT + " ".repeat(4096)}) {
      launch(json);
      assertTrue(json, shown.startsWith("Can’t check"));
    }
    // This context is more specific than the server's "/" one, so the version path redirects to
    // itself; the check must treat the 302 as a failure rather than follow it.
    var context = site.createContext("/android/version.json", exchange -> {
      exchange.getResponseHeaders().add("Location", "/android/version.json");
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    launch(CURRENT);
    // Removed right after launch, which has already waited for the answer.
    site.removeContext(context);
    assertTrue(shown.startsWith("Can’t check"));
  }

  @Test
  public void navigationPolicy() throws Exception {
    var web = web(launch(CURRENT));
    WebViewClient client = shadowOf(web).getWebViewClient();
    // A plain http URL on the game's host is overridden, and the assertNull below shows that even
    // with a gesture it opens nothing.
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://gamehub.example/", true, true)));
    // Subframe loads are left to the WebView, even for an .apk on another host.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://ads.example/x.apk", false, false)));
    // An explicit :443 on the play host still counts as the game's own page.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://play.gamehub.example:443/news", true, false)));
    assertNull(opened());
    // Another host, a non-default port and an .apk path are all kept out of the WebView; without a
    // gesture nothing opens, and with a gesture a VIEW intent carries that exact URL.
    for (var url : new String[] {"https://other.example/", "https://gamehub.example:8443/", "https://gamehub.example/app.apk"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true, false)));
      assertNull(opened());
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true, true)));
      assertEquals(url, opened().toString());
    }
  }

  @Test
  public void loadFailureDestroysOldWebView() throws Exception {
    var home = launch(CURRENT);
    var web = web(home);
    shadowOf(web).getWebViewClient().onReceivedError(web, request("https://play.gamehub.example/", true, false), null);
    // The error screen is shown at once, but the old WebView is destroyed only when the main
    // looper runs posted work, as the idle below shows.
    assertFalse(shadowOf(web).wasDestroyCalled());
    assertEquals("Home couldn’t load. Check your connection and Android System WebView. [Retry]", screen(home));
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(web).wasDestroyCalled());
  }

  @Test
  public void onlyMainFrameServerErrorsOfLiveWebViewsFail() throws Exception {
    var home = launch(CURRENT);
    var web = web(home);
    WebViewClient client = shadowOf(web).getWebViewClient();
    var main = request("https://play.gamehub.example/", true, false);
    // A 404 and a subframe error both leave the game up; only the 503 below fails the page.
    client.onReceivedHttpError(web, main, new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
    client.onReceivedError(web, request("https://play.gamehub.example/a", false, false), null);
    assertTrue(screen(home).startsWith("WebView"));
    client.onReceivedHttpError(web, main, new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
    assertTrue(screen(home).startsWith("Home couldn’t load"));
    // Retry builds a new WebView, so client and web now belong to the discarded one; its
    // render-process loss is reported as handled and does not change the live screen.
    button(home).performClick();
    assertTrue(client.onRenderProcessGone(web, null));
    assertTrue(screen(home).startsWith("WebView"));
  }

  /** A WebView whose constructor fails, as when no WebView provider is installed. */
  @Implements(WebView.class)
  public static final class BrokenWebView extends ShadowWebView {
    @Implementation
    protected void __constructor__(final Context context, final android.util.AttributeSet attributes, final int style) {
      // Throwing here makes every WebView construction fail in this test, which Home must turn
      // into the update prompt.
      throw new IllegalStateException("no WebView provider");
    }
  }

  @Test
  @Config(shadows = BrokenWebView.class)
  public void missingWebViewAsksForUpdate() throws Exception {
    launch(CURRENT);
    assertEquals("Update Android System WebView or Chrome, then try again. [Retry]", shown);
  }

  @Test
  public void lifecycleReachesWebView() throws Exception {
    var web = shadowOf(web(launch(CURRENT)));
    controller.pause();
    assertTrue(web.wasOnPauseCalled());
    controller.resume();
    assertTrue(web.wasOnResumeCalled());
    controller.pause().stop().destroy();
    assertTrue(web.wasDestroyCalled());
    // A second Home destroyed at once; after two seconds and a drained looper its root is still
    // empty, so a late answer adds no views to a destroyed activity.
    var pending = Robolectric.buildActivity(Home.class).setup();
    pending.pause().stop().destroy();
    Thread.sleep(2000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, root(pending.get()).getChildCount());
  }

  @Test
  public void backStepsThroughHistory() throws Exception {
    var home = launch(CURRENT);
    var web = shadowOf(web(home));
    // Two entries let the first back go back once; after that, back finishes the activity.
    web.pushEntryToHistory("https://play.gamehub.example/");
    web.pushEntryToHistory("https://play.gamehub.example/level");
    home.onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(home.isFinishing());
    home.onBackPressed();
    assertTrue(home.isFinishing());
  }

  @Test
  public void insetsPadRootUnconsumed() throws Exception {
    var root = root(launch(CURRENT));
    // Left, top, right, bottom of 1, 2, 3, 4 become the root's padding, and the returned insets
    // still report top 2, so they are passed on unconsumed.
    var result = root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(1, 2, 3, 4)).build());
    assertEquals(List.of(1, 2, 3, 4), List.of(root.getPaddingLeft(), root.getPaddingTop(), root.getPaddingRight(), root.getPaddingBottom()));
    assertEquals(2, result.getSystemWindowInsetTop());
  }
}
