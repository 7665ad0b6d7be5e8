/*
 * Inflates the splash layout and renders two SVG assets into it, the logo and an attribution
 * image, sized from the smaller display dimension. It shows the layout in a dialog stored in
 * SplashScreen.splashDialog. A failed logo load is printed and the logo is skipped; a failed
 * attribution load hides both the attribution image and its text. Because the constructor always
 * sets hideAfterDelay, run then posts a HideSplashRunnable after delayMillis.
 */
package app.browser;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lansavia.nomad.SugarNomadActivity;
import com.lansavia.nomad.plugins.SplashScreen;

import java.io.IOException;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public final class SplashScreenShower implements Runnable {

        public final SplashScreen plugin;
        public final boolean hideAfterDelay;
        public final int delayMillis;

        public SplashScreenShower(SplashScreen preShowSplashScreenPlugin, int delayMillis) {
            this.plugin = preShowSplashScreenPlugin;
            this.hideAfterDelay = true;
            this.delayMillis = delayMillis;
        }

        @Override
        public final void run() {
            Context context = this.plugin.webView.getContext();
            Display display = this.plugin.cordova.getActivity().getWindowManager().getDefaultDisplay();
            LayoutInflater layoutInflater = LayoutInflater.from(this.plugin.cordova.getActivity());

            // Inflated with no parent, because the view becomes the dialog's content view at the
            // end of run.
            View splashScreenView = layoutInflater.inflate(((SugarNomadActivity)this.plugin.cordova.getActivity()).getResourceId("splashscreen", "layout"), null);

            SVG svg = null;

            try {
                svg = SVG.getFromAsset(this.plugin.cordova.getActivity().getAssets(), "www/img/logo.svg");
            } catch (SVGParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int displayWidth = displayMetrics.widthPixels;
            int displayHeight = displayMetrics.heightPixels;
            // Using the smaller dimension keeps sizes the same in either orientation; for example,
            // 1080 by 2340 gives 1080.
            int minSize = displayWidth < displayHeight ? displayWidth : displayHeight;

            if (svg != null) {
                // Size of the logo calculated as 20% of the smallest screen dimension
                int logoSize = (int) (minSize * 0.20f);
                // An asset that loads but has no root throws, and no dialog is shown.
                // The root size is set to the exact picture size rendered below, so the drawing
                // scales to fill it.
                svg.setDocumentHeight(logoSize);

                // The logo is twice as wide as it is tall
                svg.setDocumentWidth(logoSize * 2);

                // With minSize 1080, logoSize is 216, so the picture is 432 by 216 pixels,
                // matching the document size set above.
                Picture logoPicture = svg.renderToPicture(logoSize * 2, logoSize);

                ImageView svgImageView = splashScreenView.findViewById(((SugarNomadActivity) this.plugin.cordova.getActivity()).getResourceId("splashScreenLogo", "id"));

                // Pictures are drawn on a software layer
                svgImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                svgImageView.setImageDrawable(new PictureDrawable(logoPicture));
            }

            SVG poweredBy = null;

            try {
                poweredBy = SVG.getFromAsset(this.plugin.cordova.getActivity().getAssets(), "www/img/logo-lansavia.svg");
            } catch (SVGParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ImageView attributionImageView = splashScreenView.findViewById(((SugarNomadActivity) this.plugin.cordova.getActivity()).getResourceId("attributionImage", "id"));
            if (poweredBy != null) {
                // With base and pbase both 1, getFraction returns the resource value as a plain
                // multiplier of minSize. For example, 0.5 with minSize 1080 gives a width of 540
                // and a height of 108.
                float fraction = this.plugin.cordova.getActivity().getResources().getFraction(((SugarNomadActivity)this.plugin.cordova.getActivity()).getResourceId("attributeLayoutRelativeWidth", "fraction"), 1, 1);
                int layoutWidth = (int) (minSize * fraction);
                int layoutHeight = (int) (layoutWidth * 0.20f);
                poweredBy.setDocumentHeight(layoutHeight);
                poweredBy.setDocumentWidth(layoutWidth);


                Picture poweredByPicture = poweredBy.renderToPicture(layoutWidth, layoutHeight);

                // Pictures are drawn on a software layer
                attributionImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                attributionImageView.setImageDrawable(new PictureDrawable(poweredByPicture));

            } else {
                // INVISIBLE rather than GONE keeps the space of both views in the layout.
                attributionImageView.setVisibility(View.INVISIBLE);
                View splashAttributionTextView = splashScreenView.findViewById(((SugarNomadActivity)this.plugin.cordova.getActivity()).getResourceId("attributionTextView", "id"));
                splashAttributionTextView.setVisibility(View.INVISIBLE);
            }


            int style = ((SugarNomadActivity)this.plugin.cordova.getActivity()).getResourceId("dialog_animation_fade", "style");
            // Stored statically so other code can reach the dialog; each run replaces the previous
            // reference.
            SplashScreen.splashDialog = new Dialog(context, style);
            // Copies the activity's fullscreen flag, so the splash matches a fullscreen activity.
            boolean isFullscreen = (this.plugin.cordova.getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (isFullscreen) {
                SplashScreen.splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            SugarNomadActivity activity = (SugarNomadActivity) this.plugin.cordova.getActivity();
            Window window = SplashScreen.splashDialog.getWindow();
            int statusBarColorId = ((SugarNomadActivity)this.plugin.cordova.getActivity()).getResourceId("splash_background", "color");
            // The system-bar background flag must be set and translucent status cleared for
            // setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(activity.getResources().getColor(statusBarColorId, null));

            SplashScreen.splashDialog.setContentView(splashScreenView);
            // Back presses do not dismiss the splash.
            SplashScreen.splashDialog.setCancelable(false);
            SplashScreen.splashDialog.show();
            // new Handler() binds to the running thread's Looper, so the hide runs on that same
            // thread after delayMillis.
            if (this.hideAfterDelay) {
                (new Handler()).postDelayed(new app.tasks.HideSplashRunnable(this, 14), this.delayMillis);
            }

        }
    }
