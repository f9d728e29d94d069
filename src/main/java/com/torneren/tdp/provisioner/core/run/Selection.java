package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.compile.CyclePlan;
import com.torneren.tdp.provisioner.core.compile.Encoding;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.Identity;
import com.torneren.tdp.provisioner.core.compile.LinkPlan;
import com.torneren.tdp.provisioner.core.compile.RowIdentity;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.plan.TableMode;
import com.torneren.tdp.provisioner.core.select.Hierarchy;
import com.torneren.tdp.provisioner.core.select.IdentityEncoder;
import com.torneren.tdp.provisioner.core.select.RowQueue;
import com.torneren.tdp.provisioner.core.select.RowStore;
import com.torneren.tdp.provisioner.core.select.SelectedRows;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Limits;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Select the rows to copy and walk the plan's links with queries. This stage chooses rows, not
 * destination values.
 */
public final class Selection {

  // Self-reference hierarchies deeper than this are handled as cycles instead.
  static final int MAX_LEVELS = 1000;

  /** Foreign-key health discovered for one directed relationship. */
  public static final class LinkCounts {
    public long toParents;
    public long toChildren;
    public long missingParents;
  }

  /** Directed self-reference links of one selected table and their key sets grouped by level. */
  public record Levels(List<UUID> links, long[][] keys) {
    /**
     * links is copied; the keys array is kept as given.
     */
    public Levels { links = List.copyOf(links); }
  }

  /** Selected rows per table, the counts of each link, the rounds used and any row hierarchies. */
  public record Result(Map<UUID, Long> selected, Map<UUID, LinkCounts> links, int rounds,
                       Map<UUID, Levels> hierarchies) {
    /**
     * For selections without row hierarchies.
     */
    public Result(Map<UUID, Long> selected, Map<UUID, LinkCounts> links, int rounds) {
      this(selected, links, rounds, Map.of());
    }

    public long total() {
      return selected.values().stream().mapToLong(Long::longValue).sum();
    }
  }

  /**
   * Two 64-bit halves of an encoded identity or a 128-bit tuple hash.
   */
  private record Pair(long hi, long lo) {
  }

  /** A key waiting for a lookup, how many child rows request it and which trace caused it first. */
  private static final class Pending {
    final Object[] tuple;
    long rows;
    UUID cause;

    Pending(Object[] tuple) {
      this.tuple = tuple;
    }
  }

  // Row traces recorded per table and in total, and the traces not yet handed to the observer.
  private final Map<UUID, Integer> traceCounts = new HashMap<>();
  private int traceTotal;
  private final List<RowTrace> traceBatch = new ArrayList<>();

  private final Map<UUID, Long> allRows = new LinkedHashMap<>();
  private final Map<UUID, LinkCounts> counts = new LinkedHashMap<>();

  private final Queries queries;
  private final ExecutionPlan plan;
  private final Connector connector;
  private final Session source;
  private final RowStore store;
  private final IdentityEncoder encoder;
  private final RunSettings settings;
  private final RunLog log;
  private final RunControl control;
  // The effective batch size after applying both the configured value and the source adapter's limit.
  private final int keyBatch;
  private final int maxBindValues;
  private final RunObserver observer;

  // What each round has just taken or promoted; the next round follows the relationships of this frontier.
  private Map<UUID, RowQueue> frontier = new LinkedHashMap<>();

  // Rows selected as parents of rows already in the frontier. Kept apart from the frontier so that recursion follows only
  // the child relationships the configuration asked for; see parentRowsApart.
  private Map<UUID, RowQueue> parentFrontier = new LinkedHashMap<>();

  // Whether some link follows children but not for parent rows; only then do parent rows need a frontier of their own.
  private final boolean parentRowsApart;

  // Rows taken only as parents of selected rows, and those of them later reached otherwise, which are then followed
  // after all.
  private final Map<UUID, SelectedRows> parentOnly = new HashMap<>();
  private final Map<UUID, SelectedRows> promoted = new HashMap<>();

  // Lookups keyed by link, so that a round's parent keys are fetched together instead of one query per child row.
  private final Map<UUID, Map<Pair, Pending>> pendingParents = new LinkedHashMap<>();

  private final Map<UUID, Map<Pair, Pending>> pendingChildren = new LinkedHashMap<>();

  // The self-reference links of each hierarchy table and the references recorded between its selected rows.
  private final Map<UUID, List<LinkPlan>> selfLinks = new LinkedHashMap<>();
  private final Map<UUID, Hierarchy> references = new HashMap<>();

  // Rows that exclusions reach, directly or through stored exclusion links; admission skips them.
  private final RowStore excluded;

  // Queues of this selection that have not been closed yet; run closes any left over.
  private final Set<RowQueue> openQueues = new HashSet<>();

  private RowQueue queue() {
    RowQueue q = new RowQueue();

    openQueues.add(q);

    return q;
  }

  private void closeQueue(RowQueue q) {
    q.close();

    openQueues.remove(q);
  }

  // Reused for every key-hash calculation so that the hot admission loop does not allocate.
  private final long[] scratch = new long[2];

  public Selection(ExecutionPlan plan, Queries queries, Connector connector, Session source, RowStore store,
                   IdentityEncoder encoder, RunSettings settings, Limits limits, RunLog log, RunControl control) {
    this(plan, queries, connector, source, store, encoder, settings, limits, log, control, RunObserver.NONE);
  }

  public Selection(ExecutionPlan plan, Queries queries, Connector connector, Session source, RowStore store,
                   IdentityEncoder encoder, RunSettings settings, Limits limits, RunLog log, RunControl control,
                   RunObserver observer) {
    this.plan = plan;
    this.queries = queries;
    this.connector = connector;
    this.source = source;
    this.store = store;
    this.encoder = encoder;
    this.settings = settings;
    this.log = log;
    this.control = control;
    this.observer = observer;
    // For example, a configured 5000 and an adapter limit of 1000 give 1000; a zero or negative
    // setting still gives 1.
    this.keyBatch = Math.max(1, Math.min(settings.keyBatch(), limits.maxKeysPerQuery()));
    this.maxBindValues = limits.maxBindValues();

    this.excluded = store.sharingLimit();

    // Treating a parent row as a follow source is harmless when no configuration can follow references to it.
    this.parentRowsApart = plan.links().stream().anyMatch(l -> l.followChildren() && !l.forParentRows());

    for (TablePlan t : plan.tables().values()) {
      List<LinkPlan> self = hierarchyLinks(plan, t);

      if (!self.isEmpty()) {
        selfLinks.put(t.id(), self);
        references.put(t.id(), new Hierarchy());
      }
    }
  }

  /**
   * The self-reference links over which selected rows can form levels: single-column self references to the
   * 64-bit integer key of a table whose rows are selected one by one.
   */
  public static List<LinkPlan> hierarchyLinks(ExecutionPlan plan, TablePlan t) {
    Identity id = t.identity();

    // Rows taken whole, rows without a key identity and keys that are not 64-bit integers cannot
    // form levels.
    if (!t.getsRows() || t.mode() == TableMode.ALL_ROWS || id == null || !id.kind().key()
        || id.encoding() != Encoding.INTEGER_64) {
      return List.of();
    }

    List<LinkPlan> out = new ArrayList<>();

    for (CyclePlan c : plan.cycles()) {
      for (UUID linkId : c.links()) {
        LinkPlan l = plan.link(linkId);

        // Single-column links whose column is selected, because reference() reads it by index from
        // the select row; a link in several cycles is added once.
        if (l.selfReference() && l.child().equals(t.id()) && l.parentIdentity()
            && l.childColumns().size() == 1 && t.selectColumns().contains(l.childColumns().getFirst())
            && !out.contains(l)) {
          out.add(l);
        }
      }
    }

    return out;
  }

  public Result run() {
    try {
      return select();
    } finally {
      // Everything opened by this selection is released, whether select returned or threw.
      excluded.close();

      parentOnly.values().forEach(SelectedRows::close);
      promoted.values().forEach(SelectedRows::close);

      // Iterates over a copy because closeQueue removes from openQueues.
      new ArrayList<>(openQueues).forEach(this::closeQueue);

      // Normally already empty after each read; an exception can leave entries behind, so this is a final safety step.
      for (Hierarchy h : references.values()) {
        h.clear();
      }
    }
  }

  private Result select() {
    for (LinkPlan l : plan.links()) {
      counts.put(l.id(), new LinkCounts());
    }

    // Open the row store of every table whose rows are selected one by one.
    for (TablePlan t : plan.tables().values()) {
      if (t.getsRows() && t.mode() != TableMode.ALL_ROWS) {
        // The flag is true only for content-identified tables, whose copies admit counts.
        store.open(t.id(), t.identity().kind() == RowIdentity.ROW_CONTENT);
      }
    }

    // Must run before round 0, because admit skips every row already in excluded.
    excludeThroughCycles();

    // Round 0: the start rows of root tables, then the tables taken whole.
    RunLog.Step round0 = log.step("SELECT_ROUND", null, null, settings.progressInterval());

    round0.started("Round 0 started");

    for (TablePlan t : plan.tables().values()) {
      if (t.mode() == TableMode.ROOT && t.getsRows()) {
        RunLog.Step s = log.step("SELECT_ROOT", t.id(), t.name().toString(), settings.progressInterval());

        s.started("Selecting start rows of " + t.name());

        long added = admit(t, queries.root(t.id()), null, null, null, null, "ROOT");

        s.finished(added, "Selected " + added + " start rows of " + t.name());
      }
    }

    for (TablePlan t : plan.tables().values()) {
      if (t.mode() == TableMode.ALL_ROWS && t.getsRows()) {
        wholeTable(t);
      }
    }

    long total = total();

    round0.finished(total, "Round 0 added " + total + " rows");

    budget(0);

    // The rounds: follow the declared relationships out from every newly taken row until nothing new turns up.
    int round = 0;

    while (true) {
      control.checkpoint();

      // admit creates a frontier queue even when it adds no row; such empty queues are closed
      // here.
      dropEmpty(frontier);
      dropEmpty(parentFrontier);

      // The loop can end only when no frontier and no pending lookup is left.
      if (frontier.isEmpty() && parentFrontier.isEmpty() && pendingParents.isEmpty() && pendingChildren.isEmpty()) {
        break;
      }

      round++;

      RunLog.Step s = log.step("SELECT_ROUND", null, null, settings.progressInterval());

      s.started("Following references in round " + round);

      long before = total();

      collect();
      drainPending();

      long added = total() - before;

      // round counts only rounds that added rows, and that number is what Result reports.
      if (added == 0L) {
        s.finished(0L, "Round " + round + " added no rows");
        round--;
        continue; // Promoted rows may still wait on the frontier; the check above ends the loop.
      }

      s.finished(added, "Round " + round + " added " + added + " rows");

      budget(round);
    }

    findings();

    Map<UUID, Long> selected = new LinkedHashMap<>();

    for (TablePlan t : plan.tables().values()) {
      if (t.getsRows()) {
        selected.put(t.id(), t.mode() == TableMode.ALL_ROWS ? allRows.get(t.id()) : store.table(t.id()).rows());
      }
    }

    return new Result(selected, counts, round, levels());
  }

  private void dropEmpty(Map<UUID, RowQueue> rows) {
    rows.entrySet().removeIf(e -> {
      if (!e.getValue().isEmpty()) {
        return false;
      }

      closeQueue(e.getValue());

      return true;
    });
  }

  private Map<UUID, Levels> levels() {
    Map<UUID, Levels> out = new LinkedHashMap<>();

    for (Map.Entry<UUID, List<LinkPlan>> e : selfLinks.entrySet()) {
      TablePlan t = plan.table(e.getKey());
      Hierarchy h = references.get(t.id());

      Map<String, Object> memory = Map.of("references", h.references(), "bytes", h.bytes());

      // Keys kept on disk are not sorted here; such a hierarchy is not used.
      long[][] keys = store.table(t.id()).onDisk() ? null : h.levels(store.table(t.id()).sortedKeys(), MAX_LEVELS);

      // The references are released as soon as the levels are computed.
      h.clear();

      // No levels, nothing to report.
      if (keys != null && keys.length == 0) {
        continue;
      }

      List<String> names = e.getValue().stream().map(LinkPlan::name).toList();

      if (keys == null) {
        log.info("SELECT_HIERARCHY", LogEntry.Event.NOTE, t.id(), t.name().toString(), null, null,
            "The selected rows of " + t.name() + " refer to each other in a circle, "
            + "exceed the hierarchy memory budget, or have more than " + MAX_LEVELS + " levels; "
            + names + " keep their cycle strategy");

        continue;
      }

      out.put(t.id(),
          new Levels(e.getValue().stream().map(LinkPlan::id).toList(), keys));

      log.log(LogEntry.Level.INFO, "SELECT_HIERARCHY", LogEntry.Event.NOTE, t.id(), t.name().toString(),
          (long) keys.length, null,
          "The selected rows of " + t.name() + " form " + keys.length + " levels through " + names
          + "; they load top rows first", memory, null);
    }

    return out;
  }

  /**
   * Rows that exclusions reach: the excluded rows of each table, then the rows that stored exclusion links reach
   * from them, repeated until no new row turns up.
   */
  private void excludeThroughCycles() {
    List<LinkPlan> stored = new ArrayList<>();

    for (TablePlan t : plan.tables().values()) {
      for (UUID id : t.storedExclusionLinks()) {
        stored.add(plan.link(id));
      }
    }

    if (stored.isEmpty()) {
      return;
    }

    Set<UUID> tables = new LinkedHashSet<>();

    for (LinkPlan l : stored) {
      tables.add(l.parent());
      tables.add(l.child());
    }

    RunLog.Step s = log.step("SELECT_EXCLUSIONS", null, null, settings.progressInterval());

    Map<UUID, RowQueue> found = new LinkedHashMap<>();

    for (UUID id : tables) {
      excluded.open(id, false);

      if (queries.exclusion(id) != null) {
        exclude(plan.table(id), queries.excluded(id, excludeColumns(id, stored)), found);
      }
    }

    while (!found.isEmpty()) {
      control.checkpoint();

      // Each pass follows stored links only from rows first excluded in the previous pass;
      // excluded.add accepts a row only once, so the loop ends when a pass finds nothing new.
      Map<UUID, RowQueue> last = found;

      found = new LinkedHashMap<>();

      for (LinkPlan l : stored) {
        RowQueue rows = last.get(l.parent());

        if (rows == null) {
          continue;
        }

        // These are the columns exclude queried for the parent table, so pick finds the parent key
        // columns in each stored row.
        List<String> columns = excludeColumns(l.parent(), stored);
      // found is reassigned each pass, so the lambda captures this pass's map.
      Map<UUID, RowQueue> destination = found;

      rows.batches(batchSize(l.childColumns().size()), batch -> {
          // Equal parent keys need only one lookup.
          Map<Pair, Object[]> tuples = new LinkedHashMap<>();

          for (Object[] r : batch) {
            Object[] tuple = pick(r, columns, l.parentColumns());

            if (!hasNull(tuple)) {
              tuples.putIfAbsent(pair(tuple), tuple);
            }
          }

          if (!tuples.isEmpty()) {
            exclude(plan.table(l.child()),
                queries.referring(l, List.copyOf(tuples.values()),
                    excludeColumns(l.child(), stored)), destination);
          }
        });
      }

      last.values().forEach(this::closeQueue);
    }

    long total = 0L;

    for (UUID id : tables) {
      total += excluded.table(id).rows();
    }

    s.finished(total, "Found " + total + " rows that exclusions reach through cycles");
  }

  private List<String> excludeColumns(UUID table, List<LinkPlan> stored) {
    // Identity columns come first, then every parent column of a stored exclusion link from this
    // table, each only once.
    LinkedHashSet<String> columns = new LinkedHashSet<>(plan.table(table).identity().columns());

    for (LinkPlan l : stored) {
      if (l.parent().equals(table)) {
        columns.addAll(l.parentColumns());
      }
    }

    return List.copyOf(columns);
  }

  private void exclude(TablePlan t, Query q, Map<UUID, RowQueue> found) {
    Identity id = t.identity();

    try (RowStream rows = connector.query(source, q, settings.fetchSize())) {
      for (List<Object[]> batch = rows.next(settings.fetchSize()); !batch.isEmpty();
           batch = rows.next(settings.fetchSize())) {
        control.checkpoint();

        for (Object[] r : batch) {
          Object[] identity = id.kind() == RowIdentity.ROW_ADDRESS
              ? new Object[] { r[r.length - 1] }
              : pick(r, q.columns(), id.columns());

          encoder.encode(id.encoding(), identity, scratch);

          if (excluded.add(t.id(), scratch[0], scratch[1])) {
            // Only newly excluded rows are queued, trimmed to the query's named columns, which
            // drops a trailing row address.
            found.computeIfAbsent(t.id(), k -> queue()).add(Arrays.copyOf(r, q.columns().size()));
          }
        }
      }
    }
  }

  private long total() {
    long n = 0L;

    for (TablePlan t : plan.tables().values()) {
      if (t.getsRows()) {
        n += t.mode() == TableMode.ALL_ROWS ? allRows.getOrDefault(t.id(), 0L) : store.table(t.id()).rows();
      }
    }

    return n;
  }

  private void budget(int round) {
    long total = total();

    if (total > plan.rowBudget()) {
      throw new RunException("ROW_BUDGET_EXCEEDED",
          "Selection reached " + total + " rows in round " + round + "; the row budget is " + plan.rowBudget());
    }
  }

  private void wholeTable(TablePlan t) {
    RunLog.Step s = log.step("SELECT_TABLE", t.id(), t.name().toString(), settings.progressInterval());

    s.started("Counting and selecting all rows of " + t.name());

    allRows.put(t.id(), connector.count(source, queries.shape(t.id()), queries.keep(t.id())));

    // Checked right after counting, so an oversized table fails before it is scanned.
    budget(0);

    // This single trace is the cause of every parent lookup the table makes.
    UUID wholeCause = recordTrace(t, "ALL_ROWS", null, null);

    flushTrace();

    // The parents of every row of the table are still looked up where a link asks for it.
    List<LinkPlan> up = plan.parentLinks(t.id()).stream().filter(this::needsParentLookup).toList();

    if (!up.isEmpty()) {
      List<String> columns = new ArrayList<>();

      for (LinkPlan l : up) {
        for (String c : l.childColumns()) {
          if (!columns.contains(c)) {
            columns.add(c);
          }
        }
      }

      // The scan is read completely and its stream closed before any parent query runs.
      try (RowQueue tuples = new RowQueue()) {
        try (RowStream rows = connector.query(source, queries.all(t.id(), columns, false), settings.fetchSize())) {
          for (List<Object[]> batch = rows.next(settings.fetchSize()); !batch.isEmpty();
               batch = rows.next(settings.fetchSize())) {
            control.checkpoint();

            for (Object[] row : batch) {
              tuples.add(row);
            }
          }
        }

        tuples.batches(keyBatch, batch -> {
          control.checkpoint();

          for (Object[] row : batch) {
            for (LinkPlan link : up) {
              pendParent(link, pick(row, columns, link.childColumns()), wholeCause);
            }
          }

          drainPending();
        });
      }
    }

    s.finished(allRows.get(t.id()), "Selected all " + allRows.get(t.id()) + " rows of " + t.name());
  }

  private boolean needsParentLookup(LinkPlan l) {
    if (!l.followParents()) {
      return false;
    }

    TablePlan p = plan.table(l.parent());

    // An enforced link into a table taken whole needs no lookup, because every parent row is
    // copied anyway; an unenforced one is still checked for missing parents.
    return p.mode() != TableMode.ALL_ROWS || !l.enforced();
  }

  private void collect() {
    Map<UUID, RowQueue> rows = frontier;
    Map<UUID, RowQueue> parentRows = parentFrontier;

    // The frontiers are swapped out before following, so rows admitted now land in fresh maps for
    // the next round.
    frontier = new LinkedHashMap<>();
    parentFrontier = new LinkedHashMap<>();

    try {
      follow(rows, false);
      follow(parentRows, true);
    } finally {
      // The old queues are closed even if following throws.
      rows.values().forEach(this::closeQueue);
      parentRows.values().forEach(this::closeQueue);
    }
  }

  private void follow(Map<UUID, RowQueue> rows, boolean onlyParents) {
    for (TablePlan t : plan.tables().values()) {
      RowQueue queue = rows.get(t.id());

      if (queue == null) {
        continue;
      }

      queue.batches(keyBatch, list -> {
        control.checkpoint();

        for (LinkPlan l : plan.parentLinks(t.id())) {
          if (!needsParentLookup(l)) {
            continue;
          }

          for (Object[] r : list) {
            pendParent(l, pick(r, t.selectColumns(), l.childColumns()), rowCause(t, r));
          }
        }

        for (LinkPlan l : plan.childLinks(t.id())) {
          // Rows held only as parents follow only the child links meant for parent rows.
          if (!l.followChildren() || (onlyParents && !l.forParentRows())) {
            continue;
          }

          Map<Pair, Pending> pending = pendingChildren.computeIfAbsent(l.id(), k -> new LinkedHashMap<>());

          for (Object[] r : list) {
            Object[] tuple = pick(r, t.selectColumns(), l.parentColumns());

            if (!hasNull(tuple)) {
              Pending p = pending.computeIfAbsent(pair(tuple), k -> new Pending(tuple));

              // Only the first row to ask for a key becomes its cause.
              if (p.cause == null) {
                p.cause = rowCause(t, r);
              }
            }
          }
        }

        // Draining after each batch limits pending lookups to what one batch of keyBatch rows
        // produces.
        drainPending();
      });
    }
  }

  /** Run every pending parent and child lookup, then forget them. */
  private void drainPending() {
    for (Map.Entry<UUID, Map<Pair, Pending>> e : pendingParents.entrySet()) {
      parents(plan.link(e.getKey()), e.getValue());
    }

    for (Map.Entry<UUID, Map<Pair, Pending>> e : pendingChildren.entrySet()) {
      children(plan.link(e.getKey()), e.getValue());
    }

    pendingParents.clear();
    pendingChildren.clear();
  }

  private void pendParent(LinkPlan l, Object[] childTuple, UUID cause) {
    if (hasNull(childTuple)) {
      return;
    }

    Object[] tuple = queries.fit(l.parent(), l.parentColumns(), childTuple);

    if (tuple == null) {
      // A child key that fit cannot convert counts as missing without a query.
      counts.get(l.id()).missingParents++;

      return;
    }

    Pending p = pendingParents.computeIfAbsent(l.id(), k -> new LinkedHashMap<>())
        .computeIfAbsent(pair(tuple), k -> new Pending(tuple));

    p.rows++;

    if (p.cause == null) {
      p.cause = cause;
    }
  }

  /** Query each pending parent key; keys already present are dropped before a remote query is formed. */
  private void parents(LinkPlan l, Map<Pair, Pending> pending) {
    TablePlan p = plan.table(l.parent());
    LinkCounts c = counts.get(l.id());

    // Parents in a table taken whole are only looked up, not admitted.
    boolean admit = p.mode() != TableMode.ALL_ROWS;

    List<Pending> ask = new ArrayList<>();

    for (Pending x : pending.values()) {
      // Only a link to the parent's identity yields a tuple that known() can test against the
      // store, because known() encodes it with the identity encoding; other links always query.
      if (admit && l.parentIdentity() && known(p, x.tuple)) {
        continue;
      }

      ask.add(x);
    }

    long started = System.nanoTime();

    int size = batchSize(l.parentColumns().size());

    for (int from = 0; from < ask.size(); from += size) {
      control.checkpoint();

      List<Pending> batch = ask.subList(from, Math.min(ask.size(), from + size));

      Query q = queries.parents(l, batch.stream().map(x -> x.tuple).toList());

      Set<Pair> found = new HashSet<>();

      long added = admit(p, q, l.parentColumns(), found, l, pending, "PARENT");

      // Parents in a table taken whole are only looked up, so they add nothing to toParents.
      c.toParents += admit ? added : 0L;

      // A key the batch did not return is checked alone before it counts as missing.
      for (Pending x : batch) {
        if (found.contains(pair(x.tuple))) {
          continue;
        }

        control.checkpoint();

        Query single = queries.parents(l, List.<Object[]>of(x.tuple));

        try (RowStream matches = connector.query(source,
            Query.sample(single.table(), List.of(l.parentColumns().getFirst()), 1L).withWhere(single.where()), 1)) {
          // A probe of one row is enough; only existence matters.
          if (matches.next(1).isEmpty()) {
            c.missingParents += x.rows;
          }
        }
      }
    }

    log.debug("SELECT_LINK", "to-parents", LogEntry.Event.NOTE,
        l.id(), l.name(), c.toParents, System.nanoTime() - started,
        "Link " + l.name() + " to parents: " + ask.size() + " lookups");

    // missingParents is cumulative over all rounds and includes keys that fit rejected, so an
    // enforced link fails on its first lookup that finds any gap.
    if (c.missingParents > 0 && l.enforced()) {
      throw new RunException("MISSING_PARENT",
          "Declared foreign key " + l.name() + " has " + c.missingParents
          + " child rows without a parent in the source");
    }
  }

  /** Query the children of every pending parent key. */
  private void children(LinkPlan l, Map<Pair, Pending> pending) {
    TablePlan child = plan.table(l.child());
    LinkCounts c = counts.get(l.id());

    List<Object[]> tuples = pending.values().stream().map(x -> x.tuple).toList();

    long started = System.nanoTime();

    int size = batchSize(l.childColumns().size());

    for (int from = 0; from < tuples.size(); from += size) {
      control.checkpoint();

      Query q = queries.children(l, tuples.subList(from, Math.min(tuples.size(), from + size)));

      c.toChildren += admit(child, q, null, null, l, pending, "CHILD");
    }

    log.debug("SELECT_LINK", "to-children", LogEntry.Event.NOTE,
        l.id(), l.name(), c.toChildren, System.nanoTime() - started,
        "Link " + l.name() + " to children: " + tuples.size() + " parents");
  }

  // Key-valued batches must fit both the configured limit and the adapter's placeholder limit.
  private int batchSize(int columns) {
    // For example, keyBatch 1000, 2100 bind values and 3 key columns give 700; more columns than
    // bind values still gives 1.
    return Math.max(1, Math.min(keyBatch, maxBindValues / Math.max(1, columns)));
  }

  private boolean known(TablePlan p, Object[] tuple) {
    encoder.encode(p.identity().encoding(), tuple, scratch);

    return store.table(p.id()).contains(scratch[0], scratch[1]);
  }

  /**
   * Admit every row of a query result into its table, put new rows that may need their own children on
   * the follow frontier, raise the copy counts of content-identified rows and optionally report found
   * parent keys or one attributable trace per admitted row. Returns the rows newly added.
   */
  private long admit(TablePlan t, Query q, List<String> matchColumns, Set<Pair> found,
                     LinkPlan link, Map<Pair, Pending> pending, String reason) {
    Identity id = t.identity();

    // Rows of a table taken whole are only reported, not admitted.
    boolean admit = t.mode() != TableMode.ALL_ROWS;
    int keyCount = id.columns().size();

    // Rows identified by their content can occur several times, so their copies are counted.
    boolean copies = id.kind() == RowIdentity.ROW_CONTENT;

    // A logical key must match at most one row per query.
    SelectedRows inQuery = id.kind() == RowIdentity.LOGICAL_KEY ? new SelectedRows(true, control::checkpoint) : null;

    SelectedRows seen = copies ? new SelectedRows(true, control::checkpoint) : null;

    // Without parentRowsApart, parent rows share the normal frontier and follow every child link.
    boolean asParent = parentRowsApart && reason.equals("PARENT");

    RowQueue next = (asParent ? parentFrontier : frontier).computeIfAbsent(t.id(), k -> queue());

    RunLog.Step activity = log.step("SELECT_ROWS", t.id(), t.name().toString(), settings.progressInterval());

    long added = 0L;

    // Null resources are allowed here; try-with-resources skips closing a null.
    try (inQuery; seen; RowStream stream = connector.query(source, q, settings.fetchSize())) {
      for (List<Object[]> batch = stream.next(settings.fetchSize()); !batch.isEmpty();
           batch = stream.next(settings.fetchSize())) {
        control.checkpoint();

        for (Object[] r : batch) {
          if (found != null) {
            found.add(pair(pick(r, q.columns(), matchColumns)));
          }

          if (!admit) {
            continue; // reporting mode: nothing below here applies
          }

          // Address identity carries the hidden address as its only element; other modes use the key prefix.
          Object[] identity = id.kind() == RowIdentity.ROW_ADDRESS
              ? new Object[] { r[r.length - 1] }
              : Arrays.copyOf(r, keyCount);

          encoder.encode(id.encoding(), identity, scratch);

          // Exclusion wins over inclusion.
          if (excluded.has(t.id()) && excluded.table(t.id()).contains(scratch[0], scratch[1])) {
            continue;
          }

          Pair key = new Pair(scratch[0], scratch[1]);

          // Counted per query, so the same logical key can still be reached again by a later
          // query.
          if (inQuery != null && inQuery.increment(key.hi(), key.lo()) > 1) {
            throw new RunException("LOGICAL_KEY_NOT_UNIQUE",
                "The logical key of " + t.name() + " returned more than one row for one key");
          }

          // The row kept for the frontier has exactly selectColumns().size() values; withTrace
          // appends the trace at that index and rowCause reads it there.
          Object[] selectRow = Arrays.copyOf(r, t.selectColumns().size());

          if (copies) {
            int count = seen.increment(key.hi(), key.lo());

            boolean known = store.table(t.id()).contains(key.hi(), key.lo());

            // The amount raiseCopies returns, not one per row, is what counts as added for
            // content-identified rows.
            added += store.raiseCopies(t.id(), key.hi(), key.lo(), count);

            // known is read before raiseCopies, so it reflects the store as it was before this row
            // was counted.
            if (!known) {
              if (asParent) {
                parentOnly(t).increment(key.hi(), key.lo());
              }

              next.add(withTrace(t, selectRow, q, r, link, pending, reason));
            } else if (!asParent && promote(t, key)) {
              next.add(withTrace(t, selectRow, q, r, link, pending, reason));
            }

            continue;
          }

          // add returns true only for a key not yet stored, so each row is queued and counted
          // once.
          if (store.add(t.id(), scratch[0], scratch[1])) {
            if (asParent) {
              parentOnly(t).increment(key.hi(), key.lo());
            }

            next.add(withTrace(t, selectRow, q, r, link, pending, reason));
            added++;

            List<LinkPlan> self = selfLinks.get(t.id());

            if (self != null) {
              // scratch[1] is passed by value before reference overwrites scratch for the parent
              // key.
              reference(t, self, selectRow, scratch[1]);
            }
          } else if (!asParent && promote(t, key)) {
            next.add(withTrace(t, selectRow, q, r, link, pending, reason));
          }
        }

        activity.progress(added, "Found " + added + " additional rows of " + t.name() + " in this query");
      }
    }

    flushTrace();

    // Only steps that took at least one progress interval report their finish.
    if (activity.millis() >= settings.progressInterval().toMillis()) {
      activity.finished(added, "Finished selecting " + added + " additional rows of " + t.name());
    }

    return added;
  }

  private SelectedRows parentOnly(TablePlan t) {
    return parentOnly.computeIfAbsent(t.id(), k -> new SelectedRows(false, control::checkpoint));
  }

  private boolean promote(TablePlan t, Pair key) {
    SelectedRows p = parentOnly.get(t.id());

    // Only the first call for a key returns true, so a parent-only row is put back on the follow
    // frontier at most once.
    return p != null && p.contains(key.hi(), key.lo())
        && promoted.computeIfAbsent(t.id(), k -> new SelectedRows(false, control::checkpoint))
        .increment(key.hi(), key.lo()) == 1;
  }

  /**
   * Carry one row trace id beside an admitted row of an observed execution. One row can be selected
   * through several relationships; only the first cause recorded for the matching key is kept.
   */
  private Object[] withTrace(TablePlan t, Object[] selected, Query q, Object[] row, LinkPlan link,
                             Map<Pair, Pending> pending, String reason) {
    if (!observer.traces()) {
      return selected;
    }

    UUID cause = null;

    if (link != null) {
      List<String> columns = reason.equals("PARENT") ? link.parentColumns() : link.childColumns();
      // The pending map is keyed by the hash of the lookup tuple, so the values returned in these
      // columns must hash exactly like the tuple that was queued; otherwise the row gets no cause.
      Pending p = pending.get(pair(pick(row, q.columns(), columns)));

      if (p != null) {
        cause = p.cause;
      }
    }

    // A row reached through a link whose key has no traced cause gets no trace.
    UUID id = link != null && cause == null ? null : recordTrace(t, reason, link, cause);
    Object[] out = Arrays.copyOf(selected, selected.length + 1);

    out[selected.length] = id == null ? null : id.toString();

    return out;
  }

  private UUID rowCause(TablePlan table, Object[] row) {
    // Rows without an appended trace value, or with a null one, have no cause.
    return observer.traces() && row.length > table.selectColumns().size()
        && row[table.selectColumns().size()] != null
        ? UUID.fromString(row[table.selectColumns().size()].toString())
        : null;
  }

  // At most 100 traces per table and 10000 per run.
  private UUID recordTrace(TablePlan t, String reason, LinkPlan link, UUID cause) {
    int n = traceCounts.getOrDefault(t.id(), 0);

    // Once a cap is reached this returns null and later rows carry a null trace.
    if (!observer.traces() || n >= 100 || traceTotal >= 10000) {
      return null;
    }

    UUID id = UUID.randomUUID();

    traceCounts.put(t.id(), n + 1);
    traceTotal++;

    traceBatch.add(new RowTrace(id, t.id(), n + 1, reason,
        link == null ? null : link.id(), cause));

    return id;
  }

  private void flushTrace() {
    if (!traceBatch.isEmpty()) {
      observer.trace(List.copyOf(traceBatch));

      traceBatch.clear();
    }
  }

  /** Record the parent each self-reference link gives a selected row; NULL parents are skipped. */
  private void reference(TablePlan t, List<LinkPlan> self, Object[] selectRow, long key) {
    Hierarchy h = references.get(t.id());

    for (LinkPlan l : self) {
      Object parent = selectRow[t.selectColumns().indexOf(l.childColumns().getFirst())];

      if (parent == null) {
        continue;
      }

      // Parent and child are both recorded by the low word of their INTEGER_64 encoding.
      encoder.encode(Encoding.INTEGER_64, new Object[] { parent }, scratch);

      h.add(key, scratch[1]);
    }
  }

  private void findings() {
    for (LinkPlan l : plan.links()) {
      LinkCounts c = counts.get(l.id());

      if (c.missingParents > 0) {
        log.warn("SELECT_LINK", LogEntry.Event.FINDING,
            l.id(), l.name(), c.missingParents,
            c.missingParents + " rows of " + plan.table(l.child()).name()
            + " have no parent through " + l.origin().name().toLowerCase()
            + " link " + l.name() + "; they are copied as they are",
            "MISSING_PARENT");
      }
    }
  }

  /**
   * Allocates its own array instead of using scratch, because withTrace calls this inside admit
   * between store.add and reference, and reference still reads scratch[1] as the row's key.
   */
  private Pair pair(Object[] tuple) {
    long[] out = new long[2];

    encoder.encode(Encoding.HASH_128, tuple, out);

    return new Pair(out[0], out[1]);
  }

  private static Object[] pick(Object[] row, List<String> columns, List<String> wanted) {
    Object[] out = new Object[wanted.size()];

    for (int i = 0; i < wanted.size(); i++) {
      // Every wanted column must occur in columns, or indexOf gives -1 and the access throws.
      out[i] = row[columns.indexOf(wanted.get(i))];
    }

    return out;
  }

  private static boolean hasNull(Object[] tuple) {
    for (Object v : tuple) {
      if (v == null) {
        return true;
      }
    }

    return false;
  }
}
