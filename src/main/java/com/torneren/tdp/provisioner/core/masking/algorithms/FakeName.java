/*
 * Replaces text values with names from built-in lists, with one instance per Part producing a
 * given, family or full name. bind first filters the lists to the column's length limit. It then
 * returns a lambda that picks list entries with an HMAC-keyed choice on the value, so equal inputs
 * under one key map to equal names. Blank values pass through according to fillBlanks. generation
 * describes the same name kinds as a synthetic data definition, with codes and labels built from
 * the part.
 */
package com.torneren.tdp.provisioner.core.masking.algorithms;

import com.torneren.tdp.data.generation.GenerationDefinition;
import com.torneren.tdp.data.types.DataType;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.BlankValues;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.Parameter;
import com.torneren.tdp.provisioner.core.masking.Params;
import com.torneren.tdp.provisioner.core.masking.Protection;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** FAKE_*_NAME: a fake first, last or full name. */
public final class FakeName extends Base {

  public enum Part {
    FIRST,
    LAST,
    FULL
  }

  /**
   * Selects the name kind; the code, the texts, the generation metadata and bind all switch on it.
   */
  private final Part part;

  public FakeName(Part part) {
    this.part = part;
  }

  @Override
  public String code() {
    // The enum name stays upper case, giving FAKE_FIRST_NAME for FIRST.
    return "FAKE_" + part + "_NAME";
  }

  @Override
  public int version() {
    return 1;
  }

  @Override
  public String title() {
    return "Fake " + kind() + " name";
  }

  @Override
  public String summary() {
    return "Replaces the value with a made-up " + kind() + " name. The same value always gets the same name.";
  }

  private String kind() {
    // Lower-cases with Locale.ROOT so the text does not depend on the default locale.
    return part.name().toLowerCase(Locale.ROOT);
  }

  @Override
  public String description() {
    String text =
        switch (part) {
          case FIRST ->
              "Replaces a given name with one from the built-in list, chosen by a keyed hash.";
          case LAST ->
              "Replaces a family name with one from the built-in list, chosen by a keyed hash.";
          case FULL ->
              "Replaces a full name with a given and a family name from the built-in lists.";
        };
    return text + " Equal values get equal names. NULL stays NULL.";
  }

  @Override
  public Set<ValueType> types() {
    return EnumSet.of(ValueType.TEXT);
  }

  @Override
  public boolean keyed() {
    return true;
  }

  @Override
  public boolean unique() {
    return false;
  }

  @Override
  public boolean formatPreserving() {
    return false;
  }

  @Override
  public Protection protection() {
    return Protection.REPLACED;
  }

  @Override
  public java.util.Optional<GenerationDefinition> generation() {
    // For LAST this yields synthetic.person_last_name, data type person_last_name and label
    // PERSON_LAST_NAME.
    String definitionCode = "synthetic.person_" + part.name().toLowerCase(Locale.ROOT) + "_name";
    DataType type =
        new DataType("person_" + part.name().toLowerCase(Locale.ROOT) + "_name", "LEXICON");
    String label = "PERSON_" + part + "_NAME";
    String heading =
        switch (part) {
          case FIRST -> "First name";
          case LAST -> "Last name";
          case FULL -> "Full name";
        };
    return java.util.Optional.of(
        new GenerationDefinition(
            definitionCode,
            "1",
            type,
            label,
            heading,
            "Names from the built-in lists.",
            "Values may repeat or match the original. Full names may be shortened to fit."
                + " Use the shared catalog for regional settings and related name parts.",
            0));
  }

  @Override
  public List<Parameter> parameters() {
    return List.of(BlankValues.parameter());
  }

  @Override
  public Masker bind(ColumnContext column, Map<String, Object> parameters, MaskingKey key) {
    Params p = new Params(this, parameters);
    boolean fillBlanks = p.bool("fillBlanks", false);
    requireKey(key);
    // A null length means no limit, and fitting then returns the lists unfiltered.
    Integer max = column.length();
    // For FULL the lists stay unfiltered, because a combined name that is too long is shortened
    // per value below.
    List<String> first = fitting(Names.FIRST, part == Part.FULL ? null : max);
    List<String> last = fitting(Names.LAST, part == Part.FULL ? null : max);
    // Both lists are checked for every part, so a column too short for any family name fails at
    // bind time even for FIRST.
    if (first.isEmpty() || last.isEmpty()) {
      throw p.invalid("no name fits into " + column.name());
    }
    Keyed keyed = new Keyed(KeyDerivation.hmac(key, purpose()));
    return (value, row) -> {
      if (BlankValues.keep(value, fillBlanks)) {
        return value;
      }
      return switch (part) {
        // The choice is keyed on the value, so the same input always gets the same entry while the
        // key and list stay the same.
        case FIRST -> first.get(keyed.choose(value, first.size(), 1));
        case LAST -> last.get(keyed.choose(value, last.size(), 2));
        case FULL -> {
          String f = first.get(keyed.choose(value, first.size(), 1));
          String l = last.get(keyed.choose(value, last.size(), 2));
          String full = f + " " + l;
          // With max 8, Anna plus Johansson is 14 characters and Johansson (9) is still too long,
          // so the result is Anna; with max 10 it would be Johansson.
          if (max != null && full.length() > max) {
            // Too long: the family name alone if it fits, else the given name cut to the limit.
            full =
                max >= l.length() ? l : f.substring(0, Math.min(f.length(), max));
          }
          yield full;
        }
      };
    };
  }

  private static List<String> fitting(List<String> names, Integer max) {
    // A null limit returns the given list itself; otherwise a new unmodifiable list holds only
    // names no longer than max.
    return max == null ? names : names.stream().filter(n -> n.length() <= max).toList();
  }
}
