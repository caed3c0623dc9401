/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.ImpressionData;

public final class InterstitialAd {
  private InterstitialAdEventListener listener;

  InterstitialAd() {}

  public void setAdEventListener(InterstitialAdEventListener listener) { this.listener = listener; }

  /** Shows and closes at once; each step goes to the listener set when it runs. */
  public void show(Activity activity) {
    // onAdFailedToShow and onAdClicked never come here; a real ad can send both.
    Handler main = new Handler(Looper.getMainLooper());
    main.post(() -> { if (listener != null) listener.onAdShown(); });
    main.post(() -> { if (listener != null) listener.onAdImpression(new ImpressionData()); });
    main.post(() -> { if (listener != null) listener.onAdDismissed(); });
  }
}
