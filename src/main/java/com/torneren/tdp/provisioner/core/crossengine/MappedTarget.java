/*
 * Wraps another Connector so callers can work entirely in core names while the wrapped connector
 * sees only its own names. Calls that carry tables, columns, sequences, filters, keys or foreign
 * keys translate them outward through TargetNames, delegate, and translate any names in the result
 * back. Row values headed for the target in writes, updates, partition checks and native mask
 * checks pass through convert, which first applies any per-table override conversion and then the
 * target column's own conversion. Calls that carry no names, such as snapshots, commits and
 * restores, are handed straight to the wrapped connector.
 */
package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.types.BitString;
import com.torneren.tdp.dbmodel.types.ConversionException;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueConversion;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Privileges;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.Snapshot;
import com.torneren.tdp.provisioner.spi.model.ColumnExpressions;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Order;
import com.torneren.tdp.provisioner.spi.query.PerParentLimit;
import com.torneren.tdp.provisioner.spi.query.Query;
import com.torneren.tdp.provisioner.spi.query.RowStream;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.NativeMaskCheck;
import com.torneren.tdp.provisioner.spi.target.PartitionCheck;
import com.torneren.tdp.provisioner.spi.target.Restore;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TargetObjects;
import com.torneren.tdp.provisioner.spi.types.DialectFacts;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Translate the core's names to those used on this target.
 *
 * <p>Table, column and sequence names are mapped on the way out and mapped back on the way in;
 * values written to the target are converted to the target's column types.
 */
public final class MappedTarget implements Connector {

    /**
     * The wrapped connector; every call ends up here, with names already translated to the
     * target's.
     */
    private final Connector target;
    /**
     * Two-way mapping between core and target names for tables, columns and sequences; out, col
     * and cols use the forward direction, back, colsBack and sequenceBack the reverse.
     */
    private final TargetNames names;
    /**
     * Used only by convertValue and fractionalDigits, to ask whether a column reads empty text as
     * NULL and how many fractional digits a temporal column keeps.
     */
    private final TypeDialect dialect;
    /**
     * Looked up with a core table name and yields a map from core column names to an intermediate
     * conversion applied before the target's own; an empty map means the table has no overrides.
     */
    private final Function<QualifiedName, Map<String, ValueConversion.Target>> overrides;

    public MappedTarget(Connector target, TargetNames names, TypeDialect dialect,
                        Function<QualifiedName, Map<String, ValueConversion.Target>> overrides) {
        this.target = target;
        this.names = names;
        this.dialect = dialect;
        this.overrides = overrides;
    }

    /**
     * The target beneath the translation.
     */
    public Connector unwrap() {
        return target;
    }

    /**
     * The name mapping used by this target.
     */
    public TargetNames names() {
        return names;
    }

    // ------------------------------------------------------------------
    // Names.
    // ------------------------------------------------------------------

    /** The name this target stands a core name under. */
    private QualifiedName out(QualifiedName core) {
        return names.table(core);
    }

    /** The core name a name on this target stands for. */
    private QualifiedName back(QualifiedName real) {
        return names.tableBack(real);
    }

    private List<QualifiedName> out(Collection<QualifiedName> core) {
        return core.stream().map(this::out).toList();
    }

    /**
     * Column names are always resolved against the core table they belong to, so the same column
     * name can map differently in different tables.
     */
    private String col(QualifiedName core, String column) {
        return names.column(core, column);
    }

    private List<String> cols(QualifiedName core, List<String> columns) {
        return columns.stream().map(c -> col(core, c)).toList();
    }

    /**
     * The reverse lookup takes the target table name, not the core one, so callers must pass the
     * name as it came back from the target.
     */
    private List<String> colsBack(QualifiedName real, List<String> columns) {
        return columns.stream().map(c -> names.columnBack(real, c)).toList();
    }

    private ColumnShape column(QualifiedName core, ColumnShape c) {
        return rename(c, col(core, c.name()));
    }

    /**
     * Copies every attribute except the name; a null expressions value becomes a ColumnExpressions
     * with both parts null, so renamed shapes never carry null expressions.
     */
    private static ColumnShape rename(ColumnShape c, String name) {
        return new ColumnShape(name, c.type(), c.nativeType(), c.nullable(), c.generation(),
                c.length(), c.precision(), c.scale(),
                c.expressions() == null ? new ColumnExpressions(null, null) : c.expressions(),
                c.semantics(), c.logical());
    }

    private TableShape out(TableShape core) {
        QualifiedName name = core.name();
        return new TableShape(out(name), core.columns().stream().map(c -> column(name, c)).toList(),
                core.partitioned());
    }

    /**
     * Column names are mapped back against the target table name that the shape still carries,
     * before the shape itself is renamed.
     */
    private TableShape back(TableShape real) {
        QualifiedName name = real.name();
        return new TableShape(back(name),
                real.columns().stream().map(c -> rename(c, names.columnBack(name, c.name()))).toList(),
                real.partitioned());
    }

    /**
     * Each side's columns are mapped back against that side's own table, child columns against the
     * child and parent columns against the parent; the constraint name and all flags pass through
     * unchanged.
     */
    private ForeignKeyInfo back(ForeignKeyInfo fk) {
        return new ForeignKeyInfo(fk.name(),
                back(fk.child()), colsBack(fk.child(), fk.childColumns()),
                back(fk.parent()), colsBack(fk.parent(), fk.parentColumns()),
                fk.deferrable(), fk.initiallyDeferred(), fk.enabled(), fk.validated(),
                fk.match(), fk.onDelete(), fk.onUpdate(), fk.period());
    }

    private ForeignKeyInfo out(ForeignKeyInfo fk) {
        return new ForeignKeyInfo(fk.name(),
                out(fk.child()), cols(fk.child(), fk.childColumns()),
                out(fk.parent()), cols(fk.parent(), fk.parentColumns()),
                fk.deferrable(), fk.initiallyDeferred(), fk.enabled(), fk.validated(),
                fk.match(), fk.onDelete(), fk.onUpdate(), fk.period());
    }

    /**
     * Key, index and foreign key columns are mapped back against the description's target table
     * name; triggers, checks, write rules and the comment are kept as they are.
     */
    private TableDescription back(TableDescription d) {
        QualifiedName real = d.shape().name();
        return new TableDescription(back(d.shape()),
                d.keys().stream()
                        .map(k -> new KeyInfo(k.name(), k.primary(), colsBack(real, k.columns()),
                                k.nullsNotDistinct()))
                        .toList(),
                d.outgoing().stream().map(this::back).toList(),
                d.incoming().stream().map(this::back).toList(),
                d.indexes().stream().map(i -> i.mapColumns(columns -> colsBack(real, columns))).toList(),
                d.triggers(), d.checks(), d.writeRules(), d.comment());
    }

    /**
     * Mirror of the back direction: key and index columns are mapped against the core table name
     * read before the shape is renamed.
     */
    private TableDescription out(TableDescription d) {
        QualifiedName core = d.shape().name();
        return new TableDescription(out(d.shape()),
                d.keys().stream()
                        .map(k -> new KeyInfo(k.name(), k.primary(), cols(core, k.columns()),
                                k.nullsNotDistinct()))
                        .toList(),
                d.outgoing().stream().map(this::out).toList(),
                d.incoming().stream().map(this::out).toList(),
                d.indexes().stream().map(i -> i.mapColumns(columns -> cols(core, columns))).toList(),
                d.triggers(), d.checks(), d.writeRules(), d.comment());
    }

    /**
     * Keeps the iteration order of the target's map; if two target names map back to the same core
     * name, the later entry replaces the earlier one.
     */
    private <V> Map<QualifiedName, V> keysBack(Map<QualifiedName, V> real, Function<V, V> value) {
        Map<QualifiedName, V> out = new LinkedHashMap<>();
        real.forEach((k, v) -> out.put(back(k), value.apply(v)));
        return out;
    }

    /**
     * A reference names either a sequence directly or the table and column it serves; a non-null
     * sequence wins, otherwise the table and column are mapped, the column against the core table.
     */
    private SequenceRef out(SequenceRef ref) {
        return ref.sequence() != null
                ? SequenceRef.sequence(names.sequence(ref.sequence()))
                : SequenceRef.column(out(ref.table()), col(ref.table(), ref.column()));
    }

    /**
     * Rebuilds the filter tree with target column names, recursing through Not, And and Or;
     * SqlCondition text is passed on verbatim, so its column names are not rewritten.
     */
    private Filter out(QualifiedName core, Filter filter) {
        return switch (filter) {
            case Filter.All a -> a;
            case Filter.SqlCondition s -> s;
            case Filter.ValueIn v -> new Filter.ValueIn(cols(core, v.columns()), v.tuples(), v.parentNativeTypes());
            // In an Exists filter the inner column of each pair belongs to the subquery table and
            // the outer column to the filtered table, and the nested where is mapped against the
            // subquery table.
            case Filter.Exists e -> new Filter.Exists(out(e.table()),
                    e.pairs().stream()
                            .map(p -> new Filter.ColumnPair(col(e.table().name(), p.inner()), col(core, p.outer())))
                            .toList(),
                    out(e.table().name(), e.where()));
            case Filter.Not n -> new Filter.Not(out(core, n.filter()));
            case Filter.And a -> new Filter.And(a.parts().stream().map(p -> out(core, p)).toList());
            case Filter.Or o -> new Filter.Or(o.parts().stream().map(p -> out(core, p)).toList());
            case Filter.NotNull n -> new Filter.NotNull(cols(core, n.columns()));
            case Filter.Sample s -> new Filter.Sample(cols(core, s.columns()), s.keep(), s.modulus(), s.seed());
            case Filter.KeyRange k -> new Filter.KeyRange(col(core, k.column()), k.from(), k.to());
            case Filter.RowAddressIn r -> r;   // row addresses carry no names
        };
    }

    /**
     * Only the column name is mapped; the descending flag is copied as is.
     */
    private List<Order> out(QualifiedName core, List<Order> order) {
        return order.stream().map(o -> new Order(col(core, o.column()), o.descending())).toList();
    }

    /** Converts the values written towards the target to the types of the target's columns. */
    private List<Object[]> convert(TableShape real, List<String> columns, List<Object[]> rows) {
        // The column names here are target names, so each shape is looked up in the target-named
        // table shape.
        List<ColumnShape> shapes = columns.stream().map(real::column).toList();
        List<ValueConversion.Target> targets = shapes.stream().map(ColumnShape::conversionTarget).toList();
        // Overrides are keyed by core names, so the table is mapped back before the lookup and the
        // columns are mapped back before indexing the chosen map.
        Map<String, ValueConversion.Target> chosen = overrides.apply(back(real.name()));
        // When there are no overrides the list stays empty and every column gets a null
        // intermediate; otherwise columns without an override get null from chosen::get, and
        // convertValue then skips that step.
        List<ValueConversion.Target> intermediate = chosen.isEmpty() ? List.of()
                : colsBack(real.name(), columns).stream().map(chosen::get).toList();
        // Computed once per batch and reused for every row rather than asked of the dialect per
        // value.
        List<Integer> fractionalDigits = shapes.stream().map(this::fractionalDigits).toList();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            // Each row is copied into a new array, so the caller's rows are not modified.
            Object[] r = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                // Position i in a row matches position i in columns; for example with columns a
                // and b and a three-value row, a and b are converted and the third value is copied
                // unchanged.
                r[i] = i < shapes.size()
                        ? convertValue(row[i],
                        intermediate.isEmpty() ? null : intermediate.get(i),
                        targets.get(i), shapes.get(i), fractionalDigits.get(i))
                        // values beyond the named columns pass through unchanged
                        : row[i];
            }
            out.add(r);
        }
        return out;
    }

    /**
     * Converts one value in up to two steps: the intermediate conversion if one is given, then the
     * conversion to the target column type with the fractional digit count.
     */
    private Object convertValue(Object value, ValueConversion.Target intermediate, ValueConversion.Target target,
                                ColumnShape column, Integer fractionalDigits) {
        // An empty bit string stored as text would be read back as NULL where the dialect treats empty text so.
        if (value instanceof BitString bits) {
            // Checked before any conversion, so the error is raised even if the conversion would
            // have produced text successfully.
            if (bits.digits().isEmpty() && target.type() == ValueType.TEXT
                    && dialect.emptyTextIsNull(column)) {
                throw new ConnectorException(ErrorCode.VALUE_OUT_OF_RANGE,
                        "Column " + target.name() + " cannot distinguish an empty bit string from SQL NULL");
            }
        }
        try {
            if (intermediate != null) {
                value = ValueConversion.convert(value, intermediate);
            }
            return ValueConversion.convert(value, target, fractionalDigits);
        } catch (ConversionException e) {
            // The switch has no default, so it must cover every ConversionException code; each
            // maps to the ErrorCode of the same meaning and the message is kept.
            ErrorCode code = switch (e.code()) {
                case VALUE_OUT_OF_RANGE -> ErrorCode.VALUE_OUT_OF_RANGE;
                case INVALID_VALUE -> ErrorCode.INVALID_VALUE;
            };
            throw new ConnectorException(code, e.getMessage());
        }
    }

    /**
     * Only time, timestamp, interval and duration columns get a digit count from the dialect's
     * logical type; for any other type null is passed, and conversion gets no digit count.
     */
    private Integer fractionalDigits(ColumnShape column) {
        return switch (column.type()) {
            case TIME, TIMESTAMP, TIMESTAMP_TZ, INTERVAL, DURATION -> dialect.logical(column).size();
            default -> null;
        };
    }

    // ------------------------------------------------------------------
    // Delegation. Everything that is not a name goes through unchanged.
    // ------------------------------------------------------------------

    @Override
    public String engine() {
        return target.engine();
    }

    @Override
    public boolean supports(String productName, int majorVersion) {
        return target.supports(productName, majorVersion);
    }

    @Override
    public ServerFacts probe(Session session) {
        return target.probe(session);
    }

    @Override
    public Privileges sourcePrivileges(Session session, List<QualifiedName> tables) {
        // Only table names need mapping for privilege checks; the returned Privileges is passed
        // back unchanged.
        return target.sourcePrivileges(session, out(tables));
    }

    @Override
    public Privileges targetPrivileges(Session session, List<QualifiedName> tables) {
        return target.targetPrivileges(session, out(tables));
    }

    @Override
    public Map<QualifiedName, TableDescription> describe(Session session, Collection<QualifiedName> tables) {
        // The returned descriptions are keyed and named back to core names, with their columns,
        // keys, indexes and foreign keys mapped too.
        return keysBack(target.describe(session, out(tables)), this::back);
    }

    @Override
    public List<ForeignKeyInfo> outgoingForeignKeys(Session session, Collection<QualifiedName> tables) {
        return target.outgoingForeignKeys(session, out(tables)).stream().map(this::back).toList();
    }

    @Override
    public Map<QualifiedName, TargetObjects> targetObjects(Session session, Collection<QualifiedName> tables,
                                                           Set<QualifiedName> withDroppedIndexes) {
        // The dropped-index set is mapped to target names and copied into an immutable set; in
        // each result only the foreign keys are mapped back, while triggers and valid indexes pass
        // through.
        return keysBack(target.targetObjects(session, out(tables), Set.copyOf(out(withDroppedIndexes))),
                objects -> new TargetObjects(objects.foreignKeys().stream().map(this::back).toList(),
                        objects.triggers(), objects.validIndexes()));
    }

    @Override
    public Map<QualifiedName, String> nonTableKinds(Session session, Collection<QualifiedName> tables) {
        // Only the keys are mapped back; the kind strings are left as the target reports them.
        return keysBack(target.nonTableKinds(session, out(tables)), v -> v);
    }

    @Override
    public Optional<Set<String>> generatedColumnInputs(Session session, QualifiedName table, String column) {
        // The target name is kept so that the returned input columns can be mapped back against
        // it.
        QualifiedName real = out(table);
        // The set is copied to a list for colsBack and back into a set, so its order is not kept.
        return target.generatedColumnInputs(session, real, col(table, column))
                .map(s -> Set.copyOf(colsBack(real, List.copyOf(s))));
    }

    @Override
    public Map<QualifiedName, TableDescription> describeSchema(Session session, Collection<QualifiedName> tables) {
        return keysBack(target.describeSchema(session, out(tables)), this::back);
    }

    /** Picks the given core tables out of descriptions keyed by target names, keyed and named back to the core. */
    public Map<QualifiedName, TableDescription> descriptionsBack(Collection<QualifiedName> tables,
                                                                 Map<QualifiedName, TableDescription> descriptions) {
        Map<QualifiedName, TableDescription> selected = new LinkedHashMap<>();
        for (QualifiedName table : tables) {
            TableDescription description = descriptions.get(out(table));
            if (description != null) {
                selected.put(table, back(description));
            }
        }
        return selected;
    }

    @Override
    public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(Session session,
                                                                                     Collection<QualifiedName> tables) {
        return sequencesBack(target.defaultSequences(session, out(tables)));
    }

    @Override
    public Optional<Map<QualifiedName, Map<String, QualifiedName>>> defaultSequences(
            Session session, Collection<QualifiedName> tables, Map<QualifiedName, TableDescription> descriptions) {
        Map<QualifiedName, TableDescription> real = new LinkedHashMap<>();
        // The caller's descriptions are keyed by core names, so both the keys and their contents
        // are mapped out before the target sees them.
        descriptions.forEach((name, description) -> real.put(out(name), out(description)));
        return sequencesBack(target.defaultSequences(session, out(tables), real));
    }

    /**
     * An empty Optional stays empty; otherwise each table's column names are mapped back against
     * the target table name before the table itself, and each sequence name is mapped back.
     */
    private Optional<Map<QualifiedName, Map<String, QualifiedName>>> sequencesBack(
            Optional<Map<QualifiedName, Map<String, QualifiedName>>> sequences) {
        return sequences.map(real -> {
            Map<QualifiedName, Map<String, QualifiedName>> out = new LinkedHashMap<>();
            real.forEach((table, byColumn) -> {
                Map<String, QualifiedName> m = new LinkedHashMap<>();
                byColumn.forEach((c, s) -> m.put(names.columnBack(table, c), names.sequenceBack(s)));
                out.put(back(table), m);
            });
            return out;
        });
    }

    @Override
    public Map<QualifiedName, TableShape> shapes(Session session, Collection<QualifiedName> tables) {
        return keysBack(target.shapes(session, out(tables)), this::back);
    }

    @Override
    public Snapshot openSnapshot(Session coordinator, List<Session> workers) {
        return target.openSnapshot(coordinator, workers);
    }

    @Override
    public Snapshot openSnapshot(Session coordinator, List<Session> workers, boolean allowSourceReadLock) {
        return target.openSnapshot(coordinator, workers, allowSourceReadLock);
    }

    @Override
    public void openShortRead(Session session) {
        target.openShortRead(session);
    }

    @Override
    public boolean inSnapshot(Session session) {
        return target.inSnapshot(session);
    }

    @Override
    public RowStream query(Session session, Query query, int fetchSize) {
        // The core table name is read before translation, because every column, filter, per-parent
        // limit and order inside the query is mapped against it.
        QualifiedName core = query.table().name();
        var per = query.perParent();
        // The row limit and the row address flag are copied as they are; a null per-parent limit
        // stays null.
        return target.query(session,
                new Query(out(query.table()),
                        cols(core, query.columns()),
                        out(core, query.where()),
                        per == null ? null
                                : new PerParentLimit(cols(core, per.partition()),
                                out(core, per.order()), per.limit()),
                        out(core, query.orderBy()),
                        query.limit(),
                        query.withRowAddress()),
                fetchSize);
    }

    @Override
    public long count(Session session, TableShape table, Filter where) {
        // The filter is mapped against the core table name, not the translated shape's name.
        return target.count(session, out(table), out(table.name(), where));
    }

    @Override
    public Object extreme(Session session, TableShape table, String column, boolean highest) {
        // The column is mapped against the core table name; the extreme value comes back as the
        // target reports it.
        return target.extreme(session, out(table), col(table.name(), column), highest);
    }

    @Override
    public void checkFilter(Session session, TableShape table, Filter where) {
        target.checkFilter(session, out(table), out(table.name(), where));
    }

    @Override
    public SequenceState sequence(Session session, SequenceRef sequence) {
        return target.sequence(session, out(sequence));
    }

    @Override
    public void checkMaskedValue(ColumnShape column, Object value) {
        // The column shape passes with its core name while the value is converted to that column's
        // conversion target; no override is applied here, since the intermediate is null.
        target.checkMaskedValue(column,
                convertValue(value, null, column.conversionTarget(), column, fractionalDigits(column)));
    }

    @Override
    public Optional<PartitionCheck> partitionCheck(Session session, TableShape table, Set<String> changedColumns) {
        // Kept so the wrapper's methods can map the check's target column names back and convert
        // rows against the target shape.
        TableShape real = out(table);
        return target.partitionCheck(session, real, Set.copyOf(cols(table.name(), List.copyOf(changedColumns))))
                .map(check -> new PartitionCheck() {
                    // Reports the check's columns in core names, and callers are expected to
                    // supply rows in this column order.
                    @Override
                    public List<String> columns() {
                        return colsBack(real.name(), check.columns());
                    }

                    @Override
                    public long unroutable(List<Object[]> rows) {
                        // Rows are converted using the check's target column names, in the order
                        // it reports them, so value i must belong to column i of that list.
                        return check.unroutable(convert(real, check.columns(), rows));
                    }
                });
    }

    @Override
    public void prepareTarget(Session session) {
        target.prepareTarget(session);
    }

    @Override
    public boolean transactionalReplacement() {
        return target.transactionalReplacement();
    }

    @Override
    public boolean transactionalDeletes() {
        return target.transactionalDeletes();
    }

    @Override
    public void deleteForReplacement(Session session, List<QualifiedName> tables) {
        target.deleteForReplacement(session, out(tables));
    }

    @Override
    public boolean requiresSelfReferenceBreakOnDelete() {
        return target.requiresSelfReferenceBreakOnDelete();
    }

    @Override
    public Optional<Restore> counterUndo(Session session, TableShape table) {
        return target.counterUndo(session, out(table));
    }

    @Override
    public void checkDeferredConstraints(Session session) {
        target.checkDeferredConstraints(session);
    }

    @Override
    public void checkTargetWrites(Session session, List<QualifiedName> tables) {
        target.checkTargetWrites(session, out(tables));
    }

    @Override
    public Optional<NativeMaskCheck> nativeMaskCheck(Session session, TableDescription table, List<String> columns) {
        // The whole description is translated, so the target sees target names for the table, its
        // keys, indexes and foreign keys.
        TableDescription real = out(table);
        return target.nativeMaskCheck(session, real, cols(table.shape().name(), columns))
                .map(check -> new NativeMaskCheck() {
                    @Override
                    public List<String> columns() {
                        return colsBack(real.shape().name(), check.columns());
                    }

                    @Override
                    public void check(List<Object[]> rows) {
                        // As in partitionCheck, rows must follow the check's column order, and
                        // values are converted to the target types before checking.
                        check.check(convert(real.shape(), check.columns(), rows));
                    }

                    @Override
                    public void close() {
                        // Closing is delegated so the wrapped check can release what it holds.
                        check.close();
                    }
                });
    }

    @Override
    public List<QualifiedName> staleMaterializedViews(Session session, List<QualifiedName> tables) {
        return target.staleMaterializedViews(session, out(tables));
    }

    @Override
    public List<String> outsideSequenceConsumers(Session session, SequenceRef sequence,
                                                 List<QualifiedName> replacementTables) {
        return target.outsideSequenceConsumers(session, out(sequence), out(replacementTables));
    }

    @Override
    public void checkSequenceReset(Session session, SequenceRef sequence) {
        target.checkSequenceReset(session, out(sequence));
    }

    @Override
    public void commit(Session session) {
        target.commit(session);
    }

    @Override
    public Optional<Restore> preserveDependencies(Session session, Collection<QualifiedName> tables) {
        return target.preserveDependencies(session, out(tables));
    }

    @Override
    public boolean restoreAfterCounters(Restore restore) {
        return target.restoreAfterCounters(restore);
    }

    @Override
    public Restore disableTriggers(Session session, QualifiedName table, List<String> triggers) {
        // Trigger names are passed unchanged; only the table name is mapped.
        return target.disableTriggers(session, out(table), triggers);
    }

    @Override
    public Restore switchOffForeignKey(Session session, ForeignKeyInfo foreignKey) {
        // Both tables and both column lists are mapped out, the constraint name is not.
        return target.switchOffForeignKey(session, out(foreignKey));
    }

    @Override
    public void deferForeignKeys(Session session, List<ForeignKeyInfo> foreignKeys) {
        target.deferForeignKeys(session, foreignKeys.stream().map(this::out).toList());
    }

    @Override
    public Restore dropIndex(Session session, QualifiedName table, IndexInfo index) {
        // Index columns are mapped against the core table name; the index name and other
        // attributes stay as they are, and canDropIndex receives the index unmapped.
        return target.dropIndex(session, out(table), index.mapColumns(columns -> cols(table, columns)));
    }

    @Override
    public boolean canDropIndex(IndexInfo index) {
        return target.canDropIndex(index);
    }

    @Override
    public Restore overrideIdentity(Session session, QualifiedName table, ColumnShape column) {
        // The column shape is renamed against the core table, keeping its type and other
        // attributes.
        return target.overrideIdentity(session, out(table), column(table, column));
    }

    @Override
    public void restore(Session session, Restore restore) {
        // Restore values come from the wrapped connector and already hold target names, so they
        // are passed back without change.
        target.restore(session, restore);
    }

    @Override
    public void restoreInReplacement(Session session, Restore restore) {
        target.restoreInReplacement(session, restore);
    }

    @Override
    public void empty(Session session, List<QualifiedName> tables) {
        target.empty(session, out(tables));
    }

    @Override
    public long write(Session session, TableShape table, List<String> columns, List<Object[]> rows) {
        // Rows are converted against the target shape and target column names, so values reach the
        // target already in its column types.
        TableShape real = out(table);
        List<String> realColumns = cols(table.name(), columns);
        return target.write(session, real, realColumns, convert(real, realColumns, rows));
    }

    @Override
    public long update(Session session, TableShape table, List<String> keyColumns, List<String> setColumns,
                       List<Object[]> rows) {
        TableShape real = out(table);
        List<String> keys = cols(table.name(), keyColumns);
        List<String> set = cols(table.name(), setColumns);
        // Converted rows are expected in set columns first, then key columns; with set a and key
        // id, each row is read as a then id.
        List<String> all = new ArrayList<>(set);
        all.addAll(keys);
        return target.update(session, real, keys, set, convert(real, all, rows));
    }

    @Override
    public void setSequence(Session session, SequenceRef sequence, BigInteger next) {
        target.setSequence(session, out(sequence), next);
    }

    @Override
    public TypeDialect dialect(Session session) {
        return target.dialect(session);
    }

    @Override
    public TypeDialect dialect(DialectFacts facts) {
        return target.dialect(facts);
    }

    @Override
    public Set<String> existingSchemas(Session session, Collection<String> schemas) {
        return target.existingSchemas(session, schemas);
    }

    @Override
    public Set<QualifiedName> existingSequences(Session session, Collection<QualifiedName> names) {
        // Sequence names are mapped out, checked, and the ones found are mapped back; the set
        // keeps the order the target returns, and duplicates collapse.
        return new LinkedHashSet<>(target.existingSequences(session,
                        names.stream().map(this.names::sequence).toList())
                .stream().map(this.names::sequenceBack).toList());
    }

    @Override
    public void define(Session session, String statement) {
        // The statement text is passed through with no renaming.
        target.define(session, statement);
    }
}
