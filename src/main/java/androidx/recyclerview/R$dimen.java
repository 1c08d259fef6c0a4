package androidx.recyclerview;

/**
 * Dimension IDs are build-generated; the actual sizes live in resources.
 */
public final class R$dimen {
  public static final int fastscroll_default_thickness = 2131099804;

  public static final int fastscroll_margin = 2131099805;

  public static final int fastscroll_minimum_range = 2131099806;
}
