// Small stand-in for the recyclerview-selection library, written for this project because that
// library is not available here.
package androidx.recyclerview.selection;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** The selected keys, in the order they were selected; changed only by its SelectionTracker. */
public final class Selection<K> implements Iterable<K> {

    /**
     * The library's Selection also has contains and isEmpty, and this one has neither.
     */
    final Set<K> keys = new LinkedHashSet<>();

    Selection() {
    }

    public int size() {
        return keys.size();
    }

    /** Iterates the live selection: read it before the selection next changes. */
    @NonNull
    @Override
    public Iterator<K> iterator() {
        return keys.iterator();
    }
}
