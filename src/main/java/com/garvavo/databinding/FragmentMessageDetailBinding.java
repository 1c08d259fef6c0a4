/*
 * Binds the layout R.layout.fragment_message_detail, whose root is a FrameLayout, to a holder of
 * twenty-seven typed child views, including a TabHost with its tab strip and content frame,
 * several ListViews, an input box with a send button, and a progress bar. inflate builds the tree
 * and passes it to bind. bind checks every child by id in one fixed order and throws on the first
 * one that is absent, so a holder exists only when the layout has them all. Two of the ids are
 * framework ids rather than app ids, and their error names resolve under the android package.
 */
package com.garvavo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.mytelemed.android.R;

public final class FragmentMessageDetailBinding {
  /**
   * The FrameLayout at the top of the tree. The cast in bind requires the layout root to be of
   * exactly this kind or a subclass.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView archiveMessage;

  @NonNull
  public final ImageButton buttonSendComment;

  @NonNull
  public final TextView contactGarvaVo;

  @NonNull
  public final EditText editTextSendComment;

  @NonNull
  public final TextView forwardMessage;

  /**
   * This is typed as a MaterialCardView from the Material Components library, so the layout must
   * use that class or a subclass at this id.
   */
  @NonNull
  public final MaterialCardView layoutButtons;

  @NonNull
  public final LinearLayout layoutContainer;

  @NonNull
  public final LinearLayout layoutEventsAll;

  @NonNull
  public final LinearLayout layoutEventsOffice;

  @NonNull
  public final LinearLayout layoutEventsGarvaVo;

  @NonNull
  public final RelativeLayout layoutMessageDetailSendComment;

  @NonNull
  public final ListView listViewComments;

  @NonNull
  public final ListView listViewEvents;

  @NonNull
  public final ListView listViewOfficeEvents;

  @NonNull
  public final ListView listViewGarvaVoEvents;

  @NonNull
  public final TextView messageHistory;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView returnCall;

  /**
   * The TabHost whose children include the tabs and tabcontent views held below.
   */
  @NonNull
  public final TabHost tabHostMessageDetail;

  /**
   * Found by the framework id android.R.id.tabcontent, which is the id TabHost looks up for its
   * content frame.
   */
  @NonNull
  public final FrameLayout tabcontent;

  /**
   * Found by the framework id android.R.id.tabs, which is the id TabHost looks up for its tab
   * strip.
   */
  @NonNull
  public final TabWidget tabs;

  @NonNull
  public final TextView textViewEventsAll;

  @NonNull
  public final TextView textViewEventsOffice;

  @NonNull
  public final TextView textViewEventsGarvaVo;

  @NonNull
  public final TextView textViewNoComments;

  /**
   * Held as a plain View, so any view type at this id satisfies bind.
   */
  @NonNull
  public final View viewPriority;

  /**
   * Arguments come in the same order as the lookups in bind; the constructor only stores them.
   */
  private FragmentMessageDetailBinding(@NonNull FrameLayout rootView,
      @NonNull TextView archiveMessage, @NonNull ImageButton buttonSendComment,
      @NonNull TextView contactGarvaVo, @NonNull EditText editTextSendComment,
      @NonNull TextView forwardMessage, @NonNull MaterialCardView layoutButtons,
      @NonNull LinearLayout layoutContainer, @NonNull LinearLayout layoutEventsAll,
      @NonNull LinearLayout layoutEventsOffice, @NonNull LinearLayout layoutEventsGarvaVo,
      @NonNull RelativeLayout layoutMessageDetailSendComment, @NonNull ListView listViewComments,
      @NonNull ListView listViewEvents, @NonNull ListView listViewOfficeEvents,
      @NonNull ListView listViewGarvaVoEvents, @NonNull TextView messageHistory,
      @NonNull ProgressBar progressBar, @NonNull TextView returnCall,
      @NonNull TabHost tabHostMessageDetail, @NonNull FrameLayout tabcontent,
      @NonNull TabWidget tabs, @NonNull TextView textViewEventsAll,
      @NonNull TextView textViewEventsOffice, @NonNull TextView textViewEventsGarvaVo,
      @NonNull TextView textViewNoComments, @NonNull View viewPriority) {
    this.rootView = rootView;
    this.archiveMessage = archiveMessage;
    this.buttonSendComment = buttonSendComment;
    this.contactGarvaVo = contactGarvaVo;
    this.editTextSendComment = editTextSendComment;
    this.forwardMessage = forwardMessage;
    this.layoutButtons = layoutButtons;
    this.layoutContainer = layoutContainer;
    this.layoutEventsAll = layoutEventsAll;
    this.layoutEventsOffice = layoutEventsOffice;
    this.layoutEventsGarvaVo = layoutEventsGarvaVo;
    this.layoutMessageDetailSendComment = layoutMessageDetailSendComment;
    this.listViewComments = listViewComments;
    this.listViewEvents = listViewEvents;
    this.listViewOfficeEvents = listViewOfficeEvents;
    this.listViewGarvaVoEvents = listViewGarvaVoEvents;
    this.messageHistory = messageHistory;
    this.progressBar = progressBar;
    this.returnCall = returnCall;
    this.tabHostMessageDetail = tabHostMessageDetail;
    this.tabcontent = tabcontent;
    this.tabs = tabs;
    this.textViewEventsAll = textViewEventsAll;
    this.textViewEventsOffice = textViewEventsOffice;
    this.textViewEventsGarvaVo = textViewEventsGarvaVo;
    this.textViewNoComments = textViewNoComments;
    this.viewPriority = viewPriority;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // The parentless, unattached form, for callers that place the root themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns this layout's FrameLayout rather than the parent,
    // which is what bind expects.
    View root = inflater.inflate(R.layout.fragment_message_detail, parent, false);
    // Attaching happens after inflation, and a true flag with a null parent fails on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMessageDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The id variable is overwritten before each lookup, so when a break occurs it identifies the
    // first null result in this order. A later missing view is not reported until the earlier ones
    // are present.
    missingId: {
      // findViewById searches rootView and all of its descendants, so a child nested inside the
      // tab content is found as well as a direct child.
      id = R.id.archiveMessage;
      TextView archiveMessage = rootView.findViewById(id);
      if (archiveMessage == null) {
        break missingId;
      }

      id = R.id.buttonSendComment;
      ImageButton buttonSendComment = rootView.findViewById(id);
      if (buttonSendComment == null) {
        break missingId;
      }

      id = R.id.contactGarvaVo;
      TextView contactGarvaVo = rootView.findViewById(id);
      if (contactGarvaVo == null) {
        break missingId;
      }

      id = R.id.editTextSendComment;
      EditText editTextSendComment = rootView.findViewById(id);
      if (editTextSendComment == null) {
        break missingId;
      }

      id = R.id.forwardMessage;
      TextView forwardMessage = rootView.findViewById(id);
      if (forwardMessage == null) {
        break missingId;
      }

      id = R.id.layoutButtons;
      MaterialCardView layoutButtons = rootView.findViewById(id);
      if (layoutButtons == null) {
        break missingId;
      }

      id = R.id.layoutContainer;
      LinearLayout layoutContainer = rootView.findViewById(id);
      if (layoutContainer == null) {
        break missingId;
      }

      id = R.id.layoutEventsAll;
      LinearLayout layoutEventsAll = rootView.findViewById(id);
      if (layoutEventsAll == null) {
        break missingId;
      }

      id = R.id.layoutEventsOffice;
      LinearLayout layoutEventsOffice = rootView.findViewById(id);
      if (layoutEventsOffice == null) {
        break missingId;
      }

      id = R.id.layoutEventsGarvaVo;
      LinearLayout layoutEventsGarvaVo = rootView.findViewById(id);
      if (layoutEventsGarvaVo == null) {
        break missingId;
      }

      id = R.id.layoutMessageDetailSendComment;
      RelativeLayout layoutMessageDetailSendComment = rootView.findViewById(id);
      if (layoutMessageDetailSendComment == null) {
        break missingId;
      }

      id = R.id.listViewComments;
      ListView listViewComments = rootView.findViewById(id);
      if (listViewComments == null) {
        break missingId;
      }

      id = R.id.listViewEvents;
      ListView listViewEvents = rootView.findViewById(id);
      if (listViewEvents == null) {
        break missingId;
      }

      id = R.id.listViewOfficeEvents;
      ListView listViewOfficeEvents = rootView.findViewById(id);
      if (listViewOfficeEvents == null) {
        break missingId;
      }

      id = R.id.listViewGarvaVoEvents;
      ListView listViewGarvaVoEvents = rootView.findViewById(id);
      if (listViewGarvaVoEvents == null) {
        break missingId;
      }

      id = R.id.messageHistory;
      TextView messageHistory = rootView.findViewById(id);
      if (messageHistory == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.returnCall;
      TextView returnCall = rootView.findViewById(id);
      if (returnCall == null) {
        break missingId;
      }

      id = R.id.tabHostMessageDetail;
      TabHost tabHostMessageDetail = rootView.findViewById(id);
      if (tabHostMessageDetail == null) {
        break missingId;
      }

      // This is a framework id, so if it is missing the message reads android:id/tabcontent
      // instead of an app package name.
      id = android.R.id.tabcontent;
      FrameLayout tabcontent = rootView.findViewById(id);
      if (tabcontent == null) {
        break missingId;
      }

      // This is also a framework id, reported as android:id/tabs if absent.
      id = android.R.id.tabs;
      TabWidget tabs = rootView.findViewById(id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.textViewEventsAll;
      TextView textViewEventsAll = rootView.findViewById(id);
      if (textViewEventsAll == null) {
        break missingId;
      }

      id = R.id.textViewEventsOffice;
      TextView textViewEventsOffice = rootView.findViewById(id);
      if (textViewEventsOffice == null) {
        break missingId;
      }

      id = R.id.textViewEventsGarvaVo;
      TextView textViewEventsGarvaVo = rootView.findViewById(id);
      if (textViewEventsGarvaVo == null) {
        break missingId;
      }

      id = R.id.textViewNoComments;
      TextView textViewNoComments = rootView.findViewById(id);
      if (textViewNoComments == null) {
        break missingId;
      }

      // This is the last check. Only after it passes is the holder built.
      id = R.id.viewPriority;
      View viewPriority = rootView.findViewById(id);
      if (viewPriority == null) {
        break missingId;
      }

      // Reached only after all twenty-seven lookups returned views. The cast throws
      // ClassCastException if rootView is not a FrameLayout.
      return new FragmentMessageDetailBinding((FrameLayout) rootView, archiveMessage,
          buttonSendComment, contactGarvaVo, editTextSendComment, forwardMessage, layoutButtons,
          layoutContainer, layoutEventsAll, layoutEventsOffice, layoutEventsGarvaVo,
          layoutMessageDetailSendComment, listViewComments, listViewEvents, listViewOfficeEvents,
          listViewGarvaVoEvents, messageHistory, progressBar, returnCall, tabHostMessageDetail,
          tabcontent, tabs, textViewEventsAll, textViewEventsOffice, textViewEventsGarvaVo,
          textViewNoComments, viewPriority);
    }
    // getResourceName turns the int id into its package:type/entry name. For example, an absent
    // progressBar gives a name ending in id/progressBar, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
