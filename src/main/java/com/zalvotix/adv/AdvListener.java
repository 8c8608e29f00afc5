package com.zalvotix.adv;

/**
 * Callbacks of the banner, set by the app with {@link AdvView#setAdvListener(AdvListener)}
 */
public interface AdvListener {
    /**
     * The banner was clicked
     * @param url the url that opens
     */
    void onAdClick(String url);

    /**
     * The banner is about to show
     */
    void onDisplayAd();
}
