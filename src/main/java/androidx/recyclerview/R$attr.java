package androidx.recyclerview;

/**
 * The attribute ID is assigned at build time; refer to it only by name.
 */
public final class R$attr {
  public static final int recyclerViewStyle = 2130903760;
}
