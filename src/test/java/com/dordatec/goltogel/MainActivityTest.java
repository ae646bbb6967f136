/*
 * Tests MainActivity's launch, its reload button while the backend is unreachable, navigation and
 * its history list, and where links are sent. It also covers back handling, pull-to-refresh and
 * the WebView top margin, ad blocking, and the unread badge with its blink and timed check. Page
 * loads are played by hand: finishPage calls the WebView client's onPageFinished with the last
 * loaded URL and then idles. The launch test shows that the splash stays after one finish and goes
 * after the second, so later tests call finishPage twice before checking the badge. All timing,
 * from the 5 s reload delay to the blink, is driven by idling the main looper.
 */
package com.dordatec.goltogel;

import static com.dordatec.goltogel.StandIn.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.dordatec.goltogel.modul.Initialize;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StandIn.serve();
    }

    // starts the app as Android does, from its launcher intent
    static MainActivity launch() {
        // Resolving the launcher intent from the package manager also proves MainActivity is the
        // launcher entry, checked on the next line.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dordatec.goltogel");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The 200 ms idle lets the config request complete and the WebView be told to load the
        // configured page.
        idle(200);
        return activity;
    }

    // plays the WebView: the page it was told to load has finished
    static void finishPage(MainActivity activity) {
        WebView webView = activity.myWebView;
        // Robolectric's WebView never finishes a page by itself, so the client's callback is
        // invoked directly with the last requested URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle(200);
    }

    static String lastUrl(MainActivity activity) {
        return shadowOf(activity.myWebView).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsConfigThenHidesSplashAndStartsService() {
        MainActivity activity = launch();
        // Backend replaces {server} in its config with its own address, so the first page loaded
        // equals StandIn.url.
        assertEquals(StandIn.url, lastUrl(activity));
        assertFalse(activity.myWebView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(activity.myWebView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The first finish keeps the splash, and the second hides it and stores "oke" under
        // "isFirst".
        finishPage(activity);
        assertEquals(View.VISIBLE, activity.logoView.getVisibility());
        finishPage(activity);
        assertEquals(View.GONE, activity.logoView.getVisibility());
        assertEquals("oke", Initialize.getStorage(activity, "isFirst"));
        // No notifications are stored in this test, so the badge reads "Info 0".
        assertEquals("Info 0", activity.notificationTxt.getText().toString());
    }

    @Test
    public void reloadButtonShowsWhileBackendIsDownAndLoadsConfig() throws Exception {
        int port = StandIn.freePort();
        // Nothing listens on this port, so the config request fails and no page is loaded.
        Initialize.ip_server = "http://127.0.0.1:" + port + "/";
        MainActivity activity = launch();
        assertNull(lastUrl(activity));
        assertEquals(View.GONE, activity.reloadButton.getVisibility());
        // The reload button is expected to appear only once 5 s of looper time have passed after
        // the failure.
        idle(5000);
        assertEquals(View.VISIBLE, activity.reloadButton.getVisibility());

        // Starting the backend on the same port makes ip_server reachable without changing it, so
        // the click fetches the config again and loads that address.
        StandIn.start(port);
        activity.reloadButton.performClick();
        idle(200);
        assertEquals(Initialize.ip_server, lastUrl(activity));
    }

    @Test
    public void navButtonsLoadConfigUrlsIntoHistory() {
        MainActivity activity = launch();
        activity.findViewById(R.id.paito_btn).performClick();
        activity.findViewById(R.id.prediksi_btn).performClick();
        activity.findViewById(R.id.livedraw_btn).performClick();
        assertEquals(StandIn.url + "livedraw.php", lastUrl(activity));
        // Each navigation button loads a page name appended to the server URL and adds it to
        // webHistory after the home page.
        assertEquals(Arrays.asList(StandIn.url, StandIn.url + "paito.php", StandIn.url + "prediksi.php", StandIn.url + "livedraw.php"),
                activity.webHistory);
        activity.findViewById(R.id.home_btn).performClick();
        // The home button resets the history to the home page alone.
        assertEquals(Arrays.asList(StandIn.url), activity.webHistory);
    }

    @Test
    public void linksGoToOutsideAppsOrIntoWebViewAndHistory() throws Exception {
        MainActivity activity = launch();
        WebView webView = activity.myWebView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String whatsapp = "https://api.whatsapp.com/send?phone=62811";
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.whatsapp";
        resolveInfo.activityInfo.name = "com.whatsapp.Main";
        // Registering an app for the browsable form of the WhatsApp URL lets the activity find
        // something that can open it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                Intent.parseUri(whatsapp, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), resolveInfo);

        // Returning true keeps the WebView from loading the link; an intent carrying that URL is
        // started instead, and the page stays at StandIn.url.
        assertTrue(client.shouldOverrideUrlLoading(webView, whatsapp));
        assertEquals(whatsapp, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(StandIn.url, lastUrl(activity));

        String tawk = "https://tawk.to/chat/intent";
        // A link no app resolves falls back to the WebView, which loads it and adds it to history.
        assertFalse(client.shouldOverrideUrlLoading(webView, tawk));
        assertEquals(tawk, lastUrl(activity));
        // Loading tawk again and then the pools page leaves history with tawk once and without the
        // pools page, although the pools page still becomes the last loaded URL.
        client.shouldOverrideUrlLoading(webView, tawk);
        String pools = "https://www.singaporepools.com.sg/";
        client.shouldOverrideUrlLoading(webView, pools);
        assertEquals(pools, lastUrl(activity));
        // An intent: URI naming this app's own component is consumed (true) but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;component=com.dordatec.goltogel/.NotificationActivity;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(StandIn.url, tawk), activity.webHistory);
    }

    @Test
    public void backStepsThroughHistoryThenAsksBeforeExit() {
        MainActivity activity = launch();
        activity.findViewById(R.id.paito_btn).performClick();
        // Back with history drops the last entry and reloads the one before it.
        activity.onBackPressed();
        assertEquals(StandIn.url, lastUrl(activity));
        assertEquals(Arrays.asList(StandIn.url), activity.webHistory);

        // With only the home page left, back shows an exit dialog, and its negative button keeps
        // the activity running.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(activity.isFinishing());

        // After this link, back shows the exit dialog without loading any other page, so
        // peraturan.php stays last and the positive button finishes the activity.
        shadowOf(activity.myWebView).getWebViewClient().shouldOverrideUrlLoading(activity.myWebView, StandIn.url + "peraturan.php");
        activity.onBackPressed();
        assertEquals(StandIn.url + "peraturan.php", lastUrl(activity));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsFromTopAndPageMarginFollowsBar() {
        MainActivity activity = launch();
        activity.myWebView.setScrollY(80);
        // dispatchOnScrollChanged is hidden API, so it is called by reflection to make the scroll
        // listener see the new scrollY.
        ReflectionHelpers.callInstanceMethod(activity.myWebView.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Refresh is enabled only at scrollY 0, so at 80 it is off.
        assertFalse(activity.swipeRefresh.isEnabled());
        activity.myWebView.setScrollY(0);
        ReflectionHelpers.callInstanceMethod(activity.myWebView.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(activity.swipeRefresh.isEnabled());
        activity.onRefresh();
        assertEquals(1, shadowOf(activity.myWebView).getReloadInvocations());

        finishPage(activity);
        finishPage(activity);
        WebViewClient client = shadowOf(activity.myWebView).getWebViewClient();
        // Pages other than index.php get a top margin equal to the notification bar's height,
        // while index.php gets -30dp converted to whole pixels.
        client.onPageFinished(activity.myWebView, StandIn.url + "paito.php");
        int top = ((ViewGroup.MarginLayoutParams) activity.myWebView.getLayoutParams()).topMargin;
        assertTrue(top > 0);
        assertEquals(activity.notificationView.getHeight(), top);
        client.onPageFinished(activity.myWebView, StandIn.url + "index.php");
        assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -30, activity.getResources().getDisplayMetrics()),
                ((ViewGroup.MarginLayoutParams) activity.myWebView.getLayoutParams()).topMargin);
        // A finished page also stops the refresh indicator.
        assertFalse(activity.swipeRefresh.isRefreshing());
    }

    @Test
    public void adRequestsGetAnEmptyResource() throws Exception {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(activity.myWebView).getWebViewClient();
        // An ad request is expected to get a non-null response with an empty stream (read() gives
        // -1).
        WebResourceResponse blocked = client.shouldInterceptRequest(activity.myWebView, "https://pagead2.googlesyndication.com/pagead/show_ads.js");
        assertNotNull(blocked);
        assertEquals(-1, blocked.getData().read());
        assertNotNull(client.shouldInterceptRequest(activity.myWebView, "https://doubleclick.net/ad"));
        assertNull(client.shouldInterceptRequest(activity.myWebView, StandIn.url + "index.php"));
        // doubleclick.net is blocked but notdoubleclick.net is not, so the test rules out a plain
        // suffix match.
        assertNull(client.shouldInterceptRequest(activity.myWebView, "https://notdoubleclick.net/"));
        assertNull(client.shouldInterceptRequest(activity.myWebView, "about:blank"));
    }

    @Test
    public void badgeCountsUnreadAndBlinksUntilAllRead() {
        MainActivity activity = launch();
        // Unread means status 0 without isShown true: ids 1, 2 and 4 have status 0, but 2 is
        // shown, which leaves 2.
        Initialize.setStorage(activity, "dataNotification",
                "[{\"id\":1,\"status\":0},{\"id\":2,\"status\":0,\"isShown\":true},{\"id\":3,\"status\":1},{\"id\":4,\"status\":0}]");
        finishPage(activity);
        finishPage(activity);
        assertEquals("Info 2", activity.notificationTxt.getText().toString());
        assertEquals(View.VISIBLE, activity.notificationView.getVisibility());
        // At 400 ms both message views are on the dark #983e02, and by 900 ms the first is back on
        // #dd6c21.
        idle(400);
        assertEquals(Color.parseColor("#983e02"), ((ColorDrawable) activity.messageView.getBackground()).getColor());
        assertEquals(Color.parseColor("#983e02"), ((ColorDrawable) activity.messageView2.getBackground()).getColor());
        idle(500);
        assertEquals(Color.parseColor("#dd6c21"), ((ColorDrawable) activity.messageView.getBackground()).getColor());

        Initialize.setStorage(activity, "dataNotification", "[{\"id\":1,\"status\":1}]");
        // The 5 s check recounts from storage, which now has nothing unread; the blink then stops
        // on #dd6c21.
        idle(5000);
        assertEquals("Info 0", activity.notificationTxt.getText().toString());
        idle(1000);
        assertEquals(Color.parseColor("#dd6c21"), ((ColorDrawable) activity.messageView.getBackground()).getColor());

        activity.messageView.performClick();
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeCheckRunsOnceEvery5sAndStopsAtDestroy() {
        // This activity is built without the launcher intent, unlike launch().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        MainActivity activity = controller.get();
        Initialize.setStorage(activity, "dataNotification", "[{\"id\":1,\"status\":0}]");
        finishPage(activity);
        finishPage(activity);
        // The watcher is added only after these finishes, so it counts only text set by the timed
        // check that follows.
        finishPage(activity);
        int[] checks = {0};
        activity.notificationTxt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                checks[0]++;
            }
        });
        // 5 s of looper time holds exactly one badge check.
        idle(5000);
        assertEquals(1, checks[0]);

        // After destroy, both the blink and the timed check are expected to stop: the color stays
        // fixed and the count stays at 1.
        controller.pause().stop().destroy();
        int color = ((ColorDrawable) activity.messageView.getBackground()).getColor();
        idle(500);
        assertEquals(color, ((ColorDrawable) activity.messageView.getBackground()).getColor());
        idle(5000);
        assertEquals(1, checks[0]);
    }
}
