package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.compile.RuleCheck;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.Masker;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.masking.MaskingException;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.algorithms.Constant;
import com.torneren.tdp.provisioner.core.masking.algorithms.Swap;
import com.torneren.tdp.provisioner.core.masking.swap.PopulationSwap;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.model.Key;
import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.model.Table;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.ports.StoredSample;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A read-only preview of one column under candidate treatments: original
 * values beside the values each treatment would write.
 *
 * <p>Three inputs: {@link #treatments} reads rows from an open session;
 * {@link #stored} renders a stored sample with no connection; {@link #synthetic}
 * uses built-in examples that fit the column.
 *
 * <p>Each candidate goes through {@link RuleCheck#check} and the algorithm's
 * binder, so a treatment that cannot be used refuses with a reason code, per
 * candidate. Reads call the supplied {@code checkpoint} before each batch.
 */
public final class ColumnPreview {

  /** The code that fails the whole call rather than one candidate. */
  public static final String TIMEOUT = "PREVIEW_TIMEOUT";
  /**
   * Fetch sizes for example reads and for the column list. read caps both by the configured fetch
   * size.
   */
  private static final int EXAMPLE_FETCH = 100;
  private static final int LIST_FETCH = 20;

  /** Bounds of one call. */
  public record Limits(int scanRows, int listScanRows, int swapPopulation, int fetchSize) {}

  /** A reason code and its message. */
  public record Problem(String code, String message) {}

  /**
   * One original beside its candidate. {@code masked} is absent when the row has
   * no candidate value ({@code failure} then names why); {@code unchanged} is
   * true when the candidate equals the original.
   */
  public record Value(Object masked, boolean unchanged, Problem failure) {}

  /** The population a swap drew from; {@code rows} is the number of rows it held. */
  public record Population(boolean wholeTable, long rows) {}

  /** One candidate's result: the whole column, or the refusal that stops it. */
  public record TreatmentResult(
      AlgorithmRef treatment, Problem problem, Population population, List<Value> values) {}

  public record Result(
      Table table,
      Column column,
      long revision,
      long rowsRead,
      boolean moreExamples,
      List<Object> originals,
      List<TreatmentResult> treatments) {}

  /**
   * A synthetic-example result: {@code problem} says why when no example fits
   * this column ({@code originals} is then empty).
   */
  public record SyntheticResult(
      long revision, List<Object> originals, List<TreatmentResult> treatments, Problem problem) {}

  /** One column to sample, with an optional treatment to render against. */
  public record Wanted(UUID tableId, UUID columnId, AlgorithmRef treatment) {}

  /** One column's sample beside that treatment's image; the result is
      absent when no treatment was asked for. */
  public record Sample(
      UUID tableId, UUID columnId, Problem problem, List<Object> originals, TreatmentResult result) {}

  public record Samples(long revision, long rowsRead, List<Sample> columns) {}

  /**
   * The fixed key synthetic examples use, so keyed algorithms run on a
   * constant key.
   */
  private static final MaskingKey SYNTHETIC_KEY =
      new MaskingKey(
          new UUID(0L, 0L),
          "SYNTHETIC_PREVIEW",
          0,
          "TorneRen synthetic examples only".getBytes(StandardCharsets.UTF_8));

  private final Connector connector;
  private final Session session;
  private final Structure structure;
  private final AlgorithmCatalog catalog;
  private final Function<String, MaskingKey> keys;
  private final Limits limits;
  private final Runnable checkpoint;

  public ColumnPreview(Connector connector, Session session, Structure structure,
      AlgorithmCatalog catalog, Function<String, MaskingKey> keys, Limits limits,
      Runnable checkpoint) {
    this.connector = connector;
    this.session = session;
    this.structure = structure;
    this.catalog = catalog;
    this.keys = keys;
    this.limits = limits;
    this.checkpoint = checkpoint;
  }

  /** A preview over stored samples only: {@link #stored} needs no connection. */
  public static ColumnPreview forStoredValues(
      Structure structure, AlgorithmCatalog catalog, Function<String, MaskingKey> keys) {
    // stored never reads rows, so the connector, session and limits are never used and may be
    // null.
    return new ColumnPreview(null, null, structure, catalog, keys, null, () -> {});
  }

  /** Where the previewed values come from. */
  private enum Input { LIVE, STORED, SYNTHETIC }

  /** One candidate, bound and holding its own swap population. */
  private final class Bound {
    final AlgorithmRef treatment;
    final String column;
    Masker masker;
    PopulationSwap donors;
    Problem problem;
    Population population;
    final List<String> keyColumns = new ArrayList<>();
    final List<String> usedColumns = new ArrayList<>();
    final List<Value> values = new ArrayList<>();

    Bound(AlgorithmRef treatment, Table table, Column column, Input input) {
      this.treatment = treatment;
      this.column = column.name();
      MaskingAlgorithm bound = catalog.find(treatment.code(), treatment.version()).orElse(null);
      if (bound == null) {
        problem = new Problem("UNKNOWN_ALGORITHM", treatment.code() + " is not in this provisioner");
        return;
      }
      // KEEP is the only algorithm a computed column accepts.
      if (column.generation() == Generation.COMPUTED && !"KEEP".equals(bound.code())) {
        problem =
            new Problem("COMPUTED_COLUMN_MASKED", "A computed column cannot be masked; the target computes it");
        return;
      }
      // The synthetic refusals come before RuleCheck, so for these algorithms their codes win over
      // any rule finding.
      if (input == Input.SYNTHETIC && bound instanceof Constant) {
        problem = new Problem("CONFIGURED_VALUE", "This treatment writes a configured value");
        return;
      }
      if (input == Input.SYNTHETIC && bound instanceof Swap) {
        problem = new Problem("POPULATION_NEEDED", "A swap needs the rows selected for the copy");
        return;
      }
      List<RuleCheck.Finding> refusals = RuleCheck.check(bound, treatment, table, column).findings();
      if (!refusals.isEmpty()) {
        // Only the first finding is reported.
        RuleCheck.Finding first = refusals.getFirst();
        problem =
            new Problem(
                first.code(),
                input == Input.SYNTHETIC && first.code().equals("ALGORITHM_PARAMETERS")
                    ? "The treatment cannot use these settings for this column"
                    : first.message());
        return;
      }
      // A column in a declared key or link needs a unique algorithm.
      if (!bound.unique() && keyColumn(table, column)) {
        problem =
            new Problem(
                "KEY_ALGORITHM_NOT_UNIQUE",
                "This column is part of a key or a link, and " + treatment.code() + " is not unique");
        return;
      }
      MaskingKey key = null;
      try {
        if (bound.keyed()) {
          // The keys function may return null, which refuses the candidate. Unkeyed algorithms
          // bind with a null key.
          key = keys.apply(treatment.consistencyKey());
          if (key == null) {
            problem = new Problem("NO_ACTIVE_KEY", "No active masking key " + treatment.consistencyKey());
            return;
          }
        }
        if (bound instanceof Swap swap) {
          // Only a live read has a population to swap within.
          if (input != Input.LIVE) {
            problem = new Problem("POPULATION_NEEDED", "A swap needs its population; open the column to try it");
            return;
          }
          // Swap within the table's population, keyed by its declared row key.
          Key identity = RuleCheck.declaredRowKey(table).orElse(null);
          List<Column> identityColumns = identity == null ? List.of()
              : identity.columnIds().stream().map(id -> table.column(id).orElseThrow()).toList();
          // Swapping needs a declared row key that RuleCheck.swapKeyFits accepts. Those key
          // columns are then read with every row to address the donors.
          if (identity == null || !RuleCheck.swapKeyFits(identityColumns)) {
            problem = new Problem("SWAP_IDENTITY", "Swapping needs a non-null primary or unique key");
            return;
          }
          identityColumns.forEach(c -> keyColumns.add(c.name()));
          Swap.Options options = swap.options(treatment.parameters());
          donors =
              TableSwaps.donors(
                  table.name().schema(),
                  table.name().name(),
                  TableSwaps.populationName(options, column.name()),
                  swap,
                  options,
                  key,
                  checkpoint);
        } else {
          masker = bound.bind(RuleCheck.context(column), treatment.parameters(), key);
          usedColumns.addAll(bound.usedColumns(treatment.parameters()));
          // The masker is bound, but setting problem leaves the candidate unusable. A synthetic
          // row holds only this column's value.
          if (input == Input.SYNTHETIC && usedColumns.stream().anyMatch(c -> !c.equals(column.name()))) {
            problem = new Problem("ROW_CONTEXT_NEEDED", "This treatment needs values from other columns");
          }
        }
      } catch (MaskingException refused) {
        // MaskingException reasons are reported with a MASKING_ prefix.
        problem = new Problem("MASKING_" + refused.reason(), refused.getMessage());
      } catch (RunException stopped) {
        fail(stopped);
      }
    }

    boolean usable() {
      return problem == null;
    }

    boolean swap() {
      return donors != null;
    }

    void add(Object[] keyValues, Object original) {
      if (!usable()) {
        return;
      }
      try {
        donors.add(keyValues, new Object[] {original});
      } catch (RunException stopped) {
        fail(stopped);
      }
    }

    void finish(boolean whole) {
      if (!usable()) {
        return;
      }
      try {
        // The size is taken before finish.
        population = new Population(whole, donors.size());
        donors.finish();
      } catch (RunException stopped) {
        fail(stopped);
      }
    }

    private void fail(RunException stopped) {
      // A timeout fails the call, not one candidate.
      if (TIMEOUT.equals(stopped.code())) {
        throw stopped;
      }
      problem = new Problem(stopped.code(), stopped.getMessage());
    }

    void mask(Object original, Map<String, Object> rowValues, Object[] keyValues) {
      if (!usable()) {
        return;
      }
      try {
        // Donors are added as one-element arrays (see add), so element 0 is this column's value.
        Object masked = swap() ? donors.donor(keyValues)[0] : masker.mask(original, rowValues::get);
        // deepEquals compares array values such as byte arrays by content, not by reference.
        values.add(new Value(masked, Objects.deepEquals(original, masked), null));
      } catch (MaskingException refused) {
        values.add(
            new Value(null, false, new Problem("MASKING_" + refused.reason(), refused.getMessage())));
      } catch (ClassCastException broken) {
        // A wrong value class for the treatment is a per-row refusal, not an
        // abort of every candidate's work.
        values.add(
            new Value(
                null,
                false,
                new Problem("MASKING_UNSUPPORTED_TYPE", "The column has an unexpected value class")));
      } catch (RunException stopped) {
        // Unlike fail, a non-timeout stop here refuses only this row. The candidate stays usable
        // for later rows.
        if (TIMEOUT.equals(stopped.code())) {
          throw stopped;
        }
        values.add(new Value(null, false, new Problem(stopped.code(), stopped.getMessage())));
      }
    }

    /** Records a per-row refusal occupying the same slot as an ordinary row. */
    void refuse(Problem reason) {
      if (usable()) {
        values.add(new Value(null, false, reason));
      }
    }

    TreatmentResult result() {
      // A refused candidate reports no values, including any recorded before it failed. population
      // stays null for anything but a swap.
      return usable()
          ? new TreatmentResult(treatment, null, population, List.copyOf(values))
          : new TreatmentResult(treatment, problem, population, List.of());
    }

    void close() {
      if (donors != null) {
        donors.close();
      }
    }
  }

  /** Whether the column is part of a declared key of its table or a declared link. */
  private boolean keyColumn(Table table, Column column) {
    for (Key key : table.keys()) {
      if (key.origin() == LinkOrigin.DECLARED && key.columnIds().contains(column.id())) {
        return true;
      }
    }
    return structure.links().stream()
        .filter(link -> link.origin() == LinkOrigin.DECLARED)
        .anyMatch(
            link ->
                link.childColumnIds().contains(column.id())
                    || link.parentColumnIds().contains(column.id()));
  }

  // ----- Live sample ---------------------------------------------------------

  public Result treatments(
      UUID tableId, UUID columnId, List<AlgorithmRef> treatments, int limit, int skip) {
    Table table = structure.table(tableId).orElse(null);
    Column column = table == null ? null : table.column(columnId).orElse(null);
    if (column == null) {
      // An unknown table and an unknown column both give NOT_FOUND.
      throw new RunException("NOT_FOUND", "No such column in this source");
    }
    List<Bound> bound = new ArrayList<>();
    try {
      for (AlgorithmRef candidate : treatments) {
        bound.add(
            new Bound(candidate, table, column, Input.LIVE));
      }
      // A single swap candidate switches the whole read to swap mode: a larger row bound and the
      // configured fetch size.
      boolean swaps = bound.stream().anyMatch(Bound::swap);
      TableShape shape = shapes(List.of(table)).get(table.id());
      if (shape == null) {
        throw new RunException("TABLE_NOT_IN_SOURCE", "The source has changed; scan again");
      }
      // The previewed column goes in first and repeats collapse, so each name is asked for once
      // even when it is a key or a used column of several candidates.
      Set<String> ask = new LinkedHashSet<>(List.of(column.name()));
      for (Bound b : bound) {
        ask.addAll(b.keyColumns);
        ask.addAll(b.usedColumns);
      }
      List<String> columns = List.copyOf(ask);
      // Every requested name must still exist in the source shape before the query is built.
      if (!columns.stream().allMatch(name -> hasColumn(shape, name))) {
        throw new RunException("COLUMN_NOT_IN_SOURCE", "The source has changed; scan again");
      }
      int at = columns.indexOf(column.name());
      List<Object[]> nonNull = new ArrayList<>();
      // One-element arrays let the row lambda update counters it cannot reassign.
      int[] seen = {0};
      boolean[] more = {false};
      long[] scanned = {0L};
      int scanRows = limits.scanRows();
      long rowsRead =
          read(
              shape,
              columns,
              swaps ? limits.swapPopulation() + 1L : scanRows,
              swaps ? limits.fetchSize() : EXAMPLE_FETCH,
              row -> {
                scanned[0]++;
                // Every row up to the population bound feeds the swaps, nulls included.
                if (swaps && scanned[0] <= limits.swapPopulation()) {
                  for (Bound b : bound) {
                    if (b.swap()) {
                      b.add(identity(b, columns, row), row[at]);
                    }
                  }
                }
                // Non-null values within the scan bound become examples, after the skipped ones.
                if (scanned[0] <= scanRows && row[at] != null) {
                  // seen counts only non-null values. With skip 10 and limit 5, the 11th to 15th
                  // non-null values become examples, and a 16th sets more.
                  int candidate = seen[0]++;
                  if (candidate >= skip && nonNull.size() < limit) {
                    nonNull.add(row);
                  } else if (candidate >= skip + limit) {
                    more[0] = true;
                  }
                }
                // A swap read runs to its row limit; otherwise stop at the scan
                // bound or once more examples are known to exist.
                return swaps || (scanned[0] < scanRows && !more[0]);
              });
      // The whole table was the population when it fit the population bound.
      boolean wholeTable = scanned[0] <= limits.swapPopulation();
      for (Bound b : bound) {
        if (b.swap()) {
          b.finish(wholeTable);
        }
      }
      // Masking waits until after the read and after every swap's finish, so no donor is looked up
      // before its population is complete.
      List<Object> originals = new ArrayList<>();
      for (Object[] row : nonNull) {
        originals.add(row[at]);
        Map<String, Object> rowValues = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
          rowValues.put(columns.get(i), row[i]);
        }
        for (Bound b : bound) {
          b.mask(row[at], rowValues, b.swap() ? identity(b, columns, row) : null);
        }
      }
      return new Result(
          table, column, structure.revision(), rowsRead, more[0], originals,
          bound.stream().map(Bound::result).toList());
    } finally {
      // Donor populations are closed even when the read or masking fails.
      close(bound);
    }
  }

  // ----- Stored sample -------------------------------------------------------

  /** Renders the values kept in a stored sample; no rows are read. */
  public Result stored(
      UUID tableId, UUID columnId, List<AlgorithmRef> treatments, StoredSample sample, int limit) {
    Table table = structure.table(tableId).orElse(null);
    Column column = table == null ? null : table.column(columnId).orElse(null);
    if (column == null) {
      throw new RunException("NOT_FOUND", "No such column in this source");
    }
    List<Bound> bound = new ArrayList<>();
    try {
      for (AlgorithmRef candidate : treatments) {
        bound.add(
            new Bound(candidate, table, column, Input.STORED));
      }
      int at = sample.columnIds().indexOf(columnId);
      List<Object> originals = new ArrayList<>();
      Set<StoredSample.Cell> seen = new HashSet<>();
      boolean more = false;
      long scanned = 0L;
      // If the sample does not hold this column, there are no rows to render.
      for (List<StoredSample.Cell> stored : at < 0 ? List.<List<StoredSample.Cell>>of() : sample.rows()) {
        // Empty and repeated cells of this column are skipped.
        StoredSample.Cell cell = stored.get(at);
        // Empty and repeated cells still count as scanned. Cells are compared by equality, so the
        // same stored cell appears once.
        if (cell == null || !seen.add(cell)) {
          scanned++;
          continue;
        }
        // Another distinct value beyond the limit means there are more examples.
        if (originals.size() == limit) {
          more = true;
          break;
        }
        scanned++;
        // A cut cell is never parsed. A null read is treated as text that does not parse as the
        // column type.
        Object original = cell.cut() ? null : StoredText.read(column.type(), cell.text());
        originals.add(original == null ? cell.text() : original);
        if (original == null) {
          // A value that cannot be read is shown as its text and refused per row.
          Problem reason =
              cell.cut()
                  ? new Problem("STORED_VALUE_CUT", "Only the start of this value was stored")
                  : new Problem("STORED_TEXT_UNREADABLE", "The stored text does not read as " + column.type());
          for (Bound b : bound) {
            b.refuse(reason);
          }
          continue;
        }
        // Other sample columns supply row context, and this column is set to the value already
        // read.
        Map<String, Object> values = storedRow(table, sample, stored);
        values.put(column.name(), original);
        for (Bound b : bound) {
          // No key values are passed because swaps are refused for stored input.
          b.mask(original, values, null);
        }
      }
      return new Result(
          table, column, structure.revision(), scanned, more, originals,
          bound.stream().map(Bound::result).toList());
    } finally {
      close(bound);
    }
  }

  // ----- Synthetic examples --------------------------------------------------

  /**
   * Runs the treatments on built-in examples that fit the column, with keyed
   * algorithms on the constant {@code SYNTHETIC_KEY}.
   */
  public static SyntheticResult synthetic(
      Structure structure,
      AlgorithmCatalog catalog,
      UUID tableId,
      UUID columnId,
      List<AlgorithmRef> treatments,
      String semanticType) {
    Table table = structure.table(tableId).orElse(null);
    Column column = table == null ? null : table.column(columnId).orElse(null);
    if (column == null) {
      throw new RunException("NOT_FOUND", "No such column in this source");
    }
    List<Object> originals = SyntheticExamples.forColumn(column, semanticType, treatments);
    if (originals.isEmpty()) {
      return new SyntheticResult(
          structure.revision(),
          List.of(),
          List.of(),
          new Problem(
              "SYNTHETIC_EXAMPLE_UNAVAILABLE", "No example fits this column"));
    }
    // Only Bound is used here, so the connector, session and limits are never touched. Every
    // consistency key resolves to SYNTHETIC_KEY.
    ColumnPreview preview =
        new ColumnPreview(null, null, structure, catalog, key -> SYNTHETIC_KEY, null, () -> {});
    ArrayList<TreatmentResult> results = new ArrayList<>();
    for (AlgorithmRef candidate : treatments) {
      // Swaps are refused for synthetic input before any donors exist, so these bounds hold
      // nothing to close.
      Bound bound = preview.new Bound(candidate, table, column, Input.SYNTHETIC);
      for (Object original : originals) {
        bound.mask(original, Map.of(column.name(), original), null);
      }
      results.add(bound.result());
    }
    return new SyntheticResult(structure.revision(), originals, List.copyOf(results), null);
  }

  private static Map<String, Object> storedRow(
      Table table, StoredSample sample, List<StoredSample.Cell> stored) {
    Map<String, Object> values = new HashMap<>();
    for (int i = 0; i < sample.columnIds().size(); i++) {
      Column column = table.column(sample.columnIds().get(i)).orElse(null);
      StoredSample.Cell cell = stored.get(i);
      // Sample columns no longer in the table are left out. Empty or cut cells give null context.
      if (column != null) {
        values.put(column.name(), cell == null || cell.cut() ? null : StoredText.read(column.type(), cell.text()));
      }
    }
    return values;
  }

  // ----- Column list ---------------------------------------------------------

  public Samples samples(List<Wanted> wanted, int limit) {
    // Requests are grouped by table in first-seen order, so each table is scanned once.
    Map<UUID, List<Wanted>> byTable = new LinkedHashMap<>();
    for (Wanted w : wanted) {
      byTable.computeIfAbsent(w.tableId(), k -> new ArrayList<>()).add(w);
    }
    // Equal Wanted records share one entry, so a repeated request gets the same Sample.
    Map<Wanted, Sample> out = new HashMap<>();
    long scanned = 0L;
    // All found tables are resolved in one call. Tables absent from the source get no shape, and
    // their columns are answered as not in source.
    Map<UUID, TableShape> shapes =
        shapes(
            byTable.keySet().stream()
                .map(tableId -> structure.table(tableId).orElse(null))
                .filter(java.util.Objects::nonNull)
                .toList());
    for (var entry : byTable.entrySet()) {
      Table table = structure.table(entry.getKey()).orElse(null);
      TableShape shape = table == null ? null : shapes.get(table.id());
      // One bad column degrades to one answer, not to the whole call.
      List<Wanted> ask = new ArrayList<>();
      for (Wanted w : entry.getValue()) {
        Column column = table == null ? null : table.column(w.columnId()).orElse(null);
        if (column == null || shape == null || !hasColumn(shape, column.name())) {
          out.put(
              w,
              new Sample(
                  w.tableId(),
                  w.columnId(),
                  new Problem("COLUMN_NOT_IN_SOURCE", "No such column"),
                  List.of(),
                  null));
          continue;
        }
        ask.add(w);
      }
      if (ask.isEmpty()) {
        continue;
      }
      scanned += sampleTable(table, shape, ask, limit, out);
    }
    // The answer follows the order of the request, not the grouping by table.
    return new Samples(
        structure.revision(), scanned, wanted.stream().map(out::get).toList());
  }

  /** One bounded scan serves every column of one table. */
  private long sampleTable(
      Table table, TableShape shape, List<Wanted> wanted, int limit, Map<Wanted, Sample> out) {
    List<Bound> bound = new ArrayList<>();
    try {
      Set<String> ask = new LinkedHashSet<>();
      for (Wanted w : wanted) {
        Column column = table.column(w.columnId()).orElseThrow();
        ask.add(column.name());
        // Without a treatment the slot holds null, so bound, taken and wanted stay index-aligned.
        Bound b = w.treatment() == null ? null : new Bound(w.treatment(), table, column, Input.STORED);
        bound.add(b);
        if (b != null) {
          ask.addAll(b.usedColumns);
        }
      }
      List<String> columns = List.copyOf(ask);
      if (!columns.stream().allMatch(name -> hasColumn(shape, name))) {
        throw new RunException("COLUMN_NOT_IN_SOURCE", "The source has changed; scan again");
      }
      List<List<Object>> taken = new ArrayList<>();
      for (int i = 0; i < wanted.size(); i++) {
        taken.add(new ArrayList<>());
      }
      long rowsRead = read(
          shape,
          columns,
          limits.listScanRows(),
          LIST_FETCH,
          row -> {
            Map<String, Object> rowValues = new HashMap<>();
            for (int i = 0; i < columns.size(); i++) {
              rowValues.put(columns.get(i), row[i]);
            }
            // The scan goes on while any column still needs values.
            boolean open = false;
            for (int i = 0; i < wanted.size(); i++) {
              String name = table.column(wanted.get(i).columnId()).orElseThrow().name();
              Object value = row[columns.indexOf(name)];
              // Each column takes its own first limit non-null values and masks each one as it is
              // taken.
              if (taken.get(i).size() < limit && value != null) {
                taken.get(i).add(value);
                if (bound.get(i) != null) {
                  bound.get(i).mask(value, rowValues, null);
                }
              }
              if (taken.get(i).size() < limit) {
                open = true;
              }
            }
            // The scan stops once every column is full, or at listScanRows.
            return open;
          });
      for (int i = 0; i < wanted.size(); i++) {
        Wanted w = wanted.get(i);
        out.put(
            w,
            new Sample(
                w.tableId(),
                w.columnId(),
                null,
                List.copyOf(taken.get(i)),
                bound.get(i) == null ? null : bound.get(i).result()));
      }
      return rowsRead;
    } finally {
      close(bound);
    }
  }

  // ----- Reading ---------------------------------------------------------------

  /**
   * Streams the sample batch by batch to {@code sink} until it returns false or
   * the rows run out, running the checkpoint before each batch. Returns the
   * number of rows received.
   */
  private long read(
      TableShape shape, List<String> columns, long rows, int requestedFetch, Predicate<Object[]> sink) {
    // The fetch is capped by the configured size, the caller's size and the row limit.
    int fetch = (int) Math.min(Math.min(limits.fetchSize(), requestedFetch), rows);
    long scanned = 0L;
    try (RowStream stream = connector.query(session, Query.sample(shape, columns, rows), fetch)) {
      List<Object[]> block = stream.next(fetch);
      while (!block.isEmpty()) {
        // The checkpoint runs after each batch arrives and before any of its rows reach the sink.
        checkpoint.run();
        // The whole block counts as received even when the sink stops partway through it. With a
        // batch of 100 rows and a sink that stops on the third, the count is 100, so rowsRead is
        // rows fetched, not rows used.
        scanned += block.size();
        for (Object[] row : block) {
          if (!sink.test(row)) {
            // Returning here still closes the stream through the try-with-resources.
            return scanned;
          }
        }
        block = stream.next(fetch);
      }
    }
    return scanned;
  }

  private Map<UUID, TableShape> shapes(List<Table> tables) {
    if (tables.isEmpty()) {
      return Map.of();
    }
    // Tables missing from the source are left out.
    Map<QualifiedName, TableShape> found =
        connector.shapes(session, tables.stream().map(Table::name).toList());
    Map<UUID, TableShape> out = new HashMap<>();
    for (Table table : tables) {
      if (found.containsKey(table.name())) {
        out.put(table.id(), found.get(table.name()));
      }
    }
    return out;
  }

  private static boolean hasColumn(TableShape shape, String column) {
    return shape.columns().stream().anyMatch(c -> c.name().equals(column));
  }

  private static Object[] identity(Bound bound, List<String> columns, Object[] row) {
    return bound.keyColumns.stream().map(name -> row[columns.indexOf(name)]).toArray();
  }

  private static void close(List<Bound> bound) {
    // Every bound is closed even if one fails. The first failure is thrown with the rest
    // suppressed, and the null slots from sampleTable are skipped.
    RuntimeException failure = null;
    for (Bound b : bound) {
      try {
        if (b != null) {
          b.close();
        }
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
