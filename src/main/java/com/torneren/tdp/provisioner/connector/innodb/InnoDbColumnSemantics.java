/*
 * Turns a column's catalog strings into a ColumnSemantics record. read takes the generation mode
 * from the extra text, enum labels from the column type, an exactness flag from the collation, and
 * the leftover extra keywords from attributes. When none of these carry anything, read returns
 * null instead of a record.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds the column metadata that MySQL and MariaDB expose beyond the plain column type. */
public final class InnoDbColumnSemantics {
  /**
   * Extra keywords that attributes deletes before splitting what remains into words.
   */
  private static final Pattern DESCRIBED =
      Pattern.compile("auto_increment|default_generated|(virtual|stored|persistent) generated");
  /**
   * Accepts either spelling of the on-update function, with an optional precision captured in
   * group 2.
   */
  private static final Pattern ON_UPDATE =
      Pattern.compile("on update (current_timestamp|now)(\\(\\d*\\))?");

  private InnoDbColumnSemantics() {}

  /**
   * For "DEFAULT_GENERATED on update CURRENT_TIMESTAMP(3)", the text is lowercased and ON UPDATE
   * CURRENT_TIMESTAMP(3) is emitted. The clause and default_generated are then removed, so no
   * further words are added. A null or blank input gives an empty list.
   */
  static List<String> attributes(String extra) {
    if (extra == null || extra.isBlank()) {
      return List.of();
    }
    String rest = extra.toLowerCase(Locale.ROOT);
    List<String> out = new ArrayList<>();
    Matcher update = ON_UPDATE.matcher(rest);
    if (update.find()) {
      out.add("ON UPDATE CURRENT_TIMESTAMP"
          + (update.group(2) == null ? "" : update.group(2)));
      // The clause is replaced by a space so that the words on either side of it stay separate
      // when split.
      rest = rest.substring(0, update.start()) + " " + rest.substring(update.end());
    }
    rest = DESCRIBED.matcher(rest).replaceAll(" ");
    for (String word : rest.trim().split("\\s+")) {
      // Splitting an all-blank remainder yields one empty string, which this check skips.
      if (!word.isEmpty()) {
        out.add(word.toUpperCase(Locale.ROOT));
      }
    }
    return List.copyOf(out);
  }

  public static ColumnSemantics read(
      String dataType,
      String columnType,
      String characterSet,
      String collation,
      String extra,
      boolean noPadBinaryAlias,
      String comment) {
    // VIRTUAL is tested first; extra text naming neither spelling leaves the mode null.
    String generatedMode =
        extra.contains("virtual generated") ? "VIRTUAL"
            : extra.contains("stored generated") ? "STORED" : null;
    List<String> labels =
        "enum".equalsIgnoreCase(dataType) ? InnoDbNativeTypes.enumLabels(columnType) : null;
    List<String> attributes = attributes(extra);
    // Null means the column carries nothing beyond its plain type.
    if (collation == null && characterSet == null && generatedMode == null && labels == null
        && comment == null && attributes.isEmpty()) {
      return null;
    }
    // Because && binds tighter than ||, noPadBinaryAlias only governs utf8mb4_0900_bin. A null
    // collation, binary, and any collation ending in _nopad_bin count as exact regardless of that
    // flag.
    boolean exact = collation == null || collation.equals("binary")
        || noPadBinaryAlias && collation.equals("utf8mb4_0900_bin")
        || collation.endsWith("_nopad_bin");
    return new ColumnSemantics(collation, exact, labels, generatedMode, false, characterSet, false,
        comment, null, attributes);
  }
}
