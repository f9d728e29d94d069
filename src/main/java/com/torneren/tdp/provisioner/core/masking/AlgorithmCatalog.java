/*
 * Holds masking algorithms in an insertion-ordered map keyed by code and version, and the
 * constructor rejects any repeated pair. builtIn assembles a fixed list of techniques plus one
 * SyntheticValue per generator format, then passes them through that same constructor, so clashes
 * among them fail there. find does an exact code-and-version lookup, and all returns every entry
 * sorted by code and then version.
 */
package com.torneren.tdp.provisioner.core.masking;

import com.torneren.tdp.data.generation.BuiltInGenerators;
import com.torneren.tdp.data.generation.GeneratorAlgorithm;
import com.torneren.tdp.provisioner.core.masking.algorithms.Constant;
import com.torneren.tdp.provisioner.core.masking.algorithms.DataValue;
import com.torneren.tdp.provisioner.core.masking.algorithms.DateShift;
import com.torneren.tdp.provisioner.core.masking.algorithms.FakeName;
import com.torneren.tdp.provisioner.core.masking.algorithms.Ff1Digits;
import com.torneren.tdp.provisioner.core.masking.algorithms.Ff1Integer;
import com.torneren.tdp.provisioner.core.masking.algorithms.Ff1Ipv4;
import com.torneren.tdp.provisioner.core.masking.algorithms.Ff1Text;
import com.torneren.tdp.provisioner.core.masking.algorithms.HashText;
import com.torneren.tdp.provisioner.core.masking.algorithms.Keep;
import com.torneren.tdp.provisioner.core.masking.algorithms.Nullify;
import com.torneren.tdp.provisioner.core.masking.algorithms.Redact;
import com.torneren.tdp.provisioner.core.masking.algorithms.Swap;
import com.torneren.tdp.provisioner.core.masking.algorithms.SyntheticValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The built-in masking algorithms, identified by code and version.
 */
public final class AlgorithmCatalog {

  /**
   * The key is the code, a slash and the version: code "X" at version 2 is stored under "X/2".
   */
  private final Map<String, MaskingAlgorithm> algorithms = new LinkedHashMap<>();

  public AlgorithmCatalog(List<MaskingAlgorithm> algorithms) {
    for (MaskingAlgorithm algorithm : algorithms) {
      // put returns the previous mapping, so a non-null result means this code/version pair was
      // already added. Construction then stops, and a catalog never holds two algorithms under one
      // key.
      if (this.algorithms.put(algorithm.code() + "/" + algorithm.version(), algorithm) != null) {
        throw new IllegalArgumentException(
            "Duplicate algorithm " + algorithm.code() + " v" + algorithm.version());
      }
    }
  }

  /** Every algorithm this engine ships: the built-ins plus the generator-backed formats. */
  public static AlgorithmCatalog builtIn() {
    // Copied into an ArrayList because List.of is immutable and the generator loop below appends
    // to it. Redact is registered twice, once with no argument and once with 1. Each entry here
    // must differ in code or version from every other, or the constructor throws.
    ArrayList<MaskingAlgorithm> algorithms = new ArrayList<>(List.<MaskingAlgorithm>of(
        new Keep(),
        new Nullify(),
        new Constant(),
        new Redact(),
        new Redact(1),
        new HashText(),
        new Ff1Integer(),
        new Ff1Digits(),
        new Ff1Ipv4(),
        new Ff1Text(),
        new FakeName(FakeName.Part.FIRST),
        new FakeName(FakeName.Part.LAST),
        new FakeName(FakeName.Part.FULL),
        new DateShift(),
        new Swap(Swap.Kind.HASH_CIRCLE),
        new Swap(Swap.Kind.RANDOM_SWAP),
        new DataValue(DataValue.Part.FIRST_NAME),
        new DataValue(DataValue.Part.LAST_NAME),
        new DataValue(DataValue.Part.FULL_NAME),
        new DataValue(DataValue.Part.CITY),
        new DataValue(DataValue.Part.STREET),
        new DataValue(DataValue.Part.STREET_ADDRESS)));
    // each generator format also serves as a masking algorithm, coded FAKE_ plus its type code
    for (GeneratorAlgorithm<?, ?> gen : BuiltInGenerators.formats())
      algorithms.add(new SyntheticValue("FAKE_" + gen.definition().typeCode(),
          Integer.parseInt(gen.version()), gen));
    // Built-in and generator-backed entries share one key space, so a FAKE_ code at a version
    // already taken makes builtIn throw IllegalArgumentException.
    return new AlgorithmCatalog(algorithms);
  }

  public Optional<MaskingAlgorithm> find(String code, int version) {
    // A missing pair gives an empty Optional rather than null. The version must match exactly;
    // there is no fallback to another version of the same code.
    return Optional.ofNullable(algorithms.get(code + "/" + version));
  }

  public List<MaskingAlgorithm> all() {
    // A freshly sorted, unmodifiable list on every call, ordered regardless of registration order:
    // X/1 comes before X/2, and X/2 before Y/1.
    return algorithms.values().stream()
        .sorted(Comparator.comparing(MaskingAlgorithm::code)
            .thenComparingInt(MaskingAlgorithm::version))
        .toList();
  }
}
