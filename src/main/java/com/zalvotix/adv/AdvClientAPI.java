package com.zalvotix.adv;

import android.webkit.JavascriptInterface;

/**
 * JavaScript interface of the banner page, registered as "AdvClientAPI"
 */
public class AdvClientAPI {
    private final AdvView mAdvView;

    public AdvClientAPI(AdvView advView) {
        mAdvView = advView;
    }

    @JavascriptInterface
    public void setConfig(String config) {
        mAdvView.setConfig(config);
    }

    @JavascriptInterface
    public void setMarketUrl(String url) {
        mAdvView.setMarketUrl(url);
    }

    /**
     * Closes the banner
     * @param code AdvView.HIDE_BY_USER or AdvView.HIDE_BY_TIMEOUT
     */
    @JavascriptInterface
    public void hide(int code) {
        mAdvView.hide(code);
    }
}
