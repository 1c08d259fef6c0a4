package androidx.recyclerview;

public final class R$styleable {
  /**
   * Each styleable array lists attribute IDs in the order that obtainStyledAttributes returns
   * them, so the index constants depend on this order.
   */
  public static final int[] ColorStateListItem = new int[] { 16843173, 16843551, 2130903086 };
  
  public static final int[] FontFamily = new int[] { 2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903430, 2130903431 };
  
  public static final int[] FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903423, 2130903432, 2130903433, 2130903434, 2130903978 };
  
  public static final int[] GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
  
  public static final int[] GradientColorItem;
  
  /**
   * The RecyclerView_* index constants below are positions in this array; reordering the array
   * without updating them reads the wrong attribute.
   */
  public static final int[] RecyclerView;
  
  public static final int RecyclerView_android_clipToPadding = 1;
  
  public static final int RecyclerView_android_descendantFocusability = 2;
  
  /**
   * Index 0 is the android orientation attribute, the first entry of the array.
   */
  public static final int RecyclerView_android_orientation = 0;
  
  public static final int RecyclerView_fastScrollEnabled = 3;
  
  public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
  
  public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
  
  public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
  
  public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
  
  /**
   * Index 8 points at the layoutManager attribute within the RecyclerView array.
   */
  public static final int RecyclerView_layoutManager = 8;
  
  public static final int RecyclerView_reverseLayout = 9;
  
  public static final int RecyclerView_spanCount = 10;
  
  public static final int RecyclerView_stackFromEnd = 11;
  
  static {
    // These arrays are filled in the static initializer, so they are set before any outside code
    // can read the class.
    GradientColorItem = new int[] { 16843173, 16844052 };
    RecyclerView = new int[] { 
        16842948, 16842987, 16842993, 2130903397, 2130903398, 2130903399, 2130903400, 2130903401, 2130903523, 2130903765, 
        2130903810, 2130903816 };
  }
}
