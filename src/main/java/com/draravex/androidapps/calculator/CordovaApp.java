/*
 * Hosts a Cordova web calculator in an activity, covers page loading with a full-screen splash
 * dialog, and reports usage to Google Analytics. onCreate registers a WebViewInterface under the
 * name "BaseOS" so page script can show or hide the splash and send events. The splash is shown
 * before the launch URL loads, and the page is expected to call onPageLoad when ready. Evaluations
 * counted by trackEvaluation accumulate in numEvaluations, which onStart resets and onStop reports
 * and then resets, under the activity's lock because JavaScript bridge calls run off the UI
 * thread.
 */
package com.draravex.androidapps.calculator;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity {

    private boolean isTrackingEnabled = true;
    private long numEvaluations = 0;
    Dialog progressDialog;
    Tracker appTracker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init creates appView, which must exist before its engine view is fetched below.
        super.init();

        WebViewInterface webViewInterface = new WebViewInterface();
        WebView view = (WebView) this.appView.getEngine().getView();
        // showLoading posts its own work to the UI thread, so the splash is queued before the page
        // starts loading.
        runOnUiThread(webViewInterface::showLoading);
        view.addJavascriptInterface(webViewInterface, "BaseOS");
        view.getSettings().setPluginState(WebSettings.PluginState.ON);
        Log.e("CALC", "inited");
        super.loadUrl(this.launchUrl);
        Log.e("CALC", "launched url");
        trackSource();
    }

    /**
     * Reports the launch source only when the activity was started with a data URI; for example, a
     * query of source=widget gives the label "widget", and a URI without that parameter gives "not
     * set".
     */
    private void trackSource() {
        if(!isTrackingEnabled) return;
        Uri uri = getIntent().getData();
        if(uri == null) return;
        String source = uri.getQueryParameter("source");
        if(source == null) source = "not set";
        getTracker().send(new HitBuilders.EventBuilder().setCategory("activity").setAction("launch_from_source").setLabel(source).build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(isTrackingEnabled) {
            synchronized (this) {
                numEvaluations = 0;
            }
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(isTrackingEnabled) {
            synchronized (this) {
                // Sends the count since the last start, so three evaluations send value 3; the
                // reset prevents the same evaluations being reported again at the next stop.
                getTracker().send(new HitBuilders.EventBuilder().setCategory("activity").setAction("stop").setLabel("num evaluations").setValue(numEvaluations).build());
                numEvaluations = 0;
            }
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    @Override
    public void onDestroy() {
        // The splash dialog is dismissed here so its window does not outlive the activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Synchronized so that calls from the bridge thread and the UI thread create only one tracker,
     * which every sender then shares.
     */
    private synchronized Tracker getTracker() {
        if(appTracker == null) {
            appTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return appTracker;
    }

    public class WebViewInterface {

        @JavascriptInterface
        public void onPageLoad() {
            Log.e("CALC", "on page load");
            hideLoading();
        }

        @JavascriptInterface
        public void showLoading() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CALC", "show loading");
                    // Any existing dialog is dismissed before it is replaced, so repeated calls
                    // leave one splash on screen.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    View v = getLayoutInflater().inflate(R.layout.splash_screen, null);
                    ImageView iv = v.findViewById(R.id.splashScreenImageView);
                    iv.setImageResource(R.drawable.screen);
                    progressDialog = new Dialog(CordovaApp.this, android.R.style.Theme_Translucent_NoTitleBar);
                    progressDialog.setContentView(v);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    // The dialog's current attributes are copied so that only width and height
                    // change; they are applied once the dialog is shown.
                    params.copyFrom(progressDialog.getWindow().getAttributes());
                    params.width = WindowManager.LayoutParams.FILL_PARENT;
                    params.height = WindowManager.LayoutParams.FILL_PARENT;
                    progressDialog.show();
                    progressDialog.getWindow().setAttributes(params);
                    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
                }
            });

        }

        @JavascriptInterface
        public void hideLoading() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("CALC", "hiding loading");
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Clearing the field lets onDestroy and later calls skip a dialog that is
                    // already dismissed.
                    progressDialog = null;
                }
            });
        }

        @JavascriptInterface
        public void trackEvaluation(String expression) {
            if(CordovaApp.this.isTrackingEnabled == false) return;
            // Uses the same lock as onStart and onStop, so no increment is lost between reporting
            // and reset.
            synchronized (CordovaApp.this) {
                numEvaluations++;
            }
            Log.i("CALC", "logging " + expression);
            getTracker().send(new HitBuilders.EventBuilder("Calculator", "evaluation").setLabel(expression).build());
        }

        @JavascriptInterface
        public void  trackEvent(String category, String action, String label, long value) {
            if (CordovaApp.this.isTrackingEnabled == false) return;
            getTracker().send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
        }
    }

}
