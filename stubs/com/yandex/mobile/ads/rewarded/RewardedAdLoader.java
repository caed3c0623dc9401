/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

public final class RewardedAdLoader {
  public RewardedAdLoader(Context context) {}

  /** Every load succeeds: a new ad reaches the listener on the main thread. */
  public void loadAd(AdRequest request, RewardedAdLoadListener listener) {
    // The request is ignored here; the real SDK fetches an ad.
    new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoaded(new RewardedAd()));
  }
}
