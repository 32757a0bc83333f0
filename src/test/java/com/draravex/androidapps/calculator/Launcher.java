package com.draravex.androidapps.calculator;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric: {@code Launcher [launch URI] [expression ...]}. Robolectric's web
 * view runs no JavaScript, so this makes the page's calls to BaseOS itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // Robolectric loads this class again in its own class loader: the arguments go through a
        // system property.
        System.setProperty("calculator.args", String.join("\n", args));
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        ShadowLog.setLoggable("GAv4", Log.DEBUG);
        String[] args = System.getProperty("calculator.args").split("\n");
        int first = 0;
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (args[0].contains(":")) {
            intent.setData(Uri.parse(args[0]));
            first = 1;
        }
        ActivityController<CordovaApp> controller = Robolectric.buildActivity(CordovaApp.class, intent).setup();
        CordovaApp app = controller.get();
        // Cordova gives its web view the id 100.
        ShadowWebView webView = shadowOf((WebView) app.findViewById(100));
        System.out.println("Loaded URL: " + webView.getLastLoadedUrl());
        CordovaApp.WebViewInterface page = (CordovaApp.WebViewInterface) webView.getJavascriptInterface("BaseOS");
        for (int i = first; i < args.length; i++) {
            if (!args[i].isEmpty()) page.trackEvaluation(args[i]);
        }
        page.onPageLoad();
        controller.pause().stop();
        // Google Analytics logs its hits from its own worker thread: wait for the stop event.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GAv4").stream().noneMatch(log -> log.msg.contains("ea=stop")); i++) {
            Thread.sleep(100);
        }
    }
}
