/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
  final int heightDp;

  private BannerAdSize(int heightDp) { this.heightDp = heightDp; }

  /** A sticky banner across the given width, 50 dp high. */
  public static BannerAdSize sticky(Context context, int widthDp) { return new BannerAdSize(50); }
}
