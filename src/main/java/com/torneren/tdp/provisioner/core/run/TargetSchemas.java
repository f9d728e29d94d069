package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/// Named source-to-target schema transforms applied when one plan is
/// materialised in other schemas of the target database.
public final class TargetSchemas {

  /// A target schema name may not exceed this many characters.
  public static final int MAX_NAME = 128;

  /// The identity transform: the plan's source schema names apply as they are.
  public static final TargetSchemas SAME = new TargetSchemas(Map.of());

  /// One source-to-target schema pair.
  public record Pair(String source, String target) {
    /**
     * Names are checked further in of(); here only null is refused.
     */
    public Pair {
      Objects.requireNonNull(source, "source");
      Objects.requireNonNull(target, "target");
    }

    @Override
    public String toString() {
      return source + " -> " + target;
    }
  }

  /// The transform, keyed by source schema name. Schemas absent from the map
  /// pass through unchanged.
  private final Map<String, String> map;

  private TargetSchemas(Map<String, String> map) {
    this.map = map;
  }

  /// Builds the transform from a mapping. Null or empty yields the identity.
  /// Names may not be empty, padded, or longer than [MAX_NAME]; no source may
  /// be mapped twice, no two sources may map to one target, and no schema may
  /// map to itself.
  public static TargetSchemas of(List<Pair> pairs) {
    if (pairs == null || pairs.isEmpty()) {
      return SAME;
    }
    // targets maps each target back to its source, to name both sides of a clash.
    Map<String, String> map = new TreeMap<>();
    Map<String, String> targets = new TreeMap<>();
    for (var pair : pairs) {
      name(pair.source(), "source");
      name(pair.target(), "target");
      if (pair.source().equals(pair.target())) {
        throw new IllegalArgumentException(
            "Schema " + pair.source() + " maps to itself; leave it out instead");
      }
      if (map.putIfAbsent(pair.source(), pair.target()) != null) {
        throw new IllegalArgumentException(
            "Schema " + pair.source() + " is mapped twice");
      }
      var other = targets.putIfAbsent(pair.target(), pair.source());
      if (other != null) {
        throw new IllegalArgumentException(
            "Schemas " + other + " and " + pair.source() + " both map to "
                + pair.target());
      }
    }
    // The copy is immutable with no set order, so pairs() sorts again.
    return new TargetSchemas(Map.copyOf(map));
  }

  private static void name(String name, String side) {
    if (name == null || name.isBlank()) {
      throw new IllegalArgumentException("A " + side + " schema name is empty");
    }
    // A name such as " a" or "a " is refused rather than trimmed.
    if (!name.equals(name.strip())) {
      throw new IllegalArgumentException(
          "Schema name " + name + " starts or ends with a space");
    }
    if (name.length() > MAX_NAME) {
      throw new IllegalArgumentException(
          "Schema name " + name + " is longer than " + MAX_NAME + " characters");
    }
  }

  /// The mapping as a list, sorted by source name for stable rendering.
  public List<Pair> pairs() {
    return new TreeMap<>(map).entrySet().stream()
        .map(e -> new Pair(e.getKey(), e.getValue()))
        .toList();
  }

  /// True when no schema is remapped.
  public boolean same() {
    return map.isEmpty();
  }

  /// The target name for one plan schema name.
  public String schema(String source) {
    // A schema without an entry keeps its own name.
    return map.getOrDefault(source, source);
  }

  /// The target database object for one plan database object.
  public QualifiedName name(QualifiedName source) {
    var schema = schema(source.schema());
    // An unchanged schema returns the same instance.
    return schema.equals(source.schema()) ? source : QualifiedName.of(schema, source.name());
  }

  /// The same counter in the target schema.
  public SequenceRef counter(SequenceRef source) {
    // A counter is either a named sequence or a table column; both are moved to the target schema.
    return source.sequence() != null
        ? SequenceRef.sequence(name(source.sequence()))
        : SequenceRef.column(name(source.table()), source.column());
  }

  /// The transform the given source schemas will actually take, sorted by
  /// source name: an explicit entry wins, otherwise the schema passes through.
  /// Resolved targets must not collide, or two source schemas would be written
  /// into one target.
  public List<Pair> effective(Collection<String> sourceSchemas) {
    // of() stops two entries sharing a target, but a pass-through can still clash: with {a -> b},
    // sources a and b both land in b.
    var byTarget = new LinkedHashMap<String, String>();
    var out = new ArrayList<Pair>();
    // Sorted and deduplicated, so the result and the clash message are stable; the earlier source
    // in sort order is named first.
    for (var source : new TreeSet<>(sourceSchemas)) {
      var target = schema(source);
      var colliding = byTarget.putIfAbsent(target, source);
      if (colliding != null) {
        throw new RunException("TARGET_SCHEMA_COLLISION",
            "Source schemas " + colliding + " and " + source
                + " would both be written to target schema " + target);
      }
      out.add(new Pair(source, target));
    }
    return List.copyOf(out);
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends only on the mapping.
    return o instanceof TargetSchemas other && map.equals(other.map);
  }

  @Override
  public int hashCode() {
    return map.hashCode();
  }

  @Override
  public String toString() {
    return pairs().toString();
  }
}
