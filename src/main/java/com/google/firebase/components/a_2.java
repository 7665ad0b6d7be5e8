/*
 * Wraps one value as a ComponentFactory. The kind fixed at construction picks which of three
 * Component methods create calls, and each call gets the stored value and the container.
 */
package com.google.firebase.components;

public final class a_2 implements ComponentFactory {
    public final int a;
    public final Object b;

    public a_2(Object value, int kind) {
        this.a = kind;
        this.b = value;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public final Object create(ComponentContainer componentContainer) {
        switch (this.a) {
            case 0:
                return Component.c(this.b, componentContainer);
            case 1:
                return Component.b(this.b, componentContainer);
            default:
                // Every kind other than 0 or 1 lands here.
                return Component.a(this.b, componentContainer);
        }
    }
}
