package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.dbmodel.types.SetValue;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.util.ArrayList;
import java.util.List;

/** The conversion between a SET bitmask and its member labels. */
final class InnoDbSets {

  private InnoDbSets() {}

  /**
   * Reads a rendered "mask:labels" text as the member list, restoring an empty label that the
   * comma-joined text cannot show.
   */
  static SetValue read(ColumnShape column, String result) {
    if (result == null) {
      return null;
    }
    int delimiter = result.indexOf(':');
    long bits = Long.parseUnsignedLong(result, 0, delimiter, 10);
    // A zero mask is the empty set. Splitting its empty text would give one empty label instead.
    if (bits == 0) {
      return new SetValue(List.of());
    }
    // A limit of -1 keeps empty labels, including a trailing one.
    var selected = new ArrayList<>(List.of(result.substring(delimiter + 1).split(",", -1)));
    int count = Long.bitCount(bits);
    // When one bit has no label and no empty label was seen, the empty label is added at the end.
    // For example, mask 3 with text "a" gives ["a", ""].
    if (count == selected.size() + 1 && !selected.contains("")) {
      selected.add("");
    }
    if (count != selected.size()) {
      throw invalid(column);
    }
    return new SetValue(selected);
  }

  /** Builds the declaration-order bit mask of the named labels. */
  static String parameter(ColumnShape column, SetValue value) {
    List<String> labels = labels(column);
    long bits = 0;
    for (String label : value.labels()) {
      int position = labels.indexOf(label);
      if (position < 0) {
        throw invalid(column);
      }
      // Positions run up to 63. A repeated label sets the same bit again.
      bits |= 1L << position;
    }
    // Unsigned text keeps bit 63 positive. Bits 0 and 2 give "5".
    return Long.toUnsignedString(bits);
  }

  /**
   * The declared labels in bit order, from the logical type when present, else from the native
   * type.
   */
  private static List<String> labels(ColumnShape column) {
    var labels =
        column.logical() == null
            ? com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes.setLabels(
                column.nativeType())
            : column.logical().labels();
    if (labels == null || labels.isEmpty()) {
      throw invalid(column);
    }
    return labels;
  }

  private static ConnectorException invalid(ColumnShape column) {
    return new ConnectorException(
        ErrorCode.INVALID_VALUE,
        "SET labels disagree with the declaration of " + column.name());
  }
}
