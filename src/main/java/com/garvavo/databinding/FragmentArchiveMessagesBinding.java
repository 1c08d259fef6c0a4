/*
 * Wraps the layout R.layout.fragment_archive_messages in a holder that exposes six child views,
 * with a RelativeLayout as root. inflate creates the view tree, may add it to a parent, and hands
 * it to bind. bind finds each child by id in a fixed order. It builds the holder only when all six
 * exist; otherwise it throws with the name of the first missing id. The fields are final and set
 * once, so a freshly inflated tree needs a new holder.
 */
package com.garvavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.mytelemed.android.R;

public final class FragmentArchiveMessagesBinding {
  /**
   * Returned by getRoot. It is the view that inflate adds to a parent when asked to.
   */
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The constructor is private and only bind calls it, after checking every lookup for null, so
   * each public field is non-null for the life of the holder.
   */
  @NonNull
  public final LinearLayout layoutInteractionHints;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerViewMessages;

  @NonNull
  public final TextView search;

  @NonNull
  public final TextView textViewNoMessages;

  @NonNull
  public final TextView textViewResultsSummary;

  /**
   * The constructor only stores references and does no lookups or checks of its own.
   */
  private FragmentArchiveMessagesBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout layoutInteractionHints, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerViewMessages, @NonNull TextView search,
      @NonNull TextView textViewNoMessages, @NonNull TextView textViewResultsSummary) {
    this.rootView = rootView;
    this.layoutInteractionHints = layoutInteractionHints;
    this.progressBar = progressBar;
    this.recyclerViewMessages = recyclerViewMessages;
    this.search = search;
    this.textViewNoMessages = textViewNoMessages;
    this.textViewResultsSummary = textViewResultsSummary;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentArchiveMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    // This is the detached form: no parent, and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentArchiveMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not the parent, and bind
    // searches the right tree. Any parent only lends layout parameters.
    View root = inflater.inflate(R.layout.fragment_archive_messages, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentArchiveMessagesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The labelled block lets every failed lookup jump to one shared error path with id still
    // naming the view that was not found.
    missingId: {
      id = R.id.layoutInteractionHints;
      LinearLayout layoutInteractionHints = rootView.findViewById(id);
      if (layoutInteractionHints == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerViewMessages;
      RecyclerView recyclerViewMessages = rootView.findViewById(id);
      if (recyclerViewMessages == null) {
        break missingId;
      }

      id = R.id.search;
      TextView search = rootView.findViewById(id);
      if (search == null) {
        break missingId;
      }

      id = R.id.textViewNoMessages;
      TextView textViewNoMessages = rootView.findViewById(id);
      if (textViewNoMessages == null) {
        break missingId;
      }

      id = R.id.textViewResultsSummary;
      TextView textViewResultsSummary = rootView.findViewById(id);
      if (textViewResultsSummary == null) {
        break missingId;
      }

      // Reached only after all six lookups returned views. The cast throws ClassCastException if
      // rootView is not a RelativeLayout.
      return new FragmentArchiveMessagesBinding((RelativeLayout) rootView, layoutInteractionHints,
          progressBar, recyclerViewMessages, search, textViewNoMessages, textViewResultsSummary);
    }
    // For example, when only the search view is absent, id is R.id.search and the resolved name
    // ends in id/search.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException carrying that resource name, instead of
    // returning a holder with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
