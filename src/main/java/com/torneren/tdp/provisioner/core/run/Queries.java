package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.LinkPlan;
import com.torneren.tdp.provisioner.core.compile.RootPlan;
import com.torneren.tdp.provisioner.core.compile.RowIdentity;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.plan.Condition;
import com.torneren.tdp.provisioner.core.plan.Rate;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.PerParentLimit;
import com.torneren.tdp.provisioner.spi.query.Query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the queries of one run from its execution plan, with each table's
 * exclusion predicates negated into a {@code keep} filter.
 */
public final class Queries {

    private final ExecutionPlan plan;
    private final Map<UUID, TableShape> shapes;
    /**
     * Memoizes each table's exclusion filter, and also stores null for tables without exclusions.
     * Only exclusion() touches it, and only under its lock.
     */
    private final Map<UUID, Filter> exclusions = new HashMap<>();

    public Queries(ExecutionPlan plan, Map<UUID, TableShape> shapes) {
        this.plan = plan;
        // Map.copyOf takes a fixed snapshot and rejects null keys or values, so later changes to
        // the caller's map have no effect here.
        this.shapes = Map.copyOf(shapes);
    }

    public TableShape shape(UUID table) {
        TableShape s = shapes.get(table);
        // Every query builder goes through this, so a table without a shape fails here, with the
        // plan's table name in the message.
        if (s == null) throw new IllegalArgumentException("No shape for table " + plan.table(table).name());
        return s;
    }

    public Filter condition(UUID table, Condition c) {
        return switch (c) {
            case Condition.SqlText s -> new Filter.SqlCondition(s.sql());
            case Condition.IdList ids -> {
                // The column is found by id among the plan's columns; orElseThrow fails the build
                // if the id is not one of them.
                String column = plan.table(table).columns().stream()
                        .filter(x -> x.id().equals(ids.columnId()))
                        .findFirst().orElseThrow()
                        .name();
                List<Object[]> tuples = ids.values().stream().map(v -> new Object[] { v }).toList();
                // Values that cannot be fitted to the column's type are dropped, so the filter may
                // end up with fewer values than the condition listed, even none.
                yield new Filter.ValueIn(List.of(column), fit(table, List.of(column), tuples));
            }
        };
    }

    /** The union of the table's exclusion predicates, {@code null} when there are none. */
    public synchronized Filter exclusion(UUID table) {
        // Uses containsKey rather than a null check, so a cached null for a table without
        // exclusions is not recomputed.
        if (exclusions.containsKey(table)) return exclusions.get(table);
        TablePlan t = plan.table(table);
        List<Filter> parts = new ArrayList<>();
        for (Condition c : t.exclusions()) parts.add(condition(table, c));
        for (UUID linkId : t.exclusionLinks()) {
            LinkPlan l = plan.link(linkId);
            // A parent without exclusions contributes no predicate.
            Filter parent = exclusion(l.parent());
            if (parent == null) continue;
            List<Filter.ColumnPair> pairs = new ArrayList<>();
            // Columns pair by index, so the parent and child column lists line up position by
            // position; the child list's size drives the loop.
            for (int i = 0; i < l.childColumns().size(); i++) {
                pairs.add(new Filter.ColumnPair(l.parentColumns().get(i), l.childColumns().get(i)));
            }
            parts.add(new Filter.Exists(shape(l.parent()), pairs, parent));
        }
        // No parts gives null, one part is used as it is, and two or more are joined with Or.
        Filter f = parts.isEmpty() ? null : parts.size() == 1 ? parts.getFirst() : new Filter.Or(parts);
        exclusions.put(table, f);
        return f;
    }

    public Filter keep(UUID table) {
        Filter e = exclusion(table);
        // A table without exclusions keeps every row.
        return e == null ? Filter.all() : Filter.not(e);
    }

    private boolean address(UUID table) {
        return plan.table(table).identity().kind() == RowIdentity.ROW_ADDRESS;
    }

    private Filter sample(Rate rate, List<String> columns) {
        // The plan's single sample seed is shared by every query, so the same rate and columns
        // select the same rows each time.
        return rate == null ? Filter.all() : new Filter.Sample(columns, rate.keep(), rate.per(), plan.sampleSeed());
    }

    /** The root query: root condition, exclusions and sample; ordered only when limited. */
    public Query root(UUID table) {
        TablePlan t = plan.table(table);
        RootPlan r = t.root();
        Filter where = Filter.and(
                r.condition() == null ? Filter.all() : condition(table, r.condition()),
                keep(table), sample(r.sample(), r.sampleColumns()));
        // The root order is sent only when a limit is set; unlimited root queries are unordered.
        return new Query(shape(table), t.selectColumns(), where, null,
                r.limit() == null ? List.of() : r.order(), r.limit(), address(table));
    }

    /** The rows of {@code link.parent()} matching the given tuples, exclusions negated. */
    public Query parents(LinkPlan link, List<Object[]> tuples) {
        TablePlan p = plan.table(link.parent());
        Filter where = Filter.and(
                matchingValues(link, link.parent(), link.parentColumns(), tuples),
                keep(link.parent()));
        // The parent link columns are added to the selected columns so each returned row carries
        // its matching key, without duplicating columns already selected.
        return new Query(shape(link.parent()), withColumns(p.selectColumns(), link.parentColumns()),
                where, null, List.of(), null, address(link.parent()));
    }

    /** The child rows of {@code link} under the requested parent tuples, exclusions negated. */
    public Query children(LinkPlan link, List<Object[]> tuples) {
        TablePlan c = plan.table(link.child());
        Filter where = Filter.and(
                matchingValues(link, link.child(), link.childColumns(), tuples),
                keep(link.child()),
                link.childFilter() == null ? Filter.all() : condition(link.child(), link.childFilter()),
                sample(link.childSample(), link.sampleColumns()));
        // The limit counts rows per parent, grouped by the child link columns and ranked by
        // childOrder.
        PerParentLimit perParent = link.childLimit() == null ? null
                : new PerParentLimit(link.childColumns(),
                        link.childOrder(), link.childLimit().longValue());
        return new Query(shape(link.child()), c.selectColumns(), where, perParent,
                List.of(), null, address(link.child()));
    }

    /** The table's excluded rows on {@code columns}. */
    public Query excluded(UUID table, List<String> columns) {
        Filter e = exclusion(table);
        // Asking for excluded rows of a table without exclusions is an error, not an empty query.
        if (e == null) throw new IllegalArgumentException("No exclusions for table " + plan.table(table).name());
        return new Query(shape(table), columns, e, null, List.of(), null, address(table));
    }

    /** The rows of {@code link.child()} referring to the given parent tuples through {@code link}. */
    public Query referring(LinkPlan link, List<Object[]> tuples, List<String> columns) {
        // No keep filter is applied, so excluded child rows are returned too.
        return new Query(shape(link.child()), columns,
                matchingValues(link, link.child(), link.childColumns(), tuples),
                null, List.of(), null, address(link.child()));
    }

    /**
     * The tuples fitted to the table's own column types, carrying the referenced
     * side's native types as well.
     */
    private Filter.ValueIn matchingValues(LinkPlan link, UUID table, List<String> columns,
            List<Object[]> tuples) {
        // The parent side's native types are passed along on both sides of the link.
        List<String> parentTypes = shape(link.parent()).columns(link.parentColumns()).stream()
                .map(c -> c.nativeType()).toList();
        return new Filter.ValueIn(columns, fit(table, columns, tuples), parentTypes);
    }

    /** Every row not excluded of {@code table}. */
    public Query all(UUID table, List<String> columns, boolean withAddress) {
        return all(table, columns, withAddress, null);
    }

    /** The rows not excluded of {@code table}, restricted to {@code range} when given. */
    public Query all(UUID table, List<String> columns, boolean withAddress,
            Filter.KeyRange range) {
        return new Query(shape(table), columns,
                range == null ? keep(table)
                        : Filter.and(keep(table), range),
                null, List.of(), null, withAddress);
    }

    /**
     * The rows whose key column matches {@code keys[from..to)}, bound as decimals
     * when the key column is decimal.
     */
    public Query byKeys(UUID table, List<String> columns, String keyColumn,
            long[] keys, int from, int to) {
        // A decimal key column is bound as BigDecimal values; any other key type is bound as Long.
        boolean decimal = shape(table).column(keyColumn).type()
                == ValueType.DECIMAL;
        // The range is half-open, so keys[to] is not included; to below from makes the negative
        // capacity throw.
        List<Object[]> tuples = new ArrayList<>(to - from);
        for (int i = from; i < to; i++) {
            tuples.add(new Object[] { decimal ? BigDecimal.valueOf(keys[i]) : Long.valueOf(keys[i]) });
        }
        return new Query(shape(table), columns,
                new Filter.ValueIn(List.of(keyColumn), tuples), null, List.of(), null, false);
    }

    /**
     * Fits every tuple to its columns' types, dropping tuples that cannot be fitted.
     * The original list is returned when no tuple changed.
     */
    private List<Object[]> fit(UUID table, List<String> columns, List<Object[]> tuples) {
        List<Object[]> out = null;
        for (int r = 0; r < tuples.size(); r++) {
            Object[] t = tuples.get(r);
            Object[] fitted = fit(table, columns, t);
            // The output list is created only at the first tuple that changes or is dropped, and
            // the tuples before it are copied in. For [a, b, c] with b converted, out becomes [a]
            // at r = 1, then [a, b', c].
            if (out == null && fitted != t) {
                out = new ArrayList<>(tuples.size());
                out.addAll(tuples.subList(0, r));
            }
            // A tuple that cannot be fitted (null) is left out of the output.
            if (out != null && fitted != null) out.add(fitted);
        }
        return out == null ? tuples : out;
    }

    /**
     * A tuple with every component at its column's type, the original when nothing
     * needed converting, or {@code null} when a component cannot be fitted.
     */
    public Object[] fit(UUID table, List<String> columns, Object[] tuple) {
        TableShape s = shape(table);
        Object[] converted = null;
        for (int i = 0; i < columns.size(); i++) {
            ValueType type = s.column(columns.get(i)).type();
            // A value the type already accepts is kept as it is; fit is tried only on the others.
            if (type.accepts(tuple[i])) continue;
            Object v = type.fit(tuple[i]);
            if (v == null) return null;
            // The tuple is cloned lazily so an unchanged tuple comes back as the same instance;
            // the list version of fit relies on that identity check.
            if (converted == null) converted = tuple.clone();
            converted[i] = v;
        }
        return converted == null ? tuple : converted;
    }

    static List<String> withColumns(List<String> first, List<String> more) {
        // Keeps the order of first and appends only new names from more. For example, [id, name]
        // plus [name, org] gives [id, name, org].
        LinkedHashSet<String> all = new LinkedHashSet<>(first);
        all.addAll(more);
        return List.copyOf(all);
    }
}
