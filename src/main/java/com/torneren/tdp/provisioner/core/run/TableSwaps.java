/*
 * Sorts a table's written columns that use a swap algorithm into populations, one per named swap
 * group or per ungrouped column, and backs each population with a PopulationSwap donor store.
 * During the copy, add feeds each row's identity and that population's column values into every
 * store. finish then checks the counts and finalises the stores. In the write pass, replacements
 * looks up each row's donor values by its identity. close releases every store.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.encoding.CanonicalEncoding;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.algorithms.Swap;
import com.torneren.tdp.provisioner.core.masking.swap.PopulationSwap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/// The two-pass swap working set for one table: collects donor values during
/// the copy, hands out the permuted values in the write pass.
final class TableSwaps implements AutoCloseable {

  /**
   * The columns list keeps the order in which columns joined the group, and the value arrays given
   * to and returned by the donor store follow that order.
   */
  private record Group(
      Swap algorithm,
      Swap.Options options,
      String key,
      List<String> columns,
      PopulationSwap donors
  ) {
  }

  private final TablePlan table;
  private final Map<String, Group> groups = new LinkedHashMap<>();
  /**
   * Each swap column maps to the Group it belongs to, so several columns can share one Group
   * instance.
   */
  private final Map<String, Group> byColumn = new LinkedHashMap<>();

  TableSwaps(
      TablePlan table,
      AlgorithmCatalog catalog,
      Function<String, MaskingKey> keys,
      Runnable checkpoint
  ) {
    this.table = table;
    try {
      for (ColumnPlan c : table.written()) {
        // orElseThrow throws when the catalog lacks the code and version; like any failure here,
        // the catch below closes the stores already opened first.
        var found = catalog.find(c.algorithm().code(), c.algorithm().version()).orElseThrow();
        if (!(found instanceof Swap swap)) {
          continue;
        }
        var options = swap.options(c.algorithm().parameters());
        var name = populationName(options, c.name());
        var group = groups.get(name);
        // The first column of a population creates the donor store. Later columns join only if
        // kind, options and consistency key all equal the first column's.
        if (group == null) {
          var donors = donors(table.name().schema(), table.name().name(), name, swap, options,
              keys.apply(c.algorithm().consistencyKey()), checkpoint);
          group = new Group(swap, options, c.algorithm().consistencyKey(), new ArrayList<>(), donors);
          groups.put(name, group);
        } else if (group.algorithm().kind() != swap.kind()
            || !group.options().equals(options)
            || !group.key().equals(c.algorithm().consistencyKey())) {
          throw new RunException("SWAP_GROUP_MISMATCH",
              "Columns in one swap group must use the same algorithm, key and settings");
        }
        group.columns().add(c.name());
        byColumn.put(c.name(), group);
      }
    } catch (RuntimeException | Error e) {
      // Stores created before the failure are closed here. A cleanup failure is suppressed onto
      // the original error so that error is not lost.
      try {
        close();
      } catch (RuntimeException cleanup) {
        e.addSuppressed(cleanup);
      }
      throw e;
    }
  }

  static PopulationSwap donors(
      String schema,
      String tableName,
      String name,
      Swap swap,
      Swap.Options options,
      MaskingKey key,
      Runnable checkpoint
  ) {
    // The TDP_SWAP_DIRECTORY environment variable wins; otherwise the JVM temp directory is used.
    var base = Path.of(System.getenv()
        .getOrDefault("TDP_SWAP_DIRECTORY", System.getProperty("java.io.tmpdir")));
    // Schema, table and population name are canonically encoded and hex-formatted into the domain
    // passed to the store.
    var domain = HexFormat.of().formatHex(CanonicalEncoding.encode(schema, tableName, name));
    return new PopulationSwap(swap, options, key, domain, base, checkpoint);
  }

  static String populationName(Swap.Options options, String column) {
    // For example, an empty group and column "email" give "column:email", while group "addr" gives
    // "group:addr" for every column naming it.
    return options.group().isEmpty() ? "column:" + column : "group:" + options.group();
  }

  boolean empty() {
    return groups.isEmpty();
  }

  List<String> columns() {
    return List.copyOf(byColumn.keySet());
  }

  /**
   * readColumns must contain every identity and swap column; indexOf returns -1 for a missing name
   * and the array access then fails.
   */
  void add(List<String> readColumns, Object[] row) {
    var identity = identity(readColumns, row);
    for (var group : groups.values()) {
      var values = new Object[group.columns().size()];
      for (int i = 0; i < values.length; i++) {
        values[i] = row[readColumns.indexOf(group.columns().get(i))];
      }
      group.donors().add(identity, values);
    }
  }

  /**
   * Each population must hold exactly the expected selected row count before it is finished. A
   * SWAP_SINGLETON failure is rethrown with the table and columns named, and other failures pass
   * through unchanged.
   */
  void finish(long expected) {
    for (var group : groups.values()) {
      if (group.donors().size() != expected) {
        throw new RunException("SWAP_COUNT_MISMATCH",
            "Prepared swap population differs from the selected row count");
      }
      try {
        group.donors().finish();
      } catch (RunException e) {
        if (!e.code().equals("SWAP_SINGLETON")) {
          throw e;
        }
        throw new RunException("SWAP_SINGLETON",
            "Only one row of " + table.name() + " takes part in the swap of "
                + String.join(", ", group.columns())
                + ", so no other row can give a value. Choose another available treatment,"
                + " or set singleton to NULL if every column in the swap allows NULL.");
      }
    }
  }

  /**
   * Each group with at least one requested column is looked up once. All of that group's columns
   * are put in the result, even ones not in columns.
   */
  Map<String, Object> replacements(List<String> columns, List<String> readColumns, Object[] row) {
    var out = new LinkedHashMap<String, Object>();
    if (empty()) {
      return out;
    }
    var identity = identity(readColumns, row);
    var needed = new LinkedHashSet<Group>();
    for (var column : columns) {
      if (byColumn.containsKey(column)) {
        needed.add(byColumn.get(column));
      }
    }
    for (var group : needed) {
      var donor = group.donors().donor(identity);
      for (int i = 0; i < donor.length; i++) {
        out.put(group.columns().get(i), donor[i]);
      }
    }
    return out;
  }

  private Object[] identity(List<String> readColumns, Object[] row) {
    var identity = new Object[table.identity().columns().size()];
    for (int i = 0; i < identity.length; i++) {
      identity[i] = row[readColumns.indexOf(table.identity().columns().get(i))];
    }
    return identity;
  }

  @Override
  public void close() {
    // Every store gets a close attempt; the first failure is thrown with later ones suppressed
    // onto it.
    RuntimeException failure = null;
    for (var group : groups.values()) {
      try {
        group.donors().close();
      } catch (RuntimeException e) {
        if (failure == null) {
          failure = e;
        } else {
          failure.addSuppressed(e);
        }
      }
    }
    if (failure != null) {
      throw failure;
    }
  }
}
