/*
 * Raw-typed predicate that accepts any non-null object and rejects null.
 */
package app.browser;

import java.util.function.Predicate;

public final class LocaleNonNullPredicate implements Predicate {
    @Override
    public final boolean test(Object it) {
        return it != null;
    }
}
