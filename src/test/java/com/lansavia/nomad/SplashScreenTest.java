/*
 * Checks the splash dialog that the main activity shows at start: its two logos sized from the
 * smaller side of the screen, the attribution views, the status bar color, the timed close, and
 * the page's hide and show calls. setUp starts the activity but keeps what start recorded, so the
 * first test can check it.
 */
package com.lansavia.nomad;

import static com.lansavia.nomad.NomadHost.activity;
import static com.lansavia.nomad.NomadHost.event;
import static com.lansavia.nomad.NomadHost.exec;
import static com.lansavia.nomad.NomadHost.intent;
import static com.lansavia.nomad.NomadHost.start;
import static com.lansavia.nomad.NomadHost.take;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.PictureDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.lansavia.nomad.plugins.SplashScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NomadHost.DeviceWebView.class, NomadHost.DeviceFileChooserParams.class })
public class SplashScreenTest {

    @Before
    public void setUp() {
        NomadHost.device();
        start(intent("MAIN", null, null));
    }

    // Both images follow the smaller screen side: on 1080 by 1920 the logo is (int)(1080 × 0.2) =
    // 216 high and 432 wide. The attribution's width is the layout fraction of 1080, and its
    // height a fifth of that width. The dialog is still up after a wait of 2 and closes only after
    // a further 1.
    @Test
    public void theSplashShowsBothLogosSizedToTheScreenAndHidesAfterTheDelay() throws Exception {
        assertEquals("[webview https://localhost/index.html, dialog Dialog ]", take().toString());
        assertTrue(SplashScreen.splashDialog.isShowing());
        View splash = SplashScreen.splashDialog.findViewById(AppResources.id.splashScreenLogo).getRootView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        PictureDrawable logo = (PictureDrawable) ((ImageView) splash.findViewById(AppResources.id.splashScreenLogo)).getDrawable();
        assertEquals((int) (minSize * 0.2f), logo.getIntrinsicHeight());
        assertEquals((int) (minSize * 0.2f) * 2, logo.getIntrinsicWidth());
        ImageView attribution = splash.findViewById(AppResources.id.attributionImage);
        PictureDrawable poweredBy = (PictureDrawable) attribution.getDrawable();
        int width = (int) (minSize * activity.getResources().getFraction(AppResources.fraction.attributeLayoutRelativeWidth, 1, 1));
        assertEquals(width, poweredBy.getIntrinsicWidth());
        assertEquals((int) (width * 0.2f), poweredBy.getIntrinsicHeight());
        assertEquals(View.VISIBLE, attribution.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(AppResources.id.attributionTextView).getVisibility());
        assertEquals(0xFFFFFFFF, SplashScreen.splashDialog.getWindow().getStatusBarColor());

        event("wait", "2");
        assertTrue(SplashScreen.splashDialog.isShowing());
        event("wait", "1");
        assertEquals("[dialog Dialog closed]", take().toString());
    }

    // take() first drops the start lines; in the expected list each result comes before its dialog
    // change, so hide and show answer OK before the dialog closes or reappears.
    @Test
    public void thePageHidesAndShowsTheSplash() throws Exception {
        take();
        exec("SplashScreen", "hide", "[]");
        assertFalse(SplashScreen.splashDialog.isShowing());
        exec("SplashScreen", "show", "[]");
        assertTrue(SplashScreen.splashDialog.isShowing());
        assertEquals("[result SplashScreen1 OK OK, dialog Dialog closed, result SplashScreen2 OK OK, dialog Dialog ]", take().toString());
    }
}
