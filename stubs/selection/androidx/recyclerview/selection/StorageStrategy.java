// Small stand-in for the recyclerview-selection library, written for this project because that
// library is not available here.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** How a SelectionTracker writes its keys into a saved-state Bundle and reads them back. */
public abstract class StorageStrategy<K> {

    abstract void save(@NonNull Bundle state, @NonNull String name, @NonNull Collection<K> keys);

    @Nullable
    abstract List<K> restore(@NonNull Bundle state, @NonNull String name);

    /** Keys are stored as a Parcelable ArrayList. */
    @NonNull
    public static <K extends Parcelable> StorageStrategy<K> createParcelableStorage(@NonNull final Class<K> type) {
        // Only Parcelable keys work here, while the library also offers createLongStorage and
        // createStringStorage.
        return new StorageStrategy<K>() {
            @Override
            void save(@NonNull Bundle state, @NonNull String name, @NonNull Collection<K> keys) {
                state.putParcelableArrayList(name, new ArrayList<>(keys));
            }

            @Override
            List<K> restore(@NonNull Bundle state, @NonNull String name) {
                // The keys' own class loader unparcels them after the process was recreated.
                state.setClassLoader(type.getClassLoader());
                return state.getParcelableArrayList(name);
            }
        };
    }
}
