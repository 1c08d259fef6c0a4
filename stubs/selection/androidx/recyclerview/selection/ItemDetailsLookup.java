// Small stand-in for the recyclerview-selection library, written for this project because that
// library is not available here.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Finds the row under a touch event. */
public abstract class ItemDetailsLookup<K> {

    /** Returns null when the event is on no selectable row. */
    @Nullable
    public abstract ItemDetails<K> getItemDetails(@NonNull MotionEvent e);

    /** Position and selection key of one row. */
    public abstract static class ItemDetails<K> {

        /**
         * The library's ItemDetails also has hotspot and drag-region checks; this one has neither.
         */
        public abstract int getPosition();

        @Nullable
        public abstract K getSelectionKey();
    }
}
