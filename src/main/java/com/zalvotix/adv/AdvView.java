/*
 * Shows an HTML advertising banner in a WebView, usually inside a fullscreen dialog. requestBanner
 * builds a query URL from the zone id, screen size, device, operator and connection type, and
 * loads it. setConfig supplies a JSON config. When the page finishes loading, that config decides
 * whether the dialog is shown and whether clicks open a menu of actions that doAction carries out.
 * The two WebView clients, showBanner, hide and dismiss share the dialog, the menu dialog, the
 * destroyed flag and the internal-link flag. The UI work in showBanner and hide is posted to a
 * Handler made in the constructor, while statistics and form posts run on new threads.
 */
package com.zalvotix.adv;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvView extends WebView {
	/**
	 * Positional arguments in order: zone id, screen width and height, URL-encoded brand, model
	 * and operator, library version, lowercased connection state, SDK level and density dpi. For
	 * example, a 480 by 800 display gives res=480x800.
	 */
	private final static String mAdvUrlTemplate = "http://banner.adserver.example/?app_id=%1$s" +
			"&locale=RU&res=%2$dx%3$d&devicebrand=%4$s&devicemodel=%5$s&operator=%6$s" +
			"&libver=%7$d&ct=%8$s&osversion=%9$d&dpi=%10$d";

	
	/**
	 * Set to true only by a successful requestBanner and never reset in this class, so showBanner
	 * requests a banner at most until one request succeeds.
	 */
	protected boolean bannerRequested;
    protected AdvListener mAdvListener;
    /**
     * Set by the INTERNAL_LINK action so that the next navigation stays inside the banner and no
     * menu is built from it. onPageFinished clears it after each load.
     */
    protected boolean mInternalUrlRequested = false;
    public static enum ErrorCode {NO_FILL,NETWORK_ERROR};
	public static final String ACTION_LINK = "link";
    public static final String ACTION_MENU = "menu";

    /**
     * A null zone id makes requestBanner return false. A null or blank operator name is replaced
     * by "none" in the constructor.
     */
    private String mZoneId, mOperatorName;
    /**
     * The fullscreen dialog that hosts this view. Null means it was never created or has been
     * dismissed by hide or dismiss.
     */
    private Dialog mDialogWrapper = null;
    /**
     * Bound to the looper of the thread that ran the constructor; showBanner and hide post their
     * view and dialog work to it.
     */
    private Handler mHandler;
    
    /**
     * When non-null, each clicked URL is replaced by this one and the original is pinged in the
     * background. requestBanner resets it to null.
     */
    protected String mMarketUrl;
    /**
     * Parsed banner config, or null when none was set or it failed to parse; onPageFinished does
     * nothing while it is null.
     */
    private JSONObject mConfig;
    /**
     * Config object per action type; if a type appears twice in params, the later object replaces
     * the earlier one here.
     */
    private EnumMap<ActionType, JSONObject> mParamValues = new EnumMap<ActionType, JSONObject>(ActionType.class);
    /**
     * Action types in menu order, so a list index equals the index of the item chosen in the
     * dialog.
     */
    private List<ActionType> mMenuItems = new ArrayList<ActionType>();

    /**
     * Set by setConfig; zero means no duration statistic is pending, and the statistic thread in
     * hide sets it back to zero.
     */
    private long mStartTime;
    /**
     * Taken from banner.stat_url; hide replaces its {time} and {end_code} placeholders before
     * sending it.
     */
    private String mDurationUrl;
    /**
     * Built when the banner action is "menu", shown on the next click instead of leaving the
     * banner, then cleared.
     */
    private AlertDialog mMenuDialog;
    /**
     * Set by dismiss and hide and reset nowhere in this class; once true, isBannerVisible returns
     * false, so later page loads never reopen the dialog.
     */
    private boolean mDestroyed = false;
    
    /**
     * End codes substituted for {end_code} in the duration statistic URL.
     */
    public static final int HIDE_BY_USER = 0;
    public static final int HIDE_BY_CLICK= 1;
    public static final int HIDE_BY_TIMEOUT= 2;
    public static final int HIDE_BY_ERROR= 3;
    
    /**
     * Sent as the libver parameter of the banner request.
     */
    public static final int LIB_VERSION = 6;
    
    public static final String TAG = "AdvView";
	
    @Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
    @Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
    
    /**
     * Passes null attributes, so no zone id is read; set it later with setZoneId, or build the
     * view with create.
     */
    public AdvView(Context context) {
        this(context, null);
        
    }

    /**
     * Constructor used when inflating from XML; reads the zone_id attribute
     * @param context
     * @param attrs
     */
    @SuppressLint("SetJavaScriptEnabled")
	public AdvView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler();
        // Attribute names are matched without regard to case, and the first zone_id found wins.
        if (attrs != null) {
            for(int i=0; i<attrs.getAttributeCount(); i++) {
                if ("zone_id".equalsIgnoreCase(attrs.getAttributeName(i))) {
                    mZoneId = attrs.getAttributeValue(i);
                    break;
                }
            }        	
        }
        final WebSettings settings = this.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSavePassword(true);
        settings.setSaveFormData(true);
        settings.setGeolocationEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        
        //needed by HTML5 context
        settings.setJavaScriptEnabled(true);
        settings.setPluginsEnabled(true);
        settings.setDomStorageEnabled(true);
        
        // Exposes an AdvClientAPI object bound to this view to page JavaScript under the global
        // name AdvClientAPI.
        this.addJavascriptInterface(new AdvClientAPI(this), "AdvClientAPI");
        
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        TelephonyManager tm = (TelephonyManager)getContext().
        		getSystemService(Context.TELEPHONY_SERVICE);
        // A null or whitespace-only operator name becomes "none", so the operator parameter of the
        // request is never empty.
        mOperatorName = tm.getNetworkOperatorName();
        if (mOperatorName == null || mOperatorName.trim().length() == 0 ) {
        	mOperatorName = "none";
        }

        // Handles HTML5 fullscreen video by swapping this view for the video container and back
        // again.
        WebChromeClient wcc = new WebChromeClient() {  
            private FrameLayout mCustomViewContainer;  
            private CustomViewCallback mCustomViewCallback;  
            private VideoView mVideoView;  
            private View mContentView = AdvView.this;   
            
            @Override  
            public void onShowCustomView(View view, CustomViewCallback callback){  
                super.onShowCustomView(view, callback);    
                // Only a FrameLayout whose focused child is a VideoView gets this handling. Any
                // other custom view receives only the default behaviour.
                if (view instanceof FrameLayout && ((FrameLayout) view).getFocusedChild() instanceof VideoView){  
                    mCustomViewContainer = (FrameLayout) view;  
                    mCustomViewCallback = callback;  
                    mVideoView = (VideoView) mCustomViewContainer.getFocusedChild();
                    ((ViewGroup) getParent()).addView(mCustomViewContainer);
                    mContentView.setVisibility(View.GONE);  
                    mCustomViewContainer.setVisibility(View.VISIBLE);  
                    mVideoView.start();  
                }
            }  
  
           @Override  
           public void onHideCustomView()  
           {  
               // A null video means nothing was shown by onShowCustomView or it has already been
               // hidden, so the call does nothing.
               if (mVideoView == null)  
                   return;  
               mVideoView.setVisibility(View.GONE);  
               mCustomViewContainer.removeView(mVideoView);  
               mCustomViewContainer.setVisibility(View.GONE);     
               mVideoView.stopPlayback();  
               mVideoView = null;  
                 
               // Tells the WebView the custom view is gone before the banner is made visible
               // again.
               mCustomViewCallback.onCustomViewHidden();  
                 
               mContentView.setVisibility(View.VISIBLE);  
           }
           
           @Override
           public void onRequestFocus(WebView view) {
        	   super.onRequestFocus(view);
           }
           
           @Override  
           public void onCloseWindow(WebView window)  
           {  
               // Stops and detaches a focused video when the page closes its window, then hides
               // the video's parent.
               if (window.getFocusedChild() instanceof VideoView) {
                   VideoView videoView = (VideoView)window.getFocusedChild();
                   videoView.stopPlayback();
                   ViewGroup parent = (ViewGroup)videoView.getParent();
                   
                   videoView.setVisibility(View.GONE);   
                   parent.removeView(videoView);  
                   parent.setVisibility(View.GONE);  
               }
               super.onCloseWindow(window);
           }
        };  
        
        this.setWebChromeClient(wcc); 
        
        final WebViewClient webViewClient = new WebViewClient() {
        	          
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, errorCode + " , " + description);
                // Any load error closes the banner, and a pending duration statistic is sent with
                // end code 3.
                hide(HIDE_BY_ERROR);
            }
            
            /**
             * Opens every clicked url outside the banner
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                	// With a market URL set, the clicked URL is pinged on a new thread and the
                	// market URL is used for the listener and the intent.
                	if(mMarketUrl != null){
                		Log.d(TAG, "Override market url : " + url + " , " + mMarketUrl);
                		final String clickedUrl = url;
                		new Thread(new Runnable() {
                			public void run() {
                				emptyCallUrl(clickedUrl);
                			}
                		}).start();
                		url =mMarketUrl;
                	}
                	
                    if (mAdvListener != null) {
                    	mAdvListener.onAdClick(url);
                    }

                    // Internal links stay inside the banner
                    if (!mInternalUrlRequested) {
                        // The first click on a menu banner opens the menu, and the banner stays
                        // open. Clearing the field makes the next click leave through hide and an
                        // intent.
                        if (mMenuDialog != null) {
                            mMenuDialog.show();
                            mMenuDialog = null;
                        } else {
                            // Hide runs before the intent so the duration statistic is recorded
                            // with end code 1.
                            hide(HIDE_BY_CLICK);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            getContext().startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning false on any exception lets the WebView load the URL itself.
                    return false;
                }
                // Returning true stops the WebView from navigating, whether the click opened the
                // menu, went to an external activity or was an internal link.
                return true;
            }
            // Sends an empty POST with 10 second connect and read timeouts; the response is not
            // read, and every exception is swallowed.
            private void emptyCallUrl(String url){
        		try {
					
    				HttpClient httpclient = new DefaultHttpClient();
					HttpParams httpParameters = httpclient.getParams();
					// Set the timeout in milliseconds until a connection is established.
					// The default value is zero, that means the timeout is not used.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					HttpPost httppost = new HttpPost(url);
				    HttpResponse response = httpclient.execute(httppost);
				    HttpEntity entity = response.getEntity();
				    entity.getContent();
				    httpclient.getConnectionManager().shutdown();
				} catch (Exception e) { }
        	}

            @Override
            public void onPageFinished(WebView view, String url) {
                // The dialog is created if needed and shown only once a config exists and the
                // banner is neither hidden by config nor destroyed.
                if (mConfig != null && isBannerVisible()) {
	            	if (mDialogWrapper == null) {
	                    initDialog();
	                }
	                if (mDialogWrapper != null) {
	                    mDialogWrapper.show();
	                }
	                setVisibility(View.VISIBLE);
	                requestFocus();
	                // The page's play_video function is called inside a JavaScript try block, so a
	                // page without it raises no error.
	                loadUrl("javascript:try{play_video();}catch(err){}");
                }
                            
                // Menu parsing is skipped for loads started by an internal link, so following one
                // does not rebuild the menu.
                if (mConfig != null && !mInternalUrlRequested && isBannerVisible()) {
                    try {
                        mDurationUrl = mConfig.getJSONObject("banner").getString("stat_url");
                        // A missing banner object, stat_url or action key throws JSONException,
                        // which is caught below, and no menu is built.
                        if (mConfig.getJSONObject("banner").getString("action").equals(ACTION_MENU)) {
                            JSONArray jaParams = mConfig.getJSONArray("params");
                            // Sized for all params, with captions packed by the count of known
                            // types. Example: types call, foo, map give captions at 0 and 1 and a
                            // null at 2, and copyOf trims the array to 2.
                            String[] menu = new String[jaParams.length()];
                            mParamValues.clear();
                            mMenuItems.clear();

                            //Loop by params. Get action type, menu item and config
                            for (int i=0; i<jaParams.length(); i++) {
                                JSONObject joAction = jaParams.getJSONObject(i);
                                ActionType action = ActionType.parse(joAction.getString("type"));
                                // Unknown type strings are skipped, so they get neither a menu
                                // item nor a config.
                                if (action == null) {
                                    continue;
                                }
                                mParamValues.put(action, joAction);
                                mMenuItems.add(action);
                                // If a type repeats, both of its items run with the config of the
                                // later one, because mParamValues keeps one object per type.
                                menu[mMenuItems.size() - 1] = joAction.getString("caption");
                            }
                            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                            b.setTitle("Выберите действие")
                            .setItems(Arrays.copyOf(menu, mMenuItems.size()), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    //get the selected menu item
                                    int i=0;
                                    ActionType action=null;
                                    for(ActionType at : mMenuItems) {
                                        if (++i > which) {
                                            action = at;
                                            break;
                                        }
                                    }
                                    doAction(action, mParamValues.get(action));
                                    // Any action other than an internal link hides the view
                                    // afterwards; an internal link keeps the banner visible for
                                    // the page it loads.
                                    if (!mInternalUrlRequested) {
                                        setVisibility(View.GONE);
                                    }
                                }
                            });
                            mMenuDialog = b.create();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared after every load, so the internal-link flag only covers the load it
                // started.
                mInternalUrlRequested = false;                
            }
        };
        this.setWebViewClient(webViewClient);
    }

    /**
     * Setter for mZoneId variable
     * use this method after AdvView is created
     * @param zoneId
     */
    public void setZoneId(String zoneId) {
        mZoneId = zoneId;
    }

    /**
     * Making an advertisement request
     */
    public boolean requestBanner() {
        // Returns false, and changes nothing, when no zone id is set or there is no active
        // connection.
        if (mZoneId != null && isOnline()) {
        	// Clears the market URL so an override from a previous banner does not apply to this
        	// one.
        	mMarketUrl = null;
    		bannerRequested = true;
    		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
    		// Yields "wifi" or "wwan", since the not-connected case has already returned false.
    		String cstate = getConnectionState().name().toLowerCase();
            int w = wm.getDefaultDisplay().getWidth();
            int h = wm.getDefaultDisplay().getHeight();
            String url = "";
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            try {
                url = String.format(mAdvUrlTemplate, 
                		mZoneId, 
                		w,h, 
                		URLEncoder.encode(Build.MANUFACTURER, "UTF-8"), 
                		URLEncoder.encode(Build.MODEL, "UTF-8"),
                		URLEncoder.encode(mOperatorName, "UTF-8"),
                        LIB_VERSION,
                        cstate,
                        Build.VERSION.SDK_INT,
                        metrics.densityDpi);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            Log.d(TAG, "Loading url: " + url);
            // Calls the superclass loadUrl directly with the built banner request URL.
            super.loadUrl(url);     
            return true;
        }
        return false;
    }

    public void showBanner() {
        // Requests a banner only if no request has succeeded yet. If that request fails, nothing
        // is posted and the listener is not called.
        if (!bannerRequested) {
            Log.d(TAG, "Request Banner");
            requestBanner();
        }
        if (bannerRequested) {
            Log.d(TAG, "Banner requested");
            
            // Posted to the constructor thread's Handler, so the dialog and layout work runs there
            // rather than on the caller's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    WindowManager wm = (WindowManager)getContext().
                    		getSystemService(Context.WINDOW_SERVICE);
                    int w = wm.getDefaultDisplay().getWidth(), 
                    		h = wm.getDefaultDisplay().getHeight();
                    Log.d(TAG, "Show Banner: " + w + "x" + h);
                    // Layout params equal to the full display size are set only when the dialog is
                    // created here, not when create or onPageFinished already made one.
                    if (mDialogWrapper == null) {
                        initDialog();
                        FrameLayout.LayoutParams params = 
                        		new FrameLayout.LayoutParams(w, h);
                        params.leftMargin = 0;
                        params.rightMargin = 0;
                        setLayoutParams(params);
                    }
                    if (mAdvListener != null) {
                        // Fires on each showBanner call after a successful request, whether or not
                        // the page has finished loading.
                        mAdvListener.onDisplayAd();
                    }
                    
                }
            });
        }
    }
    
    /**
     * Runs on the calling thread, unlike hide, and sends no duration statistic; it also marks the
     * banner destroyed.
     */
    public void dismiss() {
		try {
			if (this.mDialogWrapper != null ) {
				mDialogWrapper.dismiss();
				mDialogWrapper = null;
			}
			mDestroyed = true;
		} catch (Exception e) {
			e.printStackTrace();
		}    	
    }

    public void hide(final int code) {
    	// Send time statistic if need
        if (mDurationUrl != null && mStartTime != 0 && this.isBannerVisible()) {
            new Thread(new Runnable() {
                public void run() {
                    DefaultHttpClient client = new DefaultHttpClient();
                    long time = System.currentTimeMillis() - mStartTime;
                    String url = mDurationUrl.replace("{time}", time/1000 + "").replace("{end_code}", code + "");
                    // Zeroing the start time on the statistic thread keeps later hide calls from
                    // sending the statistic again once this thread has run.
                    mStartTime = 0;
                    Log.d(TAG, "Send notify: " + url);
                    HttpGet httpget = new HttpGet(url);
                    try {
                        client.execute(httpget);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }                	
                    client.getConnectionManager().shutdown();
                }
            }).start();
        }

        // The view is hidden and the dialog dismissed on the Handler's thread. The flag set there
        // stops onPageFinished from showing the banner again.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                try {
        			if (mDialogWrapper != null ) {
        				mDialogWrapper.dismiss();
        				mDialogWrapper = null;
        			}
        			mDestroyed = true;
        		} catch (Exception e) {
        			e.printStackTrace();
        		}                            
                
                
                Log.d(TAG, "Hide banner");
            }
        });        
    }
    
    private boolean isBannerVisible() {
    	// A destroyed banner is never visible. With a config, banner.hidden decides, defaulting to
    	// false; a config without a banner object throws JSONException, which falls through to
    	// true.
    	if (mDestroyed) {
    		return false;
    	}
    	if (mConfig != null) {
			try {
				return !mConfig.getJSONObject("banner").
						optBoolean("hidden", false);				
			} catch (JSONException e) { }
    	}
    	return true;
    }
    
    public void setMarketUrl(String url){
    	this.mMarketUrl = url;
    }

    public void setAdvListener(AdvListener advListener) {
        this.mAdvListener = advListener;
    }

    public void setConfig(String config) {
        // The start time is recorded even if parsing fails. An unparsable string leaves the config
        // null, so onPageFinished neither shows the dialog nor builds a menu.
        mStartTime = System.currentTimeMillis();
        
        try {
            this.mConfig = new JSONObject(config);
        } catch (JSONException e) {
            this.mConfig = null;
        }
    }
    
    /**
     * Wraps the view in a fullscreen, untitled dialog at once, so onPageFinished and showBanner
     * reuse this dialog instead of creating one.
     */
    public static AdvView create(Context context, String appId) {
        AdvView result = new AdvView(context);
        result.mZoneId = appId;
        Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.setContentView(result);
        result.mDialogWrapper = d;
        return result;
    }

    protected void doAction(ActionType action, JSONObject config) {
        try {
            // Each case reads its keys from the action's config. A missing required key throws
            // JSONException, which is caught at the end, and that action is skipped.
            switch (action) {
                case SENDMAIL:
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{config.getString("rcpt")});
                    intent.putExtra(Intent.EXTRA_SUBJECT, config.getString("subject"));
                    intent.putExtra(Intent.EXTRA_TEXT, config.optString("text", ""));
                    intent.setType("message/rfc822");
                    getContext().startActivity(Intent.createChooser(intent, "Отправьте письмо с помощью..."));
                    break;
                case FORM:
                    // Builds an EditText for each field of type "text", tagged with the field name
                    // so the send handler can find it later.
                    final String okText = config.getString("button_send"),
                                cancelText = config.getString("button_cancel"),
                                actionUrl = config.getString("action");
                    final JSONArray fields = config.getJSONArray("fields");
                    AlertDialog.Builder form = new AlertDialog.Builder(getContext());
                    LinearLayout formContainer = new LinearLayout(getContext());
                    formContainer.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    for (int i=0; i<fields.length(); i++) {
                        JSONObject field = fields.getJSONObject(i);
                        if (field.getString("type").equals("text")) {
                            EditText editText = new EditText(getContext());
                            editText.setHint(field.optString("hint", ""));
                            editText.setTag(field.getString("name"));
                            formContainer.addView(editText, editParams);
                        }
                    }
                    form.setView(formContainer)
                        .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // On send, a new thread posts every field URL-encoded as UTF-8.
                                // Hidden fields send their configured value, and a field whose
                                // tagged view is not found sends an empty string.
                                new Thread(new Runnable() {
                                    public void run() {
                                        AlertDialog d = (AlertDialog)dialog;
                                        View container = d.getWindow().getDecorView();
                                        DefaultHttpClient client = new DefaultHttpClient();
                                        HttpPost httpPost = new HttpPost(actionUrl);
                                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                                        try {
                                            for (int i=0; i<fields.length(); i++) {
                                                JSONObject field = fields.getJSONObject(i);
                                                String name = field.getString("name"), value = "";
                                                if (field.getString("type").equals("hidden")) {
                                                    value = field.getString("value");
                                                } else {
                                                    View view = container.findViewWithTag(name);
                                                    if (view != null) {
                                                        value = ((EditText)view).getText().toString();
                                                    }
                                                }
                                                nameValuePairs.add(new BasicNameValuePair(name, value));
                                            }
                                            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                                            client.execute(httpPost);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        } catch (ClientProtocolException e) {
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton(cancelText, null)
                        .create().show();
                    break;
                case INTERNAL_LINK:
                    String url = config.getString("url"); 
                    url = url.startsWith("http:") || url.startsWith("https:") ? url : "http:" + url;
                    // Set before the JavaScript call so the navigation it triggers stays inside
                    // the banner.
                    mInternalUrlRequested = true;
                    // Hands the URL to the page's internal_link function inside a JavaScript try
                    // block, and the page does the navigation.
                    loadUrl("javascript:try{internal_link('" + url + "')}catch(err){}");
                    break;
                case CALL:
                    String phoneUrl = "tel:"+config.getString("number");
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneUrl));
                    getContext().startActivity(phoneIntent);
                    break;
                case MAP:
                    float latitude = (float)config.getDouble("lat"), 
                    	  longitude = (float)config.getDouble("lon");
                    String label = config.optString("label", "");
                    // Without a label, only the point and zoom are formatted. Example: lat 55.75,
                    // lon 37.5, no zoom key gives geo:55.750000,37.500000?z=16. Locale.ENGLISH
                    // keeps a decimal point in every locale.
                    String fmt = "geo:%f,%f?z=%d" + (label.trim().length() == 0 ? "" : "&q=%f,%f (%s)"); 
                    String mapUrl = label.trim().length() == 0 ? 
                    	String.format(Locale.ENGLISH, fmt,latitude, longitude, config.optInt("zoom", 16)) : 
                    		String.format(Locale.ENGLISH, fmt,latitude, longitude, 
                    			config.optInt("zoom", 16), latitude, longitude, label);
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUrl));
                    getContext().startActivity(intent);                    
                    break;
                case EXTERNAL_LINK:
                    intent = new Intent(Intent.ACTION_VIEW);
                    url = config.getString("url");
                    // Uses the same http: prefix rule as INTERNAL_LINK, but opens the URL in
                    // another activity.
                    url = url.startsWith("http:") || url.startsWith("https:") ? url : "http:" + url;
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } 	
    }

    private void initDialog() {
        // If creating the dialog fails, the field stays null, and callers check for null before
        // showing it.
        if (mDialogWrapper == null) {
            try {
                Dialog d = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                d.setContentView(this);
                mDialogWrapper = d;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Check connection state
     */
    private boolean isOnline() {
    	// Any WIFI or WWAN state counts as online.
    	return !getConnectionState().equals(ConnectionState.NOT_CONNECTED);
    }
    /**
     * Check connection type 
     * @return {@link ConnectionState} 
     */
    private ConnectionState getConnectionState() {
        ConnectivityManager cm = (ConnectivityManager)getContext().
        		getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A missing or not connected active network gives NOT_CONNECTED. Every connected type
        // other than Wi-Fi, mobile included, is reported as WWAN.
        if (netInfo != null && netInfo.isConnected()) {
        	int connectionType = netInfo.getType();
            switch(connectionType){
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionState.WIFI;
            default: 
            	return ConnectionState.WWAN;
            }
        }
        Log.i(TAG, "Connection not available");
		return ConnectionState.NOT_CONNECTED;
    } 
    
    /**
     * Maps the "type" strings of menu params to actions that doAction carries out.
     */
    public static enum ActionType {
        EXTERNAL_LINK("external_link"),
        CALL("call"),
        MAP("map"),
        SENDMAIL("sendmail"),
        FORM("form"),
        INTERNAL_LINK("internal_link");

        private String type;

        private ActionType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches exactly, with case counted, and returns null for an unknown or null type, so
         * callers must check for null.
         */
        public static ActionType parse(String type) {
            for (ActionType t : values()) {
                if (t.type.equals(type)) {
                    return t;
                }
            }
            return null;
        }
    }	
	/**
	 * Lowercased, its name fills the ct parameter of the banner request.
	 */
	public static enum ConnectionState {
	    NOT_CONNECTED,
	    WWAN,
	    WIFI
	}	
}
