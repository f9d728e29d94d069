/*
 * Turns a source schema snapshot into a target plan of table definitions, column mappings,
 * sequences, schemas and findings, recording a finding wherever the target changes, drops or
 * cannot hold part of the source. Each plan call builds a fresh planner, which indexes the source
 * tables, sequences and column facts. build then proposes target names and walks the tables in
 * source order, planning columns, keys, indexes, foreign keys and checks before the dialect fits
 * the row. Findings, sequences, used constraint names and cascade paths are shared across tables,
 * so earlier tables claim names and cascade paths first. The static coverage map records how each
 * source model field is handled.
 */
package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.engine.EngineModel;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.schema.CheckModel;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.ColumnPlanFacts;
import com.torneren.tdp.dbmodel.schema.ForeignKeyModel;
import com.torneren.tdp.dbmodel.schema.IndexModel;
import com.torneren.tdp.dbmodel.schema.IndexPart;
import com.torneren.tdp.dbmodel.schema.KeyModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.schema.SchemaSnapshot;
import com.torneren.tdp.dbmodel.schema.SequenceModel;
import com.torneren.tdp.dbmodel.schema.TableModel;
import com.torneren.tdp.dbmodel.schema.TriggerModel;
import com.torneren.tdp.dbmodel.schema.WriteRuleModel;
import com.torneren.tdp.dbmodel.types.CheckExpression;
import com.torneren.tdp.dbmodel.types.ComputedExpression;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Fit;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Plans the target tables and sequences for a source schema snapshot and
 * reports every choice that changes or leaves out part of the schema.
 */
public final class TargetPlanner {

    /**
     * Maps each field of the source schema models to how the planner handles
     * it: it feeds the creation plan, produces a finding with the given code,
     * or is information only.
     */
    enum Handling { CREATED, FINDING, INFORMATION }
    /** How a source fact is accounted for: the produced finding, or none. */
    record Coverage(Handling handling, String code) {}
    /**
     * Built once when the class is initialised. Each key is the model's simple class name, a dot
     * and a field name, such as "TableModel.checks". The value says whether that field feeds
     * creation, produces a finding with the given code, or is information only.
     */
    static final Map<String, Coverage> COVERAGE = coverage();

    /**
     * Fills the map with one call per model and handling. A field named twice throws
     * IllegalStateException, which shows up as a failure to initialise this class rather than at
     * planning time. A finding code may repeat across fields, as CHECKS_NOT_CREATED does for
     * TableModel.checks and every CheckModel field; only the class-and-field keys must be unique.
     */
    private static Map<String, Coverage> coverage() {
        // Collected in a LinkedHashMap for the duplicate check; the copy returned at the end is
        // unmodifiable and does not promise this insertion order.
        LinkedHashMap<String, Coverage> entries = new LinkedHashMap<>();
        created(entries, SchemaSnapshot.class, "tables", "sequences");
        information(entries, SchemaSnapshot.class,
                "engine", "release", "columnFacts");
        information(entries, ColumnPlanFacts.class, "table", "column",
                "keyTable", "keyColumn", "counterMinimum", "counterMaximum");
        // Here the code comes first and the fields follow: "SchemaSnapshot.emptyTextIsNull" maps
        // to a FINDING with code EMPTY_TEXT_AS_NULL, the same code the table-level finding in
        // columns uses.
        finding(entries, SchemaSnapshot.class, "EMPTY_TEXT_AS_NULL", "emptyTextIsNull");
        finding(entries, SchemaSnapshot.class, "FLOAT_SPECIALS", "floatSpecials");
        finding(entries, SchemaSnapshot.class, "FLOAT_SIGNED_ZERO",
                "keepsNegativeZero");
        created(entries, TableModel.class, "name", "columns", "primaryKey",
                "uniqueKeys", "indexes", "foreignKeys", "comment");
        finding(entries, TableModel.class, "CHECKS_NOT_CREATED", "checks");
        finding(entries, TableModel.class, "TRIGGERS_NOT_CREATED", "triggers");
        finding(entries, TableModel.class, "WRITE_RULE_NOT_CREATED", "writeRules");
        finding(entries, TableModel.class, "PARTITIONS_NOT_CREATED", "partitioned");
        created(entries, ColumnModel.class, "name", "type", "generation",
                "defaultValue", "computed", "comment");
        information(entries, ColumnModel.class, "position", "nativeType",
                "family", "valueType", "expressionsRead",
                "defaultExpression", "generatedExpression", "collation",
                "characterSet", "builtIn");
        finding(entries, ColumnModel.class, "NULLABILITY_UNKNOWN", "nullability");
        finding(entries, ColumnModel.class, "DOMAIN_AS_BASE_TYPE", "domain");
        created(entries, KeyModel.class, "name", "columns");
        information(entries, KeyModel.class, "generatedName");
        finding(entries, KeyModel.class, "KEY_NULLS_NOT_DISTINCT_NOT_CREATED",
                "nullsNotDistinct");
        created(entries, IndexModel.class, "name", "unique", "parts");
        information(entries, IndexModel.class, "constraintBacked", "generatedName");
        // Both fields share one code, because a partial index and an expression index are each
        // left out with INDEX_NOT_CREATED.
        finding(entries, IndexModel.class, "INDEX_NOT_CREATED",
                "expressions", "predicate");
        finding(entries, IndexModel.class, "INDEX_METHOD_NOT_PRESERVED",
                "accessMethod");
        finding(entries, IndexModel.class, "INDEX_INCLUDED_COLUMNS_NOT_CREATED",
                "includedColumns");
        created(entries, IndexPart.class, "column", "descending");
        finding(entries, IndexPart.class, "INDEX_PREFIX_NOT_CREATED",
                "prefixLength");
        created(entries, ForeignKeyModel.class, "name", "columns", "parent",
                "parentColumns", "onDelete", "deferrable");
        information(entries, ForeignKeyModel.class, "generatedName");
        finding(entries, ForeignKeyModel.class,
                "FOREIGN_KEY_UPDATE_RULE_NOT_CREATED", "onUpdate");
        finding(entries, ForeignKeyModel.class,
                "FOREIGN_KEY_MATCH_CHANGED", "match");
        finding(entries, ForeignKeyModel.class,
                "FOREIGN_KEY_NOT_INITIALLY_DEFERRED", "initiallyDeferred");
        // One code covers both flags, since foreignKeyFindings reports a key that is disabled or
        // not validated with the same finding.
        finding(entries, ForeignKeyModel.class, "FOREIGN_KEY_CREATED_ENABLED",
                "enabled", "validated");
        created(entries, SequenceModel.class, "name", "increment");
        // Every sequence option other than name and increment shares one code, raised once per
        // sequence when any of them is unread or cannot be stored.
        finding(entries, SequenceModel.class, "SEQUENCE_OPTIONS_NOT_CREATED",
                "minimum", "maximum", "cycle", "cacheSize");
        finding(entries, CheckModel.class, "CHECKS_NOT_CREATED",
                "name", "expression", "complete", "enforced", "validated");
        finding(entries, TriggerModel.class, "TRIGGERS_NOT_CREATED",
                "name", "enabled");
        finding(entries, WriteRuleModel.class, "WRITE_RULE_NOT_CREATED",
                "name", "kind");
        // Map.copyOf rejects null keys and values; none arise here because every Coverage passed
        // in is created non-null.
        return Map.copyOf(entries);
    }

    /**
     * created, information and finding differ only in the Coverage they pass; each call builds one
     * Coverage instance that all of its fields share.
     */
    private static void created(Map<String, Coverage> entries,
            Class<?> type, String... fields) {
        cover(entries, type, new Coverage(Handling.CREATED, null), fields);
    }

    private static void information(Map<String, Coverage> entries,
            Class<?> type, String... fields) {
        cover(entries, type, new Coverage(Handling.INFORMATION, null), fields);
    }

    private static void finding(Map<String, Coverage> entries,
            Class<?> type, String code, String... fields) {
        cover(entries, type, new Coverage(Handling.FINDING, code), fields);
    }

    /**
     * Keys have the form SimpleName.field, so two model classes with the same simple name would
     * collide and trigger the exception.
     */
    private static void cover(Map<String, Coverage> entries, Class<?> type,
            Coverage coverage, String... fields) {
        for (String field : fields) {
            String key = type.getSimpleName() + "." + field;
            // putIfAbsent returns the earlier value when the key is already present, which detects
            // a repeat without a separate lookup.
            if (entries.putIfAbsent(key, coverage) != null) {
                throw new IllegalStateException("Repeated schema coverage entry " + key);
            }
        }
    }

    /**
     * Supplies target-side names for schemas, tables, sequences and columns; the target dialect is
     * taken from it as well.
     */
    private final TargetNames.Converter converter;
    private final SchemaSnapshot source;
    private final TypeDialect tgt;
    private final List<TypeRule> rules;
    /**
     * Per source table and source column name, a logical type requested for that column. It is
     * kept as given and consulted only for tables outside existing.
     */
    private final Map<QualifiedName, Map<String, LogicalType>> columnTypes;
    /**
     * Source table names whose target tables already exist; their columns take default type
     * choices and are left out of rule match counts.
     */
    private final Set<QualifiedName> existing;
    /**
     * Source tables by name, in snapshot order, used to find foreign-key parents and the columns
     * that column facts point to.
     */
    private final Map<QualifiedName, TableModel> sourceTables = new LinkedHashMap<>();
    private final Map<QualifiedName, SequenceModel> sourceSequences = new HashMap<>();
    /**
     * Planning facts grouped by table and then by column name; a later fact for the same column
     * replaces an earlier one.
     */
    private final Map<QualifiedName, Map<String, ColumnPlanFacts>> columnFacts
            = new HashMap<>();
    /**
     * Findings from every table and sequence, in the order they were raised; build copies them
     * into the plan.
     */
    private final List<TargetTables.Finding> findings = new ArrayList<>();
    /**
     * Target sequences keyed by target name, created on first use by a column default. Each is
     * planned once, and the plan lists them in first-use order.
     */
    private final Map<QualifiedName, TableDefinition.Sequence> sequences
            = new LinkedHashMap<>();
    /**
     * Per target schema, the lower-cased constraint names already handed out, so names stay unique
     * across all tables of a schema regardless of case.
     */
    private final Map<String, Set<String>> usedNames = new HashMap<>();
    /**
     * Cascade paths are tracked separately for delete and update rules. They are used only when
     * the target is SQL Server and the source is not.
     */
    private final CascadePaths deletePaths = new CascadePaths();
    private final CascadePaths updatePaths = new CascadePaths();

    private TargetPlanner(SchemaSnapshot source, TargetNames.Converter converter,
            List<TypeRule> rules,
            Map<QualifiedName, Map<String, LogicalType>> columnTypes,
            Set<QualifiedName> existing) {
        this.source = source;
        this.converter = converter;
        // The dialect comes from the converter, so names and types are planned for the same target
        // engine.
        this.tgt = converter.target();
        this.rules = List.copyOf(rules);
        this.columnTypes = columnTypes;
        this.existing = Set.copyOf(existing);
        // A later entry with the same name replaces an earlier one in these lookups, while build
        // still walks source.tables() directly.
        for (TableModel t : source.tables()) {
            sourceTables.put(t.name(), t);
        }
        for (SequenceModel s : source.sequences()) {
            sourceSequences.put(s.name(), s);
        }
        // Flattens the snapshot's column facts into table-then-column lookups used by
        // planningFacts.
        for (ColumnPlanFacts facts : source.columnFacts()) {
            columnFacts.computeIfAbsent(facts.table(), ignored -> new HashMap<>())
                    .put(facts.column(), facts);
        }
    }

    /**
     * Plans with no type rules, no requested column types and no existing tables, so every column
     * takes its default type choice.
     */
    public static TargetTables.Plan plan(SchemaSnapshot source,
            TargetNames.Converter converter) {
        return plan(source, converter, List.of(), Map.of());
    }

    public static TargetTables.Plan plan(SchemaSnapshot source,
            TargetNames.Converter converter, List<TypeRule> rules,
            Map<QualifiedName, Map<String, LogicalType>> columnTypes) {
        return plan(source, converter, rules, columnTypes, Set.of());
    }
    /** Tables in {@code existing} keep their default type choices; type rules and column types apply only to the other tables. */
    public static TargetTables.Plan plan(SchemaSnapshot source,
            TargetNames.Converter converter, List<TypeRule> rules,
            Map<QualifiedName, Map<String, LogicalType>> columnTypes,
            Set<QualifiedName> existing) {
        // Each call builds a new planner, so findings, sequences, used names and cascade paths
        // never carry over between plans.
        return new TargetPlanner(source, converter, rules, columnTypes, existing).build();
    }

    /**
     * Builds the target definition for a sequence named by a column default. It is called through
     * computeIfAbsent, so it runs at most once per target name and its findings appear once.
     */
    private TableDefinition.Sequence sequence(QualifiedName sourceName,
            QualifiedName targetName) {
        SequenceModel model = sourceSequences.get(sourceName);
        // A sequence missing from the snapshot is handled like one whose increment was not read.
        BigInteger increment = model == null ? null : model.increment();
        if (increment == null) {
            finding(TargetTables.Level.LOSSY, targetName.toString(),
                    "SEQUENCE_STATE_UNKNOWN",
                    "The sequence increment could not be read. The target uses 1");
            // The short form is used here, passing one for both values; minimum, maximum, cycle
            // and cache are not given.
            return new TableDefinition.Sequence(targetName, BigInteger.ONE, 1L);
        }
        // A BLOCKING finding does not stop planning; the increment is still written into the
        // definition.
        if (!tgt.sequenceBound(increment)) {
            finding(TargetTables.Level.BLOCKING, targetName.toString(),
                    "SEQUENCE_INCREMENT_NOT_SUPPORTED",
                    "The target cannot use the source sequence increment "
                            + increment);
        }
        // A bound that was not read, or that the target cannot hold, becomes null so the target
        // uses its own default for it.
        BigInteger minimum = model.minimum() == null || !tgt.sequenceBound(model.minimum())
                ? null : model.minimum();
        BigInteger maximum = model.maximum() == null || !tgt.sequenceBound(model.maximum())
                ? null : model.maximum();
        // One NOTE covers all four options, so a sequence with several unread options still yields
        // a single finding.
        if (minimum == null || maximum == null || model.cycle() == null
                || model.cacheSize() == null) {
            finding(TargetTables.Level.NOTE, targetName.toString(),
                    "SEQUENCE_OPTIONS_NOT_CREATED",
                    "The target uses its defaults for sequence options it "
                            + "could not read or store");
        }
        // The start must sit inside the recreated bounds: a one-based start
        // below the minimum or past the maximum — a degenerate source range
        // of [0, 0], say — is not a sequence the target can hold.
        BigInteger start = BigInteger.ONE;
        // Trace: bounds [0, 0] give max(1, 0) = 1 and then min(1, 0) = 0, so the start is 0. A
        // minimum of 5 with no maximum gives a start of 5.
        if (minimum != null) {
            start = start.max(minimum);
        }
        if (maximum != null) {
            start = start.min(maximum);
        }
        // increment is the source value even after a BLOCKING finding; cycle and cacheSize pass
        // through and may be null.
        return new TableDefinition.Sequence(targetName, start,
                increment, minimum, maximum, model.cycle(), model.cacheSize());
    }

    /**
     * Returns null when the snapshot has no facts for the table or for the column.
     */
    private ColumnPlanFacts planningFacts(QualifiedName table, ColumnModel column) {
        return columnFacts.getOrDefault(table, Map.of()).get(column.name());
    }

    /**
     * Follows the facts to the column named by their key table and key column. When facts are
     * absent, the key table is not in the snapshot, or no column has that name, it returns the
     * very same column object, which choose relies on when it compares by reference.
     */
    private ColumnModel keyColumn(ColumnModel column, ColumnPlanFacts facts) {
        if (facts == null || facts.keyTable() == null) {
            return column;
        }
        TableModel key = sourceTables.get(facts.keyTable());
        if (key == null) {
            return column;
        }
        return key.columns().stream().filter(c -> c.name().equals(facts.keyColumn()))
                .findFirst().orElse(column);
    }

    /**
     * Tables that already exist ignore rules and requested column types, so their columns get the
     * DEFAULT selection.
     */
    private TypeChoice.Selection selection(QualifiedName table, ColumnModel column) {
        if (existing.contains(table)) {
            return TypeChoice.Selection.DEFAULT;
        }
        // The requested type is looked up by source table and column name; a missing entry passes
        // null.
        return TypeChoice.select(source.engine(), column, rules,
                columnTypes.getOrDefault(table, Map.of()).get(column.name()));
    }

    /**
     * Chooses the target type for one column and, when rules or column types are in play,
     * reconciles it with the type chosen for the key the column refers to. The key's choice is
     * made as if that key were planned on its own, with key set to true and its own selection, so
     * a referencing column and its key can be compared before either table definition exists.
     */
    private TypeChoice.Choice choose(QualifiedName table, ColumnModel column,
            boolean key, String object) {
        ColumnPlanFacts facts = planningFacts(table, column);
        ColumnModel keyColumn = keyColumn(column, facts);
        TypeChoice.Selection own = selection(table, column);
        TypeChoice.Choice selected = TypeChoice.choose(source.engine(),
                source.release(), column, keyColumn, key, tgt, own, facts);
        // keyColumn differs from column only when the facts named a key table and column found in
        // the snapshot, so facts is non-null inside this block.
        if (!existing.contains(table) && keyColumn != column
                && keyColumn.type().kind() != LogicalType.Kind.UNSUPPORTED
                && (!rules.isEmpty() || !columnTypes.isEmpty())) {
            TypeChoice.Selection keySelection = selection(facts.keyTable(), keyColumn);
            TypeChoice.Choice parent = TypeChoice.choose(source.engine(),
                    source.release(), keyColumn, keyColumn, true, tgt,
                    keySelection, planningFacts(facts.keyTable(), keyColumn));
            // The key's type is the override chosen for it, or else its own source logical type.
            LogicalType keyType = parent.override() != null ? parent.override()
                    : keyColumn.type();
            // BLOCKING only when both fits are usable and the column carries its own override that
            // disagrees with the key, either in the requested logical type or in the target type
            // chosen for each side.
            if (selected.override() != null && own.override() != null
                    && selected.fit().usable() && parent.fit().usable()
                    && (!TypeOverride.sameKeyType(selected.override(), keyType)
                    || !TypeOverride.sameKeyType(selected.type().logical(),
                    parent.type().logical()))) {
                finding(TargetTables.Level.BLOCKING, object,
                        "FOREIGN_KEY_TYPE_MISMATCH",
                        "The override chooses "
                                + selected.override().describe() + " as "
                                + selected.type().sql()
                                + " but the referenced key uses "
                                + keyType.describe() + " as "
                                + parent.type().sql());
            }
            // Without an override of its own, the column follows the type
            // that an override chose for the referenced key.
            if (own.override() == null && parent.override() != null
                    && parent.fit().usable()) {
                // The column is reassessed against the key's target type, passing the SQL of its
                // own choice and taking the origin from the key's selection.
                return TypeChoice.assess(column.type(), parent.type(),
                        parent.override(), selected.type().sql(),
                        keySelection.origin());
            }
            // Reached when the column has its own override, or when the key has no override or an
            // unusable one.
            return selected;
        }
        return selected;
    }

    /**
     * Builds the plan in a fixed order: target names for all tables first, then each table in
     * source order, then the table-only note and the rule counts, so findings appear grouped in
     * that order.
     */
    private TargetTables.Plan build() {
        Map<QualifiedName, List<String>> columns = new LinkedHashMap<>();
        for (TableModel table : source.tables()) {
            columns.put(table.name(), table.columns().stream().map(ColumnModel::name).toList());
        }
        // Names are proposed for all tables and columns at once so that conflicts between them can
        // be found. Each problem becomes a BLOCKING NAME_CONFLICT finding with no object.
        TargetNames names = TargetNames.propose(converter, columns, List.of());
        for (String p : names.problems()) {
            findings.add(new TargetTables.Finding(TargetTables.Level.BLOCKING,
                    null, "NAME_CONFLICT", p));
        }
        List<TargetTables.TableMapping> tables = new ArrayList<>();
        // Keeps each target schema once, in the order tables first use it.
        Set<String> schemas = new LinkedHashSet<>();
        for (TableModel table : source.tables()) {
            TargetTables.TableMapping mapping = table(table, names);
            schemas.add(mapping.target().name().schema());
            tables.add(mapping);
        }
        // An empty snapshot gets no ONLY_TABLES_CREATED note.
        if (!tables.isEmpty()) {
            finding(TargetTables.Level.NOTE, null, "ONLY_TABLES_CREATED",
                    "Views, materialized views, synonyms, routines, grants, row "
                            + "security and comments are outside table creation");
        }
        // Runs after all tables, so the rule counts follow the table findings.
        reportRuleMatches();
        return new TargetTables.Plan(source.engine(), tgt.engine(),
                List.copyOf(schemas), List.copyOf(tables), List.copyOf(sequences.values()),
                List.copyOf(findings));
    }

    /**
     * Reports, for each rule in list order, how many columns it matches. The count uses
     * rule.matches alone, so a column matched by several rules is counted once for each of them.
     */
    private void reportRuleMatches() {
        for (int i = 0; i < rules.size(); i++) {
            TypeRule rule = rules.get(i);
            // Columns in existing tables and columns of UNSUPPORTED type are left out of the
            // count.
            long matches = source.tables().stream()
                    .filter(table -> !existing.contains(table.name()))
                    .flatMap(table -> table.columns().stream())
                    .filter(column ->
                            column.type().kind() != LogicalType.Kind.UNSUPPORTED)
                    .filter(column -> rule.matches(source.engine(),
                            column.nativeType(), column.type()))
                    .count();
            // Rules are numbered from 1 in the message. With two rules where the second matches
            // nothing, that rule yields TYPE_RULE_UNUSED with "Type rule 2 matches 0 column(s)".
            finding(TargetTables.Level.NOTE, null,
                    matches == 0 ? "TYPE_RULE_UNUSED" : "TYPE_RULE_MATCHES",
                    "Type rule " + (i + 1) + " matches " + matches
                            + " column(s) in tables to create");
        }
    }

    private void finding(TargetTables.Level level, String object, String code, String message) {
        findings.add(new TargetTables.Finding(level, object, code, message));
    }

    /**
     * Numeric here means INTEGER, DECIMAL or FLOAT. It decides whether a computed column keeps its
     * expression and whether a number literal fits a check.
     */
    private static boolean number(LogicalType type) {
        return switch (type.kind()) {
            case INTEGER, DECIMAL, FLOAT -> true;
            default -> false;
        };
    }

    /**
     * Plans one target table: table-level findings, then columns, keys, indexes, foreign keys and
     * checks. It then lets the dialect adjust the row to the target's size limit and updates the
     * mapping of any column that changed.
     */
    private TargetTables.TableMapping table(TableModel table, TargetNames names) {
        QualifiedName sourceName = table.name();
        // The schema mapping gives a core name, which TargetNames resolves to the final target
        // table name and also uses to look up target column names.
        QualifiedName core = converter.schemas().name(sourceName);
        QualifiedName target = names.table(core);
        Function<String, String> col = c -> names.column(core, c);
        // Every column of any key, foreign key or non-partial index counts as a key column.
        // columns() uses this set for the type choice and to make an unsupported key column
        // blocking.
        Set<String> keyColumns = new HashSet<>();
        for (KeyModel k : table.keys()) {
            keyColumns.addAll(k.columns());
            // nullsNotDistinct may be null; only TRUE, on a target that lacks the feature, yields
            // a note.
            if (Boolean.TRUE.equals(k.nullsNotDistinct()) && !tgt.nullsNotDistinct()) {
                finding(TargetTables.Level.NOTE, target.toString(),
                        "KEY_NULLS_NOT_DISTINCT_NOT_CREATED", "Key "
                                + k.name() + " uses the target's default treatment of NULL");
            }
        }
        // Columns of foreign keys and of indexes without a predicate count
        // as key columns too.
        table.foreignKeys().forEach(fk -> keyColumns.addAll(fk.columns()));
        table.indexes().stream().filter(index -> index.predicate() == null)
                .forEach(index -> keyColumns.addAll(index.columns()));
        // One note per write rule, naming its kind.
        for (WriteRuleModel rule : table.writeRules()) {
            finding(TargetTables.Level.NOTE, target.toString(), "WRITE_RULE_NOT_CREATED",
                    "Write rule " + rule.name() + " (" + rule.kind() + ") is left out");
        }
        if (table.partitioned()) {
            finding(TargetTables.Level.NOTE, target.toString(), "PARTITIONS_NOT_CREATED",
                    "The table is created without partitions");
        }
        // One finding per table, giving the trigger count rather than naming each trigger.
        if (!table.triggers().isEmpty()) {
            finding(TargetTables.Level.NOTE, target.toString(), "TRIGGERS_NOT_CREATED",
                    table.triggers().size()
                            + " trigger(s) are not created");
        }
        // Columns are planned before checks, because checks read the target column definitions to
        // decide on NULLIF guards and literals.
        PlannedColumns planned = columns(table, target, col, keyColumns);
        List<ColumnDefinition> cols = planned.definitions();
        List<TargetTables.ColumnMapping> mappings = planned.mappings();
        // A table without a primary key gets null here.
        TableDefinition.Key primary = key(table.primaryKey(), target, "pk", col);
        List<TableDefinition.Key> uniques = table.uniqueKeys().stream()
                .map(uniqueKey -> key(uniqueKey, target, "uk", col)).toList();
        List<TableDefinition.Index> indexes = indexes(table, target, col);
        List<TableDefinition.ForeignKey> fks = foreignKeys(table, target, col);
        List<TableDefinition.Check> checks = checks(table, target, col, cols);
        // fitRow may change column native types. The loop below pairs columns by position, so it
        // relies on fitRow returning the columns in the same order and number.
        TableDefinition definition = tgt.fitRow(new TableDefinition(target, cols, primary,
                uniques, indexes, fks, comment(table.comment(), true, target.toString()),
                checks));
        // A column whose type changed to fit the row gets its mapping
        // updated to the created type.
        for (int i = 0; i < cols.size(); i++) {
            ColumnDefinition before = cols.get(i);
            ColumnDefinition after = definition.columns().get(i);
            if (!before.nativeType().equals(after.nativeType())) {
                finding(TargetTables.Level.NOTE, target + "." + after.name(), "ROW_SIZE",
                        "Created as " + after.nativeType() + " so that the row fits "
                                + tgt.engine() + "'s row size limit");
                TargetTables.ColumnMapping m = mappings.get(i);
                // Only the target native type changes; the fit level and reason still describe the
                // type choice made before fitRow.
                mappings.set(i, new TargetTables.ColumnMapping(m.sourceColumn(),
                        m.sourceType(), m.logicalType(), m.targetColumn(), after.nativeType(),
                        m.fit(), m.reason(), m.origin(), m.defaultType(), m.override()));
            }
        }
        return new TargetTables.TableMapping(sourceName, definition, List.copyOf(mappings));
    }

    /**
     * Column definitions and mappings in source column order, so index i of each list describes
     * the same column.
     */
    private record PlannedColumns(List<ColumnDefinition> definitions,
            List<TargetTables.ColumnMapping> mappings) {}

    /**
     * Plans each source column in order: it reports findings that do not depend on the type, picks
     * the target type, then settles computed expressions, identities and defaults, and finally
     * builds the definition and mapping. Identity decisions depend on earlier columns of the same
     * table through identityUsed.
     */
    private PlannedColumns columns(TableModel table, QualifiedName target, Function<String, String> col,
            Set<String> keyColumns) {
        Set<String> identityKeys = new HashSet<>();
        // Only the first column of each key can carry an identity where the target needs one; a
        // key on (a, b) adds just a. Each key must have at least one column, since getFirst throws
        // on an empty list.
        table.keys().forEach(k -> identityKeys.add(k.columns().getFirst()));
        List<ColumnDefinition> cols = new ArrayList<>();
        List<TargetTables.ColumnMapping> mappings = new ArrayList<>();
        // Set once a column keeps or gains an identity, so later columns can see that the table
        // already has one.
        boolean identityUsed = false;
        // Any TEXT or ENUM source column makes the table subject to the empty-text check after the
        // loop.
        boolean hasText = false;
        for (ColumnModel c : table.columns()) {
            String object = target + "." + col.apply(c.name());
            LogicalType logical = c.type();
            hasText |= logical.kind() == LogicalType.Kind.TEXT
                    || logical.kind() == LogicalType.Kind.ENUM;
            if (c.domain()) {
                finding(TargetTables.Level.NOTE, object, "DOMAIN_AS_BASE_TYPE",
                        "The domain is translated as its base type. Domain constraints are left out");
            }
            if (logical.kind() == LogicalType.Kind.FLOAT
                    && source.floatSpecials() && !tgt.floatSpecials()) {
                finding(TargetTables.Level.LOSSY, object, "FLOAT_SPECIALS", "The target rejects NaN and infinity");
            }
            if (logical.kind() == LogicalType.Kind.FLOAT
                    && source.keepsNegativeZero() && !tgt.keepsNegativeZero()) {
                finding(TargetTables.Level.LOSSY, object, "FLOAT_SIGNED_ZERO", "The target stores "
                        + "negative zero as positive zero");
            }
            boolean key = keyColumns.contains(c.name());
            // UNKNOWN nullability is treated as NOT NULL, together with a BLOCKING finding.
            boolean nullable = c.nullability() == Nullability.YES;
            if (c.nullability() == Nullability.UNKNOWN) {
                finding(TargetTables.Level.BLOCKING, object, "NULLABILITY_UNKNOWN",
                        "The source catalog does not establish the column's nullability");
            }
            TypeChoice.Origin origin = TypeChoice.Origin.DEFAULT;
            String defaultType = null;
            LogicalType override = null;
            // choose may add a FOREIGN_KEY_TYPE_MISMATCH finding before this column's own type
            // findings.
            TypeChoice.Choice choice = choose(table.name(), c, key, object);
            TypeDialect.NativeType nt;
            Fit fit;
            // An unsupported source type is replaced by the dialect's placeholder type unless the
            // choice is exact; origin, default type and override then keep their initial values.
            if (logical.kind() == LogicalType.Kind.UNSUPPORTED
                    && choice.fit().level() != Fit.Level.EXACT) {
                nt = TypeChoice.unsupportedTarget(tgt);
                // Only a nullable column outside any key can be created with its values left as
                // NULL. A key or NOT NULL column gets a fit of none and a BLOCKING finding
                // instead.
                if (nullable && !key) {
                    fit = Fit.lossy("values of " + c.nativeType() + " are not copied");
                    finding(TargetTables.Level.LOSSY, object, "UNSUPPORTED_TYPE",
                            "Type " + c.nativeType() + " has no equivalent in " + tgt.engine()
                                    + "; the column is created as " + nt.sql() + " and its rule must set it to NULL");
                } else {
                    fit = Fit.none("type " + c.nativeType() + " has no equivalent in " + tgt.engine());
                    finding(TargetTables.Level.BLOCKING, object, "UNSUPPORTED_TYPE",
                            "Type " + c.nativeType() + " has no equivalent in " + tgt.engine()
                                    + (key ? " and the column is part of a key" : " and the column is NOT NULL"));
                }
            } else {
                // An exact choice may replace even an unsupported source type.
                nt = choice.type();
                fit = choice.fit();
                origin = choice.origin();
                defaultType = choice.defaultType();
                override = choice.override();
                String code = choice.finding();
                // Fit levels map to finding levels: NONE becomes BLOCKING, LOSSY stays LOSSY, and
                // any other fit with a code from the choice becomes a NOTE. The choice's code
                // replaces the default code when present.
                if (fit.level() == Fit.Level.NONE) {
                    finding(TargetTables.Level.BLOCKING, object,
                            code == null ? "TYPE_DOES_NOT_FIT" : code, fit.reason());
                } else if (fit.level() == Fit.Level.LOSSY) {
                    finding(TargetTables.Level.LOSSY, object,
                            code == null ? "TYPE_LOSSY" : code, fit.reason());
                } else if (code != null) {
                    finding(TargetTables.Level.NOTE, object, code,
                            "Target type " + nt.sql() + " replaces " + defaultType);
                }
            }
            // Judged on the target type's logical kind, so a column that becomes text on the
            // target is flagged even if its source type was not text.
            if ((nt.logical().kind() == LogicalType.Kind.TEXT
                    || nt.logical().kind() == LogicalType.Kind.ENUM)
                    && !tgt.storesUnicode(null)) {
                finding(TargetTables.Level.LOSSY, object, "CHARACTER_SET_LOSSY",
                        "The target character set may reject or change Unicode text");
            }
            // A computed column keeps its expression, with renamed columns,
            // only when its target type is numeric; otherwise it becomes an
            // ordinary nullable column.
            Generation generation = c.generation();
            ComputedExpression computed = null;
            if (generation == Generation.COMPUTED) {
                // Example: a computed column whose target type is DECIMAL keeps its expression,
                // with source column names replaced by target names. One whose target type is TEXT
                // becomes an ordinary NONE column.
                computed = number(nt.logical()) ? c.computed() : null;
                if (computed != null) {
                    computed = computed.renamed(col::apply);
                } else {
                    generation = Generation.NONE;
                    // The load leaves the column empty, so it must accept NULL whatever the source
                    // nullability.
                    nullable = true;
                    finding(TargetTables.Level.NOTE, object, "COMPUTED_NOT_CREATED",
                    "The expression is not translated; the computed column "
                        + "is created as an ordinary column and the load "
                        + "leaves it empty");
                }
            }
            // The conditions are checked in order, and the first one that fails gives the reason
            // and leaves the column without an identity.
            if (generation.identity()) {
                String why = null;
                // isInteger also accepts a DECIMAL of scale 0, so such a column can keep its
                // identity.
                if (!isInteger(nt.logical())) {
                    why = "the target type is not an integer";
                } else if (tgt.identityNeedsKey() && !identityKeys.contains(c.name())) {
                    why = tgt.engine() + " needs it as the first column of a key";
                } else if (!tgt.manyIdentities() && identityUsed) {
                    why = tgt.engine() + " allows one identity column per table";
                }
                if (why != null) {
                    finding(TargetTables.Level.NOTE, object, "IDENTITY_NOT_CREATED",
                            "The identity is not created because " + why);
                    generation = Generation.NONE;
                } else {
                    identityUsed = true;
                    // A target without ALWAYS gets BY DEFAULT; a target without BY DEFAULT gets
                    // ALWAYS for any other identity kind. Each change comes with a note.
                    if (!tgt.identityAlways() && generation == Generation.IDENTITY_ALWAYS) {
                        generation = Generation.IDENTITY_BY_DEFAULT;
                        finding(TargetTables.Level.NOTE, object, "IDENTITY_ALWAYS_CHANGED",
                                "The identity is created as BY DEFAULT");
                    } else if (!tgt.identityByDefault()
                            && generation != Generation.IDENTITY_ALWAYS) {
                        generation = Generation.IDENTITY_ALWAYS;
                        finding(TargetTables.Level.NOTE, object, "IDENTITY_BY_DEFAULT_CHANGED",
                                "Explicit identity values require an insert override on this target");
                    }
                }
            }
            // An identity column takes no default at all, and no finding is raised for the dropped
            // default.
            DefaultValue dv = generation.identity() ? null : c.defaultValue();
            // A sequence default keeps the source sequence name for the snapshot lookup and uses
            // the converter's name for the target sequence.
            if (dv != null && dv.kind() == DefaultValue.Kind.SEQUENCE) {
                QualifiedName seq = converter.table(dv.sequence());
                QualifiedName sourceSeq = dv.sequence();
                if (tgt.sequences()) {
                    // computeIfAbsent plans the sequence only for the first column that uses it;
                    // later columns share the same definition.
                    sequences.computeIfAbsent(seq, s -> sequence(sourceSeq, s));
                    dv = DefaultValue.next(seq);
                } else if (nt.logical().kind() == LogicalType.Kind.INTEGER
                        && identityKeys.contains(c.name())
                        && (tgt.manyIdentities() || !identityUsed)) {
                    // Without sequences, an integer key column takes an
                    // identity instead if the table still allows one.
                    generation = Generation.IDENTITY_BY_DEFAULT_ON_NULL;
                    // This path needs INTEGER kind exactly, unlike the identity check above, and
                    // counts as the table's identity for later columns.
                    identityUsed = true;
                    dv = null;
                    finding(TargetTables.Level.NOTE, object, "SEQUENCE_AS_IDENTITY",
                            tgt.engine() + " has no sequences; the column takes values from an identity counter");
                } else {
                    finding(TargetTables.Level.NOTE, object, "DEFAULT_NOT_CREATED",
                            tgt.engine() + " has no sequences; the column gets no default");
                    dv = null;
                }
            } else if (dv != null && tgt.defaultSql(dv, nt.logical()) == null) {
                finding(TargetTables.Level.NOTE, object, "DEFAULT_NOT_CREATED",
                        "The default " + (dv.text() == null ? dv.kind().name() : dv.text())
                                + " is not translated");
                dv = null;
            }
            // A column with a computed expression gets no default. The comment passes through
            // comment(), which may drop it with a note.
            cols.add(new ColumnDefinition(col.apply(c.name()), nt.logical(), nt.sql(), nullable,
                    generation, computed == null ? dv : null, nt.check(), nt.exact(), computed, comment(c.comment(), false, object)));
            // The mapping keeps the source logical type description beside the target SQL type,
            // together with the fit and the type-choice origin.
            mappings.add(new TargetTables.ColumnMapping(c.name(), c.nativeType(),
                    logical.describe(), col.apply(c.name()), nt.sql(), fit.level(), fit.reason(),
                    origin, defaultType, override));
        }
        // At most one finding per table, raised when the target turns empty text into NULL and the
        // source does not.
        if (hasText && tgt.emptyTextIsNull() && !source.emptyTextIsNull()) {
            finding(TargetTables.Level.LOSSY, target.toString(), "EMPTY_TEXT_AS_NULL",
                    "The target stores empty text as NULL. A NOT NULL column rejects it");
        }
        return new PlannedColumns(cols, mappings);
    }

    /**
     * Recreates a table's CHECK constraints by translating each expression through callbacks that
     * resolve source column references, render them in target syntax and render literals. Any
     * check that is incomplete, not both enforced and validated, or untranslatable is left out
     * with a LOSSY finding.
     */
    private List<TableDefinition.Check> checks(TableModel table, QualifiedName target,
            Function<String, String> col, List<ColumnDefinition> definitions) {
        // No checks means no findings and an empty list.
        if (table.checks() == null || table.checks().isEmpty()) {
            return List.of();
        }
        // If either engine has no name rules, every check of the table is reported as not created.
        NameRules sourceNames = EngineModels.find(source.engine())
                .map(EngineModel::names).orElse(null);
        NameRules targetNames = EngineModels.find(tgt.engine())
                .map(EngineModel::names).orElse(null);
        // from is keyed by source column name and to by target column name; the callbacks move
        // between the two through col.
        Map<String, ColumnModel> from = new HashMap<>();
        for (ColumnModel column : table.columns()) {
            from.put(column.name(), column);
        }
        Map<String, ColumnDefinition> to = new HashMap<>();
        for (ColumnDefinition column : definitions) {
            to.put(column.name(), column);
        }
        List<TableDefinition.Check> checks = new ArrayList<>();
        for (CheckModel check : table.checks()) {
            String condition = null;
            // Extra conditions that keep empty text out of NOT NULL text
            // columns, where the source stores empty text as NULL.
            LinkedHashSet<String> nonEmpty = new LinkedHashSet<>();
            // Only complete, enforced and validated checks are recreated.
            if (check.complete() && Boolean.TRUE.equals(check.enforced())
                    && Boolean.TRUE.equals(check.validated())
                    && sourceNames != null && targetNames != null) {
                // The first callback returns the source column name for a reference, or null for
                // one it rejects. The last argument tells translate whether the source engine is
                // sqlserver.
                condition = CheckExpression.translate(check.expression(),
                        (name, quoted) -> {
                            // A quoted reference is used as written; an unquoted one is normalised
                            // by the source engine's rules.
                            String resolved = quoted
                                    ? name : sourceNames.unquotedReference(name);
                            ColumnModel match = from.get(resolved);
                            // Plain source names also match regardless of case.
                            if (match == null && sourceNames.namesArePlain()) {
                                match = table.columns().stream()
                                        .filter(c -> c.name().equalsIgnoreCase(name))
                                        .findFirst().orElse(null);
                            }
                            // Rejected: unknown columns, and text columns when the engines
                            // disagree on empty text, except where the source stores empty text as
                            // NULL and the target column is still text. Trace: source true, target
                            // false and target column TEXT give !true || !true = false, so the
                            // reference is kept and handled by NULLIF below.
                            if (match == null || (textual(match.type())
                                    && source.emptyTextIsNull()
                                            != tgt.emptyTextIsNull()
                                    && (!source.emptyTextIsNull()
                                            || !textual(to.get(
                                                    col.apply(match.name())).type())))) {
                                // An unknown column, or a text column whose
                                // empty text the target treats differently,
                                // cannot be translated.
                                return null;
                            }
                            return match.name();
                        },
                        name -> {
                            // Renders a resolved source column as its quoted target name.
                            String quoted = targetNames.quote(col.apply(name));
                            ColumnModel column = from.get(name);
                            // NULLIF turns empty text back into NULL, so the condition sees values
                            // the way the source did.
                            if (textual(column.type()) && source.emptyTextIsNull()
                                    && !tgt.emptyTextIsNull()) {
                                // A NOT NULL target column also gets a guard
                                // against empty text.
                                if (!to.get(col.apply(name)).nullable()) {
                                    // The set holds one guard per column, even when the column
                                    // appears several times in the expression.
                                    nonEmpty.add(quoted + " <> ''");
                                }
                                return "NULLIF(" + quoted + ", '')";
                            }
                            return quoted;
                        },
                        (name, literal) -> checkLiteral(literal,
                                from.get(name).type(), to.get(col.apply(name))),
                        source.engine().equals("sqlserver"));
            }
            // A null condition covers both checks that were skipped and checks that failed to
            // translate.
            if (condition == null) {
                finding(TargetTables.Level.LOSSY, target.toString(), "CHECKS_NOT_CREATED",
                        "CHECK " + check.name() + " cannot be recreated on this target");
                continue;
            }
            if (!nonEmpty.isEmpty()) {
                // Example: condition x > 0 with a guard on a NOT NULL text column called name
                // becomes (x > 0 AND <quoted name> <> '').
                condition = "(" + condition + " AND "
                        + String.join(" AND ", nonEmpty) + ")";
            }
            // sourceNames is non-null here, because a condition exists only when both rule sets
            // were found. A generated name is dropped, and since no columns are passed, the
            // replacement is built from the table and the ck suffix.
            boolean generated = sourceNames.generatedName(
                    NameRules.ObjectKind.CHECK, table.name().name(),
                    check.name(), null);
            checks.add(new TableDefinition.Check(constraintName(target,
                    check.name(), generated, "ck", List.of(), col), condition));
        }
        return checks;
    }

    /**
     * A literal is recreated only when its meaning is the same on both sides:
     * numbers against numeric columns, text without NUL or backslash against
     * textual columns, booleans against boolean columns. Anything else is not
     * translated. Empty text, on a source that stores empty text as NULL, is
     * written as NULL.
     */
    private String checkLiteral(CheckExpression.Literal value, LogicalType from,
            ColumnDefinition to) {
        // Checked before compatibility, so on such a source '' becomes NULL even against a
        // non-text column.
        if (source.emptyTextIsNull()
                && value.kind() == CheckExpression.Kind.TEXT
                && value.text().isEmpty()) {
            return "NULL";
        }
        boolean compatible = switch (value.kind()) {
            // A NULL literal is accepted against any column.
            case NULL -> true;
            case NUMBER -> number(from) && number(to.type());
            // Text containing a NUL character or a backslash is not translated.
            case TEXT -> textual(from) && textual(to.type())
                    && value.text().indexOf(0) < 0
                    && value.text().indexOf('\\') < 0;
            // A boolean literal also fits a target column that holds booleans through a BOOLEAN
            // check.
            case BOOLEAN -> from.kind() == LogicalType.Kind.BOOLEAN
                    && (to.type().kind() == LogicalType.Kind.BOOLEAN
                    || to.check() == ColumnDefinition.Check.BOOLEAN);
        };
        // The dialect renders the literal for the target column's logical type; an incompatible
        // literal returns null to the translation.
        return compatible ? tgt.checkLiteral(value, to.type()) : null;
    }

    private static boolean textual(LogicalType type) {
        return type.kind() == LogicalType.Kind.TEXT
                || type.kind() == LogicalType.Kind.ENUM;
    }

    /**
     * A null comment passes through; one the target rejects for a table or column becomes null
     * with a note.
     */
    private String comment(String text, boolean table, String object) {
        if (text != null && !tgt.acceptsComment(text, table)) {
            finding(TargetTables.Level.NOTE, object, "COMMENT_NOT_CREATED",
                    "The target cannot store this comment");
            return null;
        }
        return text;
    }

    /**
     * The key keeps its source columns in order under their target names; NULLS NOT DISTINCT is
     * kept only when both the source key and the target have it.
     */
    private TableDefinition.Key key(KeyModel key, QualifiedName target, String suffix,
            Function<String, String> col) {
        if (key == null) {
            return null;
        }
        return new TableDefinition.Key(
                constraintName(target, key.name(), key.generatedName(), suffix,
                        key.columns(), col),
                key.columns().stream().map(col).toList(),
                Boolean.TRUE.equals(key.nullsNotDistinct()) && tgt.nullsNotDistinct());
    }

    /**
     * Decides for each source index whether it is created, left to a constraint, or left out,
     * reporting each dropped feature; only created indexes are returned.
     */
    private List<TableDefinition.Index> indexes(TableModel table, QualifiedName target,
            Function<String, String> col) {
        List<TableDefinition.Index> indexes = new ArrayList<>();
        for (IndexModel i : table.indexes()) {
            boolean prefix = i.parts().stream().anyMatch(p -> p.prefixLength() != null);
            // Prefix lengths are kept only between the same engine, on a target that supports
            // them.
            boolean keepPrefix = tgt.supportsIndexPrefixes()
                    && source.engine().equals(tgt.engine());
            // A constraint-backed index is left to its constraint, except a unique one with
            // prefixes, which is planned as an index of its own.
            boolean backed = i.constraintBacked() && (!i.unique() || !prefix);
            // Included columns are kept only on indexes that are created
            // themselves, not on those behind a constraint.
            boolean keepIncluded = tgt.supportsIncludedIndexColumns() && !backed;
            // Any access method other than "btree", compared case-sensitively, is reported; the
            // index itself can still be created.
            if (i.accessMethod() != null && !i.accessMethod().equals("btree")) {
                finding(TargetTables.Level.NOTE, target.toString(),
                        "INDEX_METHOD_NOT_PRESERVED",
                        "Index " + i.name() + " uses " + i.accessMethod()
                                + ", which is left out");
            }
            if (!i.includedColumns().isEmpty() && !keepIncluded) {
                finding(TargetTables.Level.NOTE, target.toString(),
                        "INDEX_INCLUDED_COLUMNS_NOT_CREATED",
                        "Index " + i.name() + " includes "
                                + String.join(", ", i.includedColumns())
                                + ", which are left out of the target index");
            }
            // Reported when prefixes will be dropped: the target cannot keep them, or the index is
            // left to its constraint.
            if (prefix && (!keepPrefix || backed)) {
                finding(TargetTables.Level.NOTE, target.toString(), "INDEX_PREFIX_NOT_CREATED",
                        "Index " + i.name() + " uses prefixes that the target index leaves out");
            }
            // Descending order is lost only here; a created index keeps each part's direction.
            if (backed) {
                if (i.parts().stream().anyMatch(IndexPart::descending)) {
                    finding(TargetTables.Level.NOTE, target.toString(), "INDEX_ORDER_NOT_CREATED",
                            "The index behind " + i.name() + " uses the target's default column order");
                }
                continue;
            }
            if (i.predicate() != null) {
                finding(TargetTables.Level.NOTE, target.toString(), "INDEX_NOT_CREATED",
                        "Partial index " + i.name() + " is left out");
                continue;
            }
            if (i.expressions()) {
                finding(TargetTables.Level.NOTE, target.toString(), "INDEX_NOT_CREATED",
                        "Index " + i.name() + " uses expressions and is not created");
                continue;
            }
            // A plain index whose columns equal some key's columns in the same order is skipped
            // without a finding: index (a, b) beside a key on (a, b) is not created, while (b, a)
            // is. Uniqueness is not compared.
            if (!prefix && i.includedColumns().isEmpty()
                    && i.parts().stream().noneMatch(IndexPart::descending) && sameAsKey(i, table)) {
                continue;
            }
            // The name's replacement uses the first index column and the ix suffix; included
            // columns are renamed only when they are kept.
            indexes.add(new TableDefinition.Index(
                    constraintName(target, i.name(), i.generatedName(), "ix", i.columns(), col),
                    i.unique(), i.parts().stream()
                    .map(p -> new IndexPart(col.apply(p.column()), p.descending(),
                            keepPrefix ? p.prefixLength() : null))
                    .toList(),
                    keepIncluded
                            ? i.includedColumns().stream().map(col).toList()
                            : List.of()));
        }
        return indexes;
    }

    /**
     * Plans the foreign keys whose parent table is in the snapshot, settling delete and update
     * rules, deferrability and column names for the target.
     */
    private List<TableDefinition.ForeignKey> foreignKeys(TableModel table, QualifiedName target, Function<String, String> col) {
        List<TableDefinition.ForeignKey> fks = new ArrayList<>();
        for (ForeignKeyModel fk : table.foreignKeys()) {
            TableModel parent = sourceTables.get(fk.parent());
            if (parent == null) {
                finding(TargetTables.Level.NOTE, target.toString(), "FOREIGN_KEY_NOT_CREATED",
                        "Foreign key " + fk.name() + " refers to " + fk.parent()
                                + ", which is not in the subset");
                continue;
            }
            // The parent's target name comes from the converter directly.
            QualifiedName parentTarget = converter.table(fk.parent());
            foreignKeyFindings(target, fk);
            // Rules are upper-cased with Locale.ROOT, so the comparison does not depend on the
            // default locale; an absent rule means NO ACTION.
            String rule = fk.onDelete() == null ? "NO ACTION" : fk.onDelete().toUpperCase(java.util.Locale.ROOT);
            if (!tgt.deleteRule(rule)) {
                finding(TargetTables.Level.NOTE, target.toString(), "DELETE_RULE_CHANGED",
                        "Foreign key " + fk.name() + " uses NO ACTION instead of " + rule);
                rule = "NO ACTION";
            }
            // Initially deferred is kept only on a key that stays deferrable.
            boolean deferrable = fk.deferrable() && tgt.deferrableKeys();
            if (fk.deferrable() && !deferrable) {
                finding(TargetTables.Level.NOTE, target.toString(), "DEFERRABLE_NOT_CREATED",
                        "Foreign key " + fk.name() + " is not deferrable in " + tgt.engine());
            }
            String update = fk.onUpdate() == null ? "NO ACTION"
                    : fk.onUpdate().toUpperCase(java.util.Locale.ROOT);
            // An unsupported update rule falls back to NO ACTION; only a
            // rule other than RESTRICT is reported.
            if (!tgt.updateRule(update)) {
                // Trace: an unsupported CASCADE yields a note and becomes NO ACTION, while an
                // unsupported RESTRICT becomes NO ACTION silently.
                if (!"RESTRICT".equals(update)) {
                    finding(TargetTables.Level.NOTE, target.toString(),
                            "FOREIGN_KEY_UPDATE_RULE_NOT_CREATED",
                            "Foreign key " + fk.name()
                                    + " is created without ON UPDATE " + update);
                }
                update = "NO ACTION";
            }
            // On SQL Server from another engine, a cascade that would add a
            // second path between tables falls back to NO ACTION.
            if ("sqlserver".equals(tgt.engine())
                    && !"sqlserver".equals(source.engine())) {
                // Delete is checked before update, and each action has its own path set, so a key
                // can keep a delete cascade but lose its update cascade. Keys of earlier tables
                // claim paths first.
                rule = cascadeRule(deletePaths, parentTarget, target, fk, rule, "DELETE");
                update = cascadeRule(updatePaths, parentTarget, target, fk, update, "UPDATE");
            }
            // Parent column names go through converter.name; a referenced column missing from the
            // parent table keeps its source name.
            Map<String, String> parentCols = new HashMap<>();
            for (ColumnModel pc : parent.columns()) {
                parentCols.put(pc.name(), converter.name(pc.name()));
            }
            fks.add(new TableDefinition.ForeignKey(constraintName(target, fk.name(),
                    fk.generatedName(), "fk", fk.columns(), col),
                    fk.columns().stream().map(col).toList(), parentTarget,
                    fk.parentColumns().stream()
                            .map(parentColumn ->
                                    parentCols.getOrDefault(parentColumn, parentColumn))
                            .toList(),
                    rule, update, deferrable,
                    deferrable && fk.initiallyDeferred()));
        }
        return fks;
    }

    /**
     * Returns the rule this action may keep. NO ACTION and RESTRICT always
     * pass; any other rule passes only if its path can be added to
     * {@code paths}, and otherwise becomes NO ACTION with a finding.
     */
    private String cascadeRule(CascadePaths paths, QualifiedName parent,
            QualifiedName child, ForeignKeyModel key, String rule, String action) {
        // The check short-circuits, so a NO ACTION or RESTRICT rule never calls paths.add and
        // registers no path.
        if (rule.equals("NO ACTION") || rule.equals("RESTRICT")
                || paths.add(parent, child)) {
            return rule;
        }
        // The finding is LOSSY and is attached to the child table.
        finding(TargetTables.Level.LOSSY, child.toString(),
                "FOREIGN_KEY_CASCADE_PATH_CHANGED",
                "Foreign key " + key.name() + " uses ON " + action
                        + " NO ACTION instead of " + rule
                        + " because SQL Server permits a single cascade path");
        return "NO ACTION";
    }

    /**
     * Reports source foreign-key states that the target key cannot keep; it changes nothing in the
     * definition.
     */
    private void foreignKeyFindings(QualifiedName table, ForeignKeyModel fk) {
        String object = table.toString();
        String key = "Foreign key " + fk.name();
        // A key that is disabled, or enabled but not validated, is still created enabled and
        // validated.
        if (!fk.enabled() || !fk.validated()) {
            finding(TargetTables.Level.LOSSY, object, "FOREIGN_KEY_CREATED_ENABLED",
                    key + " is created enabled and validated. Rows the source tolerates can fail");
        }
        if (fk.initiallyDeferred() && !tgt.deferrableKeys()) {
            finding(TargetTables.Level.NOTE, object, "FOREIGN_KEY_NOT_INITIALLY_DEFERRED",
                    key + " is checked immediately by default");
        }
        // match is compared case-insensitively, so "simple" raises no finding, and a null match
        // raises none either; any other value raises a note.
        if (fk.match() != null && !"SIMPLE".equalsIgnoreCase(fk.match())) {
            finding(TargetTables.Level.NOTE, object, "FOREIGN_KEY_MATCH_CHANGED",
                    key + " is created with the target's default match rule");
        }
    }

    /**
     * Integer-valued here means INTEGER, or DECIMAL whose scale is known to be 0; a DECIMAL with a
     * null scale does not count.
     */
    private static boolean isInteger(LogicalType t) {
        return t.kind() == LogicalType.Kind.INTEGER
                || (t.kind() == LogicalType.Kind.DECIMAL && t.scale() != null && t.scale() == 0);
    }

    /**
     * True when some key of the table has exactly these columns in the same order.
     */
    private static boolean sameAsKey(IndexModel index, TableModel table) {
        return table.keys().stream().anyMatch(k -> k.columns().equals(index.columns()));
    }

    /**
     * Returns a constraint name that is unique within the target schema, compared without case,
     * and records it as used. The order of calls across tables decides which constraint keeps a
     * contested name.
     */
    private String constraintName(QualifiedName table, String sourceName,
            boolean generatedName, String suffix, List<String> columns,
            Function<String, String> col) {
        // The used set is shared by every table in the same target schema.
        Set<String> used = usedNames.computeIfAbsent(table.schema(), s -> new HashSet<>());
        // A source name that the source engine generated is not carried.
        String name = generatedName || sourceName == null ? null
                : converter.name(sourceName);
        // A missing name, one that does not fit the target or one already
        // used in the schema is replaced by one built from the table, the
        // first column and the suffix.
        if (name == null || !converter.fits(name)
                || used.contains(name.toLowerCase(java.util.Locale.ROOT))) {
            // Example: table orders with first column customer_id and suffix fk gives the base
            // orders_customer_id_fk, shortened to the target's name byte limit and put into the
            // target's plain case.
            String base = table.name() + "_"
                    + (columns.isEmpty() ? "" : col.apply(columns.getFirst()) + "_")
                    + suffix;
            // The third argument to shorten combines the table, the source name and the columns.
            name = tgt.plainCase(TargetTables.shorten(base, tgt.maxNameBytes(),
                    table + "." + sourceName + columns));
            // Numbered until the name is free.
            int n = 2;
            // A taken name is retried with a counter appended directly to the base:
            // orders_customer_id_fk2, then orders_customer_id_fk3, until one is free.
            while (used.contains(name.toLowerCase(java.util.Locale.ROOT))) {
                name = tgt.plainCase(TargetTables.shorten(base + n,
                        tgt.maxNameBytes(),
                        table + "." + sourceName + n));
                n++;
            }
        }
        // Recorded lower-cased, so a later Orders_PK clashes with orders_pk.
        used.add(name.toLowerCase(java.util.Locale.ROOT));
        return name;
    }

}
