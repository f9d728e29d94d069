/*
 * Compiles a plan version against a source structure into an ExecutionPlan. Each compile call
 * creates a fresh Run that holds all per-compilation state and goes through a fixed sequence of
 * steps. Tables and links are resolved first. Then the loaded table set is computed by a fixpoint,
 * and columns, key groups, row identities and swaps are checked. After that, link, table,
 * load-order, empty-order and sequence plans are built. Every step records problems through error
 * and warn, and compilation throws CompileException with the whole error list at two checkpoints
 * rather than at the first problem.
 */
package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LinkTypes;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.masking.MaskingException;
import com.torneren.tdp.provisioner.core.masking.algorithms.Swap;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.model.Index;
import com.torneren.tdp.provisioner.core.model.Key;
import com.torneren.tdp.provisioner.core.model.Link;
import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.model.Sequence;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.model.Table;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.plan.ChildMode;
import com.torneren.tdp.provisioner.core.plan.ChildSelector;
import com.torneren.tdp.provisioner.core.plan.ColumnRule;
import com.torneren.tdp.provisioner.core.plan.Condition;
import com.torneren.tdp.provisioner.core.plan.LinkDecision;
import com.torneren.tdp.provisioner.core.plan.PlanContent;
import com.torneren.tdp.provisioner.core.plan.PlanKey;
import com.torneren.tdp.provisioner.core.plan.PlanLink;
import com.torneren.tdp.provisioner.core.plan.PlanTable;
import com.torneren.tdp.provisioner.core.plan.PlanVersion;
import com.torneren.tdp.provisioner.core.plan.Rate;
import com.torneren.tdp.provisioner.core.plan.RootSelector;
import com.torneren.tdp.provisioner.core.plan.SortKey;
import com.torneren.tdp.provisioner.core.plan.TableMode;
import com.torneren.tdp.provisioner.core.plan.UnknownColumnAction;
import com.torneren.tdp.provisioner.spi.Capability;
import com.torneren.tdp.provisioner.spi.Limits;
import com.torneren.tdp.provisioner.spi.query.Order;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.shared.sql.SqlPredicate;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Turns a plan version and the source structure into the execution plan the engine runs.
 * Problems are collected; if there are any errors the compilation fails with the whole list.
 */
public final class Compiler {

    /**
     * Every masking rule is looked up here by code and version. It is shared by all Run instances
     * this compiler creates, which only call find on it.
     */
    private final AlgorithmCatalog catalog;

    /**
     * A null catalog is rejected here, so a missing catalog fails at construction and not partway
     * through a compilation.
     */
    public Compiler(AlgorithmCatalog catalog) {
        this.catalog = Objects.requireNonNull(catalog);
    }

    /**
     * @param capabilities       what the connector provides; the plan must fit them
     * @param provisionerVersion part of the fingerprint of the compiled plan
     */
    public ExecutionPlan compile(PlanVersion version, Structure structure,
                                 Set<Capability> capabilities, Limits limits, String provisionerVersion) {
        // A new Run per call keeps errors, warnings and intermediate maps from carrying over
        // between compilations, so one Compiler instance can be used for successive compile calls.
        return new Run(version, structure, capabilities, limits, provisionerVersion).compile();
    }

    // ---------------------------------------------------------------- one compilation

    final class Run {

        final PlanVersion version;
        final PlanContent content;
        final Structure structure;
        final Set<Capability> caps;
        final Limits limits;
        final String provisionerVersion;

        /**
         * Any entry here makes compile throw at its next checkpoint; warnings are handed to the
         * ExecutionPlan instead.
         */
        final List<Problem> errors = new ArrayList<>();
        final List<Problem> warnings = new ArrayList<>();
        /**
         * Holds "code|message" keys for every problem recorded so far, shared by errors and
         * warnings. The fixpoint loops revisit the same failing link on every pass, yet each
         * distinct problem still yields one Problem.
         */
        final Set<String> reported = new HashSet<>();

        /**
         * Plan tables by id, in plan order. They are filled by resolveTables, which keeps the
         * first entry when an id repeats.
         */
        final Map<UUID, PlanTable> planTables = new LinkedHashMap<>();
        /**
         * Only links named in the plan are held here, including manual links built from the plan
         * itself; declared links left out of the plan are caught by checkDeclaredLinks.
         */
        final Map<UUID, Link> links = new LinkedHashMap<>();
        /**
         * Per-link child decisions from the plan. A link without an entry pulls no children in
         * reach and gets mode NONE in planLinks.
         */
        final Map<UUID, LinkDecision> decisions = new HashMap<>();
        final Set<UUID> rows = new LinkedHashSet<>(); // tables whose rows are loaded
        /**
         * Column plans per non-excluded plan table, in structure column order, filled by
         * resolveColumns. Tables without loaded rows still get an entry, with nothing masked.
         */
        final Map<UUID, List<ColumnPlan>> columns = new HashMap<>();
        /**
         * Row identity per loaded table, filled by chooseIdentities. checkSwaps, planLinks and
         * tablePlan read it, so they must run after that step.
         */
        final Map<UUID, Identity> identities = new HashMap<>();

        Run(PlanVersion version, Structure structure, Set<Capability> caps, Limits limits,
            String provisionerVersion) {
            this.version = version;
            this.content = version.content();
            this.structure = structure;
            // Set.copyOf takes an unmodifiable copy, so later changes to the caller's set do not
            // affect this run.
            this.caps = Set.copyOf(caps);
            this.limits = limits;
            this.provisionerVersion = provisionerVersion;
        }

        ExecutionPlan compile() {
            // The header checks only record errors and do not stop, so structural resolution still
            // runs and one compilation can report as many problems as possible.
            if (content.formatVersion() != PlanContent.FORMAT_VERSION) {
                error("CONTENT_FORMAT", "content format " + content.formatVersion()
                        + " is not supported; this provisioner reads format 1", null);
            }
            if (!content.sourceId().equals(structure.sourceId())) {
                error("SOURCE_MISMATCH", "the plan version is for another indexer source", null);
            }
            if (content.rowBudget() < 1) {
                error("ROW_BUDGET", "the row budget must be at least 1", null);
            }
            // structural checks first: without a trustworthy table set there is nothing to walk
            resolveTables();
            resolveLinks();
            // First checkpoint. The later steps call orElseThrow on structure.table for plan
            // tables and rely on each stored link being valid. Past this point every plan table id
            // exists in the structure.
            if (!errors.isEmpty()) {
                throw new CompileException(errors);
            }
            // Order matters from here. reach fills rows, which every later step reads.
            // chooseIdentities precedes checkSwaps and planLinks, which read identities. planLinks
            // and exclusions feed tablePlan.
            reach();
            checkDeclaredLinks();
            resolveColumns();
            checkKeyGroups();
            chooseIdentities();
            checkSwaps();
            Map<UUID, TablePlan> tables = new TreeMap<>();
            List<LinkPlan> linkPlans = planLinks();
            ExclusionLinks exclusionLinks = exclusions();
            Map<UUID, TablePlan> byId = new HashMap<>();
            // Excluded tables get no TablePlan; every other plan table gets one, whether it loads
            // rows or not.
            for (PlanTable pt : planTables.values()) {
                if (pt.mode() == TableMode.EXCLUDE) continue;
                byId.put(pt.tableId(), tablePlan(pt, linkPlans, exclusionLinks));
            }
            List<UUID> loadOrder = new ArrayList<>();
            List<CyclePlan> cycles = new ArrayList<>();
            loadOrder(loadOrder, cycles);
            List<UUID> emptyOrder = emptyOrder();
            List<SequencePlan> sequences = sequences();
            // Second checkpoint: errors from the checks and from the planning steps themselves
            // (conditions, selectors, capability gaps) surface together here.
            if (!errors.isEmpty()) {
                throw new CompileException(errors);
            }
            Map<UUID, TablePlan> ordered = new LinkedHashMap<>();
            // TablePlans are inserted sorted by table name, so the plan's table map and the
            // fingerprint see the same order regardless of the order of tables in the plan
            // content.
            byId.values().stream().sorted(Comparator.comparing(TablePlan::name))
                    .forEach(t -> ordered.put(t.id(), t));
            tables.putAll(ordered);
            // fingerprint with an empty placeholder over the complete plan, then store it
            ExecutionPlan draft = new ExecutionPlan(version, "", content.rowBudget(),
                    content.sampleSeed(), ordered, linkPlans, emptyOrder, loadOrder, cycles,
                    sequences, warnings);
            // The returned plan differs from the draft only in the fingerprint. fingerprint never
            // reads that field, so the empty placeholder cannot influence the hash.
            return new ExecutionPlan(version, fingerprint(draft), content.rowBudget(),
                    content.sampleSeed(), ordered, linkPlans, emptyOrder, loadOrder, cycles,
                    sequences, warnings);
        }

        // ------------------------------------------------------------ steps

        void resolveTables() {
            // A repeated id is reported, but the first PlanTable stays in planTables; the
            // existence check runs for every occurrence.
            for (PlanTable pt : content.tables()) {
                if (planTables.putIfAbsent(pt.tableId(), pt) != null) {
                    error("DUPLICATE_TABLE", "the plan names a table twice", pt.tableId());
                }
                if (structure.table(pt.tableId()).isEmpty()) {
                    error("TABLE_NOT_FOUND", "a plan table is not in the indexer structure",
                            pt.tableId());
                }
            }
        }

        /**
         * Each plan link is checked and, if valid, stored in links together with its decision. Any
         * failure continues to the next plan link, so a rejected link contributes neither a link
         * nor a decision.
         */
        void resolveLinks() {
            for (PlanLink pl : content.links()) {
                if (links.containsKey(pl.linkId())) {
                    error("DUPLICATE_LINK", "the plan names a link twice", pl.linkId());
                    continue;
                }
                Link link;
                // Manual links are built from the plan's own tables and pairs. Every other origin
                // must match a link the indexer found, and with the same origin.
                if (pl.origin() == LinkOrigin.MANUAL) {
                    link = manualLink(pl);
                    if (link == null) continue;
                } else {
                    link = structure.link(pl.linkId()).orElse(null);
                    if (link == null) {
                        error("LINK_NOT_FOUND", "a plan link is not in the indexer structure",
                                pl.linkId());
                        continue;
                    }
                    if (link.origin() != pl.origin()) {
                        error("LINK_ORIGIN_MISMATCH", "link " + link.name() + " is "
                                + link.origin() + " in the indexer and " + pl.origin()
                                + " in the plan", pl.linkId());
                        continue;
                    }
                    // the plan must describe the link as the indexer knows it
                    if (pl.childTableId() != null && !pl.childTableId().equals(link.childTableId())
                            || pl.parentTableId() != null
                            && !pl.parentTableId().equals(link.parentTableId())
                            || !pl.pairs().isEmpty() && !pairsMatch(pl, link)) {
                        error("LINK_MISMATCH", "link " + link.name()
                                + " has other tables or columns in the plan", pl.linkId());
                        continue;
                    }
                }
                // Stored under link.id(). For manual links that is the plan link id; for others it
                // is the indexer link that structure.link matched by the plan id.
                links.put(link.id(), link);
                // Only non-null decisions are recorded.
                if (pl.decision() != null) {
                    decisions.put(link.id(), pl.decision());
                }
            }
        }

        boolean pairsMatch(PlanLink pl, Link link) {
            // Pairs are compared at the same positions, so the same pairs in another order do not
            // match. The parent list is indexed with the child list's positions.
            if (pl.pairs().size() != link.childColumnIds().size()) return false;
            for (int i = 0; i < pl.pairs().size(); i++) {
                if (!pl.pairs().get(i).childColumnId().equals(link.childColumnIds().get(i))
                        || !pl.pairs().get(i).parentColumnId()
                        .equals(link.parentColumnIds().get(i))) {
                    return false;
                }
            }
            return true;
        }

        /** A link the author supplied: its columns are checked against the source structure. */
        Link manualLink(PlanLink pl) {
            Table child = pl.childTableId() == null ? null
                    : structure.table(pl.childTableId()).orElse(null);
            Table parent = pl.parentTableId() == null ? null
                    : structure.table(pl.parentTableId()).orElse(null);
            // A missing table id, an unknown table and an empty pair list all give the same
            // LINK_INVALID and no link.
            if (child == null || parent == null || pl.pairs().isEmpty()) {
                error("LINK_INVALID", "a manual link needs existing tables and column pairs",
                        pl.linkId());
                return null;
            }
            List<UUID> c = new ArrayList<>();
            List<UUID> p = new ArrayList<>();
            for (PlanLink.Pair pair : pl.pairs()) {
                Column childColumn = child.column(pair.childColumnId()).orElse(null);
                Column parentColumn = parent.column(pair.parentColumnId()).orElse(null);
                // Each child column must belong to the child table and each parent column to the
                // parent table. The first failing pair ends the method, so later pairs are not
                // checked.
                if (childColumn == null || parentColumn == null) {
                    error("LINK_INVALID", "a manual link from " + child.name() + " to "
                            + parent.name() + " uses a column of another table", pl.linkId());
                    return null;
                }
                // LinkTypes.compatible decides which value types may be joined. A mismatch on any
                // single pair rejects the whole link.
                if (!LinkTypes.compatible(childColumn.type(), parentColumn.type())) {
                    error("LINK_TYPE_MISMATCH", "manual link columns " + childColumn.name()
                            + " and " + parentColumn.name() + " need compatible value types",
                            pl.linkId());
                    return null;
                }
                c.add(pair.childColumnId());
                p.add(pair.parentColumnId());
            }
            // The name joins the name parts of the two tables. For example, child ORDERS and
            // parent CUSTOMERS give ORDERS_CUSTOMERS_MANUAL, while the id stays the plan's link
            // id.
            String name = child.name().name() + "_" + parent.name().name() + "_MANUAL";
            return new Link(pl.linkId(), name, LinkOrigin.MANUAL, child.id(), c,
                    parent.id(), p);
        }

        TableMode mode(UUID table) {
            PlanTable pt = planTables.get(table);
            // Null means the table is not in the plan, which callers treat apart from EXCLUDE,
            // often as an error.
            return pt == null ? null : pt.mode();
        }

        boolean inRun(UUID table) {
            TableMode m = mode(table);
            // True for any plan table except EXCLUDE; a table outside the plan is never in the
            // run.
            return m != null && m != TableMode.EXCLUDE;
        }

        /** ROOT and REACHED tables pull their children through the link decisions. */
        boolean startsWalks(UUID table) {
            TableMode m = mode(table);
            return m == TableMode.ROOT || m == TableMode.REACHED;
        }

        /**
         * Works out the loaded set: roots and ALL_ROWS tables, the parents of loaded rows, and
         * the children that a link decision pulls in below a ROOT or REACHED table.
         */
        void reach() {
            // Seeds the loaded set. REACHED tables and required parents only enter through the
            // fixpoint below.
            for (PlanTable pt : planTables.values()) {
                if (pt.mode() != TableMode.ROOT && pt.mode() != TableMode.ALL_ROWS) continue;
                rows.add(pt.tableId());
            }
            // Full passes over the links repeat until a pass adds nothing. Each pass can only add
            // table ids taken from the links, so the loop ends.
            boolean changed = true;
            while (changed) {
                changed = false;
                for (Link l : links.values()) {
                    // Upward rule: a loaded child forces its parent to load. A parent outside the
                    // plan, or with a mode that takes no rows, is an error instead.
                    if (rows.contains(l.childTableId()) && !rows.contains(l.parentTableId())) {
                        TableMode pm = mode(l.parentTableId());
                        if (pm == null) {
                            error("TABLE_NOT_IN_PLAN", "table "
                                            + name(l.parentTableId()) + " is a parent of "
                                            + name(l.childTableId())
                                            + " but not in the plan", l.parentTableId());
                        } else if (pm.takesRows()) {
                            // |= keeps changed true once any add in this pass succeeds; a failed
                            // add (already present) leaves it as it was.
                            changed |= rows.add(l.parentTableId());
                        } else {
                            // rows that need a parent cannot be written when the parent gets no rows
                            error("PARENT_NOT_LOADED", "table "
                                    + name(l.parentTableId()) + " is " + pm + " but "
                                    + name(l.childTableId()) + " gets rows that need it",
                                    l.parentTableId());
                        }
                    }
                    // Downward rule: only a loaded ROOT or REACHED parent walks to children. It
                    // walks only through a decision whose mode is not NONE, and only into a child
                    // that is not EMPTY or EXCLUDE.
                    if (rows.contains(l.parentTableId()) && startsWalks(l.parentTableId())
                            && !rows.contains(l.childTableId())) {
                        LinkDecision d = decisions.get(l.id());
                        TableMode cm = mode(l.childTableId());
                        if (d != null && d.mode() != ChildMode.NONE && cm != TableMode.EMPTY
                                && cm != TableMode.EXCLUDE) {
                            // A child outside the plan is reported, and continue moves to the next
                            // link without adding it.
                            if (cm == null) {
                                error("TABLE_NOT_IN_PLAN", "table "
                                                + name(l.childTableId()) + " is reached through "
                                                + l.name() + " but not in the plan",
                                        l.childTableId());
                                continue;
                            }
                            changed |= rows.add(l.childTableId());
                        }
                    }
                }
            }
            // a link whose parent is reached needs a decision, or the runtime cannot start it
            for (Link l : links.values()) {
                // This runs after the fixpoint, so it sees the final loaded set. A link into an
                // EMPTY or EXCLUDE child needs no decision.
                TableMode cm = mode(l.childTableId());
                if (rows.contains(l.parentTableId()) && startsWalks(l.parentTableId())
                        && cm != TableMode.EMPTY && cm != TableMode.EXCLUDE
                        && !decisions.containsKey(l.id())) {
                    error("LINK_WITHOUT_DECISION", "link " + l.name() + " from "
                            + name(l.parentTableId()) + " to " + name(l.childTableId())
                            + " is reached but has no decision", l.id());
                }
            }
        }

        /**
         * Every declared foreign key whose child gets rows, or that a walking parent reaches,
         * must be part of the plan.
         */
        void checkDeclaredLinks() {
            // Only DECLARED links absent from the plan are examined. The reachability test mirrors
            // the downward rule of reach without the decision, so a missing foreign key is flagged
            // whenever it would matter for loading or walking.
            for (Link l : structure.links()) {
                if (l.origin() != LinkOrigin.DECLARED || links.containsKey(l.id())) continue;
                TableMode cm = mode(l.childTableId());
                boolean childRows = rows.contains(l.childTableId());
                boolean reachable = rows.contains(l.parentTableId())
                        && startsWalks(l.parentTableId())
                        && cm != TableMode.EMPTY && cm != TableMode.EXCLUDE;
                if (childRows || reachable) {
                    error("LINK_NOT_IN_PLAN", "declared foreign key " + l.name() + " from "
                                    + name(l.childTableId()) + " to "
                                    + name(l.parentTableId()) + " is not in the plan",
                            l.id());
                }
            }
        }

        void resolveColumns() {
            for (PlanTable pt : planTables.values()) {
                if (pt.mode() == TableMode.EXCLUDE) continue;
                // orElseThrow relies on the first checkpoint: every plan table has already been
                // found in the structure.
                Table table = structure.table(pt.tableId()).orElseThrow();
                Map<UUID, AlgorithmRef> rules = new HashMap<>();
                // A rule naming a column of another table is dropped. A second rule for the same
                // column is reported and replaces the first in the map, since put overwrites.
                for (ColumnRule r : pt.columns()) {
                    if (table.column(r.columnId()).isEmpty()) {
                        error("COLUMN_NOT_FOUND", "a rule of " + table.name()
                                + " names a column of another table", r.columnId());
                        continue;
                    }
                    if (rules.put(r.columnId(), r.algorithm()) != null) {
                        error("DUPLICATE_RULE", "a column of " + table.name()
                                + " has two rules", r.columnId());
                    }
                }
                // Target types for columns outside the table are reported. They are never applied,
                // because the loop below only looks up this table's column ids.
                for (UUID columnId : pt.targetTypes().keySet()) {
                    if (table.column(columnId).isEmpty()) {
                        error("COLUMN_NOT_FOUND", "a target type of " + table.name()
                                + " names a column of another table", columnId);
                    }
                }
                List<ColumnPlan> plans = new ArrayList<>();
                boolean loaded = rows.contains(pt.tableId());
                for (Column col : table.columns()) {
                    // a table without loaded rows writes none of its columns, rules or not
                    ColumnPlan planned = loaded
                            ? columnPlan(table, col, rules.get(col.id()))
                            : new ColumnPlan(col.id(), col.name(), col.type(),
                            col.generation(), false, null, null);
                    // The target type is attached for loaded and unloaded tables alike.
                    plans.add(planned.withTargetType(pt.targetTypes().get(col.id())));
                }
                // Constraint warnings are raised only for loaded tables with at least one masked
                // column.
                if (loaded && plans.stream().anyMatch(ColumnPlan::masked)) {
                    warnAboutMaskedConstraints(table);
                }
                columns.put(pt.tableId(), plans);
            }
        }

        void warnAboutMaskedConstraints(Table table) {
            // Checks may be null here; each enforced check gives one warning.
            if (table.checks() != null) {
                for (CheckInfo check : table.checks()) {
                    if (check.enforced()) {
                        warn("MASKED_CHECK_CONSTRAINT", "Masking may violate check "
                                        + check.name() + " on " + table.name()
                                        + ". Use a dry run with a target to check supported rules.",
                                table.id());
                    }
                }
            }
            // Plain unique indexes on stored columns are passed over. A warning goes out for a
            // unique index that has an expression or row condition, or that covers a computed
            // column; index column ids not found in the table are dropped by flatMap.
            for (Index index : table.indexes()) {
                if (!index.unique()) continue;
                boolean generated = index.columnIds().stream().map(table::column)
                        .flatMap(Optional::stream).anyMatch(c -> c.generation() == Generation.COMPUTED);
                if (!index.expressionOrPartial() && !generated) continue;
                warn("MASKED_UNIQUE_INDEX", "Masking may violate unique index " + index.name()
                                + " on " + table.name() + (generated
                                ? ". The target computes the indexed columns."
                                : ". The index has an expression or a row condition."),
                        index.id());
            }
        }

        ColumnPlan columnPlan(Table table, Column col, AlgorithmRef rule) {
            String where = table.name() + "." + col.name();
            // Computed columns always get an unmasked plan whatever the rule, and any rule other
            // than KEEP is an error.
            if (col.generation() == Generation.COMPUTED) {
                if (rule != null && !"KEEP".equals(rule.code())) {
                    // the target computes the value, so only KEEP is accepted
                    error("COMPUTED_COLUMN_MASKED", "computed column " + where
                            + " cannot be masked; the target computes it", col.id());
                }
                return new ColumnPlan(col.id(), col.name(), col.type(), col.generation(),
                        false, null, null);
            }
            // Without a rule the column gets an unmasked plan. BLOCK rejects every column without
            // a rule; otherwise only a column that is NOT NULL and has no default is rejected.
            if (rule == null) {
                if (content.unknownColumnAction() == UnknownColumnAction.BLOCK) {
                    error("UNKNOWN_COLUMN", "column " + where + " has no rule", col.id());
                } else if (!col.nullable() && !col.hasDefault()) {
                    error("UNKNOWN_COLUMN_NOT_NULL", "column " + where
                            + " has no rule and does not accept NULL", col.id());
                }
                return new ColumnPlan(col.id(), col.name(), col.type(), col.generation(),
                        false, null, null);
            }
            // Lookup is by code and version together, so a known code at an unknown version also
            // fails.
            MaskingAlgorithm alg = catalog.find(rule.code(), rule.version()).orElse(null);
            if (alg == null) {
                // an unknown algorithm version blocks the compilation
                error("UNKNOWN_ALGORITHM", "algorithm " + rule.code() + " v" + rule.version()
                        + " of " + where + " is not in this provisioner", col.id());
                // The column is still recorded as masked with its rule, so checkKeyGroups sees the
                // rule; its key range end stays null.
                return new ColumnPlan(col.id(), col.name(), col.type(), col.generation(),
                        true, rule, null);
            }
            // Enumerated columns warn for every algorithm except KEEP, NULL and any Swap
            // implementation. The warning does not block compilation.
            if (col.enumerated() && !"KEEP".equals(alg.code()) && !"NULL".equals(alg.code())
                    && !(alg instanceof Swap)) {
                warn("MASKED_ENUM", "The treatment for " + where
                        + " may produce values outside " + col.nativeType()
                        + ". Review the treatment before loading.", col.id());
            }
            // RuleCheck judges the algorithm against this column. Each finding becomes an error,
            // and the key range end it returns is carried into the plan, where sequences reads it.
            RuleCheck.Result checked = RuleCheck.check(alg, rule, table, col);
            for (RuleCheck.Finding f : checked.findings()) {
                error(f.code(), f.message(), col.id());
            }
            return new ColumnPlan(col.id(), col.name(), col.type(), col.generation(),
                    true, rule, checked.keyRangeEnd());
        }

        /**
         * A swapped column needs a fitting key identity on its table, and the columns of one
         * swap group need matching treatment, masking key, singleton setting and seed.
         */
        void checkSwaps() {
            // Only loaded tables are examined, and only columns whose algorithm resolves in the
            // catalog to a Swap.
            for (UUID tableId : rows) {
                Table table = structure.table(tableId).orElseThrow();
                Map<String, GroupMember> groups = new HashMap<>();
                for (ColumnPlan c : columns.getOrDefault(tableId, List.of())) {
                    if (c.algorithm() == null) continue;
                    if (!(catalog.find(c.algorithm().code(), c.algorithm().version())
                            .orElse(null) instanceof Swap swap)) continue;
                    Identity id = identities.get(tableId);
                    // The identity must be a kind whose key() is true, and its columns must pass
                    // RuleCheck.swapKeyFits; a table without an identity fails too.
                    if (id == null || !id.kind().key()
                            || !RuleCheck.swapKeyFits(id.columns().stream()
                            .map(n -> table.column(n).orElseThrow()).toList())) {
                        error("SWAP_IDENTITY", "swapping " + table.name()
                                + " needs a non-null primary, unique or logical key", c.id());
                    }
                    try {
                        // Parsing the options may throw MaskingException, which the catch below
                        // absorbs, skipping the group comparison for that column.
                        Swap.Options options = swap.options(c.algorithm().parameters());
                        // Columns with an empty group name belong to no group and are not
                        // compared.
                        if (options.group().isEmpty()) {
                            continue;
                        }
                        GroupMember member = new GroupMember(c.name(), swap.code(),
                                c.algorithm().consistencyKey(), options);
                        // The first column seen in a group becomes the reference. Each later
                        // member is compared with that first one only, not with the other later
                        // members.
                        GroupMember previous = groups.putIfAbsent(options.group(), member);
                        if (previous == null) {
                            continue;
                        }
                        java.util.ArrayList<String> differences = new java.util.ArrayList<>();
                        // All mismatching settings are gathered into one message; for example, a
                        // differing treatment and seed give "Align treatment, seed".
                        if (!previous.code().equals(member.code())) {
                            differences.add("treatment");
                        }
                        if (!java.util.Objects.equals(previous.key(), member.key())) {
                            differences.add("masking key");
                        }
                        if (previous.options().singleton() != options.singleton()) {
                            differences.add("singleton setting");
                        }
                        if (previous.options().seed() != options.seed()) {
                            differences.add("seed");
                        }
                        if (!differences.isEmpty()) {
                            error("SWAP_GROUP_MISMATCH", "Swap group " + options.group() + " in "
                                    + table.name() + " needs matching settings. Align "
                                    + String.join(", ", differences) + " for " + previous.column()
                                    + " and " + member.column() + ".", c.id());
                        }
                    } catch (MaskingException ignored) {
                    }
                }
            }
        }

        /**
         * Columns joined by links between loaded tables must share one masking configuration,
         * and key columns must use a unique algorithm.
         */
        void checkKeyGroups() {
            // Union-find over columns joined by links whose two tables both load. Child column i
            // of a link is joined with parent column i.
            Map<UUID, UUID> parent = new HashMap<>();
            for (Link l : links.values()) {
                if (!rows.contains(l.childTableId()) || !rows.contains(l.parentTableId())) continue;
                for (int i = 0; i < l.childColumnIds().size(); i++) {
                    union(parent, l.childColumnIds().get(i), l.parentColumnIds().get(i));
                }
            }
            // Groups are keyed by their root id. The TreeMap gives a stable order in which
            // mismatches are reported.
            Map<UUID, List<UUID>> groups = new TreeMap<>();
            for (UUID c : parent.keySet()) {
                groups.computeIfAbsent(find(parent, c), k -> new ArrayList<>()).add(c);
            }
            // declared and logical key columns need a unique algorithm too, link or not
            Set<UUID> keyColumns = new java.util.HashSet<>(parent.keySet());
            for (UUID t : rows) {
                Table table = structure.table(t).orElseThrow();
                for (Key k : table.keys()) {
                    if (k.origin() == LinkOrigin.DECLARED) {
                        keyColumns.addAll(k.columnIds());
                    }
                }
            }
            for (PlanKey k : content.keys()) {
                if (rows.contains(k.tableId())) {
                    keyColumns.addAll(k.columnIds());
                }
            }
            // A flat index of every ColumnPlan by column id, across all tables, so group members
            // from different tables can be looked up.
            Map<UUID, ColumnPlan> all = new HashMap<>();
            for (List<ColumnPlan> list : columns.values()) {
                for (ColumnPlan c : list) {
                    all.put(c.id(), c);
                }
            }
            // Columns without a plan or without an algorithm add no signature. A group is reported
            // only when two members carry different signatures.
            for (List<UUID> group : groups.values()) {
                Set<String> variants = new TreeSet<>();
                for (UUID c : group) {
                    ColumnPlan cp = all.get(c);
                    if (cp != null && cp.algorithm() != null) {
                        variants.add(signature(cp.algorithm()));
                    }
                }
                if (variants.size() > 1) {
                    List<String> names = group.stream().map(this::columnName).sorted().toList();
                    error("KEY_MASKING_MISMATCH", "linked key columns " + names
                            + " use different algorithms or consistency keys", group.getFirst());
                }
            }
            // Algorithms missing from the catalog are skipped here, since columnPlan has already
            // reported them.
            for (UUID c : keyColumns) {
                ColumnPlan cp = all.get(c);
                if (cp == null || cp.algorithm() == null) continue;
                MaskingAlgorithm alg = catalog.find(cp.algorithm().code(), cp.algorithm().version())
                        .orElse(null);
                if (alg != null && !alg.unique()) {
                    error("KEY_ALGORITHM_NOT_UNIQUE", "key column " + columnName(c)
                            + " uses " + cp.algorithm().code() + ", which is not unique", c);
                }
            }
        }

        String signature(AlgorithmRef a) {
            // Parameters are passed through a TreeMap, so the key order of the source map does not
            // change the text. For example, code C, version 2, parameters {b=1, a=2} and
            // consistency key k give C/2/{a=2, b=1}/k.
            return a.code() + "/" + a.version() + "/" + new TreeMap<>(a.parameters()) + "/"
                    + a.consistencyKey();
        }

        UUID find(Map<UUID, UUID> parent, UUID x) {
            // x is registered as its own root on first sight, so every id passed to union ends up
            // as a key of parent. After the recursive lookup, x is pointed straight at the root.
            parent.putIfAbsent(x, x);
            UUID p = parent.get(x);
            if (p.equals(x)) return x;
            UUID root = find(parent, p);
            parent.put(x, root);
            return root;
        }

        void union(Map<UUID, UUID> parent, UUID a, UUID b) {
            // Example: union(b, a) with a < b sets parent[b] = a, and find on either id then
            // returns a.
            UUID ra = find(parent, a);
            UUID rb = find(parent, b);
            if (ra.equals(rb)) return;
            // the smaller id wins, so the result does not depend on iteration order
            if (ra.compareTo(rb) < 0) {
                parent.put(rb, ra);
            } else {
                parent.put(ra, rb);
            }
        }

        void chooseIdentities() {
            // Candidates are tried in order: the declared row key chosen by RuleCheck (PRIMARY_KEY
            // if primary, else UNIQUE_KEY), then the first logical key in the plan for the table,
            // then a row address when the connector offers ROW_ADDRESS, and finally the content of
            // all columns.
            for (UUID t : rows) {
                Table table = structure.table(t).orElseThrow();
                Identity id = null;
                Key declared = RuleCheck.declaredRowKey(table).orElse(null);
                if (declared != null) {
                    id = keyIdentity(declared.kind() == Key.Kind.PRIMARY
                            ? RowIdentity.PRIMARY_KEY : RowIdentity.UNIQUE_KEY,
                            declared.id(), table, declared.columnIds());
                }
                if (id == null) {
                    PlanKey lk = content.keys().stream()
                            .filter(k -> k.tableId().equals(t)).findFirst().orElse(null);
                    if (lk != null) {
                        // A logical key using a column of another table is reported and left
                        // unused, so the table falls through to a row address or the row content.
                        if (lk.columnIds().stream().anyMatch(c -> table.column(c).isEmpty())) {
                            error("KEY_INVALID", "a logical key of " + table.name()
                                    + " uses a column of another table", lk.keyId());
                        } else {
                            id = keyIdentity(RowIdentity.LOGICAL_KEY, lk.keyId(), table,
                                    lk.columnIds());
                        }
                    }
                }
                if (id == null && caps.contains(Capability.ROW_ADDRESS)) {
                    id = new Identity(RowIdentity.ROW_ADDRESS, null, List.of(), List.of(),
                            Encoding.HASH_128);
                }
                if (id == null) {
                    id = new Identity(RowIdentity.ROW_CONTENT, null,
                            table.columns().stream().map(Column::name).toList(),
                            table.columns().stream().map(Column::id).toList(),
                            Encoding.HASH_128);
                }
                identities.put(t, id);
            }
        }

        Identity keyIdentity(RowIdentity kind, UUID keyId, Table table, List<UUID> columnIds) {
            List<Column> cols = columnIds.stream()
                    .map(c -> table.column(c).orElseThrow()).toList();
            // Example: a single INTEGER column, or a single DECIMAL with scale 0, encodes as
            // INTEGER_64. Two columns, or one TEXT column, use HASH_128.
            Encoding enc = cols.size() == 1 && integer64(cols.getFirst())
                    ? Encoding.INTEGER_64 : Encoding.HASH_128;
            return new Identity(kind, keyId, cols.stream().map(Column::name).toList(),
                    columnIds, enc);
        }

        boolean integer64(Column c) {
            if (c.type() == ValueType.INTEGER) return true;
            // A DECIMAL whose scale is unknown (null) does not count as a 64-bit integer.
            return c.type() == ValueType.DECIMAL && c.scale() != null && c.scale() == 0;
        }

        List<LinkPlan> planLinks() {
            List<LinkPlan> out = new ArrayList<>();
            // Links are sorted by child table name, then link name (null treated as empty), then
            // id, so the output list and the fingerprint do not depend on map order.
            List<Link> sorted = links.values().stream()
                    .sorted(Comparator.comparing((Link l) -> name(l.childTableId()))
                            .thenComparing(l -> l.name() == null ? "" : l.name())
                            .thenComparing(Link::id)).toList();
            for (Link l : sorted) {
                boolean childRows = rows.contains(l.childTableId());
                boolean parentRows = rows.contains(l.parentTableId());
                // A link is skipped when neither side loads, or when either table is outside the
                // plan or EXCLUDE.
                if ((!childRows && !parentRows) || !inRun(l.childTableId())
                        || !inRun(l.parentTableId())) {
                    continue;
                }
                Table child = structure.table(l.childTableId()).orElseThrow();
                Table parent = structure.table(l.parentTableId()).orElseThrow();
                List<String> cc = l.childColumnIds().stream()
                        .map(c -> child.column(c).orElseThrow().name()).toList();
                List<String> pc = l.parentColumnIds().stream()
                        .map(c -> parent.column(c).orElseThrow().name()).toList();
                boolean followParents = childRows && parentRows;
                ChildMode mode = ChildMode.NONE;
                LinkDecision d = decisions.get(l.id());
                // A mode other than NONE needs both sides loaded, a ROOT or REACHED parent and a
                // decision. So d is non-null whenever mode is not NONE, which the uses of d below
                // rely on.
                if (childRows && parentRows && startsWalks(l.parentTableId()) && d != null) {
                    mode = d.mode();
                }
                Condition filter = null;
                Rate sample = null;
                List<String> sampleColumns = List.of();
                List<Order> order = List.of();
                Long limit = null;
                if (mode != ChildMode.NONE) {
                    filter = d.filter();
                    if (filter != null) {
                        // The decision's filter is validated, and for ID lists converted, against
                        // the child table.
                        filter = condition(filter, child, l.id());
                    }
                    ChildSelector sel = d.selector();
                    if (mode == ChildMode.ALL && sel != null) {
                        error("DECISION_INVALID", "link " + l.name()
                                + " is ALL and has a child selector", l.id());
                    }
                    if (mode == ChildMode.SUBSET) {
                        // && binds first, so this fails when there is no selector, or when the
                        // selector has neither a sample nor a limit.
                        if (sel == null || sel.sample() == null && sel.limitPerParent() == null) {
                            error("DECISION_INVALID", "link " + l.name()
                                    + " is SUBSET without a sample or a limit", l.id());
                        } else {
                            // ci is present because a walking link always has a loaded child, and
                            // chooseIdentities covers every loaded table.
                            Identity ci = identities.get(child.id());
                            // A rate whose keep is not below per keeps every row and is dropped.
                            // For example, 1 per 10 samples, while 10 per 10 leaves sample null
                            // and needs no SAMPLE capability.
                            if (sel.sample() != null && sel.sample().keep() < sel.sample().per()) {
                                sample = sel.sample();
                                if (!caps.contains(Capability.SAMPLE)) {
                                    error("UNSUPPORTED", "the connector cannot sample, needed by link "
                                            + l.name(), l.id());
                                }
                                if (!ci.kind().key()) {
                                    // a sample ranks rows by the key columns
                                    error("SAMPLE_WITHOUT_KEY", "link " + l.name()
                                            + " samples " + child.name()
                                            + ", which has no key", l.id());
                                }
                                sampleColumns = ci.columns();
                            }
                            if (sel.limitPerParent() != null) {
                                if (sel.limitPerParent() < 1) {
                                    error("DECISION_INVALID", "link " + l.name()
                                            + " has a limit below 1", l.id());
                                }
                                if (!caps.contains(Capability.PER_PARENT_LIMIT)) {
                                    error("UNSUPPORTED", "the connector cannot limit children per "
                                            + "parent, needed by link " + l.name(), l.id());
                                }
                                if (sel.order().isEmpty()) {
                                    // a limit without an order would pick arbitrary rows
                                    error("LIMIT_WITHOUT_ORDER", "link " + l.name()
                                            + " has a limit per parent without an order", l.id());
                                }
                                // The order is built even after LIMIT_WITHOUT_ORDER, so its
                                // problems and tie-breakers are still collected in the same run.
                                order = order(child, sel.order(), ci, l.id());
                                limit = sel.limitPerParent();
                            }
                        }
                    }
                }
                // The index check uses the source structure. A missing index only warns, and only
                // for links that walk children.
                boolean indexed = child.indexed(l.childColumnIds());
                if (mode != ChildMode.NONE && !indexed) {
                    warn("LINK_WITHOUT_INDEX", "link " + l.name() + " from "
                            + parent.name() + " to " + child.name()
                            + " has no index on the child columns in the source", l.id());
                }
                Identity pi = identities.get(parent.id());
                // True only when the parent has a key identity whose column names equal the link's
                // parent columns in the same order.
                boolean parentIdentity = pi != null && pi.kind().key()
                        && pi.columns().equals(pc);
                // The final flag is true for every NONE link; otherwise it comes from the
                // decision's forParentRows.
                out.add(new LinkPlan(l.id(), l.name(), l.origin(), child.id(), parent.id(),
                        cc, pc, followParents, mode, filter, sample, sampleColumns, order,
                        limit, indexed, parentIdentity,
                        mode == ChildMode.NONE || d.forParentRows()));
            }
            return out;
        }

        /** User order first, key columns as the deterministic tie-breaker, in key order. */
        List<Order> order(Table table, List<SortKey> keys, Identity identity, UUID object) {
            List<Order> out = new ArrayList<>();
            Set<String> used = new HashSet<>();
            for (SortKey k : keys) {
                // A sort key naming a column of another table is reported and left out of the
                // order.
                Column c = table.column(k.columnId()).orElse(null);
                if (c == null) {
                    error("COLUMN_NOT_FOUND", "an order of " + table.name()
                            + " names a column of another table", object);
                    continue;
                }
                // A repeated column name keeps its first position and direction.
                if (used.add(c.name())) {
                    out.add(new Order(c.name(), k.descending()));
                }
            }
            // Key columns are appended ascending as tie-breakers. For example, user order [b desc]
            // with key columns [a, b] gives [b desc, a asc].
            if (identity != null && identity.kind().key()) {
                for (String c : identity.columns()) {
                    if (used.add(c)) {
                        out.add(Order.asc(c));
                    }
                }
            } else if (!out.isEmpty()) {
                warn("ORDER_WITHOUT_TIE_BREAKER", "table " + table.name()
                        + " has no key, so rows with equal order values can be chosen in any order",
                        object);
            }
            return out;
        }

        Condition condition(Condition condition, Table table, UUID object) {
            return switch (condition) {
                // SQL text is only checked with SqlPredicate.valid and returned as given.
                case Condition.SqlText s -> {
                    if (!SqlPredicate.valid(s.sql())) {
                        error("CONDITION_INVALID", "an unsafe or empty SQL condition on "
                                + table.name(), object);
                    }
                    yield s;
                }
                case Condition.IdList ids -> {
                    Column c = table.column(ids.columnId()).orElse(null);
                    // With an unknown column there is no type to convert to, so the list is
                    // returned unchanged after the error.
                    if (c == null) {
                        error("CONDITION_INVALID", "an ID list on " + table.name()
                                + " names a column of another table", object);
                        yield ids;
                    }
                    if (ids.values().isEmpty()) {
                        error("CONDITION_INVALID", "an empty ID list on " + table.name(), object);
                    }
                    // The bind limit comes from the connector's Limits; the list is still
                    // converted after this error.
                    if (ids.values().size() > limits.maxBindValues()) {
                        error("CONDITION_TOO_LONG", "an ID list on " + table.name() + " has "
                                + ids.values().size() + " values; the connector binds at most "
                                + limits.maxBindValues(), object);
                    }
                    List<Object> converted = new ArrayList<>();
                    // Conversion stops at the first value that does not fit, after a single error.
                    for (Object v : ids.values()) {
                        Object x = convert(v, c);
                        if (x == null) {
                            error("CONDITION_INVALID", "an ID list on " + table.name() + "."
                                    + c.name() + " has a value that is not a " + c.type(), object);
                            break;
                        }
                        converted.add(x);
                    }
                    yield new Condition.IdList(c.id(), converted);
                }
            };
        }

        /** Converts a plan value to the column's value type; null if it does not fit. */
        Object convert(Object v, Column c) {
            if (v == null) {
                return null;
            }
            try {
                return switch (c.type()) {
                    // Numbers go through their decimal text, so 12.0 becomes 12 while 12.5 makes
                    // longValueExact throw. Other values are stripped before parsing, so " 42 "
                    // gives 42.
                    case INTEGER -> v instanceof Number n
                            ? new BigDecimal(n.toString()).longValueExact()
                            : Long.parseLong(v.toString().strip());
                    case DECIMAL -> new BigDecimal(v.toString().strip());
                    case TEXT -> v.toString();
                    case UUID -> java.util.UUID.fromString(v.toString());
                    case DATE -> LocalDate.parse(v.toString());
                    case TIMESTAMP -> LocalDateTime.parse(v.toString());
                    // Value types not listed convert to nothing, which callers treat as a failed
                    // value.
                    default -> null;
                };
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * Per child table, the ids of the links whose exclusions are checked as conditions and
         * of those whose excluded parent rows are read from the store.
         */
        record ExclusionLinks(Map<UUID, List<UUID>> conditions, Map<UUID, List<UUID>> stored) {}

        ExclusionLinks exclusions() {
            // The set is seeded with loaded tables that carry their own exclusion conditions.
            Set<UUID> excluded = new HashSet<>();
            for (PlanTable pt : planTables.values()) {
                if (rows.contains(pt.tableId()) && !pt.exclusions().isEmpty()) {
                    excluded.add(pt.tableId());
                }
            }
            // Propagates downward to a fixed point. For example, if A has exclusions and B is a
            // loaded child of A through some link, B joins the set, and then B's loaded children
            // join in turn.
            boolean changed = true;
            while (changed) {
                changed = false;
                for (Link l : links.values()) {
                    if (excluded.contains(l.parentTableId())
                            && rows.contains(l.childTableId())) {
                        changed |= excluded.add(l.childTableId());
                    }
                }
            }
            // Edges and per-child link ids are built only for links from an affected parent to a
            // loaded child.
            Map<UUID, Set<UUID>> edges = new HashMap<>();
            Map<UUID, List<UUID>> byChild = new HashMap<>();
            for (Link l : links.values()) {
                if (excluded.contains(l.parentTableId())
                        && rows.contains(l.childTableId())) {
                    edges.computeIfAbsent(l.parentTableId(), k -> new HashSet<>())
                            .add(l.childTableId());
                    byChild.computeIfAbsent(l.childTableId(), k -> new ArrayList<>())
                            .add(l.id());
                }
            }
            // cycles are stored: components with more than one table, or a table that
            // references itself
            Set<UUID> stored = new HashSet<>();
            for (List<UUID> c : Graphs.components(excluded, edges, Comparator.naturalOrder())) {
                // A single-table component is stored only if it has an edge to itself.
                if (c.size() <= 1 && !edges.getOrDefault(c.getFirst(), Set.of()).contains(c.getFirst())) {
                    continue;
                }
                stored.addAll(c);
            }
            // Every table below a stored table is stored too, through a worklist; stored.add
            // returning false stops revisits.
            Deque<UUID> work = new ArrayDeque<>(stored);
            while (!work.isEmpty()) {
                for (UUID child : edges.getOrDefault(work.pop(), Set.of())) {
                    if (stored.add(child)) {
                        work.push(child);
                    }
                }
            }
            // an ALL_ROWS table cannot drop excluded rows that reach it through a cycle
            for (UUID t : stored.stream().sorted().toList()) {
                if (planTables.get(t).mode() == TableMode.ALL_ROWS) {
                    error("EXCLUSION_THROUGH_CYCLE", "row exclusions reach "
                                    + structure.table(t).orElseThrow().name()
                                    + " through a cycle; an ALL_ROWS table cannot drop those rows,"
                                    + " make it REACHED",
                            t);
                }
            }
            Map<UUID, List<UUID>> conditions = new HashMap<>();
            Map<UUID, List<UUID>> fromStore = new HashMap<>();
            // Each link is assigned to the stored list when its parent table is stored, and to the
            // condition list otherwise.
            for (Map.Entry<UUID, List<UUID>> e : byChild.entrySet()) {
                for (UUID linkId : e.getValue()) {
                    (stored.contains(links.get(linkId).parentTableId()) ? fromStore : conditions)
                            .computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(linkId);
                }
            }
            // Lists are sorted by id so the plan and its fingerprint stay stable.
            for (List<UUID> l : conditions.values()) {
                l.sort(Comparator.naturalOrder());
            }
            for (List<UUID> l : fromStore.values()) {
                l.sort(Comparator.naturalOrder());
            }
            return new ExclusionLinks(conditions, fromStore);
        }

        TablePlan tablePlan(PlanTable pt, List<LinkPlan> linkPlans, ExclusionLinks exclusionLinks) {
            Table table = structure.table(pt.tableId()).orElseThrow();
            boolean loaded = rows.contains(pt.tableId());
            Identity id = identities.get(pt.tableId());
            List<Condition> exclusions = new ArrayList<>();
            if (loaded) {
                // Exclusions are validated and converted only for loaded tables.
                for (Condition c : pt.exclusions()) {
                    exclusions.add(condition(c, table, pt.tableId()));
                }
            } else if (!pt.exclusions().isEmpty() && pt.mode() != TableMode.REACHED) {
                warn("EXCLUSIONS_UNUSED", "table " + table.name() + " is " + pt.mode()
                        + "; its exclusions do nothing", pt.tableId());
            }
            RootPlan root = null;
            if (pt.mode() == TableMode.ROOT) {
                root = rootPlan(table, pt.selector(), id);
            } else if (pt.selector() != null && hasContent(pt.selector())) {
                error("SELECTOR_INVALID", "table " + table.name() + " is " + pt.mode()
                        + " and has a start selector", pt.tableId());
            }
            List<String> select = new ArrayList<>();
            if (loaded) {
                // Identity columns come first, then the columns the links need. The contains
                // checks keep the first position of each name.
                select.addAll(id.columns());
                for (LinkPlan l : linkPlans) {
                    // Child columns are needed when the link follows parents or is not enforced;
                    // parent columns when the link follows children.
                    if (l.child().equals(pt.tableId())
                            && (l.followParents() || !l.enforced())) {
                        for (String c : l.childColumns()) {
                            if (!select.contains(c)) select.add(c);
                        }
                    }
                    if (l.parent().equals(pt.tableId()) && l.followChildren()) {
                        for (String c : l.parentColumns()) {
                            if (!select.contains(c)) select.add(c);
                        }
                    }
                }
            }
            // Example: a table that is not loaded, or an ALL_ROWS table, reads FULL. A loaded ROOT
            // with a single INTEGER key uses LOOKUP. A two-column key, a row address or row
            // content gives SCAN.
            LoadPath path = !loaded ? LoadPath.FULL
                    : pt.mode() == TableMode.ALL_ROWS ? LoadPath.FULL
                    : id.encoding() == Encoding.INTEGER_64 ? LoadPath.LOOKUP : LoadPath.SCAN;
            return new TablePlan(table.id(), table.name(), pt.mode(), loaded, id, select,
                    columns.getOrDefault(pt.tableId(), List.of()), root, exclusions,
                    loaded ? exclusionLinks.conditions().getOrDefault(pt.tableId(), List.of()) : List.of(),
                    loaded ? exclusionLinks.stored().getOrDefault(pt.tableId(), List.of()) : List.of(),
                    path, table.rowEstimate());
        }

        boolean hasContent(RootSelector s) {
            return s.condition() != null || s.sample() != null || !s.order().isEmpty()
                    || s.limit() != null;
        }

        RootPlan rootPlan(Table table, RootSelector selector, Identity identity) {
            // A missing selector is treated as RootSelector.all().
            RootSelector s = selector == null ? RootSelector.all() : selector;
            Condition condition = s.condition() == null ? null
                    : condition(s.condition(), table, table.id());
            List<String> sampleColumns = List.of();
            Rate sample = s.sample() != null && s.sample().keep() < s.sample().per()
                    ? s.sample() : null;
            if (sample != null) {
                if (!caps.contains(Capability.SAMPLE)) {
                    error("UNSUPPORTED", "the connector cannot sample, needed by " + table.name(),
                            table.id());
                }
                // identity is non-null here because a ROOT table is always in rows and so received
                // one.
                if (!identity.kind().key()) {
                    error("SAMPLE_WITHOUT_KEY", "start table " + table.name()
                            + " has a sample but no key", table.id());
                }
                sampleColumns = identity.columns();
            }
            List<Order> order = List.of();
            if (s.limit() != null) {
                // A limit of 0 passes this check; only negative limits are errors.
                if (s.limit() < 0) {
                    error("SELECTOR_INVALID", "start table " + table.name()
                            + " has a negative limit", table.id());
                }
                // A limit needs either a user order or a key to break ties.
                if (s.order().isEmpty() && !identity.kind().key()) {
                    error("LIMIT_WITHOUT_ORDER", "start table " + table.name()
                            + " has a limit, no order and no key", table.id());
                }
                order = order(table, s.order(), identity, table.id());
            } else if (!s.order().isEmpty()) {
                warn("ORDER_WITHOUT_LIMIT", "start table " + table.name()
                        + " has an order without a limit; it is ignored", table.id());
            }
            return new RootPlan(condition, sample, sampleColumns, order, s.limit());
        }

        void loadOrder(List<UUID> loadOrder, List<CyclePlan> cycles) {
            // Edges run from parent to child, and only for enforced links between loaded tables.
            Map<UUID, Set<UUID>> edges = new HashMap<>();
            Map<Set<UUID>, List<UUID>> cycleLinks = new HashMap<>();
            for (Link l : links.values()) {
                if (l.enforced() && rows.contains(l.childTableId())
                        && rows.contains(l.parentTableId())) {
                    edges.computeIfAbsent(l.parentTableId(), k -> new HashSet<>())
                            .add(l.childTableId());
                }
            }
            Comparator<UUID> byName = Comparator.comparing(this::name).thenComparing(Comparator.naturalOrder());
            // Graphs.orderedComponents groups the loaded tables by these edges, with byName
            // breaking ties. Each component's tables are appended in the order returned.
            for (List<UUID> component : Graphs.orderedComponents(rows, edges, byName)) {
                loadOrder.addAll(component);
                Set<UUID> members = Set.copyOf(component);
                // The links inside a component form its cycle: any enforced link between members
                // when the component has several tables, or only self-references for a single
                // table.
                List<UUID> inside = links.values().stream()
                        .filter(l -> l.enforced() && members.contains(l.childTableId())
                                && members.contains(l.parentTableId()))
                        .filter(l -> component.size() > 1 || l.selfReference())
                        .map(Link::id).sorted().toList();
                // Components with no such links get no CyclePlan.
                if (!inside.isEmpty()) {
                    cycles.add(new CyclePlan(component, inside));
                }
                cycleLinks.put(members, inside);
            }
        }

        /** Children before their parents. */
        List<UUID> emptyOrder() {
            Set<UUID> emptied = new HashSet<>();
            // A table is emptied when its mode says so, regardless of whether it loads rows.
            for (PlanTable pt : planTables.values()) {
                if (pt.mode().emptied()) emptied.add(pt.tableId());
            }
            Map<UUID, Set<UUID>> edges = new HashMap<>();
            // The order uses all DECLARED links of the structure, not only plan links, and ignores
            // self-references. Links of other origins do not constrain it.
            for (Link l : structure.links()) {
                if (l.origin() == LinkOrigin.DECLARED && !l.selfReference()
                        && emptied.contains(l.childTableId())
                        && emptied.contains(l.parentTableId())) {
                    edges.computeIfAbsent(l.parentTableId(), k -> new HashSet<>())
                            .add(l.childTableId());
                }
            }
            Comparator<UUID> byName = Comparator.comparing(this::name).thenComparing(Comparator.naturalOrder());
            List<UUID> parentsFirst = new ArrayList<>();
            for (List<UUID> c : Graphs.orderedComponents(emptied, edges, byName)) {
                parentsFirst.addAll(c);
            }
            // Reversed, so that the order built on parent-to-child edges comes out with children
            // first.
            Collections.reverse(parentsFirst);
            return parentsFirst;
        }

        List<SequencePlan> sequences() {
            List<SequencePlan> out = new ArrayList<>();
            for (Sequence s : structure.sequences()) {
                List<SequencePlan.Fed> fed = new ArrayList<>();
                boolean touches = false;
                for (UUID columnId : s.columnIds()) {
                    Table t = structure.tableOfColumn(columnId).orElse(null);
                    // Only columns of plan tables in an emptied mode count. touches records that
                    // the sequence reaches such a table even if the table loads no rows.
                    if (t == null || mode(t.id()) == null || !mode(t.id()).emptied()) continue;
                    touches = true;
                    if (!rows.contains(t.id())) continue;
                    // A fed entry is made only for written columns, with the key range end when
                    // the column is masked.
                    ColumnPlan cp = columns.get(t.id()).stream()
                            .filter(c -> c.id().equals(columnId)).findFirst().orElseThrow();
                    if (cp.write()) {
                        fed.add(new SequencePlan.Fed(t.id(), cp.name(),
                                cp.masked() ? cp.keyRangeEnd() : null));
                    }
                }
                // A sequence that touches no emptied table is left out entirely.
                if (!touches) continue;
                SequenceRef ref;
                // A column counter is referenced by its first column's table and name; any other
                // sequence is referenced by its own name.
                if (s.columnCounter()) {
                    Table t = structure.tableOfColumn(s.columnIds().getFirst()).orElseThrow();
                    ref = SequenceRef
                            .column(t.name(), t.column(s.columnIds().getFirst()).orElseThrow().name());
                } else {
                    ref = SequenceRef.sequence(s.name());
                }
                for (SequencePlan.Fed f : fed) {
                    // A masked fed column whose algorithm left no key range end gets a warning.
                    if (columns.get(f.table()).stream().anyMatch(c -> c.name().equals(f.column())
                            && c.masked()) && f.keyRangeEnd() == null) {
                        warn("SEQUENCE_MASKED_COLUMN", "sequence " + ref + " feeds masked column "
                                + name(f.table()) + "." + f.column()
                                + " whose algorithm keeps no free range", s.id());
                    }
                }
                out.add(new SequencePlan(s.id(), ref, fed));
            }
            // Sorted by the reference text so the output order is stable.
            out.sort(Comparator.comparing(p -> p.ref().toString()));
            unreadCounters(out);
            return out;
        }

        /** Warns about written counter columns of emptied tables that no read sequence feeds. */
        void unreadCounters(List<SequencePlan> counters) {
            // Keys are the table id and column name, the same form the check below builds.
            Set<String> fed = new java.util.HashSet<>();
            for (SequencePlan p : counters) {
                for (SequencePlan.Fed f : p.fed()) {
                    fed.add(f.table() + "/" + f.column());
                }
            }
            // A warning is raised for each written counter column of a loaded, emptied table that
            // no listed sequence feeds.
            for (UUID tableId : rows) {
                TableMode mode = mode(tableId);
                Table t = structure.table(tableId).orElse(null);
                if (t == null || mode == null || !mode.emptied()) continue;
                for (ColumnPlan cp : columns.getOrDefault(tableId, List.of())) {
                    if (!cp.write() || fed.contains(tableId + "/" + cp.name())) continue;
                    Column c = t.column(cp.id()).orElse(null);
                    if (c == null || !counterColumn(c)) continue;
                    warn("SEQUENCE_NOT_READ", "column " + name(tableId) + "." + cp.name()
                                    + " takes its values from a sequence that the scan could not read;"
                                    + " the run cannot set the target counter, so new rows in the target"
                                    + " can get keys that exist. Grant the source account SELECT on the"
                                    + " sequence and scan again",
                            c.id());
                }
            }
        }

        /** Whether the column takes its values from an identity, a sequence or a nextval default. */
        static boolean counterColumn(Column c) {
            if (c.generation().identity() || c.sequenceId() != null) return true;
            String expression = c.expressions() == null ? null : c.expressions().defaultExpression();
            // The default text is lowercased with Locale.ROOT, so a default written as
            // NEXTVAL(...) also matches.
            return expression != null && expression.toLowerCase(Locale.ROOT).contains("nextval");
        }

        // ------------------------------------------------------------ helpers

        QualifiedName qname(UUID table) {
            return structure.table(table).map(Table::name).orElse(null);
        }

        String name(UUID table) {
            var q = qname(table);
            // Falls back to the UUID text when the table is not in the structure, so messages can
            // still name it.
            return q == null ? table.toString() : q.toString();
        }

        String columnName(UUID column) {
            Table t = structure.tableOfColumn(column).orElse(null);
            // An unknown column is shown by its UUID text; otherwise it is shown as table.column.
            return t == null ? column.toString()
                    : t.name() + "." + t.column(column).orElseThrow().name();
        }

        void error(String code, String message, UUID object) {
            // The object id takes no part in deduplication, so the same code and message for two
            // objects is recorded once, with the first object.
            if (reported.add(code + "|" + message)) {
                errors.add(new Problem(code, message, object));
            }
        }

        void warn(String code, String message, UUID object) {
            // Shares the reported set with error, so an error and a warning with the same code and
            // message suppress each other.
            if (reported.add(code + "|" + message)) {
                warnings.add(new Problem(code, message, object));
            }
        }

        /**
         * SHA-256 over the provisioner version, the content hash, the capabilities and the
         * whole compiled plan: tables, columns, links, orders, cycles and sequences.
         */
        String fingerprint(ExecutionPlan plan) {
            // Builds one line per part. Tables follow the plan's name order and links follow the
            // planLinks order, so equal inputs produce equal text.
            StringBuilder sb = new StringBuilder();
            sb.append("provisioner=").append(provisionerVersion).append('\n');
            sb.append("content=").append(version.computedSha256()).append('\n');
            // Capability names pass through a TreeSet, so the set's iteration order does not
            // change the hash.
            sb.append("caps=").append(new TreeSet<>(caps.stream().map(Enum::name).toList())).append('\n');
            for (TablePlan t : plan.tables().values()) {
                // Exclusion conditions enter only as a count, while the exclusion link lists enter
                // in full.
                sb.append("table ").append(t.name()).append(' ').append(t.mode()).append(' ')
                        .append(t.getsRows()).append(' ').append(t.identity()).append(' ')
                        .append(t.loadPath()).append(' ').append(t.selectColumns()).append(' ')
                        .append(t.root()).append(' ').append(t.exclusions().size()).append(' ')
                        .append(t.exclusionLinks()).append(' ').append(t.storedExclusionLinks()).append('\n');
                for (ColumnPlan c : t.columns()) {
                    // Columns are hashed through their toString, as are links, cycles and
                    // sequences below.
                    sb.append("  ").append(c).append('\n');
                }
            }
            for (LinkPlan l : plan.links()) {
                sb.append("link ").append(l).append('\n');
            }
            sb.append("empty ").append(plan.emptyOrder()).append('\n');
            sb.append("load ").append(plan.loadOrder()).append('\n');
            for (CyclePlan c : plan.cycles()) {
                sb.append("cycle ").append(c).append('\n');
            }
            for (SequencePlan s : plan.sequences()) {
                sb.append("sequence ").append(s).append('\n');
            }
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // The digest is formatted by HexFormat.of() as 64 lowercase hex characters.
                return HexFormat.of().formatHex(md.digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform is required to provide SHA-256, so this branch is not
                // expected to run.
                throw new IllegalStateException(e);
            }
        }
    }
}
