package com.torneren.tdp.provisioner.core.masking;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * The instance masking key, with at least 16 bytes of material.
 *
 * <p>The material is defensively copied on both sides, and {@link #toString()} never shows it.
 */
public record MaskingKey(UUID id, String name, int version, byte[] material) {

  public MaskingKey {
    Objects.requireNonNull(name, "name");
    Objects.requireNonNull(material, "material");
    if (material.length < 16) {
      throw new IllegalArgumentException("A masking key needs at least 16 bytes");
    }
    // Copied so that later changes to the caller's array cannot change the key.
    material = material.clone();
  }

  @Override
  public byte[] material() {
    // Each call returns a new copy, so callers cannot alter the stored material.
    return material.clone();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MaskingKey k
        && name.equals(k.name) && version == k.version && Arrays.equals(material, k.material);
  }

  @Override
  public int hashCode() {
    // Uses fewer fields than equals, which stays consistent because equal keys share name and
    // version. id is ignored by both.
    return Objects.hash(name, version);
  }

  @Override
  public String toString() {
    return "MaskingKey[" + name + " v" + version + "]";
  }
}
