package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Fit;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.encoding.CanonicalEncoding;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.types.ColumnDefinition;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Lines up an existing target with the structure the source has.
 *
 * <p>Only some changes run unattended: `ADD COLUMN` for a source column the target lacks, widening
 * a column so an exact fit exists, and an index or foreign key the source has and the target does
 * not. Every other change is listed with its reason for the DBA to decide:
 * <ul>
 *   <li>Narrowing a column the target made wider.</li>
 *   <li>A new type where the target column cannot hold the source values.</li>
 *   <li>Adding a generated column, or a NOT NULL column without a usable default.</li>
 *   <li>Allowing NULLs in a target column.</li>
 *   <li>Dropping a column the source has no matching column for.</li>
 *   <li>Dropping the target's own foreign keys.</li>
 * </ul>
 *
 * <p>The plan is returned as data; its {@linkplain Plan#fingerprint fingerprint} identifies the
 * automatic statements it would run.
 */
public final class TargetAlignment {

    private TargetAlignment() {
    }

    /** What is being changed. */
    public enum Kind {
        ADD_COLUMN, WIDEN_COLUMN, NARROW_COLUMN, CHANGE_TYPE, ALLOW_NULLS, DROP_COLUMN,
        ADD_INDEX, ADD_FOREIGN_KEY, DROP_FOREIGN_KEY
    }

    /** How a change ended. */
    public enum State { APPLIED, FAILED, PLANNED, MANUAL }

    /**
     * One catalogue change: the SQL statements, in order, and the reason for the change.
     */
    public record Change(
            Kind kind,
            /** Whether {@link #statements()} are applied unattended or only listed. */
            boolean automatic,
            /** The table being changed, as in the target. */
            QualifiedName table,
            /** The target column, where the change has one. */
            String column,
            /** A constraint or index name, where the change has one. */
            String object,
            String reason,
            List<String> statements,
            /** The source-side table this change serves. */
            QualifiedName sourceTable,
            /** The source-side column this change serves, where there is one. */
            String sourceColumn) {

        public Change {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(table, "table");
            Objects.requireNonNull(reason, "reason");
            // List.copyOf makes the list unmodifiable and rejects a null list or null statements.
            statements = List.copyOf(statements);
        }

        /** The statements as pasteable text. */
        public String sql() {
            // No separator follows the last statement.
            return String.join(";\n", statements);
        }
    }

    /** One change and the state it came to. */
    public record Outcome(Change change, State state) { }

    /**
     * What would change to make the target fit its source: {@link #automatic()} changes are
     * applied by {@link TargetAlignment#apply}; {@link #manual()} ones are only listed.
     */
    public record Plan(List<Change> automatic, List<Change> manual) {

        public static final Plan NONE = new Plan(List.of(), List.of());

        public Plan {
            automatic = List.copyOf(automatic);
            manual = List.copyOf(manual);
        }

        public boolean empty() {
            return automatic.isEmpty() && manual.isEmpty();
        }

        /**
         * Every change in the plan as an outcome: automatic ones first as `PLANNED`, then manual
         * ones as `MANUAL`.
         */
        public List<Outcome> planned() {
            List<Outcome> out = new ArrayList<>();
            for (Change c : automatic) {
                out.add(new Outcome(c, State.PLANNED));
            }
            for (Change c : manual) {
                out.add(new Outcome(c, State.MANUAL));
            }
            return List.copyOf(out);
        }

        /**
         * SHA-256 over a version tag and, for every automatic change in order, its kind, table,
         * column, object and statements.
         */
        public String fingerprint() {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The tag and the listed fields are all that is hashed. Reasons, source names and
                // manual changes do not affect the fingerprint; changing the tag or the fields
                // changes every fingerprint.
                digest.update(CanonicalEncoding.encode("tdp-target-alignment-v1"));
                for (Change c : automatic) {
                    // column and object may be null, for example on an index or a column change.
                    digest.update(CanonicalEncoding.encode(c.kind().name(), c.table().toString(),
                            c.column(), c.object()));
                    for (String statement : c.statements()) {
                        digest.update(CanonicalEncoding.encode(statement));
                    }
                }
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-256, so this only wraps the checked
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Thrown when an automatic change fails. The outcome list travels with the exception so the
     * caller knows where each change stood.
     */
    public static final class AlignException extends RuntimeException {
        /**
         * transient: the outcomes are not serialized, and a deserialized exception returns null
         * here.
         */
        private final transient List<Outcome> outcomes;

        AlignException(String message, List<Outcome> outcomes) {
            super(message);
            this.outcomes = List.copyOf(outcomes);
        }

        public String code() {
            return "TARGET_ALIGN_FAILED";
        }

        /** Where each change stood, as far as the run got. */
        public List<Outcome> outcomes() {
            return outcomes;
        }
    }

    /**
     * The plan of what the target needs changed, against the tables as they stand in it. The
     * existing tables are read through {@link Connector#describeSchema(Session, List)
     * describeSchema}, falling back to {@code describe} when that fails.
     */
    public static Plan plan(TargetTables.Plan plan, Connector target, Session session,
            TypeDialect dialect) {
        Set<QualifiedName> names = new LinkedHashSet<>();
        for (TargetTables.TableMapping t : plan.tables()) {
            names.add(t.target().name());
            for (TableDefinition.ForeignKey fk : t.target().foreignKeys()) {
                // Foreign key parents are included so that existingTables also reports which
                // parents exist; the per-table planning adds a foreign key only when its parent is
                // in that set.
                names.add(fk.parent());
            }
        }
        // No mapped tables means the target is not queried at all.
        if (names.isEmpty()) {
            return Plan.NONE;
        }
        // Only planned tables that already exist in the target are described.
        Set<QualifiedName> tables = target.existingTables(session, names);
        // Only mapped target tables are described, not parents named only by foreign keys, in plan
        // order.
        List<QualifiedName> planned = plan.tables().stream()
                .map(t -> t.target().name()).filter(tables::contains).toList();
        if (planned.isEmpty()) {
            return Plan.NONE;
        }
        Map<QualifiedName, TableDescription> existing;
        try {
            existing = target.describeSchema(session, planned);
        } catch (ConnectorException incomplete) {
            // A failure of describe itself propagates to the caller.
            existing = target.describe(session, planned);
        }
        return plan(plan, existing, tables, dialect);
    }

    /**
     * The plan against tables already read.
     */
    public static Plan plan(TargetTables.Plan plan, Map<QualifiedName, TableDescription> existing,
            Set<QualifiedName> tables, TypeDialect dialect) {
        List<Change> columns = new ArrayList<>();
        List<Change> widened = new ArrayList<>();
        List<Change> indexes = new ArrayList<>();
        List<Change> foreignKeys = new ArrayList<>();
        List<Change> manual = new ArrayList<>();
        for (TargetTables.TableMapping mapping : plan.tables()) {
            TableDefinition planned = mapping.target();
            TableDescription now = existing.get(planned.name());
            // A table without a description gets no changes here.
            if (now == null) {
                continue;
            }
            // Every table appends to the same five lists, so within each list the changes keep the
            // plan's table order.
            new Table(mapping, now, dialect, tables).plan(columns, widened, indexes,
                    foreignKeys, manual);
        }
        // Added columns first, then widened columns, indexes and foreign keys, so that constraints
        // find the columns they use.
        List<Change> automatic = new ArrayList<>(columns);
        automatic.addAll(widened);
        automatic.addAll(indexes);
        automatic.addAll(foreignKeys);
        return new Plan(automatic, manual);
    }

    /**
     * Applies the automatic changes in order, one statement at a time through
     * {@link Connector#define(Session, String) define}. {@code done} runs after each change
     * lands.
     *
     * <p>On the first failure an {@link AlignException} is thrown carrying where each change
     * stood; otherwise the returned list says so.
     */
    public static List<Outcome> apply(Plan plan, Connector target, Session session,
            Consumer<Change> done) {
        List<Outcome> out = new ArrayList<>();
        List<Change> automatic = plan.automatic();
        // Indexed so the changes after a failure can be taken as a sublist.
        for (int i = 0; i < automatic.size(); i++) {
            Change change = automatic.get(i);
            try {
                for (String sql : change.statements()) {
                    // If a later statement of the same change fails, the earlier ones have already
                    // run, yet the change is reported FAILED.
                    target.define(session, sql);
                }
            } catch (ConnectorException e) {
                // Stop at the first failure; the changes after it stay planned.
                out.add(new Outcome(change, State.FAILED));
                for (Change rest : automatic.subList(i + 1, automatic.size())) {
                    out.add(new Outcome(rest, State.PLANNED));
                }
                for (Change c : plan.manual()) {
                    out.add(new Outcome(c, State.MANUAL));
                }
                throw new AlignException("Could not apply " + change.kind() + " to "
                        + name(change) + " (" + e.code() + "): " + e.getMessage(), out);
            }
            // A change counts as applied and is passed to done only after all of its statements
            // succeed.
            out.add(new Outcome(change, State.APPLIED));
            done.accept(change);
        }
        for (Change c : plan.manual()) {
            out.add(new Outcome(c, State.MANUAL));
        }
        return List.copyOf(out);
    }

    /** {@code table.column} or {@code table.object}, for a message that has to name its subject. */
    public static String name(Change change) {
        if (change.column() != null) {
            return change.table() + "." + change.column();
        }
        if (change.object() != null) {
            return change.table() + "." + change.object();
        }
        return change.table().toString();
    }

    /** Plans the changes for one table. */
    private static final class Table {

        private final TargetTables.TableMapping mapping;
        private final TableDefinition planned;
        private final TableDescription now;
        private final TypeDialect dialect;
        private final Set<QualifiedName> tables;
        private final QualifiedName name;
        /** The target's columns, plus those added automatically. */
        private final Set<String> columns = new HashSet<>();

        Table(TargetTables.TableMapping mapping, TableDescription now, TypeDialect dialect,
                Set<QualifiedName> tables) {
            this.mapping = mapping;
            this.planned = mapping.target();
            this.now = now;
            this.dialect = dialect;
            this.tables = tables;
            this.name = planned.name();
            for (ColumnShape c : now.shape().columns()) {
                columns.add(c.name());
            }
        }

        /**
         * Columns are handled before indexes and foreign keys because object() reads columns,
         * which the column loop extends.
         */
        void plan(List<Change> added, List<Change> widened, List<Change> indexes,
                List<Change> foreignKeys, List<Change> manual) {
            // Holds target column names, as found, so the drop loop compares target names.
            Set<String> matched = new HashSet<>();
            for (ColumnDefinition column : planned.columns()) {
                ColumnShape existing = find(column.name());
                if (existing == null) {
                    Change change = add(column);
                    (change.automatic() ? added : manual).add(change);
                    if (change.automatic()) {
                        columns.add(column.name());
                    }
                    continue;
                }
                matched.add(existing.name());
                Change type = type(column, existing);
                if (type != null) {
                    (type.automatic() ? widened : manual).add(type);
                }
                // Identity and primary key columns stay NOT NULL.
                if (!existing.nullable() && column.nullable() && !existing.generation().identity()
                        && !primaryKey(existing.name())) {
                    // The statement is built from the existing column's own logical and native
                    // type, not the source's.
                    manual.add(change(Kind.ALLOW_NULLS, false, column, existing.name(),
                            "The source column allows NULL; the target column does not",
                            List.of(dialect.allowNulls(name, existing,
                                    kept(existing, dialect.logical(existing),
                                            existing.nativeType())))));
                }
            }
            for (ColumnShape c : now.shape().columns()) {
                if (!matched.contains(c.name())) {
                    // The reason is stricter only for a NOT NULL, non-generated column without a
                    // default.
                    manual.add(new Change(Kind.DROP_COLUMN, false, name, c.name(), null,
                            !c.nullable() && c.generation() == Generation.NONE
                                    && !hasDefault(c)
                                    ? "The source has no such column; the load cannot fill this"
                                    + " NOT NULL column"
                                    : "The source has no such column; the load leaves it empty",
                            List.of(dialect.dropColumn(name, c.name())), mapping.source(), null));
                }
            }
            // A unique key on the source is created as a unique index on the target.
            for (TableDefinition.Key key : planned.uniqueKeys()) {
                if (!hasIndex(key.columns(), true)) {
                    index(new TableDefinition.Index(key.name(), true, key.columns()),
                            "The source has this unique key; the target does not", indexes, manual);
                }
            }
            for (TableDefinition.Index index : planned.indexes()) {
                if (!hasIndex(index.columns(), index.unique())) {
                    index(index, "The source has this index; the target does not", indexes, manual);
                }
            }
            for (TableDefinition.ForeignKey fk : planned.foreignKeys()) {
                // A foreign key is planned only when its parent table exists in the target.
                if (!hasForeignKey(fk) && tables.contains(fk.parent())) {
                    Change change = object(Kind.ADD_FOREIGN_KEY, fk.name(),
                            List.of(dialect.addForeignKey(name, fk)), fk.columns(),
                            "The source has this foreign key; the target does not");
                    (change.automatic() ? foreignKeys : manual).add(change);
                }
            }
            for (ForeignKeyInfo fk : now.outgoing()) {
                // The target's own outgoing foreign keys that match no planned one are only listed
                // for dropping.
                if (!planned(fk)) {
                    manual.add(new Change(Kind.DROP_FOREIGN_KEY, false, name, null, fk.name(),
                            "The source has no such foreign key; preflight stops the run while it"
                                    + " exists",
                            List.of(dialect.dropForeignKey(name, fk.name())), mapping.source(),
                            null));
                }
            }
        }

        private Change add(ColumnDefinition column) {
            List<String> sql = dialect.addColumn(name, column);
            // A generated column, or a NOT NULL one whose default is missing or cannot be rendered
            // by the dialect, is added by hand.
            if (column.generation() != Generation.NONE) {
                return change(Kind.ADD_COLUMN, false, column, column.name(),
                        "A generated column is added by hand", sql);
            }
            if (!column.nullable()
                    && (column.defaultValue() == null
                            || dialect.defaultSql(column.defaultValue(), column.type()) == null)) {
                return change(Kind.ADD_COLUMN, false, column, column.name(),
                        "The column is NOT NULL without a default; existing rows need a value", sql);
            }
            return change(Kind.ADD_COLUMN, true, column, column.name(),
                    "The source has this column; the target does not", sql);
        }

        private Change type(ColumnDefinition column, ColumnShape existing) {
            LogicalType source = column.type();
            LogicalType target = dialect.logical(existing);
            // An unsupported type on either side yields no change.
            if (target.kind() == LogicalType.Kind.UNSUPPORTED
                    || source.kind() == LogicalType.Kind.UNSUPPORTED) {
                return null;
            }
            // Fit of the source values in the existing column. keeps is true when the source type
            // holds every value the target column has now, so a change to the source type loses
            // none of them.
            Fit now = target.holds(source);
            boolean family = sameFamily(source, target);
            boolean differs = !column.nativeType().equalsIgnoreCase(existing.nativeType());
            boolean keeps = source.holds(target).level() == Fit.Level.EXACT;
            Fit.Level fit = plannedFit(column);
            if (now.level() == Fit.Level.EXACT) {
                // Narrowing needs all three: same family, a different native type and existing
                // values the source type cannot hold. Otherwise an exact fit needs nothing.
                if (family && differs && !keeps) {
                    return change(Kind.NARROW_COLUMN, false, column, existing.name(),
                            "The target column is wider than the source column; narrowing is optional",
                            List.of(dialect.widenColumn(name, existing,
                                    kept(existing, column.type(), column.nativeType()))));
                }
                return null;  // already holds the source values
            }
            // The native type is compared case-insensitively, so a target type that differs from
            // the source only in letter case is left alone even when the fit is not exact.
            if (!differs) {
                return null;  // same native type; nothing to change
            }
            // Runs unattended only when the family is the same, the source type keeps every
            // existing value and the mapping planned an exact fit. widenBlocked can still turn it
            // into a manual change.
            if (family && keeps && fit == Fit.Level.EXACT) {
                String blocked = widenBlocked(existing);
                String sql = dialect.widenColumn(name, existing,
                        kept(existing, column.type(), column.nativeType()));
                String from = existing.nativeType() + " to " + column.nativeType();
                return blocked == null
                        ? change(Kind.WIDEN_COLUMN, true, column, existing.name(),
                                "Widens " + from + " so that it holds the source values", List.of(sql))
                        : change(Kind.WIDEN_COLUMN, false, column, existing.name(),
                                "Widens " + from + "; " + blocked, List.of(sql));
            }
            // A partial fit yields no change at all, not even a manual one. Only a fit of NONE
            // reaches CHANGE_TYPE.
            if (now.level() != Fit.Level.NONE) {
                return null;  // a partial fit is left as it is
            }
            return change(Kind.CHANGE_TYPE, false, column, existing.name(),
                    "The target column cannot hold the source values (" + now.reason() + "); "
                            + (family ? "a new type would change existing values"
                                      : "the type family changes"),
                    List.of(dialect.widenColumn(name, existing,
                            kept(existing, column.type(), column.nativeType()))));
        }

        /** Why a widen cannot run unattended, or {@code null} when it can. */
        private String widenBlocked(ColumnShape existing) {
            // Checked in order: generated, part of a foreign key, unreadable default, default that
            // cannot be reproduced, then the dialect's own refusal.
            if (existing.generation() != Generation.NONE) {
                return "the column is generated";
            }
            if (inForeignKey(existing.name())) {
                return "the column is part of a foreign key; change both sides by hand";
            }
            // The default must be readable and reproducible to survive the change.
            if (existing.expressions() == null) {
                return "the column default cannot be read";
            }
            if (existing.expressions().defaultExpression() != null) {
                DefaultValue value = dialect.defaultValue(existing);
                if (value == null || dialect.defaultSql(value, dialect.logical(existing)) == null) {
                    return "the column default cannot be kept";
                }
            }
            return dialect.widenRefusal(existing);
        }

        /** The existing column with the given type, keeping its nullability, default and comment. */
        private ColumnDefinition kept(ColumnShape existing, LogicalType type, String nativeType) {
            // The default is read only when the column's expressions were read. Otherwise the
            // rebuilt definition has no default. It never carries a generation or check.
            DefaultValue value = existing.expressions() == null
                    ? null : dialect.defaultValue(existing);
            return new ColumnDefinition(existing.name(), type, nativeType, existing.nullable(),
                    Generation.NONE, value, ColumnDefinition.Check.NONE, null, null,
                    existing.semantics() == null ? null : existing.semantics().comment());
        }

        /** The fit the mapping planned for this target column, or {@code NONE}. */
        private Fit.Level plannedFit(ColumnDefinition column) {
            // The first mapping with exactly this target column name wins. When there is none, the
            // fit is NONE, which blocks an automatic widen.
            for (TargetTables.ColumnMapping m : mapping.columns()) {
                if (column.name().equals(m.targetColumn())) {
                    return m.fit();
                }
            }
            return Fit.Level.NONE;
        }

        private void index(TableDefinition.Index index, String reason, List<Change> indexes,
                List<Change> manual) {
            // A name the target already uses is left to the DBA.
            if (nameTaken(index.name(), true)) {
                manual.add(new Change(Kind.ADD_INDEX, false, name, null, index.name(),
                        "The target has another index or key with this name",
                        List.of(dialect.createIndex(name, index)), mapping.source(), null));
                return;
            }
            Change change = object(Kind.ADD_INDEX, index.name(),
                    List.of(dialect.createIndex(name, index)), index.columns(), reason);
            (change.automatic() ? indexes : manual).add(change);
        }

        private Change object(Kind kind, String object, List<String> sql, List<String> uses,
                String reason) {
            // For a foreign key, the name is checked against keys and outgoing foreign keys. For
            // an index, it is checked against keys and indexes.
            boolean taken = nameTaken(object, kind == Kind.ADD_INDEX);
            // Used columns are checked by exact name against the target's columns plus those added
            // automatically. A constraint on a column left for manual addition therefore becomes
            // manual too.
            boolean ready = columns.containsAll(uses) && !taken;
            return new Change(kind, ready, name, null, object,
                    ready ? reason
                          : taken ? "The target has another constraint with this name"
                                  : "It needs a column that is added by hand first",
                    sql, mapping.source(), null);
        }

        private Change change(Kind kind, boolean automatic, ColumnDefinition column,
                String targetColumn, String reason, List<String> sql) {
            return new Change(kind, automatic, name, targetColumn, null, reason, sql,
                    mapping.source(), sourceColumn(column.name()));
        }

        /** The source column behind a target column. */
        private String sourceColumn(String target) {
            for (TargetTables.ColumnMapping m : mapping.columns()) {
                if (target.equals(m.targetColumn())) {
                    return m.sourceColumn();
                }
            }
            return null;
        }

        private ColumnShape find(String column) {
            if (now.shape().has(column)) {
                return now.shape().column(column);
            }
            // Fall back to a case-insensitive match, but only when exactly one column matches.
            ColumnShape found = null;
            for (ColumnShape c : now.shape().columns()) {
                if (c.name().equalsIgnoreCase(column)) {
                    if (found != null) {
                        return null;
                    }
                    found = c;
                }
            }
            return found;
        }

        private boolean primaryKey(String column) {
            // Column membership here uses exact-case names.
            return now.keys().stream().anyMatch(k -> k.primary() && k.columns().contains(column));
        }

        private boolean inForeignKey(String column) {
            // A column on either side of a foreign key counts, as child in an outgoing key or as
            // parent in an incoming one.
            return now.outgoing().stream().anyMatch(fk -> fk.childColumns().contains(column))
                    || now.incoming().stream().anyMatch(fk -> fk.parentColumns().contains(column));
        }

        private boolean hasIndex(List<String> columns, boolean unique) {
            // Any key on the same columns counts.
            for (KeyInfo k : now.keys()) {
                // Any key on the same columns in the same order counts, whatever the unique flag
                // asks for. For indexes, a unique one is needed when unique is set, and an index
                // with a predicate never counts.
                if (same(k.columns(), columns)) {
                    return true;
                }
            }
            for (IndexInfo i : now.indexes()) {
                if (same(i.columns(), columns) && (!unique || i.unique()) && i.predicate() == null) {
                    return true;
                }
            }
            return false;
        }

        private boolean nameTaken(String object, boolean index) {
            Set<String> names = new LinkedHashSet<>();
            for (KeyInfo k : now.keys()) {
                // Unnamed keys, indexes and foreign keys cannot clash and are skipped.
                if (k.name() != null) {
                    names.add(lower(k.name()));
                }
            }
            if (index) {
                for (IndexInfo i : now.indexes()) {
                    if (i.name() != null) {
                        names.add(lower(i.name()));
                    }
                }
            } else {
                for (ForeignKeyInfo fk : now.outgoing()) {
                    if (fk.name() != null) {
                        names.add(lower(fk.name()));
                    }
                }
            }
            return names.contains(lower(object));
        }

        private boolean hasForeignKey(TableDefinition.ForeignKey fk) {
            for (ForeignKeyInfo e : now.outgoing()) {
                // Child and parent columns must match in order, ignoring case. The foreign key's
                // name is not compared.
                if (same(e.childColumns(), fk.columns()) && sameName(e.parent(), fk.parent())
                        && same(e.parentColumns(), fk.parentColumns())) {
                    return true;
                }
            }
            return false;
        }

        private boolean planned(ForeignKeyInfo fk) {
            for (TableDefinition.ForeignKey p : planned.foreignKeys()) {
                if (same(fk.childColumns(), p.columns()) && sameName(fk.parent(), p.parent())
                        && same(fk.parentColumns(), p.parentColumns())) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Same kind, size class and fixedness. */
    private static boolean sameFamily(LogicalType a, LogicalType b) {
        // Kind alone is not enough. A large and a small type, or a fixed and a variable one, are
        // different families.
        return a.kind() == b.kind() && a.large() == b.large() && a.fixed() == b.fixed();
    }

    private static boolean hasDefault(ColumnShape c) {
        return c.expressions() != null && c.expressions().defaultExpression() != null;
    }

    private static boolean same(List<String> a, List<String> b) {
        // Order matters: (a, b) and (B, A) differ, while (a, b) and (A, B) are the same.
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).equalsIgnoreCase(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameName(QualifiedName a, QualifiedName b) {
        // A null schema on either side matches any schema.
        return a.name().equalsIgnoreCase(b.name())
                && (a.schema() == null || b.schema() == null
                || a.schema().equalsIgnoreCase(b.schema()));
    }

    private static String lower(String s) {
        // Locale.ROOT keeps the result independent of the default locale, for example Turkish
        // dotless i.
        return s.toLowerCase(Locale.ROOT);
    }
}
