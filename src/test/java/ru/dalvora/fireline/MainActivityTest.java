/*
 * Drives MainActivity under Robolectric through the JavaScript bridge object it registers on its
 * WebView. It then checks what reaches the page, which dialogs show, what the preferences hold and
 * which intents start. RecordingWebView logs every evaluated script, so events() can rebuild the
 * ordered event details sent to the page and compare them with JSON built by result, shown and
 * update. Time limits are tested by advancing the paused main looper with idleFor. The ads SDK
 * answers as main-looper posts, which silenceSdk removes to make an ad stall. The update tests run
 * a local https MockWebServer as a proxy, which changes JVM-wide settings that stopServer restores
 * after each test.
 */
package ru.dalvora.fireline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Installing RecordingWebView for every test makes Shadow.extract(web) return that class, which
 * start() and events() cast to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
  /**
   * The URL the WebView is expected to load at launch, and the one pageFinished reports.
   */
  static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
  /**
   * Event details as events() returns them, after the EVENT prefix and the closing "}));" are cut
   * off.
   */
  static final String PAUSE = "{\"type\":\"pause\"}";
  static final String RESUME = "{\"type\":\"resume\"}";
  /**
   * Every event script starts with this prefix and ends with "}));", so EVENT + PAUSE + "}));"
   * yields PAUSE in events().
   */
  static final String EVENT = "window.dispatchEvent(new CustomEvent('fireline-native',{detail:";

  /** Keeps every script the activity evaluates, where ShadowWebView keeps only the last. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    /**
     * Kept in evaluation order; start() empties it so that scripts run during setup are not
     * counted as events.
     */
    final List<String> scripts = new ArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // The super call still records the last script and callback, which back() and backRules
      // read.
      super.evaluateJavascript(script, callback);
    }

    /** Robolectric's WebView stays 0 x 0; a real one takes the size its parent gives. */
    @Implementation protected void onMeasure(int widthSpec, int heightSpec) {
      // Uses the size of each spec whatever its mode, so an exact 1080 px width gives 1080;
      // setMeasuredDimension is protected, hence the reflection.
      ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
          ClassParameter.from(int.class, View.MeasureSpec.getSize(widthSpec)),
          ClassParameter.from(int.class, View.MeasureSpec.getSize(heightSpec)));
    }

    @Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
      // Runs View's own setFrame on the WebView so it takes the bounds that layout assigns, as
      // onMeasure does for its size.
      return Shadow.directlyOn(realView, View.class, "setFrame", ClassParameter.from(int.class, left),
          ClassParameter.from(int.class, top), ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }
  }

  /**
   * The launcher intent, which start() also uses to build the activity.
   */
  Intent launch;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  /**
   * The object registered under FirelineAndroid; invoke calls its methods by reflection.
   */
  Object bridge;

  /**
   * Null until serveLatest runs, so only the update tests start a server and stopServer does
   * nothing for the others.
   */
  MockWebServer server;
  /**
   * The JVM-wide default before serveLatest replaced it, restored by stopServer.
   */
  SSLSocketFactory defaultFactory;
  /**
   * Volatile because the dispatcher reads it on the server's thread while the test thread swaps it
   * between checks.
   */
  volatile MockResponse latest;

  /** Answers https://developer.example/latest.json from this machine, through a loopback https proxy. */
  void serveLatest(String body, int code) throws Exception {
    // Set before the early return, so a later call changes the answer of the server that is
    // already running.
    latest = new MockResponse().setResponseCode(code).setBody(body);
    if (server != null) return;
    // The certificate names the manifest's host, so the hostname check passes inside the tunnel.
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("developer.example").build();
    server = new MockWebServer();
    // With tunnelling on, the server first takes a plain CONNECT as a proxy and then speaks TLS
    // inside that connection.
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        // The CONNECT gets the upgrade response; any path other than /latest.json gets 404.
        if ("CONNECT".equals(request.getMethod())) return peek();
        return "/latest.json".equals(request.getPath()) ? latest : new MockResponse().setResponseCode(404);
      }

      // Keeps the tunnel open for the requests that follow.
      @Override public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
      }
    });
    server.start();
    // These properties send every HttpsURLConnection in the JVM through the server, which is why
    // stopServer clears them.
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    // The new factory trusts only the held certificate; the old one is saved first so it can be
    // restored.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
  }

  @After public void stopServer() throws Exception {
    if (server == null) return;
    // Without this cleanup, later tests in the same JVM would connect through a proxy that is shut
    // down.
    System.clearProperty("https.proxyHost");
    System.clearProperty("https.proxyPort");
    HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    server.shutdown();
  }

  /**
   * Builds the manifest the update check reads: with buildInfo reporting 85, manifest(86, apk)
   * yields "available" and manifest(85, …) yields "current".
   */
  static String manifest(int versionCode, String apkUrl) {
    return "{\"package\":\"ru.dalvora.fireline\",\"versionCode\":" + versionCode + ",\"apkUrl\":\"" + apkUrl + "\"}";
  }

  /** Runs the main looper while the update thread works, until done holds or 5 s pass. */
  static void awaitUpdate(BooleanSupplier done) throws InterruptedException {
    idle();
    // 250 rounds of 20 ms give 5 s; running the looper between sleeps lets posts from the update
    // thread reach the main thread; a timeout returns quietly and the caller's assertion fails.
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      idle();
    }
  }

  /** The page's checkUpdate, and the status that it gets within 5 s. */
  String checkUpdate() throws Exception {
    // Counting events first means only a new event counts as the answer; null comes back if none
    // arrives within 5 s.
    int count = events().size();
    invoke("checkUpdate");
    awaitUpdate(() -> events().size() > count);
    return events().size() > count ? lastEvent() : null;
  }

  @Before public void start() {
    launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ru.dalvora.fireline");
    // setup() takes the activity through create, start, resume and becoming visible.
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Expects the content view's first child to be a group whose first child is the WebView;
    // bannerHolder reads the second child of that group.
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    bridge = shadowOf(web).getJavascriptInterface("FirelineAndroid");
    ((RecordingWebView) Shadow.extract(web)).scripts.clear();
  }

  /**
   * Runs only the tasks due now, without moving the clock; idleFor moves the clock and runs what
   * falls due meanwhile.
   */
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  static void idleFor(Duration duration) { shadowOf(Looper.getMainLooper()).idleFor(duration); }

  /**
   * Does not run the looper, so tests use it to catch the state before posted work runs.
   */
  Object invoke(String name, Object... args) throws Exception {
    for (Method method : bridge.getClass().getMethods()) {
      // The first public method with this name and argument count wins; argument types are not
      // compared.
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        // Needed because a public method of a non-public class still refuses reflective calls from
        // outside.
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * Runs the looper afterwards, so dialogs and ads SDK answers triggered by the call have settled.
   */
  Object call(String name, Object... args) throws Exception {
    Object value = invoke(name, args);
    idle();
    return value;
  }

  /** The details of the events handed to the page, in order. */
  List<String> events() {
    List<String> events = new ArrayList<>();
    for (String script : ((RecordingWebView) Shadow.extract(web)).scripts) {
      if (script.startsWith(EVENT)) {
        // The cut drops the four characters of "}));" at the end.
        events.add(script.substring(EVENT.length(), script.length() - "}));".length()));
      }
    }
    return events;
  }

  /**
   * result("7", true) gives {"id":"7","ok":true}.
   */
  static String result(String id, boolean ok) { return "{\"id\":\"" + id + "\",\"ok\":" + ok + "}"; }

  static String shown(String id) { return "{\"type\":\"shown\",\"id\":\"" + id + "\"}"; }

  static String update(String status) { return "{\"type\":\"update\",\"status\":\"" + status + "\"}"; }

  String lastEvent() {
    List<String> events = events();
    // Null when the page has received no event yet.
    return events.isEmpty() ? null : events.get(events.size() - 1);
  }

  void online() {
    // Only INTERNET is added; network(null) in requestRefusals takes it away again, which counts
    // as offline.
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    network(capabilities);
  }

  void network(NetworkCapabilities capabilities) {
    ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** Online, the account without no-ads and ads allowed: the SDK starts and preloads. */
  void readyForAds() throws Exception {
    online();
    // call runs the looper after each step, so SDK start-up and the preload finish here.
    call("setNoAds", false);
    call("allowAds", true);
  }

  /**
   * The activity's own private preferences, where adsDecisionMade and adsAllowed are stored.
   */
  SharedPreferences preferences() { return activity.getPreferences(android.content.Context.MODE_PRIVATE); }

  /**
   * The latest dialog even after it is dismissed; dialogTitle returns null unless it is still
   * showing.
   */
  AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  String dialogTitle() {
    AlertDialog dialog = dialog();
    return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getTitle().toString();
  }

  void click(int button) {
    // Expects a dialog; with none, dialog() is null and this throws.
    dialog().getButton(button).performClick();
    idle();
  }

  /**
   * Robolectric's WebView loads nothing, so the client's onPageFinished is called directly.
   */
  void pageFinished() { shadowOf(web).getWebViewClient().onPageFinished(web, PAGE); }

  static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Calls the client directly; a null result means the WebView would fetch the URL itself.
   */
  WebResourceResponse serve(String url, boolean mainFrame) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, mainFrame));
  }

  /**
   * The second child of the WebView's parent group.
   */
  LinearLayout bannerHolder() { return (LinearLayout) ((ViewGroup) web.getParent()).getChildAt(1); }

  String startedView() {
    // Taking the intent removes it, so each call sees only intents started since the previous
    // call.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    if (intent == null) return null;
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    return intent.getDataString();
  }

  /** Drops the ads SDK's queued answers, as if they never came. */
  static void silenceSdk() {
    List<Message> answers = new ArrayList<>();
    // Walks the main queue through its private mMessages head and next links, collecting runnables
    // whose class name starts with com.yandex.
    for (Message message = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        message != null; message = ReflectionHelpers.getField(message, "next")) {
      Runnable callback = message.getCallback();
      if (callback != null && callback.getClass().getName().startsWith("com.yandex.")) answers.add(message);
    }
    // Removal happens after the walk so the chain is not changed while being read; removeCallbacks
    // drops every queued copy of that runnable on its handler.
    for (Message message : answers) message.getTarget().removeCallbacks(message.getCallback());
  }

  /** Requests a rewarded ad and lets it start showing; then the SDK never ends it. */
  void stalledAd(String id) throws Exception {
    invoke("request", id, "rewarded");
    // Steps one task at a time and stops once shown appears, at most 20 steps, before the SDK's
    // later posts can end the ad; silenceSdk then removes those posts.
    for (int i = 0; i < 20 && !events().contains(shown(id)); i++) shadowOf(Looper.getMainLooper()).runOneTask();
    silenceSdk();
    assertTrue(events().contains(shown(id)));
  }

  @Test public void launcherStartsTheActivityOnTheBundledPage() {
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    // The page the WebView first loads is the bundled one.
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
  }

  @Test public void servesTheBundledPage() throws Exception {
    WebResourceResponse page = serve(PAGE, true);
    assertEquals("text/html", page.getMimeType());
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream stream = page.getData()) { stream.transferTo(body); }
    // Reads the whole body to check it is the real page, which calls the bridge's setNoAds.
    assertTrue(body.toString(StandardCharsets.UTF_8).contains("FirelineAndroid.setNoAds(false)"));
  }

  @Test public void servedFileRules() {
    String assets = "https://appassets.androidplatform.net/assets/";
    // Inside the asset folder a missing file gets 404.
    assertEquals(404, serve(assets + "missing.js", true).getStatusCode());
    // Other hosts, plain http, paths outside /assets/, a dot-dot step and an encoded backslash all
    // get 403.
    for (String refused : Arrays.asList("https://example.org/assets/index.html", "http://appassets.androidplatform.net/assets/index.html",
        "https://appassets.androidplatform.net/index.html", assets + "a/../index.html", assets + "a%5Cindex.html",
        "https://backend.example/api/v1/state")) {
      assertEquals(refused, 403, serve(refused, true).getStatusCode());
    }
    // The backend's v1 API passes through only as a sub-resource; as a main frame, or as v2, it
    // gets 403.
    assertNull(serve("https://backend.example/api/v1/state", false));
    assertEquals(403, serve("https://backend.example/api/v2/state", false).getStatusCode());
  }

  @Test public void onlyBundledPagesLoadInTheWebView() {
    WebViewClient client = shadowOf(web).getWebViewClient();
    // False lets the WebView load the page; true means the activity takes the load over.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/assets/level.html", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/", true)));
  }

  @Test public void consentOnPageLoadStartsTheAds() throws Exception {
    online();
    // With setNoAds(false) and a banner wanted, the finished page load brings up the consent
    // dialog; accepting stores both flags and shows the banner.
    call("setNoAds", false);
    call("banner", true);
    pageFinished();
    idle();
    assertEquals("Реклама Яндекса", dialogTitle());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(preferences().getBoolean("adsDecisionMade", false));
    assertTrue(preferences().getBoolean("adsAllowed", false));
    assertEquals(View.VISIBLE, bannerHolder().getVisibility());
  }

  @Test public void consentRules() throws Exception {
    pageFinished();
    idle();
    // Offline, no dialog; a refusal is stored and stops the prompt on later loads, but the
    // bridge's consent reopens it.
    assertNull("offline: no dialog", dialogTitle());
    online();
    pageFinished();
    idle();
    click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(preferences().getBoolean("adsDecisionMade", false));
    assertFalse(preferences().getBoolean("adsAllowed", true));
    pageFinished();
    idle();
    assertNull("decided: no dialog", dialogTitle());
    call("consent");
    assertEquals("Реклама Яндекса", dialogTitle());
  }

  @Test public void pageSetsItsAdsSetting() throws Exception {
    call("allowAds", true);
    assertEquals(true, invoke("adsAllowed"));
    call("allowAds", false);
    assertEquals(false, invoke("adsAllowed"));
  }

  @Test public void noAdsSwitchStopsAds() throws Exception {
    online();
    // Requests fail before setNoAds(false) has been called; after setNoAds(true) the banner hides
    // and requests fail again.
    call("allowAds", true);
    call("request", "1", "rewarded");
    assertEquals(result("1", false), lastEvent());
    call("setNoAds", false);
    call("banner", true);
    assertEquals(View.VISIBLE, bannerHolder().getVisibility());
    call("setNoAds", true);
    assertEquals(View.GONE, bannerHolder().getVisibility());
    call("request", "2", "rewarded");
    assertEquals(result("2", false), lastEvent());
  }

  @Test public void bannerShowsUnderTheGameAndGoes() throws Exception {
    readyForAds();
    call("banner", true);
    LinearLayout holder = bannerHolder();
    assertEquals(View.VISIBLE, holder.getVisibility());
    assertEquals("Реклама", ((TextView) holder.getChildAt(0)).getText().toString());
    // The holder has two children, the label and the banner; hiding the banner empties it.
    assertEquals(2, holder.getChildCount());
    call("banner", false);
    assertEquals(View.GONE, holder.getVisibility());
    assertEquals(0, holder.getChildCount());
  }

  @Test public void rewardedAdEndsWithTheReward() throws Exception {
    readyForAds();
    call("request", "7", "rewarded");
    // Exactly two events, shown before the result.
    assertEquals(Arrays.asList(shown("7"), result("7", true)), events());
  }

  @Test public void rewardedAdAsksConsentThenWaitsForTheSdk() throws Exception {
    online();
    call("setNoAds", false);
    call("request", "3", "rewarded");
    assertEquals("Реклама Яндекса", dialogTitle());
    // No event while consent is pending; accepting lets the SDK finish during click's idle, so the
    // result follows.
    assertTrue(events().isEmpty());
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(result("3", true), lastEvent());
  }

  @Test public void requestRefusals() throws Exception {
    readyForAds();
    call("request", "1", "video");
    assertEquals("unknown type", result("1", false), lastEvent());
    // Timeline: ad 2 stalls, so request 3 fails at 15 s; 90 s later ad 2 has timed out and request
    // 4 succeeds; request 5 fails at once.
    stalledAd("2");
    idleFor(Duration.ofSeconds(15));
    call("request", "3", "rewarded");
    assertEquals("another pending", result("3", false), lastEvent());
    idleFor(Duration.ofSeconds(90));
    call("request", "4", "rewarded");
    assertEquals(result("4", true), lastEvent());
    call("request", "5", "rewarded");
    assertEquals("under 15 s", result("5", false), lastEvent());
    int count = events().size();
    // Ids that are not all digits or are 11 digits long get no answer at all, not even a failure.
    call("request", "x5", "rewarded");
    call("request", "12345678901", "rewarded");
    assertEquals("bad ids get no answer", count, events().size());
    idleFor(Duration.ofSeconds(15));
    controller.pause();
    invoke("request", "6", "rewarded");
    assertEquals("not foreground, before any load", result("6", false), lastEvent());
    controller.resume();
    network(null);
    call("request", "7", "rewarded");
    assertEquals("offline", result("7", false), lastEvent());
  }

  @Test public void interstitialShowsThePreloadedAd() throws Exception {
    readyForAds();
    call("request", "8", "interstitial");
    assertEquals(Arrays.asList(shown("8"), result("8", true)), events());
  }

  @Test public void staleOrMissingInterstitialFailsAndPreloadsAgain() throws Exception {
    readyForAds();
    // After 31 minutes the preloaded interstitial counts as stale and fails; 15 s later one is
    // shown; the next, 15 s after that, fails.
    idleFor(Duration.ofMinutes(31));
    call("request", "1", "interstitial");
    assertEquals(result("1", false), lastEvent());
    idleFor(Duration.ofSeconds(15));
    call("request", "2", "interstitial");
    assertEquals(result("2", true), lastEvent());
    idleFor(Duration.ofSeconds(15));
    call("request", "3", "interstitial");
    assertEquals("none ready", result("3", false), lastEvent());
  }

  @Test public void cancelDropsWaitingFailsLoadingAndLeavesShowing() throws Exception {
    online();
    call("setNoAds", false);
    invoke("allowAds", true);
    // Request 1 is cancelled before the looper runs and leaves no event; request 2, cancelled
    // before it shows, fails.
    invoke("request", "1", "rewarded");
    call("cancel", "1");
    assertTrue("waiting: dropped", events().isEmpty());
    invoke("request", "2", "rewarded");
    call("cancel", "2");
    assertEquals(Arrays.asList(result("2", false)), events());
    idleFor(Duration.ofSeconds(15));
    // After one looper task request 3 is showing, so the cancel is ignored and the ad still ends
    // with success.
    invoke("request", "3", "rewarded");
    shadowOf(Looper.getMainLooper()).runOneTask();
    call("cancel", "3");
    assertEquals(result("3", true), lastEvent());
  }

  @Test public void pauseAndResumeReachThePage() throws Exception {
    readyForAds();
    // The request has not run yet when pause comes, so the page gets PAUSE and then the failure.
    invoke("request", "1", "rewarded");
    controller.pause();
    assertEquals(Arrays.asList(PAUSE, result("1", false)), events());
    controller.resume();
    idle();
    assertEquals(RESUME, lastEvent());
  }

  @Test public void loadThatNeverShowsFailsAfter40s() throws Exception {
    readyForAds();
    invoke("request", "1", "rewarded");
    silenceSdk();
    // The limit is 40 s: nothing at 39 s, then a failure one second later.
    idleFor(Duration.ofSeconds(39));
    assertTrue(events().isEmpty());
    idleFor(Duration.ofSeconds(1));
    assertEquals(result("1", false), lastEvent());
  }

  @Test public void showingAdThatNeverEndsFailsAfter90s() throws Exception {
    readyForAds();
    stalledAd("1");
    // A shown ad gets 90 s: at 89 s only shown is there, and the failure comes at 90 s.
    idleFor(Duration.ofSeconds(89));
    assertEquals(shown("1"), lastEvent());
    idleFor(Duration.ofSeconds(1));
    assertEquals(result("1", false), lastEvent());
  }

  @Test public void stalledAdInTheBackgroundFailsOnResume() throws Exception {
    readyForAds();
    stalledAd("1");
    controller.pause();
    // The time limit passes in the background, but the failure is sent only on resume, just before
    // RESUME.
    idleFor(Duration.ofSeconds(91));
    assertEquals(PAUSE, lastEvent());
    controller.resume();
    assertEquals(Arrays.asList(result("1", false), RESUME),
        events().subList(events().size() - 2, events().size()));
  }

  @Test public void privacyOpensItsDialog() throws Exception {
    call("privacy");
    assertEquals("Реклама и данные", dialogTitle());
  }

  @Test public void buildInfoGivesTheVersion() throws Exception {
    // The update tests choose manifest versionCodes of 85 and 86 around this value.
    assertEquals("{\"version\":\"1.4.79\",\"versionCode\":85}", invoke("buildInfo"));
  }

  @Test public void externalPagesOpenInTheBrowser() throws Exception {
    String ticket = "ticket=" + "a".repeat(43);
    // Columns: bridge method, its argument (null means none), and the expected data (null means
    // the argument itself).
    String[][] opened = {
        {"openStudio", null, "https://developer.example/"},
        {"openDocument", "privacy", "https://developer.example/privacy.html"},
        {"openDocument", "terms", "https://developer.example/terms.html"},
        {"openDocument", "support", "mailto:support@developer.example"},
        {"openSocialAuth", "https://oauth.yandex.ru/authorize?client_id=1", null},
        {"openSocialAuth", "https://accounts.google.com/o/oauth2/v2/auth?client_id=1", null},
        {"openShop", "https://backend.example/shop.html#" + ticket, null},
        {"openCheckout", "https://godonate.ru/pay/42", null}};
    for (String[] page : opened) {
      if (page[1] == null) call(page[0]); else call(page[0], page[1]);
      assertEquals(page[0], page[2] != null ? page[2] : page[1], startedView());
    }
  }

  @Test public void externalPageRules() throws Exception {
    // A ticket is exactly 43 characters; one more, an added query, another page, path or host, or
    // a non-https scheme, port or endpoint is refused.
    String ticket = "ticket=" + "a".repeat(43);
    String[][] refused = {
        {"openDocument", "license"},
        {"openSocialAuth", "http://oauth.yandex.ru/authorize"},
        {"openSocialAuth", "https://oauth.yandex.ru:8443/authorize"},
        {"openSocialAuth", "https://accounts.google.com/o/oauth2/auth"},
        {"openShop", "https://backend.example/shop.html?x=1#" + ticket},
        {"openShop", "https://backend.example/shop.html#" + ticket + "a"},
        {"openShop", "https://backend.example/other.html#" + ticket},
        {"openCheckout", "https://godonate.ru/account/42"},
        {"openCheckout", "https://evil.example/pay/42"}};
    for (String[] page : refused) {
      call(page[0], page[1]);
      assertNull(page[1], startedView());
    }
  }

  @Test public void updateCheckOffersTheDownload() throws Exception {
    String apk = "https://site.example/downloads/Zombie-Fireline-1.4.80.apk";
    serveLatest(manifest(86, apk), 200);
    // One second lets the activity start its check, and the CONNECT must reach the server within 5
    // s; the test then gives window focus and 500 ms before waiting for the offer.
    idleFor(Duration.ofSeconds(1));
    assertEquals("CONNECT", server.takeRequest(5, TimeUnit.SECONDS).getMethod());
    controller.windowFocusChanged(true);
    idleFor(Duration.ofMillis(500));
    awaitUpdate(() -> dialogTitle() != null);
    assertEquals("Доступно обновление", dialogTitle());
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(apk, startedView());
  }

  @Test public void updateStatusesOnDemand() throws Exception {
    serveLatest(manifest(85, "https://site.example/downloads/Zombie-Fireline-1.4.79.apk"), 200);
    assertEquals(update("current"), checkUpdate());
    // A second check straight after the first gets busy; the test lets 30 s pass before each later
    // check.
    assertEquals(update("busy"), checkUpdate());
    idleFor(Duration.ofSeconds(30));
    serveLatest("", 404);
    assertEquals(update("unavailable"), checkUpdate());
    idleFor(Duration.ofSeconds(30));
    serveLatest(manifest(86, "https://site.example/downloads/Zombie-Fireline-1.4.80.apk"), 200);
    assertEquals(update("available"), checkUpdate());
  }

  void back(String answer) {
    activity.onBackPressed();
    // Plays the page's reply to the back script: "true" means the page handled it, while "false"
    // or "null" bring up the exit dialog.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    idle();
  }

  @Test public void backAsksBeforeLeaving() {
    back("null");
    assertEquals("Выйти из игры?", dialogTitle());
    assertEquals(PAUSE, lastEvent());
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test public void backRules() throws Exception {
    back("true");
    assertNull("the page handled it", dialogTitle());
    back("false");
    click(DialogInterface.BUTTON_NEGATIVE);
    // Declining or cancelling the exit dialog sends RESUME; while an ad shows, back runs no script
    // and does not finish.
    assertEquals(RESUME, lastEvent());
    back("null");
    dialog().cancel();
    idle();
    assertEquals(RESUME, lastEvent());
    readyForAds();
    stalledAd("1");
    String last = shadowOf(web).getLastEvaluatedJavascript();
    activity.onBackPressed();
    assertEquals("nothing while an ad shows", last, shadowOf(web).getLastEvaluatedJavascript());
    assertFalse(activity.isFinishing());
  }

  @Test public void teardownFailsThePendingAdAndDropsTheBridge() throws Exception {
    readyForAds();
    stalledAd("1");
    int count = events().size();
    // Teardown sends PAUSE and then drops the bridge, so neither the ad's time limit nor a new
    // request adds more than that one event.
    controller.pause().stop().destroy();
    assertEquals(PAUSE, lastEvent());
    idleFor(Duration.ofSeconds(91));
    invoke("request", "2", "rewarded");
    assertEquals("later events are dropped", count + 1, events().size());
    assertNull(shadowOf(web).getJavascriptInterface("FirelineAndroid"));
    assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
