package com.torneren.tdp.provisioner.spi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One setting on a target's connection, declared by its engine. A value is checked against the
 * option's kind, and an option left unset or set to a value it does not accept takes its declared
 * default.
 */
public record ConnectionOption(String key, Kind kind, String defaultValue, String label, String description) {

  /** Longest accepted key and value. */
  public static final int MAX_LENGTH = 100;

  /** The value kinds, each with its acceptance rule. */
  public enum Kind {
    /** A boolean, written "true" or "false". */
    BOOLEAN;

    /**
     * Only the exact lowercase strings count, so "TRUE" or " true" is refused, and null is refused
     * too.
     */
    boolean accepts(String value) {
      return "true".equals(value) || "false".equals(value);
    }
  }

  public ConnectionOption {
    // The pattern allows no underscore or hyphen: "fetchSize" passes, "FetchSize" and "fetch_size"
    // do not.
    if (key == null || !key.matches("[a-z][A-Za-z0-9]*") || key.length() > MAX_LENGTH) {
      throw new IllegalArgumentException("An option key is in lower camel case");
    }
    if (kind == null || label == null || label.isBlank() || description == null) {
      throw new IllegalArgumentException("An option needs a kind, a label and a description");
    }
    // A null default fails here as well, so every option always has a default that effective() can
    // fall back to.
    if (!kind.accepts(defaultValue)) {
      throw new IllegalArgumentException("The default of " + key + " is not a value");
    }
  }

  /** Whether a raw value is something this option accepts. */
  public boolean accepts(String value) {
    // Null is refused here, so an unset key falls back to the default rather than being stored as
    // null.
    return value != null && value.length() <= MAX_LENGTH && kind.accepts(value);
  }

  /**
   * The effective settings, each declared option carrying its stored value or its default. A stored
   * value the option does not accept is replaced by the default.
   */
  public static Map<String, String> effective(List<ConnectionOption> options, Map<String, String> set) {
    // Insertion order keeps the declared option order. Keys in set that no option declares are
    // dropped.
    var values = new LinkedHashMap<String, String>();
    for (var option : options) {
      var value = set.get(option.key());
      values.put(option.key(), option.accepts(value) ? value : option.defaultValue());
    }
    return values;
  }
}
