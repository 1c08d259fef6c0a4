package androidx.lifecycle.runtime;

/**
 * Resource IDs are build-generated constants; they can change between builds, so code should refer
 * to the field, never the number.
 */
public final class R$id {
  public static final int view_tree_lifecycle_owner = 2131231352;
}
