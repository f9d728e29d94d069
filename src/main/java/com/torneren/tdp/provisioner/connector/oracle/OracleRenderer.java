/*
 * Builds the Oracle SQL text for selects, row counts, column minimums and maximums, and filter
 * checks, together with the values bound to its placeholders. Each static entry point makes a
 * fresh renderer whose bind list grows in step with the text. Every helper that writes a '?' adds
 * its value at the same moment, so the pieces must be rendered in the order they appear in the
 * final SQL. statement() freezes the list, and Statement.prepare binds each entry by kind from
 * position 1. With a non-null SCN, every table reference reads as of that SCN, which is itself one
 * bound number.
 */
package com.torneren.tdp.provisioner.connector.oracle;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.query.Order;
import com.torneren.tdp.provisioner.spi.query.PerParentLimit;
import com.torneren.tdp.provisioner.spi.query.Query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import oracle.jdbc.OracleConnection;

/** Renders the Oracle SQL the connector runs against the source, together with its bound values. */
final class OracleRenderer {

    /**
     * Chunk size for spelled-out IN lists; Oracle rejects a list with more than 1000 expressions,
     * so larger key sets are split and joined with or.
     */
    static final int IN_LIST = 1000;
    /**
     * Maximum number of entries put in one collection bind; larger sets become several binds
     * joined with or.
     */
    static final int COLLECTION = 32767;
    /**
     * Upper limit on placeholders per statement, checked by statement() before any SQL is run.
     */
    static final int MAX_BINDS = 65_535;
    /**
     * Largest bucket passed to ora_hash, 2^32 - 1, so column hashes fall in [0, 4294967295] and
     * sums are reduced mod 2^32.
     */
    static final long HASH_MAX = 0xFFFFFFFFL;

    /**
     * A value waiting to be bound, kept in the same order as the placeholders it fills.
     */
    sealed interface Bind permits Number, Value, Collection {}

    record Number(BigDecimal value) implements Bind {}

    record Value(ColumnShape column, Object value) implements Bind {}

    /**
     * An Oracle collection of the named SQL type, bound as one array and read back with table(?).
     */
    record Collection(String type, Object[] values) implements Bind {}

    record Statement(String sql, List<Bind> binds) {
        /**
         * Binds are applied by position starting at 1, in list order. If binding fails, the
         * statement is closed before rethrowing, so the caller owns and must close the statement
         * only when it is returned.
         */
        PreparedStatement prepare(Connection c) throws SQLException {
            PreparedStatement ps =
                    c.prepareStatement(
                            sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            try {
                int i = 1;
                for (Bind b : binds) {
                    switch (b) {
                        case Number n -> ps.setBigDecimal(i++, n.value());
                        case Value v -> OracleValues.bind(ps, i++, v.column(), v.value());
                        // Collections need the driver's own array factory, so the connection is
                        // unwrapped to OracleConnection for each collection bind.
                        case Collection a ->
                                ps.setArray(
                                        i++, c.unwrap(OracleConnection.class)
                                                .createOracleArray(a.type(), a.values()));
                    }
                }
                return ps;
            } catch (SQLException | RuntimeException e) {
                ps.close();
                throw e;
            }
        }
    }

    private final BigInteger scn;
    private final List<Bind> binds = new ArrayList<>();
    private int aliases;

    private OracleRenderer(BigInteger scn) {
        this.scn = scn;
    }

    static String quote(String name) {
        // Quoting is delegated to the engine model registered as "oracle".
        return EngineModels.of("oracle").names().quote(name);
    }

    static String table(QualifiedName n) {
        return quote(n.schema()) + "." + quote(n.name());
    }

    static Statement select(Query q, BigInteger scn) {
        OracleRenderer r = new OracleRenderer(scn);
        return r.statement(r.renderSelect(q));
    }

    static Statement count(TableShape table, Filter where, BigInteger scn) {
        OracleRenderer r = new OracleRenderer(scn);
        // The alias is taken before rendering, so the table is t0 and any nested exists subqueries
        // get t1, t2 and so on.
        String alias = r.alias();
        String from = r.from(table, alias);
        return r.statement("select count(*) from " + from + r.where(where, table, alias));
    }

    /**
     * Renders min or max of one column over the whole table; no filter is applied, and the only
     * bind is the SCN when one is given.
     */
    static Statement extreme(TableShape table, String column, boolean highest, BigInteger scn) {
        OracleRenderer r = new OracleRenderer(scn);
        String alias = r.alias();
        // Resolves the column against the table shape before the SQL is assembled.
        String col = col(table, alias, column);
        return r.statement(
                "select "
                        + (highest ? "max" : "min")
                        + "("
                        + col
                        + ") from "
                        + r.from(table, alias));
    }

    /** Renders the filter into a statement that never returns a row, so running it only checks that the filter is valid SQL. */
    static Statement check(TableShape table, Filter where, BigInteger scn) {
        OracleRenderer r = new OracleRenderer(scn);
        String alias = r.alias();
        String from = r.from(table, alias);
        String filter = r.condition(where, table, alias);
        // The filter stays in parentheses so that an or inside it cannot swallow the trailing "and
        // 1 = 0".
        return r.statement("select 1 from " + from + " where (" + filter + ") and 1 = 0");
    }

    private Statement statement(String sql) {
        // Counts every bind, including the SCN once per table reference and each entry of
        // spelled-out IN lists.
        if (binds.size() > MAX_BINDS)
            throw new ConnectorException(
                    ErrorCode.UNSUPPORTED,
                    "The query needs " + binds.size() + " bound values; Oracle allows " + MAX_BINDS);
        // The copy keeps the returned statement independent of any later additions to this
        // renderer's list.
        return new Statement(sql, List.copyOf(binds));
    }

    private String alias() {
        // Aliases are t0, t1, and so on; the counter is per renderer, so nested exists subqueries
        // never reuse an outer alias.
        return "t" + aliases++;
    }

    private String from(TableShape t, String alias) {
        if (scn == null) return table(t.name()) + " " + alias;
        // The SCN bind is added here, at the point where its placeholder is written, so callers
        // must render from() before any later placeholder.
        binds.add(new Number(new BigDecimal(scn)));
        return table(t.name()) + " as of scn ? " + alias;
    }

    private static String address(String alias) {
        // The rowid is projected as text so it can be carried outside the database and matched
        // again by rowAddressIn.
        return "rowidtochar(" + alias + ".rowid)";
    }

    private String renderSelect(Query q) {
        TableShape t = q.table();
        String alias = alias();

        if (q.perParent() != null) {
            PerParentLimit p = q.perParent();
            // The inner projection holds the requested columns plus any ordering columns, in
            // first-seen order without duplicates. This lets the outer query order by columns it
            // does not return.
            LinkedHashSet<String> inner = new LinkedHashSet<>(q.columns());
            for (Order o : q.orderBy()) inner.add(o.column());
            String innerCols =
                    inner.stream()
                            .map(c -> col(t, alias, c) + " as " + quote(c))
                            .collect(Collectors.joining(", "));
            // from() runs before where() so the SCN bind precedes the filter's binds, matching
            // their placeholder order.
            String from = from(t, alias);
            String sql =
                    "select "
                            + innerCols
                            + withAddress(
                                    innerCols, q, address(alias) + " as tdp_addr")
                            + ", row_number() over (partition by "
                            + p.partition().stream()
                                    .map(c -> col(t, alias, c))
                                    .collect(Collectors.joining(", "))
                            + " order by "
                            + order(t, alias, p.order())
                            + ") as tdp_rn from "
                            + from
                            + where(q.where(), t, alias);
            // This bind fills "x.tdp_rn <= ?", which is written after every placeholder of the
            // inner query. For example, a limit of 3 keeps row numbers 1 to 3 in each partition.
            binds.add(new Number(BigDecimal.valueOf(p.limit())));
            String cols =
                    q.columns().stream()
                            .map(c -> value(t, "x", c))
                            .collect(Collectors.joining(", "));
            // XMLTYPE serialisation is applied only in the outer projection; the inner query
            // passes the raw column through.
            return "select "
                    + cols
                    + withAddress(cols, q, "x.tdp_addr")
                    + " from ("
                    + sql
                    + ") x where x.tdp_rn <= ?"
                    + (q.orderBy().isEmpty() ? "" : " order by " + order(t, "x", q.orderBy()))
                    + limit(q);
        }

        String cols = q.columns().stream()
                .map(c -> value(t, alias, c))
                .collect(Collectors.joining(", "));
        // Computed before where() for the same bind-order reason as in the per-parent branch.
        String from = from(t, alias);
        return "select "
                + cols
                + withAddress(cols, q, address(alias))
                + " from "
                + from
                + where(q.where(), t, alias)
                + (q.orderBy().isEmpty() ? "" : " order by " + order(t, alias, q.orderBy()))
                + limit(q);
    }

    /** Appends the row address column when the query asks for it. */
    private static String withAddress(String columns, Query query, String address) {
        // With no requested columns the address becomes the only projected expression, so no
        // leading comma is written.
        return query.withRowAddress() ? (columns.isEmpty() ? "" : ", ") + address : "";
    }

    private String limit(Query q) {
        if (q.limit() == null) return "";
        // The limit is appended last in both select shapes, so its bind is always the final one.
        binds.add(new Number(BigDecimal.valueOf(q.limit().longValue())));
        return " fetch first ? rows only";
    }

    private String where(Filter f, TableShape t, String alias) {
        // Filter.All writes no where clause at all; inside other filters, condition() renders it
        // as "1 = 1".
        if (f instanceof Filter.All) return "";
        return " where " + condition(f, t, alias);
    }

    /** XMLTYPE columns are serialised to a CLOB in the projection. */
    private static String value(TableShape t, String alias, String column) {
        String c = col(t, alias, column);
        return OracleTypes.xml(t.column(column).nativeType())
                ? "xmlserialize(content " + c + " as clob no indent)"
                : c;
    }

    /** Converts text holding a plain integer of up to 18 digits to a number; any other text gives null. */
    static String toInteger(String text) {
        // The pattern allows an optional sign and 1 to 18 digits after trimming, so to_number
        // always gets a value within long range. For example, " -42 " gives -42, while "4.2" or a
        // 19-digit string gives null and so never compares equal.
        return "case when regexp_like(trim(" + text + "), '^[+-]?[0-9]{1,18}$') then to_number(trim("
                + text + ")) end";
    }

    private static String col(TableShape t, String alias, String column) {
        // The shape returned by this lookup is unused; only the quoted alias.column text is
        // returned.
        t.column(column);
        return alias + "." + quote(column);
    }

    private static String order(TableShape t, String alias, List<Order> order) {
        // Null placement is written out on every key rather than left to the session's default
        // ordering.
        return order.stream()
                .map(
                        o ->
                                col(t, alias, o.column())
                                        + (o.descending()
                                                ? " desc nulls first"
                                                : " asc nulls last"))
                .collect(Collectors.joining(", "));
    }

    private String condition(Filter f, TableShape t, String alias) {
        return switch (f) {
            case Filter.All a -> "1 = 1";
            // Raw SQL is wrapped in parentheses so its own and/or keeps its meaning when combined
            // with other parts.
            case Filter.SqlCondition c -> "(" + c.sql() + ")";
            case Filter.ValueIn in -> valueIn(in, t, alias);
            case Filter.Exists e -> {
                // The subquery gets a fresh alias and its own from(), so its SCN bind precedes its
                // pair and filter placeholders.
                String inner = alias();
                String from = from(e.table(), inner);
                List<String> parts = new ArrayList<>();
                for (Filter.ColumnPair p : e.pairs()) {
                    // Columns of equal value type compare directly. Text against a whole-number
                    // column goes through toInteger on the text side. Any other mix compares
                    // to_char of both sides.
                    parts.add(
                            e.table().column(p.inner()).type() == t.column(p.outer()).type()
                                    ? col(e.table(), inner, p.inner())
                                            + " = "
                                            + col(t, alias, p.outer())
                                    : e.table().column(p.inner()).type() == ValueType.TEXT
                                                    && t.column(p.outer()).wholeNumber()
                                            ? toInteger(col(e.table(), inner, p.inner()))
                                                    + " = "
                                                    + col(t, alias, p.outer())
                                            : t.column(p.outer()).type() == ValueType.TEXT
                                                            && e.table().column(p.inner())
                                                                    .wholeNumber()
                                                    ? col(e.table(), inner, p.inner())
                                                            + " = "
                                                            + toInteger(col(t, alias, p.outer()))
                                                    : "to_char("
                                                            + col(e.table(), inner, p.inner())
                                                            + ") = to_char("
                                                            + col(t, alias, p.outer())
                                                            + ")");
                }
                // The inner filter is rendered against the inner table and alias, not the outer
                // ones.
                if (!(e.where() instanceof Filter.All))
                    parts.add("(" + condition(e.where(), e.table(), inner) + ")");
                yield "exists (select 1 from "
                        + from
                        + " where "
                        + String.join(" and ", parts)
                        + ")";
            }
            case Filter.Not n -> "not (" + condition(n.filter(), t, alias) + ")";
            case Filter.And a ->
                    a.parts().stream()
                            .map(part -> "(" + condition(part, t, alias) + ")")
                            .collect(Collectors.joining(" and "));
            case Filter.Or o ->
                    o.parts().stream()
                            .map(part -> "(" + condition(part, t, alias) + ")")
                            .collect(Collectors.joining(" or "));
            case Filter.NotNull nn ->
                    nn.columns().isEmpty()
                            ? "1 = 1"
                            : nn.columns().stream()
                                    .map(column -> col(t, alias, column) + " is not null")
                                    .collect(Collectors.joining(" and "));
            case Filter.Sample sampled -> sample(sampled, t, alias);
            case Filter.KeyRange r -> keyRange(r, t, alias);
            case Filter.RowAddressIn ra -> rowAddressIn(ra, alias);
        };
    }

    /** Bounds the column to the half-open range [from, to); with neither bound, any non-null value matches. */
    private String keyRange(Filter.KeyRange r, TableShape t, String alias) {
        String c = col(t, alias, r.column());
        List<String> parts = new ArrayList<>();
        if (r.from() != null) {
            // Bounds are bound as longs. For example, from 100 and to 200 renders "col >= ? and
            // col < ?" with binds 100 and 200, matching 100 through 199.
            binds.add(new Number(BigDecimal.valueOf(r.from().longValue())));
            parts.add(c + " >= ?");
        }
        if (r.to() != null) {
            binds.add(new Number(BigDecimal.valueOf(r.to().longValue())));
            parts.add(c + " < ?");
        }
        return parts.isEmpty() ? c + " is not null" : String.join(" and ", parts);
    }

    /** Matches rowids, bound as VARCHAR2 collections of at most COLLECTION entries each. */
    private String rowAddressIn(Filter.RowAddressIn ra, String alias) {
        // An empty address list matches no row rather than producing an empty IN.
        if (ra.addresses().isEmpty()) return "1 = 0";
        List<String> parts = new ArrayList<>();
        // For example, 70000 addresses give collection binds of 32767, 32767 and 4466, joined with
        // or.
        for (int from = 0; from < ra.addresses().size(); from += COLLECTION) {
            List<String> chunk =
                    ra.addresses()
                            .subList(from, Math.min(ra.addresses().size(), from + COLLECTION));
            binds.add(new Collection("SYS.ODCIVARCHAR2LIST", chunk.toArray()));
            parts.add(
                    alias
                            + ".rowid in (select chartorowid(column_value) from table(?))");
        }
        return parts.size() == 1
                ? parts.getFirst()
                : "(" + String.join(" or ", parts) + ")";
    }

    private String valueIn(Filter.ValueIn in, TableShape t, String alias) {
        // An empty key set matches nothing.
        if (in.tuples().isEmpty()) return "1 = 0";
        List<ColumnShape> columns = t.columns(in.columns());
        for (int i = 0; i < columns.size(); i++) {
            ColumnShape c = columns.get(i);
            // JSON columns are rejected before any SQL is produced.
            if (c.type() == ValueType.JSON)
                throw new ConnectorException(
                        ErrorCode.UNSUPPORTED, "Oracle cannot compare JSON column " + c.name());
            // When textAsNumber holds for a column, each of its keys must be a Long or null;
            // otherwise the column type's accepts() decides. A key of the wrong class fails the
            // whole filter.
            boolean asNumber = ValueType.textAsNumber(c.type(), in.tuples(), i);
            for (Object[] tuple : in.tuples()) {
                if (asNumber
                        ? tuple[i] != null && !(tuple[i] instanceof Long)
                        : !c.type().accepts(tuple[i]))
                    throw new ConnectorException(
                            ErrorCode.INVALID_VALUE,
                            "A key of " + c.name() + " has the wrong class");
            }
        }
        /* Text columns whose keys are whole numbers compare as integers through toInteger. */
        boolean anyNumber = false;
        List<ColumnShape> keys = new ArrayList<>();
        List<String> lefts = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            ColumnShape c = columns.get(i);
            boolean asNumber = ValueType.textAsNumber(c.type(), in.tuples(), i);
            anyNumber |= asNumber;
            keys.add(
                    asNumber
                            ? ColumnShape.of(c.name(), ValueType.INTEGER, "NUMBER", true)
                            : c);
            lefts.add(
                    asNumber
                            ? toInteger(col(t, alias, c.name()))
                            : col(t, alias, c.name()));
        }
        // Once any column is compared numerically, the whole key uses spelled-out IN lists,
        // whatever its size.
        if (anyNumber) return inLists(keys, lefts, in.tuples());
        /* A single-column key uses plain IN lists for small numeric or text sets, and one collection bind per slice otherwise where the type has a collection. */
        if (columns.size() == 1) {
            ColumnShape column = columns.getFirst();
            // For example, 500 text keys render one IN list of 500 placeholders, while 5000 text
            // keys take the collection path.
            if (in.tuples().size() <= IN_LIST
                    && (column.type() == ValueType.INTEGER
                            || column.type() == ValueType.DECIMAL
                            || column.type() == ValueType.TEXT))
                return inLists(columns, in.tuples(), t, alias);
            Element element = element(column);
            if (element != null) return collectionIn(columns.getFirst(), element, in.tuples(), t, alias);
        }
        // Multi-column keys, and single-column types without a collection, fall back to IN lists
        // chunked by IN_LIST.
        return inLists(columns, in.tuples(), t, alias);
    }

    private record Element(String type, String value) {}

    /** The collection type and element expression used to bind a single-column key, or null where the column type has none. */
    private static Element element(ColumnShape c) {
        return switch (c.type()) {
            case INTEGER, DECIMAL ->
                    new Element("SYS.ODCINUMBERLIST", "column_value");
            case TEXT ->
                    new Element(
                            "SYS.ODCIVARCHAR2LIST",
                            fixed(c)
                                    ? "cast(column_value as " + c.nativeType() + ")"
                                    : "column_value");
            case BINARY -> new Element("SYS.ODCIRAWLIST", "column_value");
            // The format masks here must agree with the OracleValues text formatters that
            // element(Object) uses to turn temporal keys into text.
            case TIMESTAMP ->
                    new Element(
                            "SYS.ODCIVARCHAR2LIST",
                            "to_timestamp(column_value, 'YYYY-MM-DD\"T\"HH24:MI:SS.FF9')");
            case TIMESTAMP_TZ ->
                    new Element(
                            "SYS.ODCIVARCHAR2LIST",
                            "to_timestamp_tz(column_value,"
                                    + " 'YYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM')");
            case DATE ->
                    new Element(
                            "SYS.ODCIVARCHAR2LIST", "to_date(column_value, 'YYYY-MM-DD')");
            default -> null;
        };
    }

    private String collectionIn(
            ColumnShape c, Element element, List<Object[]> tuples, TableShape t, String alias) {
        List<String> parts = new ArrayList<>();
        // For example, 40000 keys give two binds of 32767 and 7233 entries, joined with or.
        for (int from = 0; from < tuples.size(); from += COLLECTION) {
            List<Object[]> chunk =
                    tuples.subList(from, Math.min(tuples.size(), from + COLLECTION));
            Object[] values = new Object[chunk.size()];
            // Only the first tuple slot is read, since this path serves single-column keys.
            for (int i = 0; i < values.length; i++) values[i] = element(chunk.get(i)[0]);
            binds.add(new Collection(element.type(), values));
            parts.add(
                    col(t, alias, c.name())
                            + " in (select "
                            + element.value()
                            + " from table(?))");
        }
        return parts.size() == 1
                ? parts.getFirst()
                : "(" + String.join(" or ", parts) + ")";
    }

    /** Temporal keys become the text that the element expression converts back; other values bind as they are. */
    private static Object element(Object v) {
        return switch (v) {
            case LocalDateTime d -> OracleValues.TIMESTAMP_TEXT.format(d);
            case OffsetDateTime d -> OracleValues.TIMESTAMP_TZ_TEXT.format(d);
            case LocalDate d -> OracleValues.DATE_TEXT.format(d);
            default -> v;
        };
    }

    private static boolean fixed(ColumnShape c) {
        // Only native types starting with CHAR( or NCHAR( count as fixed-length.
        return c.nativeType().startsWith("CHAR(") || c.nativeType().startsWith("NCHAR(");
    }

    private static String placeholder(ColumnShape c) {
        // Fixed-length text placeholders carry the same cast as the collection element expression.
        return c.type() == ValueType.TEXT && fixed(c)
                ? "cast(? as " + c.nativeType() + ")"
                : "?";
    }

    private String inLists(List<ColumnShape> columns, List<Object[]> tuples, TableShape t, String alias) {
        return inLists(columns, columns.stream().map(c -> col(t, alias, c.name())).toList(), tuples);
    }

    /* Spells each tuple out as placeholders, at most IN_LIST tuples per IN list, joined with or. */
    private String inLists(List<ColumnShape> columns, List<String> lefts, List<Object[]> tuples) {
        // Multi-column keys use Oracle's tuple form, such as (a, b) in ((?, ?), (?, ?)).
        String left = columns.size() == 1 ? lefts.getFirst() : "(" + String.join(", ", lefts) + ")";
        String one =
                columns.size() == 1
                        ? placeholder(columns.getFirst())
                        : "("
                                + columns.stream()
                                        .map(OracleRenderer::placeholder)
                                        .collect(Collectors.joining(", "))
                                + ")";
        List<String> parts = new ArrayList<>();
        for (int from = 0; from < tuples.size(); from += IN_LIST) {
            List<Object[]> chunk = tuples.subList(from, Math.min(tuples.size(), from + IN_LIST));
            // Binds are added tuple by tuple and column by column, matching the placeholder order.
            // For example, 2 columns and 2500 tuples give three lists of 1000, 1000 and 500
            // tuples, 5000 binds in all.
            for (Object[] tuple : chunk)
                for (int i = 0; i < columns.size(); i++)
                    binds.add(new Value(columns.get(i), tuple[i]));
            parts.add(left + " in (" + String.join(", ", Collections.nCopies(chunk.size(), one)) + ")");
        }
        return parts.size() == 1 ? parts.getFirst() : "(" + String.join(" or ", parts) + ")";
    }

    private String sample(Filter.Sample s, TableShape t, String alias) {
        List<ColumnShape> columns = t.columns(s.columns());
        // floorMod maps any seed into [0, 2^32 - 1]; for example, a seed of -1 becomes 4294967295.
        BigDecimal seed = BigDecimal.valueOf(Math.floorMod(s.seed(), HASH_MAX + 1));
        String hash = null;
        for (ColumnShape c : columns) {
            // The seed is bound once per hashed column, matching the '?' inside each ora_hash.
            binds.add(new Number(seed));
            // A null column hashes as 0, so rows with null sample columns are still kept or
            // dropped deterministically.
            String one = "nvl(ora_hash(" + col(t, alias, c.name()) + ", " + HASH_MAX + ", ?), 0)";
            // Column hashes combine as h * 31 + next, reduced mod 2^32 after each step, so the
            // same seed and values always give the same combined hash.
            hash = hash == null ? one : "mod(" + hash + " * 31 + " + one + ", " + (HASH_MAX + 1) + ")";
        }
        binds.add(new Number(BigDecimal.valueOf(s.modulus())));
        binds.add(new Number(BigDecimal.valueOf(s.keep())));
        // Keeps rows whose combined hash mod the modulus is below keep. For example, modulus 100
        // and keep 10 keep remainders 0 through 9.
        return "mod(" + hash + ", ?) < ?";
    }

}
