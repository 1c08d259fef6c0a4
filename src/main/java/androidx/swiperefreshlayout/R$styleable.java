package androidx.swiperefreshlayout;

/**
 * Holds the same attribute arrays as the recyclerview library's class, so both must stay in step.
 */
public final class R$styleable {
  public static final int[] ColorStateListItem;
  
  public static final int[] FontFamily;
  
  public static final int[] FontFamilyFont;
  
  public static final int[] GradientColor;
  
  public static final int[] GradientColorItem;
  
  /**
   * Single-attribute array, so its only index constant is 0.
   */
  public static final int[] SwipeRefreshLayout = new int[] { 2130903848 };
  
  public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;
  
  static {
    FontFamily = new int[] { 2130903425, 2130903426, 2130903427, 2130903428, 2130903429, 2130903430, 2130903431 };
    FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903423, 2130903432, 2130903433, 2130903434, 2130903978 };
    GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
    GradientColorItem = new int[] { 16843173, 16844052 };
    ColorStateListItem = new int[] { 16843173, 16843551, 2130903086 };
  }
}
