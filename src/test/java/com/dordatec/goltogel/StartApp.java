package com.dordatec.goltogel;

import static com.dordatec.goltogel.StandIn.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dordatec.goltogel.modul.Initialize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The app's start (README): Robolectric plays Android. Starts the backend stand-in at Initialize.ip_server, launches
// MainActivity from the launcher intent, runs the service it starts, reports the page the WebView was told to load
// as finished until the splash is gone, and prints what the screen then shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // ip_server must name its port, since Uri.getPort gives -1 when the URL has none.
        StandIn.start(Uri.parse(Initialize.ip_server).getPort());
        MainActivity activity = MainActivityTest.launch();
        Intent service = shadowOf(activity).getNextStartedService();
        // Robolectric records a started service but does not run it, so the service is created and
        // started here.
        if (service != null) Robolectric.buildService(MyService.class, service).create().startCommand(0, 1);
        WebView webView = activity.myWebView;
        // At most 50 rounds of 200 ms (10 s), each reporting the last requested page as finished,
        // until the splash is gone.
        for (int x = 0; x < 50 && activity.logoView.getVisibility() != View.GONE; x++) {
            idle(200);
            String url = shadowOf(webView).getLastLoadedUrl();
            if (url != null) {
                System.out.println("Halaman selesai dimuat: " + url);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            }
        }
        // One more second lets pending looper work settle before printing.
        idle(1000);
        System.out.println("URL WebView : " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Splash      : " + (activity.logoView.getVisibility() == View.GONE ? "hilang" : "masih tampil"));
        System.out.println("Badge       : " + activity.notificationTxt.getText());
    }
}
