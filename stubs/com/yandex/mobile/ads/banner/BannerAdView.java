/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;

/** A plain grey strip where the real banner would be. */
public final class BannerAdView extends View {
  private BannerAdEventListener listener;
  private boolean destroyed;

  public BannerAdView(Context context) {
    super(context);
    setBackgroundColor(Color.DKGRAY);
  }

  public void setAdSize(BannerAdSize size) {
    setMinimumHeight(Math.round(size.heightDp * getResources().getDisplayMetrics().density));
  }

  public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

  /** Every load succeeds on the main thread; a destroyed banner reports nothing. */
  public void loadAd(AdRequest request) {
    // onAdFailedToLoad, onAdClicked and onImpression never come here; the real banner reports
    // them.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (!destroyed && listener != null) listener.onAdLoaded();
    });
  }

  public void destroy() { destroyed = true; }
}
