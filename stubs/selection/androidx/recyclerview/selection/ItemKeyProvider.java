// Small stand-in for the recyclerview-selection library, written for this project because that
// library is not available here.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Maps adapter positions to selection keys and back. */
public abstract class ItemKeyProvider<K> {

    /**
     * The scope argument is ignored here, while the library checks it and also offers
     * SCOPE_CACHED.
     */
    public static final int SCOPE_MAPPED = 0;

    // Only the mapped scope (every key and position available at any time) exists here.
    protected ItemKeyProvider(int scope) {
    }

    @Nullable
    public abstract K getKey(int position);

    /** Returns -1 (RecyclerView.NO_POSITION) for a key not in the adapter. */
    public abstract int getPosition(@NonNull K key);
}
