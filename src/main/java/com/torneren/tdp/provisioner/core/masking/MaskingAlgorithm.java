package com.torneren.tdp.provisioner.core.masking;

import com.torneren.tdp.data.generation.BuiltInGenerators;
import com.torneren.tdp.data.generation.FormatFit;
import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.generation.SourceFit;
import com.torneren.tdp.data.generation.SourceFormat;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * One masking technique, identified by code and version.
 */
public interface MaskingAlgorithm {

  /**
   * Together with version(), this must be unique within an AlgorithmCatalog.
   */
  String code();

  int version();

  String title();

  String summary();

  String description();

  /** Every value family this algorithm can act on. */
  Set<ValueType> types();

  /** Whether the algorithm uses the masking key. */
  boolean keyed();

  /** True when distinct inputs always give distinct outputs. */
  boolean unique();

  /** True when the output always has the same shape as the input: digits stay digits. */
  boolean formatPreserving();

  List<Parameter> parameters();

  /** The protection traits of this technique. */
  Protection protection();

  /** Whether this algorithm is a recommended generator; false unless an algorithm says so. */
  default boolean recommendedGenerator() {
    return false;
  }

  /** The generation definition behind this algorithm, when it is generator-backed. */
  default Optional<GenerationDefinition> generation() {
    return Optional.empty();
  }

  /**
   * The source formats this algorithm handles and how well each fits; empty when it is not
   * generator-backed.
   */
  default List<FormatFit> formats() {
    // For each source main type, one entry covers the main type alone, followed by one entry per
    // supported subtype of it.
    return generation()
        .flatMap(d -> BuiltInGenerators.generator(d.typeCode()))
        .map(g -> {
          ArrayList<FormatFit> out = new ArrayList<>();
          for (String main : g.sourceMainTypes()) {
            out.add(FormatFit.mainType(main, plain(g.follow(new SourceFormat(main, null)))));
            g.supportedTypes().stream().filter(t -> t.mainType().equals(main))
                .forEach(t -> out.add(new FormatFit(main, t.subType(),
                    plain(g.follow(new SourceFormat(main, t.subType()))))));
          }
          // An immutable copy. It is rebuilt on every call, including each fit() lookup.
          return List.copyOf(out);
        })
        .orElse(List.of());
  }

  /** Fit of one concrete source format, looked up in {@link #formats()}. */
  default SourceFit fit(SourceFormat source) {
    return FormatFit.lookup(formats(), source);
  }

  /**
   * Keeps only the fit level and note and drops the map.
   */
  private static SourceFit plain(SourceFit fit) {
    return new SourceFit(fit.fit(), Map.of(), fit.note());
  }

  /** Builds the masker for one column. */
  Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key);

  /** The end of the key range this binding covers, when the algorithm declares one; empty by default. */
  default Optional<BigInteger> keyRangeEnd(ColumnContext column, Map<String, Object> parameters) {
    // Empty means the algorithm declares no key range for this binding.
    return Optional.empty();
  }

  /** Other columns of the row this algorithm reads, given its parameters; none by default. */
  default Set<String> usedColumns(Map<String, Object> parameters) {
    // Columns named here are the ones its masker reads through RowValues.
    return Set.of();
  }
}
