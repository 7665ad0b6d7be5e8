package androidx.activity;

import android.app.Activity;

/**
 * A UI-thread task picked by kind. Kind 7 closes the activity.
 */
public final class b_2 implements Runnable {
    public final int a;
    public final Object b;

    public b_2(Object value, int kind) {
        this.a = kind;
        this.b = value;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 7:
                ((Activity) this.b).finish();
                break;
            default:
                break;
        }
    }
}
