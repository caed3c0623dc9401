/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.interstitial;

import com.yandex.mobile.ads.common.AdRequestError;

public interface InterstitialAdLoadListener {
  void onAdLoaded(InterstitialAd ad);

  void onAdFailedToLoad(AdRequestError error);
}
