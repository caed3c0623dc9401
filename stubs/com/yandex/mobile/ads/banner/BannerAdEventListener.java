/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface BannerAdEventListener {
  void onAdLoaded();

  void onAdFailedToLoad(AdRequestError error);

  void onAdClicked();

  void onImpression(ImpressionData impressionData);
}
