package com.torneren.tdp.provisioner.core.masking;

import java.util.Objects;

/**
 * The protection traits of a masking technique. This is descriptive, never a certification.
 */
public record Protection(
    Protection.ProtectionClass protectionClass,
    Protection.UsesOriginal usesOriginal,
    Protection.Repeatable repeatable,
    /** Whoever holds the key can undo the masking. */
    boolean reversibleWithKey,
    /** The real values are still present, possibly rearranged. */
    boolean realValuesRemain) {

  public enum ProtectionClass { REMOVED, REPLACED, HASHED, ENCRYPTED, SHIFTED, REARRANGED, KEPT }

  public enum UsesOriginal {
    /** The value never influences the result. */
    NO,
    /** The original only seeds the choice of a replacement. */
    KEYED_SEED,
    /** A keyed transformation of the original; without its key it is meaningless. */
    KEYED,
    /** The original, shifted by a key-derived amount: exact offsets between rows survive. */
    KEYED_OFFSET,
    /** The original values move between rows; only their pairing changes. */
    MOVED,
    /** The value is unchanged. */
    UNCHANGED
  }

  public enum Repeatable { YES, NO, DEPENDS, NOT_APPLICABLE }

  /** The value stays as it is. */
  public static final Protection KEPT =
      new Protection(ProtectionClass.KEPT, UsesOriginal.UNCHANGED, Repeatable.NOT_APPLICABLE, false, true);

  public static final Protection REMOVED =
      new Protection(ProtectionClass.REMOVED, UsesOriginal.NO, Repeatable.NOT_APPLICABLE, false, false);

  /**
   * The original only seeds the choice of replacement. The same input gives the same output, the
   * masking cannot be reversed, and no real values remain.
   */
  public static final Protection REPLACED =
      new Protection(ProtectionClass.REPLACED, UsesOriginal.KEYED_SEED, Repeatable.YES, false, false);

  public static final Protection HASHED =
      new Protection(ProtectionClass.HASHED, UsesOriginal.KEYED, Repeatable.YES, false, false);

  /**
   * Of the constants here, only ENCRYPTED and SHIFTED can be undone with the key.
   */
  public static final Protection ENCRYPTED =
      new Protection(ProtectionClass.ENCRYPTED, UsesOriginal.KEYED, Repeatable.YES, true, false);

  public static final Protection SHIFTED =
      new Protection(ProtectionClass.SHIFTED, UsesOriginal.KEYED_OFFSET, Repeatable.YES, true, false);

  /** The values survive, moved between rows. */
  public static final Protection REARRANGED =
      new Protection(ProtectionClass.REARRANGED, UsesOriginal.MOVED, Repeatable.DEPENDS, false, true);

  /**
   * Only the three enum traits are checked. The booleans cannot be null.
   */
  public Protection {
    Objects.requireNonNull(protectionClass, "protectionClass");
    Objects.requireNonNull(usesOriginal, "usesOriginal");
    Objects.requireNonNull(repeatable, "repeatable");
  }
}
