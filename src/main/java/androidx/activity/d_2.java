package androidx.activity;

import com.lansavia.nomad.plugins.SplashScreen;

/**
 * A UI-thread task picked by kind. Kind 14 hides the splash dialog, if it is showing.
 */
public final class d_2 implements Runnable {
    public final int a;
    public final Object b;

    public d_2(Object value, int kind) {
        this.a = kind;
        this.b = value;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 14:
                if (SplashScreen.splashDialog != null && SplashScreen.splashDialog.isShowing()) {
                    SplashScreen.splashDialog.dismiss();
                }
                break;
            default:
                break;
        }
    }
}
