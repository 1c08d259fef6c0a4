/*
 * Binds the layout R.layout.fragment_message_detail_header, rooted in a FrameLayout, to a holder
 * of eleven child views: a card, two RelativeLayout groups, a progress bar and seven TextViews.
 * The inflate methods build the tree and hand it to bind. bind checks each id in a fixed order and
 * builds the holder only when none is missing; otherwise it throws a NullPointerException naming
 * the first missing id. After construction the fields never change, so the holder stays tied to
 * the one tree it was bound to.
 */
package com.garvavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.mytelemed.android.R;

public final class FragmentMessageDetailHeaderBinding {
  /**
   * The tree's top view, returned unchanged by getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * This is typed as the Material Components card class, so the layout must place that class or a
   * subclass at this id.
   */
  @NonNull
  public final MaterialCardView cardLayoutSentMessage;

  @NonNull
  public final RelativeLayout layoutAccountDetails;

  @NonNull
  public final RelativeLayout layoutSenderDetails;

  @NonNull
  public final ProgressBar progressBarEventsComments;

  @NonNull
  public final TextView textViewAccountName;

  @NonNull
  public final TextView textViewAccountPublicKey;

  @NonNull
  public final TextView textViewCommentsEvents;

  @NonNull
  public final TextView textViewFormattedMessageText;

  @NonNull
  public final TextView textViewName;

  @NonNull
  public final TextView textViewSenderContact;

  @NonNull
  public final TextView textViewTimeReceived;

  /**
   * The constructor is private and reached only from bind, which has already checked every
   * argument for null.
   */
  private FragmentMessageDetailHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView cardLayoutSentMessage, @NonNull RelativeLayout layoutAccountDetails,
      @NonNull RelativeLayout layoutSenderDetails, @NonNull ProgressBar progressBarEventsComments,
      @NonNull TextView textViewAccountName, @NonNull TextView textViewAccountPublicKey,
      @NonNull TextView textViewCommentsEvents, @NonNull TextView textViewFormattedMessageText,
      @NonNull TextView textViewName, @NonNull TextView textViewSenderContact,
      @NonNull TextView textViewTimeReceived) {
    this.rootView = rootView;
    this.cardLayoutSentMessage = cardLayoutSentMessage;
    this.layoutAccountDetails = layoutAccountDetails;
    this.layoutSenderDetails = layoutSenderDetails;
    this.progressBarEventsComments = progressBarEventsComments;
    this.textViewAccountName = textViewAccountName;
    this.textViewAccountPublicKey = textViewAccountPublicKey;
    this.textViewCommentsEvents = textViewCommentsEvents;
    this.textViewFormattedMessageText = textViewFormattedMessageText;
    this.textViewName = textViewName;
    this.textViewSenderContact = textViewSenderContact;
    this.textViewTimeReceived = textViewTimeReceived;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageDetailHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // This form has no parent to supply layout parameters and leaves the view detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageDetailHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so that the returned view is the header's own root, which bind
    // needs for its cast and lookups.
    View root = inflater.inflate(R.layout.fragment_message_detail_header, parent, false);
    // Adding the view by hand requires parent to be non-null whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageDetailHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // A labelled block gives every failed lookup one exit. id always holds the id of the lookup
    // just attempted.
    missingId: {
      // Lookups run in field order, and the first null result stops the search. For example, if
      // both textViewName and textViewTimeReceived are absent, only textViewName is reported.
      id = R.id.cardLayoutSentMessage;
      MaterialCardView cardLayoutSentMessage = rootView.findViewById(id);
      if (cardLayoutSentMessage == null) {
        break missingId;
      }

      id = R.id.layoutAccountDetails;
      RelativeLayout layoutAccountDetails = rootView.findViewById(id);
      if (layoutAccountDetails == null) {
        break missingId;
      }

      id = R.id.layoutSenderDetails;
      RelativeLayout layoutSenderDetails = rootView.findViewById(id);
      if (layoutSenderDetails == null) {
        break missingId;
      }

      id = R.id.progressBarEventsComments;
      ProgressBar progressBarEventsComments = rootView.findViewById(id);
      if (progressBarEventsComments == null) {
        break missingId;
      }

      id = R.id.textViewAccountName;
      TextView textViewAccountName = rootView.findViewById(id);
      if (textViewAccountName == null) {
        break missingId;
      }

      id = R.id.textViewAccountPublicKey;
      TextView textViewAccountPublicKey = rootView.findViewById(id);
      if (textViewAccountPublicKey == null) {
        break missingId;
      }

      id = R.id.textViewCommentsEvents;
      TextView textViewCommentsEvents = rootView.findViewById(id);
      if (textViewCommentsEvents == null) {
        break missingId;
      }

      id = R.id.textViewFormattedMessageText;
      TextView textViewFormattedMessageText = rootView.findViewById(id);
      if (textViewFormattedMessageText == null) {
        break missingId;
      }

      id = R.id.textViewName;
      TextView textViewName = rootView.findViewById(id);
      if (textViewName == null) {
        break missingId;
      }

      id = R.id.textViewSenderContact;
      TextView textViewSenderContact = rootView.findViewById(id);
      if (textViewSenderContact == null) {
        break missingId;
      }

      id = R.id.textViewTimeReceived;
      TextView textViewTimeReceived = rootView.findViewById(id);
      if (textViewTimeReceived == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. The cast throws ClassCastException if
      // rootView is not a FrameLayout.
      return new FragmentMessageDetailHeaderBinding((FrameLayout) rootView, cardLayoutSentMessage,
          layoutAccountDetails, layoutSenderDetails, progressBarEventsComments, textViewAccountName,
          textViewAccountPublicKey, textViewCommentsEvents, textViewFormattedMessageText,
          textViewName, textViewSenderContact, textViewTimeReceived);
    }
    // The int id is resolved to its package:type/entry name, so the exception text shows a
    // readable id, such as one ending in id/textViewName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
