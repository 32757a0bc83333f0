/*
 * Robolectric tests for CordovaApp that drive the activity's lifecycle and call the JavaScript
 * bridge directly, the way the page would. launch builds the activity from an intent with an
 * optional data URI and puts a mock Tracker in place before setup. page fetches the bridge object
 * registered on the web view, and hits flattens every map sent to the mock tracker into
 * category/action/label[/value] strings, so a test can compare whole lists. The splash checks read
 * Robolectric's record of shown dialogs.
 */
package com.draravex.androidapps.calculator;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CordovaAppTest {

    /** Launches the app as Robolectric does, with a mock tracker in place before onCreate. */
    private static ActivityController<CordovaApp> launch(String uri) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) intent.setData(Uri.parse(uri));
        ActivityController<CordovaApp> controller = Robolectric.buildActivity(CordovaApp.class, intent);
        // The mock has to be set between buildActivity and setup, because setup runs the lifecycle
        // through resume. Launch events sent in that run would miss a tracker assigned afterwards.
        controller.get().appTracker = mock(Tracker.class);
        return controller.setup();
    }

    private static ShadowWebView webView(CordovaApp app) {
        // Cordova gives its web view the id 100.
        return shadowOf((WebView) app.findViewById(100));
    }

    /** The object the page reaches as BaseOS. */
    private static CordovaApp.WebViewInterface page(CordovaApp app) {
        return (CordovaApp.WebViewInterface) webView(app).getJavascriptInterface("BaseOS");
    }

    /** Every event sent, as category/action/label[/value]. */
    @SuppressWarnings("unchecked")
    private static List<String> hits(CordovaApp app) {
        ArgumentCaptor<Map<String, String>> sent = ArgumentCaptor.forClass(Map.class);
        // atLeast(0) lets verify pass when nothing was sent, so the captor gives an empty list
        // instead of failing the test. For example, launch(null) yields [].
        verify(app.appTracker, atLeast(0)).send(sent.capture());
        List<String> hits = new ArrayList<>();
        for (Map<String, String> hit : sent.getAllValues()) {
            // &ec, &ea, &el and &ev are the Google Analytics event category, action, label and
            // value keys. A missing value adds no trailing slash, so trackEvent("Settings",
            // "theme", "dark", 3) becomes "Settings/theme/dark/3".
            String value = hit.get("&ev");
            hits.add(hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") + (value == null ? "" : "/" + value));
        }
        return hits;
    }

    private static long showingDialogs() {
        // getShownDialogs keeps every dialog ever shown, so only those still showing are counted.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    @Test
    public void launchShowsTheSplashAndLoadsTheCalculatorPage() {
        CordovaApp app = launch(null).get();

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        ImageView image = splash.findViewById(R.id.splashScreenImageView);
        assertEquals(R.drawable.screen, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals("file:///android_asset/www/index.html", webView(app).getLastLoadedUrl());
    }

    @Test
    public void pageLoadHidesTheSplashAndASecondHideDoesNoHarm() {
        CordovaApp app = launch(null).get();

        page(app).onPageLoad();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        page(app).hideLoading();
        // Calling hideLoading when the splash is already hidden must not throw and must leave no
        // dialog showing.
        assertEquals(0, showingDialogs());
    }

    @Test
    public void showLoadingShowsTheSplashAgainWithoutStacking() {
        CordovaApp app = launch(null).get();
        Dialog first = ShadowDialog.getLatestDialog();

        page(app).showLoading();

        // After showLoading the launch splash must be hidden and a newer one showing, so exactly
        // one dialog is visible rather than two stacked.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, showingDialogs());
    }

    @Test
    public void evaluationIsSentWithItsExpression() {
        CordovaApp app = launch(null).get();

        page(app).trackEvaluation("2*(3+4)");

        assertEquals(List.of("Calculator/evaluation/2*(3+4)"), hits(app));
    }

    @Test
    public void customEventIsSent() {
        CordovaApp app = launch(null).get();

        page(app).trackEvent("Settings", "theme", "dark", 3);

        assertEquals(List.of("Settings/theme/dark/3"), hits(app));
    }

    @Test
    public void launchFromUriSendsItsSource() {
        assertEquals(List.of("activity/launch_from_source/mail"), hits(launch("calc://open?source=mail").get()));
    }

    @Test
    public void launchSourceIsNotSetWithoutTheParameterAndNotSentWithoutAUri() {
        // A URI without a source parameter still sends a launch event, labelled "not set". An
        // intent with no URI sends no launch event at all.
        assertEquals(List.of("activity/launch_from_source/not set"), hits(launch("calc://open").get()));
        assertEquals(List.of(), hits(launch(null).get()));
    }

    @Test
    public void stopSendsTheEvaluationsSinceStartAndTheNextSpanStartsFromZero() {
        ActivityController<CordovaApp> controller = launch(null);
        CordovaApp app = controller.get();
        page(app).trackEvaluation("1+2");
        page(app).trackEvaluation("3*4");

        controller.pause().stop();
        controller.restart().resume().pause().stop();

        List<String> hits = hits(app);
        // The first two hits are the evaluations. The first stop reports 2 for "1+2" and "3*4",
        // and the span after restart tracks none, so its stop reports 0.
        assertEquals(List.of("activity/stop/num evaluations/2", "activity/stop/num evaluations/0"),
                hits.subList(2, hits.size()));
    }
}
