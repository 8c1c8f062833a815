/*
 * A listener type with no methods; HwAdsMain stores one through setHwAdsBannerListener.
 */
package com.hw.hwadssdk;

public interface HwAdsBannerListener {
}
