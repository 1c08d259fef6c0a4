package com.garvavo;

/**
 * View IDs used with findViewById; the numbers are build-generated, so look views up by field
 * name.
 */
public final class R$id {
  public static final int buttonContinue = 2131230829;
  
  public static final int buttonCreateChatConversation = 2131230830;
  
  public static final int buttonCreateMessage = 2131230831;
  
  public static final int buttonRegisterApp = 2131230841;
  
  public static final int iconGarvaVo = 2131230968;
  
  public static final int imageViewStatus = 2131230978;
  
  public static final int imageViewUnread = 2131230979;
  
  public static final int layoutChatConversation = 2131230995;
  
  public static final int layoutInteractionHints = 2131231007;
  
  public static final int layoutMessage = 2131231008;
  
  public static final int progressBar = 2131231153;
  
  /**
   * The conversation list and the message list have separate IDs so one layout can hold both.
   */
  public static final int recyclerViewChatConversations = 2131231160;
  
  public static final int recyclerViewMessages = 2131231161;
  
  /**
   * Identifies the pull-to-refresh container.
   */
  public static final int swipeRefreshLayout = 2131231237;
  
  public static final int textViewChatParticipants = 2131231269;
  
  public static final int textViewFormattedMessageText = 2131231280;
  
  public static final int textViewName = 2131231284;
  
  public static final int textViewNameIntro = 2131231285;
  
  public static final int textViewNoChatConversations = 2131231289;
  
  public static final int textViewNoMessages = 2131231293;
  
  public static final int textViewResultsSummary = 2131231301;
  
  public static final int textViewSenderContact = 2131231303;
  
  public static final int textViewText = 2131231308;
  
  public static final int textViewTimeReceived = 2131231309;
}
