/*
 * Defers one of three calls as a Runnable, with the call picked by kind. Kinds 0 and 1 pass a
 * provider to ComponentRuntime for an OptionalProvider or a LazySet. Any other kind hands an Event
 * to a map entry through EventBus.
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class e_2 implements Runnable {
    public final Object e;
    public final Object d;
    public final int c;

    /**
     * first and second must have the types the chosen case casts them to, or run throws
     * ClassCastException.
     */
    public e_2(Object first, Object second, int kind) {
        this.c = kind;
        this.e = first;
        this.d = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.c) {
            case 0:
                ComponentRuntime.b((OptionalProvider) this.e, (Provider) this.d);
                return;
            case 1:
                ComponentRuntime.d((LazySet) this.e, (Provider) this.d);
                return;
            default:
                EventBus.a((Map.Entry) this.e, (Event) this.d);
                return;
        }
    }
}
