/*
 * Turns the layout R.layout.dialog_acceptance_of_terms_and_privacy into a holder of five typed
 * child views, with a LinearLayout as root. The inflate methods build the view tree and pass it to
 * bind. bind looks each view up by id and either returns a filled holder or throws, naming the
 * first id it could not find. Callers then reach the views through the public final fields and use
 * getRoot as the view to show.
 */
package com.garvavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mytelemed.android.R;

public final class DialogAcceptanceOfTermsAndPrivacyBinding {
  /**
   * The top view of the inflated tree, and the same object that bind received.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView agree;

  @NonNull
  public final TextView decline;

  @NonNull
  public final CheckBox policyCheckbox;

  @NonNull
  public final TextView txtPrivacy;

  @NonNull
  public final TextView txtTerms;

  private DialogAcceptanceOfTermsAndPrivacyBinding(@NonNull LinearLayout rootView,
      @NonNull TextView agree, @NonNull TextView decline, @NonNull CheckBox policyCheckbox,
      @NonNull TextView txtPrivacy, @NonNull TextView txtTerms) {
    this.rootView = rootView;
    this.agree = agree;
    this.decline = decline;
    this.policyCheckbox = policyCheckbox;
    this.txtPrivacy = txtPrivacy;
    this.txtTerms = txtTerms;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAcceptanceOfTermsAndPrivacyBinding inflate(
      @NonNull LayoutInflater inflater) {
    // There is no parent, so the root gets no layout parameters from one and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAcceptanceOfTermsAndPrivacyBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the root itself rather than the parent, so bind
    // always gets the layout's own top view. The parent, if there is one, only supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.dialog_acceptance_of_terms_and_privacy, parent, false);
    // Adding the view here means a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAcceptanceOfTermsAndPrivacyBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Each step sets id before its lookup, so a break leaves id naming exactly the view that came
    // back null.
    missingId: {
      id = R.id.agree;
      TextView agree = rootView.findViewById(id);
      if (agree == null) {
        break missingId;
      }

      id = R.id.decline;
      TextView decline = rootView.findViewById(id);
      if (decline == null) {
        break missingId;
      }

      id = R.id.policy_checkbox;
      CheckBox policyCheckbox = rootView.findViewById(id);
      if (policyCheckbox == null) {
        break missingId;
      }

      id = R.id.txt_privacy;
      TextView txtPrivacy = rootView.findViewById(id);
      if (txtPrivacy == null) {
        break missingId;
      }

      id = R.id.txt_terms;
      TextView txtTerms = rootView.findViewById(id);
      if (txtTerms == null) {
        break missingId;
      }

      // This line is reached only when all five lookups succeeded. The cast throws
      // ClassCastException if rootView is not a LinearLayout.
      return new DialogAcceptanceOfTermsAndPrivacyBinding((LinearLayout) rootView, agree, decline,
          policyCheckbox, txtPrivacy, txtTerms);
    }
    // For example, if agree is found but decline is not, id holds R.id.decline. The message then
    // ends with that id's full resource name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
