// Small stand-in for the recyclerview-selection library, written for this project because that
// library is not available here.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the selected keys of one RecyclerView. A long press on a row selects it; while anything
 * is selected a tap on a row toggles it instead of reaching the row. Changed rows are redrawn and
 * observers are told after every change.
 */
public final class SelectionTracker<K> {

    private final String stateName;
    private final RecyclerView.Adapter<?> adapter;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final StorageStrategy<K> storage;
    private final SelectionPredicate<K> predicate;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    // The RecyclerView must already have its adapter.
    private SelectionTracker(String id, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                             ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage,
                             SelectionPredicate<K> predicate) {
        this.stateName = "androidx.recyclerview.selection:" + id;
        this.adapter = recyclerView.getAdapter();
        this.keyProvider = keyProvider;
        this.detailsLookup = detailsLookup;
        this.storage = storage;
        this.predicate = predicate;
        recyclerView.addOnItemTouchListener(new TouchHandler(recyclerView));
    }

    public void addObserver(@NonNull SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.keys.isEmpty();
    }

    @NonNull
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(@Nullable K key) {
        return key != null && selection.keys.contains(key);
    }

    /** Returns false, telling no one, when the key was already selected or the predicate refuses. */
    public boolean select(@NonNull K key) {
        if (!predicate.canSetStateForKey(key, true) || !selection.keys.add(key))
            return false;
        redraw(key);
        notifyObservers();
        return true;
    }

    /**
     * This is private in the stub, while the library's deselect is public.
     */
    private boolean deselect(@NonNull K key) {
        if (!predicate.canSetStateForKey(key, false) || !selection.keys.remove(key))
            return false;
        redraw(key);
        notifyObservers();
        return true;
    }

    /** Clearing an empty selection changes nothing and tells no one. */
    public boolean clearSelection() {
        if (!hasSelection())
            return false;
        List<K> cleared = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : cleared)
            redraw(key);
        notifyObservers();
        return true;
    }

    public void onSaveInstanceState(@NonNull Bundle state) {
        // The keys go straight under stateName here, while the library puts a nested Bundle there.
        storage.save(state, stateName, selection.keys);
    }

    public void onRestoreInstanceState(@Nullable Bundle state) {
        if (state == null)
            return;
        List<K> keys = storage.restore(state, stateName);
        if (keys == null || !selection.keys.addAll(keys))
            return;
        for (K key : keys)
            redraw(key);
        notifyObservers();
    }

    private void redraw(K key) {
        int position = keyProvider.getPosition(key);
        // The library passes SELECTION_CHANGED_MARKER as the payload, while this stub redraws the
        // whole row.
        if (position != RecyclerView.NO_POSITION)
            adapter.notifyItemChanged(position);
    }

    private void notifyObservers() {
        for (SelectionObserver<K> observer : new ArrayList<>(observers))
            observer.onSelectionChanged();
    }

    /** Told after each change of the selection. */
    public abstract static class SelectionObserver<K> {
        public void onSelectionChanged() {
        }
    }

    /** Decides which keys may be selected or deselected. */
    public abstract static class SelectionPredicate<K> {
        /**
         * Unlike the library's predicate, this one has no canSetStateAtPosition or
         * canSelectMultiple, so multiple selection is always allowed.
         */
        public abstract boolean canSetStateForKey(@NonNull K key, boolean nextState);
    }

    public static final class Builder<K> {

        private final String id;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        public Builder(@NonNull String selectionId, @NonNull RecyclerView recyclerView,
                       @NonNull ItemKeyProvider<K> keyProvider,
                       @NonNull ItemDetailsLookup<K> detailsLookup,
                       @NonNull StorageStrategy<K> storageStrategy) {
            this.id = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storageStrategy;
        }

        @NonNull
        public Builder<K> withSelectionPredicate(@NonNull SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        @NonNull
        public SelectionTracker<K> build() {
            return new SelectionTracker<>(id, recyclerView, keyProvider, detailsLookup, storage, predicate);
        }
    }

    /**
     * Watches every touch on the RecyclerView. A gesture that selected or toggled a row is
     * intercepted from then on, so the row gets a cancel instead of a click.
     */
    private final class TouchHandler extends GestureDetector.SimpleOnGestureListener
            implements RecyclerView.OnItemTouchListener {

        private final GestureDetector detector;
        private boolean consumeGesture;

        /**
         * Unlike the library, a drag after a long press does not extend the selection.
         */
        TouchHandler(RecyclerView recyclerView) {
            detector = new GestureDetector(recyclerView.getContext(), this);
            // Without double-tap detection every quick tap reaches onSingleTapUp.
            detector.setOnDoubleTapListener(null);
        }

        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            K key = keyAt(e);
            if (key != null) {
                select(key);
                consumeGesture = true;
            }
        }

        @Override
        public boolean onSingleTapUp(@NonNull MotionEvent e) {
            K key = hasSelection() ? keyAt(e) : null;
            if (key == null)
                return false;
            if (isSelected(key))
                deselect(key);
            else
                select(key);
            consumeGesture = true;
            return true;
        }

        @Nullable
        private K keyAt(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            return details == null ? null : details.getSelectionKey();
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
                consumeGesture = false;
            detector.onTouchEvent(e);
            return consumeGesture;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
            detector.onTouchEvent(e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
