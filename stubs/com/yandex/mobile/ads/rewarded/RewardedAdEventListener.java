/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
  void onAdShown();

  void onAdFailedToShow(AdError error);

  void onAdDismissed();

  void onRewarded(Reward reward);

  void onAdClicked();

  void onAdImpression(ImpressionData impressionData);
}
