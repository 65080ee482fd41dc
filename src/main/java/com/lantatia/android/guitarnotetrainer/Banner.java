/*
 * Checks on a background thread whether the banner address answers an HTTP GET with status 200. If
 * so, it posts to the Handler's thread to show a non-cancelable dialog whose WebView loads that
 * address plus a market query. The close button is made visible only when a countdown finishes.
 * The constructor must run on a thread with a Looper, normally the UI thread, because the Handler
 * binds to the thread that creates it.
 */
package com.lantatia.android.guitarnotetrainer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Banner {

    /**
     * Written by the worker thread before it posts the Runnable that reads it.
     */
    private       boolean foundBanner = false;


    public Banner(final Activity activity) {

        final Handler handler = new Handler();

        Thread mThread = new Thread() {

            @Override
            public void run() {

                // The network check runs off the main thread, where Android rejects network calls.
                foundBanner = dlgBanner(activity);

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (foundBanner) {

                            final Dialog dlg = new Dialog(activity);
                            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dlg.setContentView(R.layout.dlg_banner);

                            WebView webView = (WebView)dlg.findViewById(R.id.webBanner);

                            final WebSettings webSettings = webView.getSettings();
                            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

                            // Clearing the cache makes each showing fetch the page again.
                            webView.clearCache(true);

                            // The URL is the webBanner string with "market=" and marketParams
                            // appended directly, so webBanner must end where a query parameter can
                            // follow.
                            webView
                              .loadUrl(activity.getString(
                                       R.string.webBanner) +
                                       "market=" +
                                       activity.getString(
                                       R.string.marketParams));

                            webView.setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    boolean result = false;

                                    // Consuming move events blocks scrolling of the page, while
                                    // other touches such as taps still reach it.
                                    if (event.getAction()==MotionEvent.ACTION_MOVE) {

                                        result = true;

                                    }

                                    return result;

                                }

                            });

                            webView.setVerticalScrollBarEnabled(false);
                            webView.setHorizontalScrollBarEnabled(false);

                            // Because the dialog is not cancelable, the back press does not close
                            // it; only the close button does.
                            dlg.setCancelable(false);
                            dlg.show();

                            final ImageButton btnClose = (ImageButton)dlg.findViewById(R.id.btnClose);

                            btnClose.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {

                                    dlg.cancel();

                                }

                            });

                            // The timer runs 5000 ms with 4000 ms ticks, and onTick does nothing.
                            // Its only effect is showing the close button after about five
                            // seconds.
                            CountDownTimer timer = new CountDownTimer(5000,4000) {

                                public void onTick(long millisUntilFinished) {}

                                public void onFinish() {

                                    btnClose.setVisibility(View.VISIBLE);

                                }

                            }.start();

                        }

                    }

                });

            }

        };

        mThread.start();

    }


    private boolean dlgBanner(final Activity activity) {

        boolean foundBanner= Define.OFF;

        String connectivity= Context.CONNECTIVITY_SERVICE;

        ConnectivityManager cm     =(ConnectivityManager)activity.getSystemService(connectivity);
        // If there is no active network, or the network is not connected, the request is skipped
        // and the method returns false.
        NetworkInfo aNetworkInfo   = cm.getActiveNetworkInfo();
        if (aNetworkInfo != null) {

            boolean isConnected = aNetworkInfo.isConnected();

            if (isConnected) {

                URL url         = null;
                boolean validUrl= true;

                try
                {
                    url = new URL(activity.getString(R.string.webBanner));
                }
                catch (MalformedURLException e)
                {
                    validUrl = Define.OFF;
                }

                if(validUrl) {

                    try {

                        // setFollowRedirects is static, so this turns off redirect following for
                        // every later HttpURLConnection in the process. A redirect response here
                        // therefore counts as no banner.
                        HttpURLConnection.setFollowRedirects(Define.OFF);

                        HttpURLConnection con=
                            (HttpURLConnection) url.openConnection();

                        con.setRequestMethod("GET");
                        con.connect();

                        // Only status 200 counts as found; any IOException leaves the result
                        // false.
                        if (con.getResponseCode() == 200) {

                            foundBanner = true;

                        }

                        con.disconnect();

                    }
                    catch (IOException e) {
                    }

                }

            }

        }

        return foundBanner;

    }

}
