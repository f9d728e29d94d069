package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.types.Fit;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.dbmodel.types.ValueConversion;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.run.LogEntry;
import com.torneren.tdp.provisioner.core.run.Preflight;
import com.torneren.tdp.provisioner.core.run.RunLog;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.types.SourceSchemaReader;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Compares the source and the target shape of the planned tables when the two run on different
 * engines: column types, nullability, keys and foreign keys. Columns the plan does not write are
 * compared too when they take a type override or the schema is portable.
 */
public final class CrossEnginePreflight {
    /**
     * Step label under which every entry this class writes to the run log is filed.
     */
    private static final String STEP = "STRUCTURE";

    private final TypeDialect source;
    private final TypeDialect target;
    private final TargetNames names;
    private final TargetSchemas schemas;
    private final Set<QualifiedName> planned;

    private final Set<QualifiedName> plannedSequences;

    private final Function<SequenceRef, SequenceState> counters;
    private final Map<QualifiedName, Map<String, LogicalType>> columnTypes;

    private final boolean portableSchema;
    private final Map<QualifiedName, Set<String>> aligned;

    /**
     * Per target table, maps column name to the value conversion its write applies; filled by the
     * constructor and by compare.
     */
    private final Map<QualifiedName, Map<String, ValueConversion.Target>> conversions = new HashMap<>();

    public CrossEnginePreflight(TypeDialect source, TypeDialect target, TargetNames names,
            TargetSchemas schemas, Set<QualifiedName> planned,
            Set<QualifiedName> plannedSequences,
            Function<SequenceRef, SequenceState> counters,
            Map<QualifiedName, Map<String, LogicalType>> createdOverrides,
            Map<QualifiedName, Map<String, LogicalType>> columnTypes,
            boolean portableSchema,
            Map<QualifiedName, Set<String>> aligned) {
        this.source = source;
        this.target = target;
        this.names = names;
        this.schemas = schemas;
        // planned, plannedSequences and aligned are copied here; columnTypes is kept as passed in.
        this.planned = Set.copyOf(planned);
        this.plannedSequences = Set.copyOf(plannedSequences);
        this.counters = counters;
        this.columnTypes = columnTypes;
        this.portableSchema = portableSchema;
        this.aligned = Map.copyOf(aligned);
        // Overrides already created in the target become value conversions of its tables.
        createdOverrides.forEach((table, columns) -> columns.forEach((column, type) ->
                override(schemas.name(table), table, column, type)));
    }

    /** The value translations for one target table's write. */
    public Map<String, ValueConversion.Target> conversions(QualifiedName table) {
        // A table with no conversions gets an empty map, never null.
        return conversions.getOrDefault(table, Map.of());
    }

    private void override(QualifiedName targetTable, QualifiedName sourceTable, String column,
            LogicalType type) {
        // A later override of the same column replaces the earlier one; compare adds one only when
        // none was created, so created types are kept.
        conversions.computeIfAbsent(targetTable, t -> new HashMap<>())
                .put(column, ValueConversion.Target.override(sourceTable + "." + column, type));
    }

    /**
     * Whether every column, key and foreign key of a table is compared, rather than only the
     * columns that take a type override.
     */
    public boolean portableSchema() {
        return portableSchema;
    }

    private LogicalType keyOverride(TableDescription table, ColumnShape column,
            Map<QualifiedName, TableDescription> sources) {
        // With no overrides at all, the key source is not resolved.
        if (columnTypes.isEmpty())
            return null;
        var key = SourceSchemaReader.keySource(table.shape().name(), table, column, sources);
        // The type chosen for the key column this column resolves to, or null when that key takes
        // no override.
        return columnTypes.getOrDefault(key.table(), Map.of()).get(key.column().name());
    }

    /** Whether the source column takes a type override, its own or its key's. */
    public boolean overrides(TableDescription table, ColumnShape column,
            Map<QualifiedName, TableDescription> sources) {
        return columnTypes.getOrDefault(table.shape().name(), Map.of()).containsKey(column.name())
                || keyOverride(table, column, sources) != null;
    }

    public boolean creates(QualifiedName table) {
        return planned.contains(table);
    }

    /** Whether the run creates this counter's sequence or table. */
    public boolean creates(SequenceRef counter) {
        // A counter with its own sequence is judged by the planned sequences; otherwise it is
        // judged by its table.
        return counter.sequence() != null
                ? plannedSequences.contains(counter.sequence())
                : planned.contains(counter.table());
    }

    /** The counter under the names it has in the target. */
    public SequenceRef targetName(SequenceRef counter) {
        // The column's target name is looked up by its source table and source column.
        return counter.sequence() != null
                ? SequenceRef.sequence(names.sequence(counter.sequence()))
                : SequenceRef.column(names.table(counter.table()),
                        names.column(counter.table(), counter.column()));
    }

    public TypeDialect source() {
        return source;
    }

    public TypeDialect target() {
        return target;
    }

    public TargetNames names() {
        return names;
    }

    /** Logs what crossing from the source engine to the target engine means for the run. */
    public void note(Map<QualifiedName, TableDescription> sourceTables, RunLog log) {
        log.info(STEP, LogEntry.Event.NOTE, null, null, null, null, "Source " + source.engine()
                + ", target " + target.engine() + ": names and values are converted; types are compared by the values they hold");
        // The warning is given only when the target turns empty text into NULL, the source does
        // not, and some source column holds text or enum values.
        if (target.emptyTextIsNull() && !source.emptyTextIsNull() && sourceTables.values().stream()
                .flatMap(t -> t.shape().columns().stream()).map(source::logical)
                .anyMatch(t -> t.kind() == LogicalType.Kind.TEXT
                        || t.kind() == LogicalType.Kind.ENUM))
            log.warn(STEP, LogEntry.Event.FINDING, null, null, null,
                    "The target stores empty text as NULL. A NOT NULL column rejects it",
                    "EMPTY_TEXT_AS_NULL");
    }

    /**
     * Compares one table's source columns with the target's. Structure problems go to
     * {@code problems}; lossy conversions are warnings in the log.
     */
    public void compare(QualifiedName name, TablePlan plan,
            TableDescription sourceTable, TableDescription targetTable,
            Map<QualifiedName, TableDescription> sourceTables,
            List<String> problems, RunLog log) {
        var targetName = names.table(name).toString();
        for (ColumnShape s : sourceTable.shape().columns()) {
            // Without a portable schema only columns that take a type override are compared.
            if (!portableSchema && !overrides(sourceTable, s, sourceTables))
                continue;
            var column = name + "." + s.name();
            // Aligned columns are skipped before any other check, even when the target lacks them.
            if (aligned.getOrDefault(name, Set.of()).contains(s.name())) {
                // A run with alignTarget changes this column; note it and move on.
                log.info(STEP, LogEntry.Event.NOTE, plan.id(), targetName, null, null,
                        "Column " + s.name() + " differs; a run with alignTarget changes it");
                continue;
            }
            if (!targetTable.shape().has(s.name())) {
                // A missing column is a problem only for a portable schema; otherwise the column
                // is passed over silently.
                if (portableSchema)
                    problems.add("target column " + column + " is missing");
                continue;
            }
            var c = targetTable.shape().column(s.name());
            var p = planned(plan, s.name());
            // p can be null only when written is false, and every later use of p comes after
            // written is known to be true.
            boolean written = plan.getsRows() && p != null && p.write();
            var from = source.logical(s);
            // An unsupported type can only be written as NULL, unless the target keeps the same
            // native type.
            if (from.kind() == LogicalType.Kind.UNSUPPORTED && !sameNativeType(s, c, from)) {
                // A written unsupported column must use the NULL rule; a missing algorithm does
                // not count as NULL.
                if (written && (p.algorithm() == null || !"NULL".equals(p.algorithm().code())))
                    problems.add("source column " + column + " has type " + s.nativeType()
                            + ", which " + target.engine() + " cannot hold; set its rule to NULL");
                if (written && !c.nullable())
                    problems.add("target column " + column + " must allow nulls for its NULL rule");
                continue;
            }
            if (!written) {
                // The writer inserts no value, so a required column without a default breaks the
                // insert.
                if (plan.getsRows() && !c.nullable() && needsValue(c))
                    problems.add("target column " + column + " is not null, but the run writes no value to it");
                continue;
            }
            if (from.kind() == LogicalType.Kind.UNSUPPORTED) {
                // Kept native: the values are carried as they are, so only nullability can be
                // checked.
                if (s.nullable() && !c.nullable() && !p.masked())
                    problems.add("target column " + column
                            + " is not null, but the source allows nulls");
                continue;
            }
            // The type the plan chose for the target column.
            var chosen = p.targetType();
            // A reference column has to take the type chosen for its key.
            var keyType = keyOverride(sourceTable, s, sourceTables);
            // A chosen type that disagrees with the key's type stops the column here, before any
            // fit is assessed.
            if (keyType != null && chosen != null
                    && !TypeOverride.sameKeyType(keyType, chosen)) {
                problems.add("target type of " + column + " differs from the referenced key");
                continue;
            }
            // With no type from the plan, the key's override applies, if there is one.
            if (chosen == null)
                chosen = keyType;
            // A type already created in the target decides the column's type.
            var created = conversions(name).get(s.name());
            // A created conversion wins over both the plan's and the key's type, because the
            // target already holds it.
            if (created != null)
                chosen = created.limit();
            var to = target.logical(c);
            if (chosen != null) {
                // Fill in what the chosen type leaves open from the target column's type.
                chosen = TypeChoice.withStorageDefaults(chosen, to);
                // Here narrowing follows TypeChoice's setting, unlike the check against the target
                // column below, which passes false.
                var assessed = TypeOverride.assess(from, chosen, TypeChoice.narrowingAllowed());
                if (!assessed.fit().usable()) {
                    problems.add("target type of " + column + ": " + assessed.fit().reason());
                    continue;
                }
                // Created types are not recorded again, and their loss is not warned about here.
                if (created == null) {
                    // Record the chosen type as the column's conversion.
                    override(name, plan.name(), s.name(), chosen);
                    if (assessed.fit().level() == Fit.Level.LOSSY)
                        log.warn(STEP, LogEntry.Event.FINDING, plan.id(), targetName, null,
                                "Column " + s.name() + ": " + assessed.fit().reason(),
                                assessed.narrowed() ? "TYPE_NARROWED" : "TYPE_LOSSY");
                }
                // The column now takes what was chosen, and is held against that.
                from = chosen;
            }
            // A text column whose character set is not Unicode may reject or change characters.
            if ((to.kind() == LogicalType.Kind.TEXT || to.kind() == LogicalType.Kind.ENUM)
                    && !target.storesUnicode(c))
                log.warn(STEP, LogEntry.Event.FINDING, plan.id(), targetName, null,
                        "Column " + s.name()
                                + ": the target character set may reject or change Unicode text",
                        "CHARACTER_SET_LOSSY");
            // A whole-number column fed by a counter is also checked against the counter's values.
            boolean counterValues = SourceSchemaReader.counterValues(source, sourceTable, s, sourceTables, true)
                    && TargetTables.wholeNumber(to);
            // With a chosen type, the chosen values are assessed against the target column without
            // narrowing; otherwise the target column must hold the source type. The counter is
            // read only when counterValues is true.
            var fit = TargetTables.identityFit(chosen == null ? to.holds(from)
                            : TypeOverride.assess(from, to, false).fit(),
                    counterValues, to,
                    counterValues
                            ? SourceSchemaReader.keyCounter(source, plan.name(), sourceTable, s,
                                    sourceTables, counters) : null);
            if (fit.level() == Fit.Level.NONE)
                problems.add("target column " + column + " cannot hold the source values"
                        + " (" + from.describe() + " into " + c.nativeType() + "): " + fit.reason());
            else if (fit.level() == Fit.Level.LOSSY)
                log.warn(STEP, LogEntry.Event.FINDING, plan.id(), targetName, null,
                        "Column " + s.name() + " (" + from.describe() + " into "
                                + c.nativeType() + "): " + fit.reason(), "TYPE_LOSSY");
            // Masked columns are exempt from the nullability check, here and for kept-native
            // columns.
            if (portableSchema && s.nullable() && !c.nullable() && !p.masked())
                problems.add("target column " + column + " is not null, but the source allows nulls");
        }

        // The checks below compare whole tables and apply only to a portable schema.
        if (!portableSchema)
            return;
        // This applies only when the table gets rows and the column has neither a default nor a
        // generation.
        for (ColumnShape c : targetTable.shape().columns())
            // A non-null target column the source lacks gets no value from the run.
            if (!sourceTable.shape().has(c.name()) && plan.getsRows()
                    && !c.nullable() && needsValue(c))
                problems.add("new non-null target column " + name + "." + c.name()
                        + " needs an explicit plan rule");

        // Keys and foreign keys are compared only for a portable schema, after all the column
        // checks.
        keys(name, sourceTable, targetTable, problems);
        foreignKeys(name, plan, sourceTable, targetTable, problems, log);
        // CHECK conditions and write rules are dialect SQL, so they are not compared across engines.
        if (hasRules(sourceTable) || hasRules(targetTable))
            log.info(STEP, LogEntry.Event.NOTE, plan.id(), targetName, null, null,
                    "CHECK conditions and write rules are not compared across engines;"
                            + " a target rule that rejects a row stops the load");
    }

    /**
     * Whether an unsupported source type has the same native name on the target and the target
     * keeps it natively.
     */
    private boolean sameNativeType(ColumnShape from, ColumnShape to, LogicalType logical) {
        // A null source type never matches.
        if (from.nativeType() == null || !from.nativeType().equals(to.nativeType()))
            return false;
        return target.keepNative(source.engine(), source.release(),
                from.nativeType(), logical, from.semantics() != null
                        && from.semantics().builtIn()).isPresent();
    }

    private static boolean hasRules(TableDescription table) {
        return (table.checks() != null && !table.checks().isEmpty())
                || (table.writeRules() != null && !table.writeRules().isEmpty());
    }

    private static boolean needsValue(ColumnShape c) {
        // A generated column, or one with a default expression, fills itself; null expressions
        // mean there is no default.
        return c.generation() == Generation.NONE
                && (c.expressions() == null || c.expressions().defaultExpression() == null);
    }

    private static ColumnPlan planned(TablePlan plan, String column) {
        // Returns the first plan column with that name, or null when the plan does not list it.
        return plan.columns().stream().filter(c -> c.name().equals(column)).findFirst().orElse(null);
    }

    /** Compares the primary and unique keys of both tables, both ways. */
    private static void keys(QualifiedName name, TableDescription s, TableDescription t,
            List<String> problems) {
        // Each direction reports its own problem, so a key with different columns on each side is
        // reported twice.
        for (KeyInfo key : s.keys())
            if (!hasKey(t, key))
                problems.add("target table " + name + " lacks a " + kind(key)
                        + " on " + key.columns());
        for (KeyInfo key : t.keys())
            if (!hasKey(s, key))
                problems.add("target " + kind(key) + " " + name + "." + key.name()
                        + " has no equivalent in the source");
    }

    private static boolean hasKey(TableDescription table, KeyInfo key) {
        // A valid unique index without a predicate counts as a unique key.
        var columns = Set.copyOf(key.columns());
        // Column order is ignored and the primary flag must match; a unique index stands in only
        // for a unique key, never for a primary key.
        return table.keys().stream().anyMatch(other -> key.primary() == other.primary()
                && columns.equals(Set.copyOf(other.columns()))) || (!key.primary()
                && table.indexes().stream().anyMatch(index -> index.unique()
                && index.valid() && index.predicate() == null
                && columns.equals(Set.copyOf(index.columns()))));
    }

    private static String kind(KeyInfo key) {
        return key.primary() ? "primary key" : "unique key";
    }

    /**
     * Foreign keys of the target that the source lacks are problems; source foreign keys the
     * target lacks are only noted.
     */
    private void foreignKeys(QualifiedName name, TablePlan plan, TableDescription s, TableDescription t,
            List<String> problems, RunLog log) {
        var sourceKeys = new HashSet<Preflight.ForeignKeyReference>();
        // Source signatures go through the schema mapping and target ones through SAME, so the two
        // sets can be compared directly.
        for (ForeignKeyInfo fk : s.outgoing())
            sourceKeys.add(Preflight.signature(fk, schemas));
        var targetKeys = new HashSet<Preflight.ForeignKeyReference>();
        for (ForeignKeyInfo fk : t.outgoing())
            targetKeys.add(Preflight.signature(fk, TargetSchemas.SAME));
        // Sets collapse duplicate signatures, so each difference is reported once.
        for (var missing : targetKeys)
            if (!sourceKeys.contains(missing))
                problems.add("target foreign key " + missing + " is not in the source");
        for (var extra : sourceKeys)
            if (!targetKeys.contains(extra))
                log.info(STEP, LogEntry.Event.NOTE, plan.id(), names.table(name).toString(), null, null,
                        "The target has no foreign key " + extra);
    }
}
