/*
 * Wraps one algorithm's parameter map and checks it once on construction: every supplied name must
 * be declared, and every required one present and non-null. The typed getters then convert single
 * values, return the fallback when a value is absent or null, and report bad input as an
 * INVALID_PARAMETER MaskingException prefixed with the algorithm code.
 */
package com.torneren.tdp.provisioner.core.masking;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;

/**
 * Validated access to an algorithm's parameters: an unknown, missing or wrong-typed parameter
 * fails with the algorithm named.
 */
public final class Params {

  private final String algorithm;
  private final Map<String, Object> values;

  public Params(MaskingAlgorithm algorithm, Map<String, Object> values) {
    this.algorithm = algorithm.code();
    // A null map counts as empty, so only the required-parameter check can fail.
    this.values = values == null ? Map.of() : values;
    List<String> known = algorithm.parameters().stream().map(Parameter::name).toList();
    for (String name : this.values.keySet()) {
      // Unknown names are checked before required ones, so a map that has both faults reports the
      // unknown name.
      if (!known.contains(name)) throw invalid("unknown parameter " + name);
    }
    for (Parameter p : algorithm.parameters()) {
      // A key present with a null value counts as missing.
      if (p.required() && this.values.get(p.name()) == null)
        throw invalid("missing parameter " + p.name());
    }
  }

  public BigInteger integer(String name, BigInteger fallback) {
    Object v = values.get(name);
    if (v == null) return fallback;
    try {
      // A BigDecimal must be whole: 5.0 gives 5, while 5.5 throws ArithmeticException. A String is
      // stripped first: " 42 " gives 42, while "4.2" throws NumberFormatException. Both exceptions
      // map to the same message.
      return switch (v) {
        case Integer i -> BigInteger.valueOf(i);
        case Long l -> BigInteger.valueOf(l);
        case BigInteger b -> b;
        case BigDecimal d -> d.toBigIntegerExact();
        case String s -> new BigInteger(s.strip());
        default -> throw invalid(name + " must be an integer");
      };
    } catch (ArithmeticException | NumberFormatException e) {
      throw invalid(name + " must be an integer");
    }
  }

  public int integer(String name, int fallback) {
    BigInteger v = integer(name, BigInteger.valueOf(fallback));
    // bitLength above 31 means outside int range: 2147483647 and -2147483648 have 31 bits and
    // pass, while 2147483648 has 32 bits and fails.
    if (v.bitLength() > 31) throw invalid(name + " is out of range");
    return v.intValue();
  }

  public String string(String name, String fallback) {
    Object v = values.get(name);
    if (v == null) return fallback;
    if (v instanceof String s) return s;
    throw invalid(name + " must be a string");
  }

  public boolean bool(String name, boolean fallback) {
    Object v = values.get(name);
    if (v == null) return fallback;
    if (v instanceof Boolean b) return b;
    // Only the exact lowercase strings are accepted, so "TRUE" fails.
    if ("true".equals(v) || "false".equals(v)) return Boolean.parseBoolean((String) v);
    throw invalid(name + " must be true or false");
  }

  /**
   * Returns the exception rather than throwing it, so callers write throw invalid(...) and the
   * compiler sees the branch end.
   */
  public MaskingException invalid(String what) {
    return new MaskingException(MaskingException.Reason.INVALID_PARAMETER, algorithm + ": " + what);
  }
}
