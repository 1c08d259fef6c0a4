// Small stand-in for the recyclerview-selection library, written for this project because that
// library is not available here.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

public final class SelectionPredicates {

    private SelectionPredicates() {
    }

    /**
     * The library also offers createSelectSingleAnything, which this stub does not.
     */
    @NonNull
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectAnything() {
        return new SelectionTracker.SelectionPredicate<K>() {
            @Override
            public boolean canSetStateForKey(@NonNull K key, boolean nextState) {
                return true;
            }
        };
    }
}
