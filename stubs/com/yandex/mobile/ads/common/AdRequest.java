/* Stand-in for the Yandex Mobile Ads SDK, which no registry here serves: no network, no real ad. */
package com.yandex.mobile.ads.common;

public final class AdRequest {
  private AdRequest() {}

  public static final class Builder {
    public Builder(String adUnitId) {}

    public AdRequest build() { return new AdRequest(); }
  }
}
