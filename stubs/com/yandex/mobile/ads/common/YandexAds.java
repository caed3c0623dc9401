/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class YandexAds {
  private YandexAds() {}

  /** The stand-in sends no data, so consent changes nothing here. */
  public static void setUserConsent(boolean consent) {}

  /** Completes at once: the listener is called on the main thread. */
  public static void initialize(Context context, InitializationListener listener) {
    new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
  }
}
