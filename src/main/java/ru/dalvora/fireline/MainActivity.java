/*
 * Hosts a bundled web game in a WebView and links it to the Yandex Mobile Ads SDK, external links
 * and an update check. Pages are served from the app's assets under a fixed https origin, and
 * other navigation is blocked. The page calls the Bridge object. Native code answers by
 * dispatching a 'fireline-native' CustomEvent through emit. One ad request is tracked at a time by
 * pendingId, guarded by showing, two timeouts and wall-clock throttles. The update check runs on a
 * background thread, posts its result to the main-thread handler, and shows a download dialog once
 * the window has focus.
 */
package ru.dalvora.fireline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Shell that hosts the bundled Fireline web game and bridges it to ads and updates. */
public final class MainActivity extends Activity {
  /**
   * Virtual https origin whose "/assets/" paths shouldInterceptRequest maps to the app's "web/"
   * asset folder. Every navigation and ad check compares URLs against ORIGIN + "/assets/".
   */
  private static final String ORIGIN = "https://appassets.androidplatform.net";
  /**
   * How long an ad may stay on screen before recoverStalledAd gives up on it and reports failure.
   */
  private static final long AD_SHOW_TIMEOUT_MS = 90_000L;
  private WebView web;
  /**
   * True from startAdShow until finishAd. While set, banners are torn down, back presses are
   * ignored and cancel cannot end the request.
   */
  private boolean showing;
  private boolean foreground;
  private boolean destroyed;
  /**
   * Set by onRewarded for the pending rewarded ad and reported as the result when that ad is
   * dismissed.
   */
  private boolean earned;
  /**
   * Id of the one ad request in progress. While it is non-null, requestAd rejects new requests,
   * and SDK callbacks compare their id to it so that stale callbacks do nothing.
   */
  private String pendingId;
  private RewardedAd rewardedAd;
  private RewardedAdLoader rewardedLoader;
  private InterstitialAd readyInterstitial;
  private InterstitialAd interstitialAd;
  private InterstitialAdLoader interstitialLoader;
  private BannerAdView bannerAd;
  private LinearLayout bannerHolder;
  /**
   * Wall-clock earliest times for the next ad request (15 s apart), interstitial preload (30 s)
   * and banner load (60 s).
   */
  private long nextRequest;
  private long nextPreloadAt;
  private long nextBannerAt;
  /**
   * Time the preloaded interstitial arrived. An ad older than 30 minutes is dropped rather than
   * shown.
   */
  private long interstitialLoadedAt;
  private boolean sdkReady;
  private boolean initializing;
  /**
   * Starts true, so no SDK work happens until the page calls setNoAds(false).
   */
  private boolean accountNoAds = true;
  /**
   * At most one ad request waits for SDK initialization. cancel clears it by id, and initializeAds
   * runs it once.
   */
  private String initializingId;
  private Runnable afterInitialization;
  private boolean bannerWanted;
  private boolean loadingInterstitial;
  /**
   * Set once the update dialog has been shown. This stops automatic retries until checkUpdate
   * clears it.
   */
  private boolean updateChecked;
  private boolean updateInFlight;
  /**
   * Only checks started by the page report a status back to it.
   */
  private boolean manualUpdateRequested;
  private long lastManualUpdateAt;
  /**
   * elapsedRealtime gate that keeps network checks at least 60 s apart.
   */
  private long nextUpdateCheckAt;
  /**
   * Download Uri from a newer manifest, kept until the dialog can be shown.
   */
  private Uri pendingUpdate;
  private long shownAt;
  private final Runnable updateRetry = this::checkForUpdate;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable showTimeout = this::recoverStalledAd;
  /**
   * Fails a request whose ad has not started showing 40 s after loading began. startAdShow cancels
   * this timer.
   */
  private final Runnable loadTimeout = () -> { if (!showing) finishAd(false); };

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The first update check is posted 5 s after creation. checkForUpdate returns early while the
    // activity is not in the foreground, and onResume posts its own check 1 s after resuming.
    handler.postDelayed(updateRetry, 5_000L);
    getWindow().setStatusBarColor(Color.rgb(13, 20, 24));
    getWindow().setNavigationBarColor(Color.rgb(13, 20, 24));
    web = new WebView(this);
    web.setBackgroundColor(Color.rgb(13, 20, 24));
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // The page can reach only what shouldInterceptRequest serves. File and content URLs, mixed
    // content, popups and remote debugging are turned off.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    settings.setSupportMultipleWindows(false);
    WebView.setWebContentsDebuggingEnabled(false);
    // Exposed to page scripts as window.FirelineAndroid.
    web.addJavascriptInterface(new Bridge(), "FirelineAndroid");
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        // The consent dialog appears only for bundled pages, and only when online with no ads
        // decision stored yet. It can reappear on each page load until the user answers.
        if (!url.startsWith(ORIGIN + "/assets/")) return;
        if (hasInternet() && !getPreferences(MODE_PRIVATE).getBoolean("adsDecisionMade", false)) {
          new Bridge().consent();
        }
      }

      // Lets requests under the API prefix through to the network when they are not main-frame.
      // Everything else must be an https request to the asset host under "/assets/". For example,
      // ".../assets/game.js" is opened as asset "web/game.js" with type application/javascript.
      // Another host returns 403, and a missing asset returns 404.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // API calls go through the platform network stack; only the bundled app shell is served locally.
        if (!request.isForMainFrame() && url.toString().startsWith("https://backend.example/api/v1/")) return null;
        if (!"appassets.androidplatform.net".equals(url.getHost()) || !"https".equals(url.getScheme())) return empty(403);
        String path = url.getPath();
        // Rejects paths that could leave the asset folder, such as "/assets/../x", or that use
        // backslashes.
        if (path == null || !path.startsWith("/assets/") || path.contains("..") || path.contains("\\")) return empty(403);
        String name = path.substring("/assets/".length());
        String type = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript" :
            name.endsWith(".css") ? "text/css" : name.endsWith(".json") ? "application/json" :
            name.endsWith(".webp") ? "image/webp" : name.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
        try {
          return new WebResourceResponse(type, "UTF-8", getAssets().open("web/" + name));
        } catch (Exception ignored) {
          return empty(404);
        }
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        // Returning true cancels the navigation, so the WebView never leaves the bundled pages.
        return !target.startsWith(ORIGIN + "/assets/");
      }
    });
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Height 0 with weight 1 gives the WebView all space left above the banner holder.
    layout.addView(web, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    bannerHolder = new LinearLayout(this);
    bannerHolder.setOrientation(LinearLayout.VERTICAL);
    bannerHolder.setGravity(Gravity.CENTER_HORIZONTAL);
    bannerHolder.setBackgroundColor(Color.rgb(13, 20, 24));
    // Kept hidden until a banner actually loads.
    bannerHolder.setVisibility(View.GONE);
    layout.addView(bannerHolder, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Pad the content so it stays clear of the system bars and display cutouts.
    layout.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
            WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      // The insets are returned unconsumed, so child views still receive them.
      return insets;
    });
    setContentView(layout);
    web.loadUrl(ORIGIN + "/assets/index.html");
  }

  /**
   * Builds a bodiless response with status 404 "Not found" or, for any other code, the "Forbidden"
   * reason.
   */
  private WebResourceResponse empty(int code) {
    return new WebResourceResponse("text/plain", "UTF-8", code,
        code == 404 ? "Not found" : "Forbidden", null, new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Starts SDK initialization at most once. It returns while initialization is in progress, when
   * it is already done, when ads are off for the account, or when offline. User consent is passed
   * as false. On completion it creates both loaders, runs the deferred request if any, then
   * refreshes the banner and preloads an interstitial.
   */
  private void initializeAds() {
    if (accountNoAds || destroyed || sdkReady || initializing || !hasInternet()) return;
    initializing = true;
    YandexAds.setUserConsent(false);
    YandexAds.initialize(this, () -> runOnUiThread(() -> {
      // The SDK callback can arrive after onDestroy, so it must not create loaders then.
      if (destroyed) return;
      rewardedLoader = new RewardedAdLoader(this);
      interstitialLoader = new InterstitialAdLoader(this);
      sdkReady = true;
      initializing = false;
      Runnable next = afterInitialization;
      afterInitialization = null;
      initializingId = null;
      if (next != null) next.run();
      updateBanner();
      preloadInterstitial();
    }));
  }

  /**
   * Clears the flag, so each manual request gets one status event at most.
   */
  private void reportUpdateStatus(String status) {
    if (!manualUpdateRequested) return;
    manualUpdateRequested = false;
    emit("{\"type\":\"update\",\"status\":" + JSONObject.quote(status) + "}");
  }

  /**
   * Works in two phases on the main thread. If a download Uri is pending, it shows the dialog once
   * no ad is showing and the window has focus. Otherwise it starts a throttled network fetch. A
   * retry is rescheduled every 30 s until the dialog has been shown.
   */
  private void checkForUpdate() {
    if (destroyed || updateChecked || !foreground) return;
    handler.removeCallbacks(updateRetry);
    handler.postDelayed(updateRetry, 30_000L);
    if (pendingUpdate != null) {
      // The retry or onWindowFocusChanged, 500 ms after focus returns, calls this again.
      if (showing || !hasWindowFocus()) return;
      Uri download = pendingUpdate;
      reportUpdateStatus("available");
      // Marks the check done and stops retries before the dialog opens.
      updateChecked = true;
      handler.removeCallbacks(updateRetry);
      new AlertDialog.Builder(this)
          .setTitle("Доступно обновление")
          .setMessage("Новая версия игры доступна на сайте Ember Studio.")
          .setNegativeButton("Позже", (dialog, which) -> {})
          .setPositiveButton("Скачать", (dialog, which) -> {
            try { startActivity(new Intent(Intent.ACTION_VIEW, download)); }
            catch (ActivityNotFoundException ignored) {}
          }).show();
      return;
    }
    // At most one fetch runs at a time, and fetches start at least 60 s apart.
    if (updateInFlight || SystemClock.elapsedRealtime() < nextUpdateCheckAt) return;
    updateInFlight = true;
    nextUpdateCheckAt = SystemClock.elapsedRealtime() + 60_000L;
    // Network I/O stays off the main thread. Results reach activity state only through handler
    // posts.
    new Thread(() -> {
      HttpsURLConnection connection = null;
      String status = "unavailable";
      try {
        connection = (HttpsURLConnection) new URL("https://developer.example/latest.json").openConnection();
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(4_000);
        // A redirect is not followed. Its 3xx code fails the 200 check, so the status is
        // "unavailable".
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) { status = "unavailable"; return; }
        byte[] raw;
        // The manifest is read into memory with an 8 KiB cap.
        try (InputStream stream = connection.getInputStream()) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[1024];
          while (true) {
            int read = stream.read(buffer);
            if (read == -1) break;
            // Stops at the first chunk that would pass 8192 bytes. For example, 7680 bytes read
            // plus 1024 more is 8704, so the method returns with status "unavailable".
            if (output.size() + read > 8192) return;
            output.write(buffer, 0, read);
          }
          raw = output.toByteArray();
        }
        if (raw.length > 8192) return;
        JSONObject manifest = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        // The manifest must name this package and carry a positive versionCode. Otherwise the
        // status stays "unavailable".
        if (!BuildConfig.APPLICATION_ID.equals(manifest.optString("package")) ||
            manifest.optInt("versionCode") < 1) return;
        // Only a versionCode strictly higher than this build's is offered.
        if (manifest.optInt("versionCode") <= BuildConfig.VERSION_CODE) {
          status = "current";
          return;
        }
        String value = manifest.getString("apkUrl");
        // The download link must pass ReleaseLinks.acceptsDownload.
        if (!ReleaseLinks.acceptsDownload(value)) { status = "unavailable"; return; }
        Uri uri = Uri.parse(value);
        status = "available";
        // This post runs before the one in finally. checkForUpdate then takes the dialog branch,
        // whose "available" report clears manualUpdateRequested, so the later report does nothing.
        handler.post(() -> {
          if (destroyed) return;
          pendingUpdate = uri;
          checkForUpdate();
        });
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
        String finalStatus = status;
        handler.post(() -> {
          updateInFlight = false;
          reportUpdateStatus(finalStatus);
        });
      }
    }, "FirelineUpdate").start();
  }

  /**
   * Shows the static ads-and-data notice with a single close button.
   */
  private void privacy() {
    new AlertDialog.Builder(this)
        .setTitle("Реклама и данные")
        .setMessage("Игра работает без интернета. Реклама Яндекса необязательна для получения бонусов; объявления между уровнями требуют сети. При загрузке рекламы SDK Яндекса обрабатывает технические данные устройства и взаимодействия с объявлением. Рекламный идентификатор не запрашивается, согласие на персонализацию не передаётся. Гостевой прогресс хранится на устройстве. При входе в игровой аккаунт прогресс синхронизируется с сервером Ember Studio. Покупки на сайте GoDonate начисляются серверному кошельку этого аккаунта после подтверждения оплаты; браузерная страница возврата сама не подтверждает платёж. Перед удалением приложения привяжите прогресс к аккаунту.")
        .setPositiveButton("Закрыть", (dialog, which) -> {}).show();
  }

  /**
   * Safe to call repeatedly. It frees the banner view and empties and hides the holder, including
   * the "Реклама" label.
   */
  private void destroyBanner() {
    if (bannerAd != null) {
      bannerAd.destroy();
      bannerAd = null;
    }
    if (bannerHolder != null) {
      bannerHolder.removeAllViews();
      bannerHolder.setVisibility(View.GONE);
    }
  }

  /**
   * Requires an active network that declares internet capability. Whether that network has been
   * validated is not checked.
   */
  private boolean hasInternet() {
    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
    if (manager == null) return false;
    Network network = manager.getActiveNetwork();
    NetworkCapabilities capabilities = network == null
        ? null
        : manager.getNetworkCapabilities(network);
    return capabilities != null &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }

  /**
   * If any condition fails, any current banner is removed. Otherwise, once the SDK is ready and no
   * banner exists, it creates at most one banner per 60 s.
   */
  private void updateBanner() {
    if (accountNoAds || destroyed || !hasInternet() || !bannerWanted || !foreground || showing ||
        !getPreferences(MODE_PRIVATE).getBoolean("adsAllowed", false)) {
      destroyBanner();
      return;
    }
    if (!sdkReady || bannerAd != null || System.currentTimeMillis() < nextBannerAt) return;
    nextBannerAt = System.currentTimeMillis() + 60_000L;
    // Converts the WebView width to dp for the sticky size. For example, 1080 px at density 2.75
    // gives 393 dp. Before layout the width is 0, so the method returns and the next try waits for
    // the 60 s window already set.
    int width = Math.round(web.getWidth() / getResources().getDisplayMetrics().density);
    if (width < 100) return;
    BannerAdView candidate = new BannerAdView(this);
    // Assigned before loading so listeners can tell whether this candidate is still current.
    bannerAd = candidate;
    candidate.setAdSize(BannerAdSize.sticky(this, width));
    TextView label = new TextView(this);
    label.setText("Реклама");
    label.setTextSize(10);
    label.setTextColor(Color.LTGRAY);
    label.setGravity(Gravity.CENTER);
    bannerHolder.addView(label, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    bannerHolder.addView(candidate, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    candidate.setBannerAdEventListener(new BannerAdEventListener() {
      @Override public void onAdLoaded() {
        // Callbacks for a banner that has since been replaced or destroyed are ignored.
        if (bannerAd != candidate) return;
        if (destroyed || !bannerWanted || !foreground || showing) destroyBanner();
        else bannerHolder.setVisibility(View.VISIBLE);
      }
      @Override public void onAdFailedToLoad(AdRequestError error) {
        if (bannerAd == candidate) destroyBanner();
      }
      @Override public void onAdClicked() {}
      @Override public void onImpression(ImpressionData impressionData) {}
    });
    candidate.loadAd(new AdRequest.Builder(BuildConfig.BANNER_ID).build());
  }

  /**
   * JavascriptInterface methods run on a WebView background thread. Each method that touches
   * activity state or starts an activity hops to the UI thread with runOnUiThread.
   */
  private final class Bridge {
    @JavascriptInterface public void openStudio() {
      runOnUiThread(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/")));
        } catch (ActivityNotFoundException ignored) {}
      });
    }

    /**
     * Only the three known ids open anything. Any other id is ignored.
     */
    @JavascriptInterface public void openDocument(String id) {
      final String url;
      if ("privacy".equals(id)) url = "https://developer.example/privacy.html";
      else if ("terms".equals(id)) url = "https://developer.example/terms.html";
      else if ("support".equals(id)) url = "mailto:support@developer.example";
      else return;
      runOnUiThread(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {}
      });
    }

    /**
     * Returns a JSON string synchronously, for example {"version":"1.2","versionCode":12}.
     */
    @JavascriptInterface public String buildInfo() {
      return "{\"version\":" + JSONObject.quote(BuildConfig.VERSION_NAME) +
          ",\"versionCode\":" + BuildConfig.VERSION_CODE + "}";
    }

    /**
     * A repeat within 30 s of the last accepted request reports "busy". If a fetch is already
     * running, the raised flag makes that fetch report its status. Otherwise both gates are reset
     * and a fresh check starts.
     */
    @JavascriptInterface public void checkUpdate() {
      runOnUiThread(() -> {
        long now = SystemClock.elapsedRealtime();
        manualUpdateRequested = true;
        if (lastManualUpdateAt > 0 && now - lastManualUpdateAt < 30_000L) {
          reportUpdateStatus("busy");
          return;
        }
        lastManualUpdateAt = now;
        if (updateInFlight) return;
        updateChecked = false;
        nextUpdateCheckAt = 0;
        checkForUpdate();
      });
    }

    /**
     * Opens only https URLs whose authority and path exactly match either provider's authorize
     * endpoint. getEncodedAuthority includes any port or user info, so "accounts.google.com:443"
     * is rejected.
     */
    @JavascriptInterface public void openSocialAuth(String url) {
      if (url == null || url.length() > 4096) return;
      Uri start = Uri.parse(url);
      boolean yandex = "oauth.yandex.ru".equals(start.getEncodedAuthority()) &&
          "/authorize".equals(start.getPath());
      boolean google = "accounts.google.com".equals(start.getEncodedAuthority()) &&
          "/o/oauth2/v2/auth".equals(start.getPath());
      if (!"https".equals(start.getScheme()) || (!yandex && !google)) return;
      runOnUiThread(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, start));
        } catch (ActivityNotFoundException ignored) {}
      });
    }

    /**
     * Accepts only the shop page with no query and a fragment of exactly "ticket=" plus 43
     * characters from A–Z, a–z, 0–9, "_" and "-".
     */
    @JavascriptInterface public void openShop(String url) {
      if (url == null || url.length() > 512) return;
      Uri shop = Uri.parse(url);
      if (!"https".equals(shop.getScheme()) ||
          !"backend.example".equals(shop.getEncodedAuthority()) ||
          !"/shop.html".equals(shop.getPath()) || shop.getQuery() != null ||
          shop.getFragment() == null || !shop.getFragment().matches("ticket=[A-Za-z0-9_-]{43}")) return;
      runOnUiThread(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, shop));
        } catch (ActivityNotFoundException ignored) {}
      });
    }

    /**
     * Opens only https checkout pages on the payment host whose path starts with "/pay/".
     */
    @JavascriptInterface public void openCheckout(String url) {
      if (url == null || url.length() > 2048) return;
      Uri uri = Uri.parse(url);
      if (!"https".equals(uri.getScheme()) || !"godonate.ru".equals(uri.getEncodedAuthority()) ||
          uri.getPath() == null || !uri.getPath().startsWith("/pay/")) return;
      runOnUiThread(() -> {
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {}
      });
    }

    /**
     * Records the decision either way so that onPageFinished stops asking. Allowing also starts
     * the SDK and ad loading.
     */
    @JavascriptInterface public void consent() {
      runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
          .setTitle("Реклама Яндекса")
          .setMessage("При загрузке рекламы SDK Яндекса обрабатывает технические данные устройства и взаимодействия с объявлением. Рекламный идентификатор не запрашивается, согласие на персонализацию не передаётся. Разрешить загрузку рекламы?")
          .setNegativeButton("Без рекламы", (dialog, which) -> getPreferences(MODE_PRIVATE)
              .edit().putBoolean("adsDecisionMade", true).putBoolean("adsAllowed", false).apply())
          .setPositiveButton("Разрешить", (dialog, which) -> {
            getPreferences(MODE_PRIVATE).edit()
                .putBoolean("adsDecisionMade", true).putBoolean("adsAllowed", true).apply();
            initializeAds();
            updateBanner();
            preloadInterstitial();
          }).show());
    }

    /**
     * Turning ads off drops the banner and the preloaded interstitial. Turning them on starts the
     * SDK only if the user has allowed ads, and then refreshes the banner and preload.
     */
    @JavascriptInterface public void setNoAds(boolean noAds) {
      runOnUiThread(() -> {
        accountNoAds = noAds;
        if (noAds) {
          destroyBanner();
          readyInterstitial = null;
        } else {
          if (getPreferences(MODE_PRIVATE).getBoolean("adsAllowed", false)) initializeAds();
          updateBanner();
          preloadInterstitial();
        }
      });
    }

    /**
     * Records whether the page wants a banner. updateBanner then shows or removes one.
     */
    @JavascriptInterface public void banner(boolean visible) {
      runOnUiThread(() -> {
        bannerWanted = visible;
        updateBanner();
      });
    }

    /**
     * The id is quoted into JSON events, and only 1 to 10 digits are accepted.
     */
    @JavascriptInterface public void request(String id, String type) {
      if (id == null || !id.matches("[0-9]{1,10}")) return;
      runOnUiThread(() -> requestAd(id, type));
    }

    /**
     * Drops a request still waiting for SDK initialization. A loading request is failed, but an ad
     * already showing is left to finish.
     */
    @JavascriptInterface public void cancel(String id) {
      runOnUiThread(() -> {
        if (id != null && id.equals(initializingId)) {
          initializingId = null;
          afterInitialization = null;
        }
        if (id != null && id.equals(pendingId) && !showing) finishAd(false);
      });
    }

    @JavascriptInterface public void privacy() { runOnUiThread(MainActivity.this::privacy); }

    /**
     * Stores the choice. Allowing starts the SDK, and refusing removes the banner.
     */
    @JavascriptInterface public void allowAds(boolean allow) {
      runOnUiThread(() -> {
        getPreferences(MODE_PRIVATE).edit().putBoolean("adsAllowed", allow).apply();
        if (allow) initializeAds();
        else destroyBanner();
      });
    }

    /**
     * Read synchronously on the bridge thread from shared preferences.
     */
    @JavascriptInterface public boolean adsAllowed() {
      return getPreferences(MODE_PRIVATE).getBoolean("adsAllowed", false);
    }
  }

  /**
   * Every rejection answers the page with result(id, false). The checks run in this order: the
   * account has no ads, no internet, the activity or page is not usable or another request is
   * pending, ads are not allowed, the SDK is not ready, the request is throttled, or the type is
   * unknown.
   */
  private void requestAd(String id, String type) {
    if (accountNoAds) {
      result(id, false);
      return;
    }
    if (!hasInternet()) {
      result(id, false);
      return;
    }
    if (destroyed || web.getUrl() == null || !web.getUrl().startsWith(ORIGIN + "/assets/") ||
        !foreground || pendingId != null) {
      result(id, false);
      return;
    }
    if (!getPreferences(MODE_PRIVATE).getBoolean("adsAllowed", false)) {
      if (!"rewarded".equals(type)) {
        result(id, false);
        return;
      }
      // Only rewarded ads may ask for permission here. Allowing re-enters requestAd with the same
      // id, while refusing or cancelling reports failure.
      new AlertDialog.Builder(this)
          .setTitle("Реклама Яндекса")
          .setMessage("Для показа рекламы SDK Яндекса обрабатывает технические данные устройства и взаимодействия с объявлением. Приложение не запрашивает рекламный идентификатор. Согласие на персонализацию не передаётся. Разрешить загрузку рекламы? Без разрешения игра доступна, награда за просмотр не начисляется.")
          .setPositiveButton("Разрешить", (dialog, which) -> {
            getPreferences(MODE_PRIVATE).edit().putBoolean("adsAllowed", true).apply();
            requestAd(id, type);
          })
          .setNegativeButton("Без рекламы", (dialog, which) -> result(id, false))
          .setOnCancelListener(dialog -> result(id, false))
          .show();
      return;
    }
    // Parks this request until initialization finishes. A newer request replaces it.
    if (!sdkReady) {
      initializingId = id;
      afterInitialization = () -> requestAd(id, type);
      initializeAds();
      return;
    }
    // Requests are at least 15 s apart. A rejected or failed attempt still uses up the window.
    if (System.currentTimeMillis() < nextRequest) { result(id, false); return; }
    if (!"rewarded".equals(type) && !"interstitial".equals(type)) { result(id, false); return; }
    pendingId = id;
    earned = false;
    showing = false;
    nextRequest = System.currentTimeMillis() + 15_000L;
    // If the ad has not started showing within 40 s, loadTimeout fails the request.
    handler.postDelayed(loadTimeout, 40_000L);
    if ("rewarded".equals(type)) {
      rewardedLoader.loadAd(new AdRequest.Builder(BuildConfig.REWARDED_ID).build(),
          new RewardedAdLoadListener() {
        @Override public void onAdLoaded(RewardedAd ad) {
          // A load that arrives after a cancel or while in the background is not shown. It fails
          // the request only if that request is still pending.
          if (!id.equals(pendingId) || !foreground) {
            if (id.equals(pendingId)) finishAd(false);
            return;
          }
          rewardedAd = ad;
          ad.setAdEventListener(new RewardedAdEventListener() {
            @Override public void onAdShown() { shown(id); }
            @Override public void onAdFailedToShow(AdError error) { if (id.equals(pendingId)) finishAd(false); }
            // A rewarded ad succeeds only if onRewarded fired before dismissal.
            @Override public void onAdDismissed() { if (id.equals(pendingId)) finishAd(earned); }
            @Override public void onRewarded(Reward reward) { if (id.equals(pendingId)) earned = true; }
            @Override public void onAdClicked() {}
            @Override public void onAdImpression(ImpressionData impressionData) {}
          });
          // Sets showing before show(), so callbacks and onPause see the ad as on screen.
          startAdShow();
          try { ad.show(MainActivity.this); }
          catch (Exception ignored) { finishAd(false); }
        }

        @Override public void onAdFailedToLoad(AdRequestError error) { if (id.equals(pendingId)) finishAd(false); }
      });
      return;
    }
    // Interstitials are shown only from the preload. A missing or stale ad fails the request and
    // triggers a new preload.
    InterstitialAd ad = readyInterstitial;
    readyInterstitial = null;
    if (ad == null || System.currentTimeMillis() - interstitialLoadedAt > 30 * 60 * 1000L) {
      finishAd(false);
      preloadInterstitial();
      return;
    }
    interstitialAd = ad;
    ad.setAdEventListener(new InterstitialAdEventListener() {
      @Override public void onAdShown() { shown(id); }
      @Override public void onAdFailedToShow(AdError error) { if (id.equals(pendingId)) finishAd(false); }
      // Dismissal counts as success for interstitials.
      @Override public void onAdDismissed() { if (id.equals(pendingId)) finishAd(true); }
      @Override public void onAdClicked() {}
      @Override public void onAdImpression(ImpressionData impressionData) {}
    });
    startAdShow();
    try { ad.show(MainActivity.this); }
    catch (Exception ignored) { finishAd(false); }
  }

  /**
   * Keeps at most one interstitial ready or loading. Attempts start at least 30 s apart and only
   * when ads are allowed and the SDK is ready.
   */
  private void preloadInterstitial() {
    if (accountNoAds || destroyed || !hasInternet() || !sdkReady || readyInterstitial != null ||
        loadingInterstitial || System.currentTimeMillis() < nextPreloadAt ||
        !getPreferences(MODE_PRIVATE).getBoolean("adsAllowed", false)) return;
    loadingInterstitial = true;
    nextPreloadAt = System.currentTimeMillis() + 30_000L;
    interstitialLoader.loadAd(new AdRequest.Builder(BuildConfig.INTERSTITIAL_ID).build(),
        new InterstitialAdLoadListener() {
      @Override public void onAdLoaded(InterstitialAd ad) {
        loadingInterstitial = false;
        // The preloaded ad is still discarded after destroy, even though the loading flag is
        // cleared.
        if (destroyed) return;
        readyInterstitial = ad;
        interstitialLoadedAt = System.currentTimeMillis();
      }

      @Override public void onAdFailedToLoad(AdRequestError error) { loadingInterstitial = false; }
    });
  }

  /**
   * Swaps the load timeout for the show timeout and removes the banner while the full-screen ad
   * runs.
   */
  private void startAdShow() {
    showing = true;
    shownAt = SystemClock.elapsedRealtime();
    handler.postDelayed(showTimeout, AD_SHOW_TIMEOUT_MS);
    destroyBanner();
    handler.removeCallbacks(loadTimeout);
  }

  /**
   * Tells the page the ad is on screen, for the current request only.
   */
  private void shown(String id){
    if(!id.equals(pendingId)) return;
    emit("{\"type\":\"shown\",\"id\":"+JSONObject.quote(id)+"}");
  }
  /**
   * Runs from the show timer and from onResume. It fails the ad only in the foreground and once 90
   * s have passed since startAdShow.
   */
  private void recoverStalledAd(){
    if(showing&&foreground&&SystemClock.elapsedRealtime()-shownAt>=AD_SHOW_TIMEOUT_MS) finishAd(false);
  }

  /**
   * Idempotent. It clears all request state and timers, and reports only when a request was
   * pending. Afterwards it lets the banner and preload resume.
   */
  private void finishAd(boolean ok) {
    String id = pendingId;
    pendingId = null;
    showing = false;
    earned = false;
    handler.removeCallbacks(showTimeout);
    handler.removeCallbacks(loadTimeout);
    // Detaching listeners makes late SDK callbacks from this ad do nothing.
    if (rewardedAd != null) rewardedAd.setAdEventListener(null);
    if (interstitialAd != null) interstitialAd.setAdEventListener(null);
    rewardedAd = null;
    interstitialAd = null;
    if (id != null) result(id, ok);
    updateBanner();
    preloadInterstitial();
  }

  /**
   * Sends, for example, {"id":"42","ok":true}.
   */
  private void result(String id, boolean ok) {
    emit("{\"id\":"+JSONObject.quote(id)+",\"ok\":"+ok+"}");
  }

  /**
   * Delivers a JSON object to page listeners as event.detail. After destroy nothing is sent.
   */
  private void emit(String event){
    if(destroyed||web==null) return;
    web.evaluateJavascript("window.dispatchEvent(new CustomEvent('fireline-native',{detail:"+event+"}));",null);
  }

  /**
   * Regaining focus retries a pending update dialog 500 ms later.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus){
    super.onWindowFocusChanged(hasFocus);
    if(hasFocus&&!destroyed&&!updateChecked){handler.removeCallbacks(updateRetry);handler.postDelayed(updateRetry,500L);}
  }

  @Override protected void onPause() {
    foreground = false;
    handler.removeCallbacks(updateRetry);
    destroyBanner();
    emit("{\"type\":\"pause\"}");
    // A request still loading is failed. A showing ad stays pending, since its own screen pauses
    // this activity.
    if (!showing && pendingId != null) finishAd(false);
    super.onPause();
  }

  /**
   * Catches a show timeout that fired while the activity was in the background, then restarts the
   * SDK and banner as permitted.
   */
  @Override protected void onResume() {
    super.onResume();
    foreground = true;
    handler.removeCallbacks(updateRetry);handler.postDelayed(updateRetry,1_000L);
    recoverStalledAd();
    emit("{\"type\":\"resume\"}");
    if (getPreferences(MODE_PRIVATE).getBoolean("adsAllowed", false)) initializeAds();
    updateBanner();
  }

  /**
   * Back presses are ignored while an ad is showing.
   */
  @Override @SuppressWarnings("deprecation") public void onBackPressed() {
    if (showing) return;
    // The page consumes back by having FirelineBack return true. Otherwise the exit dialog is
    // shown.
    web.evaluateJavascript("typeof window.FirelineBack === 'function' && window.FirelineBack()", value -> {
      if (!destroyed && !"true".equals(value)) confirmExit();
    });
  }

  /**
   * Pauses the game behind the dialog. Continue or cancel sends resume, and Exit finishes the
   * activity.
   */
  private void confirmExit() {
    new AlertDialog.Builder(this)
        .setTitle("Выйти из игры?")
        .setMessage("Прогресс сохранён на устройстве.")
        .setNegativeButton("Продолжить", (dialog, which) -> emit("{\"type\":\"resume\"}"))
        .setPositiveButton("Выйти", (dialog, which) -> finish())
        .setOnCancelListener(dialog -> emit("{\"type\":\"resume\"}"))
        .show();
    emit("{\"type\":\"pause\"}");
  }

  @Override protected void onDestroy() {
    // Set first, so finishAd sends no event and late callbacks and posts do nothing.
    destroyed = true;
    finishAd(false);
    destroyBanner();
    // Drops every pending timer and retry posted on this handler.
    handler.removeCallbacksAndMessages(null);
    if (web != null) {
      web.removeJavascriptInterface("FirelineAndroid");
      web.destroy();
      web = null;
    }
    rewardedLoader = null;
    interstitialLoader = null;
    readyInterstitial = null;
    super.onDestroy();
  }
}
