/*
 * Shows a WebView whose URLs and routing lists come from a server response. requestData posts to
 * loadDataURL through Ajax, and a result of 1 passes the first JSON object to setData, which
 * stores the URLs and lists and then calls loadWebsite. loadWebsite installs the chrome and view
 * clients and loads webViewURL. Link taps, the bottom buttons and back presses go through loadURL,
 * which keeps the webHistory stack that onBackPressed pops. onPageFinished sets the top margin,
 * hides the splash and starts checkNotif, which recounts unread stored notifications every five
 * seconds and drives the blinking message views.
 */
package com.dordatec.goltogel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dordatec.goltogel.modul.AdBlocker;
import com.dordatec.goltogel.modul.Initialize;
import com.dordatec.goltogel.modul.progressbar.ProgressBarDot;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{

    String TAG = "MainActivity";
    WebView myWebView;
    LinearLayout notificationView;
    RelativeLayout logoView;
    ProgressBarDot progress;
    ProgressBar progressBar,progress2;
    View messageView;
    View messageView2;
    View reloadButton;
    SwipeRefreshLayout swipeRefresh;
    TextView notificationTxt;
    View notificationCancel;
    Ajax ajax;
    final String DESKTOP_USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2049.0 Safari/537.36";
    final String MOBILE_USER_AGENT2 = "Mozilla/5.0 (Linux; U; Android 4.4; en-us; Nexus 4 Build/JOP24G) " +
            "AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";
    final String MOBILE_USER_AGENT = "Mozilla/5.0 (Linux; <Android Version>; <Build Tag etc.>) " +
            "AppleWebKit/<WebKit Rev> (KHTML, like Gecko) Chrome/<Chrome Rev> Mobile Safari/<WebKit Rev>";
    /**
     * Holds the WebView's default agent string, captured in onCreate before it is replaced.
     */
    String OLD_USER_AGENT = "";
    /**
     * Stack of visited URLs whose last entry is the current page; loadURL skips an immediate
     * repeat and any URL listed in noHistory.
     */
    ArrayList<String> webHistory = new ArrayList<>();

    // variable config
    String loadDataURL = Initialize.ip_server+"getData.php";
    String webViewURL = Initialize.webViewURL;
    String homeURL,paitoURL,prediksiURL;
    String livedrawURL = Initialize.webViewURL;
    /**
     * Stays true until storage holds a non-empty "isFirst" value; while true, the first finished
     * page triggers a second loadWebsite pass.
     */
    boolean isFirst = true;

    /**
     * Substrings that make shouldOverrideUrlLoading hand a URL to an external activity instead of
     * the WebView.
     */
    ArrayList<String> openIntent = new ArrayList<>();
    ArrayList<String> noHistory = new ArrayList<>();
    /**
     * Exact URLs for which onPageFinished uses a -30dp top margin instead of the notification bar
     * height.
     */
    ArrayList<String> marginTopNegativeList = new ArrayList<>();

    /**
     * Set while a blink loop is scheduled, so checkNotif never starts a second one; clearing it
     * makes animateHead stop rescheduling.
     */
    boolean showAnimate = false;

    // animate of message
    Runnable animateRunnable;
    Handler animateHandler;
    /**
     * Current blink colour, toggled by animateHead between the base orange and a darker shade.
     */
    String oldColor = "#dd6c21";
    /**
     * Created with the activity on the main thread, so its five-second notification checks run on
     * the UI thread.
     */
    Handler notifHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progress = findViewById(R.id.progress);
        progressBar = findViewById(R.id.progressBar);
        progress2 = findViewById(R.id.progress2);
        logoView = findViewById(R.id.logoView);
        notificationView = findViewById(R.id.notificationView);
        messageView = findViewById(R.id.messageView);
        messageView2 = findViewById(R.id.messageView2);
        notificationTxt = findViewById(R.id.notificationTxt);
        notificationCancel = findViewById(R.id.notificationCancel);

        reloadButton = findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second request cannot start while this one runs; requestData's
                // five-second timer enables it again if the splash is still showing.
                reloadButton.setEnabled(false);
                ((TextView)reloadButton.findViewById(R.id.reloadButtonText)).setText("Refreshing...");
                requestData();
            }
        });

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(),InfoActivity.class);
                startActivity(intent);
            }
        });
        myWebView = findViewById(R.id.webview);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setAllowContentAccess(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        myWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        myWebView.setVerticalScrollBarEnabled(false);
        myWebView.setHorizontalScrollBarEnabled(false);
        myWebView.setScrollbarFadingEnabled(true);

        // Read before the override below, so it keeps the platform default.
        OLD_USER_AGENT = myWebView.getSettings().getUserAgentString();
        myWebView.getSettings().setUserAgentString(DESKTOP_USER_AGENT);
        // The later call wins, so MOBILE_USER_AGENT is the agent in effect.
        myWebView.getSettings().setUserAgentString(MOBILE_USER_AGENT);

        // Any stored value means an earlier launch got past the first finished page, which skips
        // the double load in onPageFinished.
        if(!Initialize.getStorage(getBaseContext(),"isFirst").equals("")) isFirst = false;

        myWebView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Pull-to-refresh works only at the very top of the page, so a downward swipe
                // mid-page scrolls the page instead of reloading it.
                if(myWebView.getScrollY() == 0){
                    swipeRefresh.setEnabled(true);
                }else{
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Nothing is loaded into the WebView until this request answers with result 1 and setData
        // calls loadWebsite.
        requestData();

        // Started only if not already running, so relaunching the activity does not start it
        // twice.
        if(!Initialize.isMyServiceRunning(getBaseContext(),MyService.class)){
            startService(new Intent(getBaseContext(),MyService.class));
        }

        findViewById(R.id.home_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing history makes home the only entry, so a back press from home opens the
                // exit dialog.
                webHistory = new ArrayList<>();
                loadURL(myWebView,homeURL,true);
            }
        });
        findViewById(R.id.paito_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadURL(myWebView,paitoURL,true);
            }
        });
        findViewById(R.id.prediksi_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadURL(myWebView,prediksiURL,true);
            }
        });
        findViewById(R.id.livedraw_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadURL(myWebView,livedrawURL,true);
            }
        });



    }

    void loadWebsite(){
        myWebView.setWebChromeClient(new WebChromeClient() {

            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // Progress for the server's base URL is ignored; for other pages the bar and
            // percentage are shown, for example 40 shows "40%", and the bar hides again at 100.
            public void onProgressChanged(WebView view, int progress) {
                Log.d(TAG,"URL: "+view.getUrl());
                if(view.getUrl().equals(Initialize.ip_server)){

                }else{
                    if(progress < 100 && progress2.getVisibility() == ProgressBar.GONE){
                        progress2.setVisibility(ProgressBar.VISIBLE);
                    }
                    ((TextView)findViewById(R.id.progressTxt)).setText(String.valueOf(progress)+"%");
                    progress2.setProgress(progress);
                    if(progress == 100){
                        progress2.setVisibility(ProgressBar.GONE);
                    }
                }
            }
        });
        myWebView.setWebViewClient(new WebViewClient() {
            // Caches the AdBlocker verdict per URL for this client; each loadWebsite call creates
            // a new client and so an empty cache.
            private Map<String, Boolean> loadedUrls = new HashMap<>();

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                boolean isOverride = false;

                // A substring match on any entry is enough; URLs containing "tawk.to" are never
                // sent out this way.
                for(int x = 0; x < openIntent.size(); x++){
                    if(url.contains(openIntent.get(x)) && (!url.contains("tawk.to")) ){
                        isOverride = true;
                    }
                }

                if (isOverride) {
                    try {
                        Log.d(TAG,url);
                        // Clearing component and selector and adding BROWSABLE makes Android
                        // resolve the intent by action and data alone. It returns true even when
                        // no activity resolves, so the WebView does not load the URL.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                        return true;
                    }
                    catch (URISyntaxException e) {
                        // A malformed intent URI falls through to return false, leaving the URL to
                        // the WebView.
                        Log.e(TAG, e.getMessage());

                    }
                } else {
                    // Do not override; let WebView load the URL
                    loadURL(view,url,true);
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // By default the page starts just below the notification bar; a listed URL gets
                // -30dp instead, for example -60 px at density 2.0, which pulls the page up.
                int h = notificationView.getHeight();
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) myWebView.getLayoutParams();
                for(int x = 0; x < marginTopNegativeList.size(); x++){
                    if(url.equals(marginTopNegativeList.get(x))){
                        h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -30, getBaseContext().getResources().getDisplayMetrics());
                        break;
                    }
                }
                Log.d(TAG,url+" --- "+String.valueOf(h));
                mlp.setMargins(0, h, 0, 0);
                myWebView.setLayoutParams(mlp);

                // Stops the spinner started by a pull-to-refresh.
                swipeRefresh.setRefreshing(false);

                // On a first launch the first finished page only clears the flag and reloads the
                // site. The next finish stores the flag, starts notification polling and removes
                // the splash.
                if(isFirst){
                    isFirst = false;
                    loadWebsite();
                }else{
                    Initialize.setStorage(getBaseContext(),"isFirst","oke");
                    checkNotif();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            logoView.setVisibility(View.GONE);
                        }
                    });
                }

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                boolean ad;
                // The first request for a URL asks AdBlocker and later ones reuse the answer; ads
                // get an empty response, others load normally.
                if (!loadedUrls.containsKey(url)) {
                    ad = AdBlocker.isAd(url);
                    loadedUrls.put(url, ad);
                } else {
                    ad = loadedUrls.get(url);
                }
                return ad ? AdBlocker.createEmptyResource() : super.shouldInterceptRequest(view, url);
            }
        });

        // Loads webViewURL after 100 ms with addHist false, so the full-screen progress bar stays
        // hidden, but the URL still enters history.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadURL(myWebView,webViewURL,false);
            }
        },100);
    }

    /**
     * addHist only controls the progress bar. For example, with history [A, B], loading B adds
     * nothing, and loading a noHistory URL C leaves [A, B], so back from C pops B and shows A.
     */
    void loadURL(WebView webView,String url,boolean addHist){
        if(addHist)progressBar.setVisibility(ProgressBar.VISIBLE);
        boolean canAddHistory = true;

        if(webHistory.size() > 0){
            canAddHistory = !webHistory.get(webHistory.size()-1).equals(url);
        }
        if(noHistory.contains(url)){
            canAddHistory = false;
        }

        if(canAddHistory){
            webHistory.add(url);
        }
        Log.d(TAG,"History: "+webHistory.toString());

        webView.loadUrl(url);
    }

    @Override
    public void onRefresh() {
        // Reloads in place without touching history; onPageFinished ends the refresh spinner.
        myWebView.reload();
    }


    /**
     * Builds a response with the same keys as the server's from a built-in JSON string and passes
     * it to setData, with no network call.
     */
    void requestData2(){
        try {
            JSONObject object = new JSONObject("{\"result\":1,\"getDataURL\":\"http:\\/\\/data.example\\/getData.php\",\"webViewURL\":\"http:\\/\\/203.0.113.10\\/\",\"msg\":\"\",\"intent\":[\"api.whatsapp\",\"bbmi:\\/\\/\",\"line.me\",\"intent\",\"market:\\/\\/\",\"play.google.com\",\"youtu.be\",\"v2.zopim.com\"],\"noHistory\":[\"https:\\/\\/www.singaporepools.com.sg\\/\",\"https:\\/\\/www.singaporepools.com.sg\\/landing\\/en\\/Pages\\/index.html\"],\"marginTopNegativeList\":[\"http:\\/\\/203.0.113.10\\/\",\"http:\\/\\/203.0.113.10\\/index.php\",\"http:\\/\\/203.0.113.10\\/cekindex.php\"],\"marginTopNegative\":10,\"homeURL\":\"http:\\/\\/203.0.113.10\\/\",\"paitoURL\":\"https:\\/\\/www.google.com\\/\",\"prediksiURL\":\"https:\\/\\/www.google.com\\/\",\"livedrawURL\":\"https:\\/\\/www.google.com\\/\"}");
            setData(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the server for configuration. If no page has finished within five seconds, so the
     * splash logo still shows, the reload button appears and is re-enabled.
     */
    void requestData(){
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(logoView.getVisibility() != View.GONE){
                        reloadButton.setEnabled(true);
                        ((TextView)reloadButton.findViewById(R.id.reloadButtonText)).setText("Refresh");
                        reloadButton.setVisibility(View.VISIBLE);
                    }
                }
            },5000);

            String URL = loadDataURL;
            JSONArray params = new JSONArray();
            JSONObject param = new JSONObject();
            param.put("callback","draw");
            params.put(param);
            Ajax.TaskListener taskListener = new Ajax.TaskListener() {
                @Override
                public void onFinished(JSONArray result) {
                    try {
                        Log.d(TAG,result.toString());
                        // Only the first element of the result array is read. Any result other
                        // than 1 changes nothing and leaves the splash up until the reload button
                        // appears.
                        int isSuccess = result.getJSONObject(0).getInt("result");
                        String msg = result.getJSONObject(0).getString("msg");

                        if(isSuccess == 1){
                            setData(result.getJSONObject(0));
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                        // A malformed response cancels the task.
                        ajax.cancel(true);
                    }
                }
            };
            ajax = new Ajax(URL,"POST",params,taskListener);
            ajax.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any missing key throws and is caught, which skips loadWebsite and may leave only some fields
     * replaced. loadWebsite runs last, so the new clients see the new lists.
     */
    void setData(JSONObject res){
        try {
            loadDataURL = res.getString("getDataURL");
            webViewURL = res.getString("webViewURL");
            homeURL = res.getString("homeURL");
            paitoURL = res.getString("paitoURL");
            prediksiURL = res.getString("prediksiURL");
            livedrawURL = res.getString("livedrawURL");

            // New lists replace the old ones rather than adding to them, so entries from an
            // earlier response do not remain.
            openIntent = new ArrayList<>();
            for(int x = 0; x < res.getJSONArray("intent").length(); x++){
                String rs = res.getJSONArray("intent").getString(x);
                openIntent.add(rs);
            }

            noHistory = new ArrayList<>();
            for(int x = 0; x < res.getJSONArray("noHistory").length(); x++){
                String rs = res.getJSONArray("noHistory").getString(x);
                noHistory.add(rs);
            }

            marginTopNegativeList = new ArrayList<>();
            for(int x = 0; x < res.getJSONArray("marginTopNegativeList").length(); x++){
                String rs = res.getJSONArray("marginTopNegativeList").getString(x);
                marginTopNegativeList.add(rs);
            }
            loadWebsite();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // With history [home, X], back removes X and reloads home; loadURL does not add home again
        // because it is already last. A two-entry history whose second URL contains
        // "peraturan.php" goes to the exit dialog instead.
        if(webHistory.size() > 1){
            if(webHistory.size() == 2 && webHistory.get(1).contains("peraturan.php")){
                exitDialog();
            }else{
                webHistory.remove(webHistory.size()-1); // me-remove url saat ini dari history
                loadURL(myWebView,webHistory.get(webHistory.size()-1),true); // load prev url
            }
        }else{
            exitDialog();
        }
    }

    /**
     * Exit finishes the activity; Cancel only closes the dialog.
     */
    void exitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Apakah anda ingin keluar dari aplikasi. Tekan 'Exit' untuk keluar.");
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    } // membuat dialog exit

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending notification check so the polling loop ends with the activity; the
        // service is then started again.
        notifHandler.removeCallbacksAndMessages(null);
        showAnimate = false;
        startService(new Intent(getBaseContext(),MyService.class));
    }

    private class JsInterface {
        /**
         * Marked so page scripts can call it once the class is added to a WebView as a JavaScript
         * interface; the body takes no action.
         */
        @JavascriptInterface
        public void receiveString(String res) {

        }
    }

    /**
     * Counts messages with status 0 whose isShown is absent or false. For example, [{status:0},
     * {status:0,isShown:true}, {status:1}] gives "Info 1".
     */
    public void checkNotif(){
        int unread = 0;
        try {
            if(!Initialize.getStorage(getBaseContext(),"dataNotification").equals("")){
                JSONArray messages = new JSONArray(Initialize.getStorage(getBaseContext(),"dataNotification"));
                for(int i = 0; i < messages.length(); i++){
                    JSONObject msg = messages.getJSONObject(i);
                    if(msg.getInt("status") == 0 && (!msg.has("isShown") || !msg.getBoolean("isShown"))){
                        unread++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // Runs even when parsing fails, showing the count reached so far and still scheduling
            // the next check.
            notificationTxt.setText("Info "+String.valueOf(unread));

            notificationView.setVisibility(View.VISIBLE);

            if(unread > 0){
                // animate message view color
                if(!showAnimate){
                    showAnimate = true;
                    animateRunnable = new Runnable() {
                        @Override
                        public void run() {
                            animateHead();
                        }
                    };
                    animateHandler = new Handler();
                    animateHandler.postDelayed(animateRunnable,500);
                }
            }else{
                showAnimate = false;
                if(animateHandler != null){
                    if(animateRunnable != null){
                        animateHandler.removeCallbacks(animateRunnable);
                    }
                }
                // With nothing unread the blink stops and both views go back to the base colour.
                messageView.setBackgroundColor(Color.parseColor("#dd6c21"));
                messageView2.setBackgroundColor(Color.parseColor("#dd6c21"));
            }

            // Clearing first keeps one pending check even when checkNotif is called again from
            // another finished page.
            notifHandler.removeCallbacksAndMessages(null);
            notifHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkNotif();
                }
            },5000);
        }

    }

    /**
     * Swaps the colour and reposts itself every 500 ms, one full blink per second, until
     * showAnimate is false.
     */
    void animateHead(){
        if(!showAnimate)return;

        if(oldColor.equals("#dd6c21")){
            oldColor = "#983e02";
        }else{
            oldColor = "#dd6c21";
        }
        messageView.setBackgroundColor(Color.parseColor(oldColor));
        messageView2.setBackgroundColor(Color.parseColor(oldColor));
        animateHandler.postDelayed(animateRunnable,500);
    }

    /**
     * Only calls the superclass; the orientation switch takes no action for any value.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        switch(config.orientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                break;
            default:
                break;
        }
    }
}
