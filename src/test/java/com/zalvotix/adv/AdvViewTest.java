/*
 * Robolectric tests that drive AdvView the way its banner page would: a test takes the
 * "AdvClientAPI" interface the view registered, hands it a JSON config, fires onPageFinished, then
 * triggers clicks, menu choices, load errors or custom views through the shadow WebViewClient and
 * WebChromeClient. A local HttpServer records every request AdvView sends into a blocking queue,
 * so statistics GETs and form or click POSTs can be awaited even when they arrive off the calling
 * thread. Listener callbacks go into a list, and the main looper is idled before asserting on work
 * the view posts.
 */
package com.zalvotix.adv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class AdvViewTest {
    /**
     * Built with setup(), so it is created, started and resumed; it is the context for every view,
     * dialog and started intent checked here.
     */
    private Activity activity;
    /**
     * A fresh server per test, bound to port 0 so the system picks a free loopback port.
     */
    private HttpServer receiver;
    /** "METHOD /path?query body" of each request the receiver got */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    /**
     * Holds "display" and "click <url>" in the order the listener was called.
     */
    private final List<String> events = new ArrayList<String>();
    private String base;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            // The "\A" delimiter makes next() return the whole body as one token; an empty body
            // has no token, so "" is recorded instead.
            Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
            // Recorded before responding, so a GET with no body reads like "GET /stat?t=123&c=1 "
            // with a trailing space, and a /slow request is visible while it is still held.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + (body.hasNext() ? body.next() : ""));
            // Holds the /slow response for two seconds so a test can tell whether the sender
            // waited for it.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                LockSupport.parkNanos(TimeUnit.SECONDS.toNanos(2));
            }
            // Length -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        base = "http://127.0.0.1:" + receiver.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Delay 0 stops at once without waiting for open exchanges.
        receiver.stop(0);
    }

    private AdvView banner() {
        AdvView view = AdvView.create(activity, "zone7");
        view.setAdvListener(new AdvListener() {
            public void onAdClick(String url) { events.add("click " + url); }
            public void onDisplayAd() { events.add("display"); }
        });
        return view;
    }

    /** Plays the page: hands over the config, then the page finishes loading */
    private AdvClientAPI load(AdvView view, String config) {
        // Calling this object directly plays the script calls the page would make.
        AdvClientAPI page = (AdvClientAPI) shadowOf(view).getJavascriptInterface("AdvClientAPI");
        page.setConfig(config);
        // The finished URL is never fetched; only the callback is delivered.
        shadowOf(view).getWebViewClient().onPageFinished(view, base + "/banner");
        return page;
    }

    /**
     * For example config("menu", "") gives
     * {"banner":{"stat_url":"<base>/stat?t={time}&c={end_code}","action":"menu"},"params":[]}; the
     * tests expect {time} filled with digits and {end_code} with 1 after a click, 0 after a user
     * hide and 3 after a load error.
     */
    private String config(String action, String params) {
        return "{\"banner\":{\"stat_url\":\"" + base + "/stat?t={time}&c={end_code}\",\"action\":\""
                + action + "\"},\"params\":[" + params + "]}";
    }

    /**
     * Ten seconds covers requests sent in the background; on timeout it returns null, and a
     * caller's matches() then throws.
     */
    private String request() throws InterruptedException {
        return requests.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Runs what the view posted to the main looper, such as listener callbacks and dialog actions.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bothWaysOfPlacingRequestTheFilledAdUrl() {
        AdvView plain = new AdvView(activity);
        plain.setZoneId("zone7");
        Display display = activity.getWindowManager().getDefaultDisplay();
        // For a 480x800 display this is "&res=480x800&", matched with its delimiters so a partial
        // size cannot pass.
        String size = "&res=" + display.getWidth() + "x" + display.getHeight() + "&";

        // The factory with a zone and the constructor plus setZoneId must build the same query.
        for (AdvView view : new AdvView[] {banner(), plain}) {
            assertTrue(view.requestBanner());
            String url = shadowOf(view).getLastLoadedUrl();
            // The URL is the failure message, so a mismatch shows the whole request.
            assertTrue(url, url.contains("?app_id=zone7&") && url.contains(size)
                    && url.contains("&operator=none&libver=6&ct=wwan&"));
        }
    }

    @Test
    public void noRequestWithoutZoneIdOrNetwork() {
        AdvView noZone = new AdvView(activity);
        assertFalse(noZone.requestBanner());
        assertNull(shadowOf(noZone).getLastLoadedUrl());

        // Changes the activity's ConnectivityManager shadow, so only views asked afterwards see no
        // network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        AdvView offline = banner();
        assertFalse(offline.requestBanner());
        assertNull(shadowOf(offline).getLastLoadedUrl());
    }

    @Test
    public void showBannerRequestsAndTellsTheListener() {
        AdvView view = banner();
        // The ad URL loads at once, but the display callback is posted and only arrives after
        // idling.
        view.showBanner();
        assertTrue(shadowOf(view).getLastLoadedUrl().contains("app_id=zone7&"));
        assertTrue(events.isEmpty());
        idle();
        assertEquals("[display]", events.toString());
    }

    @Test
    public void pageConfigShowsTheBannerUnlessHiddenOrBroken() {
        // A config marked hidden and one that is not JSON must both leave the view GONE and open
        // no dialog.
        for (String config : new String[] {"{\"banner\":{\"hidden\":true}}", "not json"}) {
            AdvView view = banner();
            view.setVisibility(View.GONE);
            load(view, config);
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(View.GONE, view.getVisibility());
        }
        AdvView view = banner();
        view.setVisibility(View.GONE);
        load(view, config("link", ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view.getVisibility());
        // A usable config makes the view visible, shows the dialog and starts the page's video
        // through a javascript: URL.
        assertEquals("javascript:try{play_video();}catch(err){}", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void clickOpensTheLinkOrPostsItAndOpensTheMarketUrl() throws Exception {
        AdvView view = banner();
        load(view, config("link", ""));
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning true means the WebView does not load the link itself.
        assertTrue(client.shouldOverrideUrlLoading(view, base + "/ad"));
        idle();
        assertEquals("[click " + base + "/ad]", events.toString());
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(base + "/ad", opened.getDataString());
        // Code 1 is the end code expected after a click.
        assertTrue(request().matches("GET /stat\\?t=\\d+&c=1 "));

        AdvView market = banner();
        load(market, config("link", "")).setMarketUrl("market://details?id=app");
        long start = System.nanoTime();
        // With a market URL set, the click POSTs the clicked URL and opens the market URL instead.
        shadowOf(market).getWebViewClient().shouldOverrideUrlLoading(market, base + "/slow");
        // /slow parks for two seconds, so returning in under one shows the POST was not awaited
        // here.
        assertTrue("the click waited for the POST", System.nanoTime() - start < TimeUnit.SECONDS.toNanos(1));
        // The statistics GET and the POST may arrive in either order, so the POST, whose empty
        // body leaves a trailing space, is accepted at either end.
        String both = request() + "|" + request();
        assertTrue(both, both.startsWith("POST /slow |") || both.endsWith("|POST /slow "));
        assertEquals("market://details?id=app", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void hideSendsItsStatisticsAndCloses() throws Exception {
        AdvView view = banner();
        AdvClientAPI page = load(view, config("link", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // HIDE_BY_USER must produce end code 0.
        page.hide(AdvView.HIDE_BY_USER);
        idle();
        assertTrue(request().matches("GET /stat\\?t=\\d+&c=0 "));
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(dialog.isShowing());

        AdvView failing = banner();
        load(failing, config("link", ""));
        // A host lookup error during loading sends end code 3.
        shadowOf(failing).getWebViewClient().onReceivedError(failing, WebViewClient.ERROR_HOST_LOOKUP, "no host", base);
        assertTrue(request().matches("GET /stat\\?t=\\d+&c=3 "));
        // Only one statistics request may follow the error.
        assertNull(requests.poll(200, TimeUnit.MILLISECONDS));
    }

    /** Clicks the banner and chooses item {@code which} of the menu that the config built */
    private void choose(AdvView view, String params, int which) {
        load(view, config("menu", params));
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, base + "/ad");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks list position which; a null view is enough for the item listener.
        menu.getListView().performItemClick(null, which, which);
        idle();
    }

    @Test
    public void eachMenuItemRunsItsOwnAction() {
        AdvView view = banner();
        String mapAndCall = "{\"type\":\"map\",\"caption\":\"Map\",\"lat\":55.75,\"lon\":37.62,\"label\":\"Office\"},"
                + "{\"type\":\"video\",\"caption\":\"Video\"},"
                + "{\"type\":\"call\",\"caption\":\"Call\",\"number\":\"+74950000000\"}";
        // The expected geo URI writes coordinates with six decimals, 37.62 showing as 37.619999,
        // with zoom 16 and the label in parentheses.
        choose(view, mapAndCall, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:55.750000,37.619999?z=16&q=55.750000,37.619999 (Office)", map.getDataString());
        // Position 1 opens the dialer, so the video entry takes no place in the menu built from
        // these params.
        choose(view, mapAndCall, 1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+74950000000", call.getDataString());

        String others = "{\"type\":\"sendmail\",\"caption\":\"Mail\",\"rcpt\":\"a@b.ru\",\"subject\":\"Hi\"},"
                + "{\"type\":\"external_link\",\"caption\":\"Site\",\"url\":\"//site.example/x\"},"
                + "{\"type\":\"internal_link\",\"caption\":\"More\",\"url\":\"https://site.example/more\"}";
        choose(view, others, 0);
        // The started intent wraps the ACTION_SEND mail intent in EXTRA_INTENT, so the mail fields
        // are read from the inner one.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("a@b.ru", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        choose(view, others, 1);
        // The protocol-relative "//site.example/x" must open as http.
        assertEquals("http://site.example/x", shadowOf(activity).getNextStartedActivity().getDataString());
        // An internal link runs the page's internal_link() in the banner and must start no
        // activity or hide the view.
        view.setVisibility(View.VISIBLE);
        choose(view, others, 2);
        assertEquals("javascript:try{internal_link('https://site.example/more')}catch(err){}",
                shadowOf(view).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void formPostsTypedAndHiddenFieldsAsUtf8() throws Exception {
        AdvView view = banner();
        choose(view, "{\"type\":\"form\",\"caption\":\"Form\",\"action\":\"" + base + "/form\","
                + "\"button_send\":\"Send\",\"button_cancel\":\"Cancel\",\"fields\":["
                + "{\"type\":\"text\",\"name\":\"fio\"},{\"type\":\"hidden\",\"name\":\"src\",\"value\":\"b1\"}]}", 0);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each text field is found by a tag equal to its name.
        EditText fio = form.getWindow().getDecorView().findViewWithTag("fio");
        fio.setText("Иван Petrov");
        // The hidden field gets no view but must still be sent with its value.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String post = request();
        assertTrue(post, post.startsWith("POST /form "));
        // substring(11) skips "POST /form " (11 characters); the Cyrillic name surviving the
        // decode shows the body was encoded as UTF-8.
        assertEquals("fio=Иван Petrov&src=b1", URLDecoder.decode(post.substring(11), "UTF-8"));
    }

    @Test
    public void fullScreenVideoTakesTheBannersPlaceUntilHidden() {
        AdvView view = banner();
        view.showBanner();
        idle();
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        FrameLayout container = new FrameLayout(activity);
        VideoView video = new VideoView(activity);
        video.setFocusable(true);
        container.addView(video);
        video.requestFocus();
        final boolean[] told = {false};
        // Given a container whose focused child is a VideoView, the view starts it, hides the
        // banner and adds the container to the banner's parent.
        chrome.onShowCustomView(container, () -> told[0] = true);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(view.getParent(), container.getParent());

        // Hiding stops the video, hides the container, shows the banner again and calls the
        // callback it was given.
        chrome.onHideCustomView();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertTrue(told[0]);

        // With a custom view that holds no video, closing the window leaves the banner visible.
        chrome.onShowCustomView(new FrameLayout(activity), () -> {});
        chrome.onCloseWindow(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        VideoView inWindow = new VideoView(activity);
        inWindow.setFocusable(true);
        view.addView(inWindow);
        inWindow.requestFocus();
        // With a focused VideoView inside the banner itself, closing the window stops it and hides
        // the banner.
        chrome.onCloseWindow(view);
        assertEquals(ShadowVideoView.STOP, shadowOf(inWindow).getCurrentVideoState());
        assertEquals(View.GONE, view.getVisibility());
    }
}
