/*
 * Builds MySQL-dialect SQL text for InnoDB tables, with every filter operand and limit written as
 * a '?' placeholder recorded as a Bind. The select, count and check entry points each create a
 * fresh renderer, and recursive filter rendering shares that renderer's bind list and alias
 * counter. Binds must be appended in the same order their placeholders appear in the text, because
 * Statement.prepare assigns JDBC positions by walking the list. The extreme, insert and update
 * entry points need no instance: extreme carries no binds, and insert and update return bare SQL
 * for the caller to bind. SET columns travel as unsigned bit masks, and TIMESTAMP_TZ columns
 * travel as unix_timestamp values.
 */
package com.torneren.tdp.provisioner.connector.innodb;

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

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/** Renders the InnoDB select, count, check, insert and update SQL. */
public final class InnoDbRenderer {

  /** The bound of a sample modulus: every crc32 result is below it. */
  static final long HASH_RANGE = 1L << 32;

  /** A positional binding of the rendered SQL. */
  public sealed interface Bind permits Scalar, Value {}

  /** A scalar bind such as a limit, a modulus, or a seed. */
  public record Scalar(long value) implements Bind {}

  /** A bind of a key tuple value of a column. */
  public record Value(ColumnShape column, Object value) implements Bind {}

  /** A parameterized statement and its binds. */
  public record Statement(String sql, List<Bind> binds) {

    /** Prepares the statement on the connection as forward-only and read-only. */
    public PreparedStatement prepare(Connection connection) throws SQLException {
      // Prepares the statement as forward-only and read-only, then binds each entry in list order.
      // Scalars go through setLong, and key values go through InnoDbValues.bindKey.
      PreparedStatement statement =
          connection.prepareStatement(
              sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
      // If any bind fails, the statement is closed before the exception is rethrown, so the caller
      // never receives a half-bound statement.
      try {
        // JDBC positions start at 1 and advance once per bind. A bind appended out of text order
        // would therefore shift every later value onto the wrong placeholder.
        int position = 1;
        for (Bind bind : binds) {
          switch (bind) {
            case Scalar s -> statement.setLong(position++, s.value());
            case Value v -> InnoDbValues.bindKey(statement, position++, v.column(), v.value());
          }
        }
        return statement;
      } catch (SQLException | RuntimeException e) {
        statement.close();
        throw e;
      }
    }
  }

  /**
   * Filled while the SQL text is generated. The whole rendering must happen before this list is
   * handed to a Statement.
   */
  private final List<Bind> binds = new ArrayList<>();
  /**
   * The first call yields t0 and each later call yields t1, t2 and so on. Each exists subquery
   * draws a fresh alias, so its columns never collide with the outer table's alias.
   */
  private int aliases;
  /**
   * Only affects key(), where it makes JSON key columns compare as character text.
   */
  private final boolean jsonAsText;

  private InnoDbRenderer(boolean jsonAsText) {
    this.jsonAsText = jsonAsText;
  }

  /** Quotes an identifier in the MySQL style. */
  public static String quote(String name) {
    // Delegates identifier quoting to the mysql engine model's naming rules.
    return EngineModels.of("mysql").names().quote(name);
  }

  /** The two-part name of a table. */
  public static String table(QualifiedName n) {
    return quote(n.schema()) + "." + quote(n.name());
  }

  /** Renders a generic query. */
  public static Statement select(boolean jsonAsText, Query q) {
    // Row-address queries are rejected before any text or binds are produced.
    if (q.withRowAddress()) {
      throw new ConnectorException(ErrorCode.UNSUPPORTED, "InnoDB tables have no row addresses");
    }
    var r = new InnoDbRenderer(jsonAsText);
    return new Statement(r.renderSelect(q), r.binds);
  }

  /** Renders the exact source count of a filtered table. */
  public static Statement count(boolean jsonAsText, TableShape table, Filter where) {
    var r = new InnoDbRenderer(jsonAsText);
    String alias = r.alias();
    // The table alias is always t0 here because alias() is called first. An exists filter
    // therefore gets t1.
    String sql = "select count(*) from " + table(table.name()) + " " + alias + r.where(where, table, alias);
    return new Statement(sql, r.binds);
  }

  /** Renders the smallest or largest value of one column. */
  public static Statement extreme(TableShape table, String column, boolean highest) {
    // Uses a fixed alias t0 because no renderer instance exists for this statement.
    ColumnShape c = table.column(column);
    String name = col(table, "t0", column);
    // A SET value is wrapped as a scalar subquery ordered by its numeric mask, returning the
    // "mask:labels" form. The wrapping yields one row holding null when no non-null value exists,
    // which is how min/max behave on an empty column.
    if (c.type() == ValueType.SET) {
      return new Statement(
          "select (select "
              + value(table, "t0", column)
              + " from "
              + table(table.name())
              + " t0 where "
              + name
              + " is not null order by "
              + comparable(c, name)
              + (highest ? " desc" : "")
              + " limit 1)",
          List.of());
    }
    // For example, highest=true gives "max(t0.<quoted column>)".
    String value = (highest ? "max" : "min") + "(" + name + ")";
    // TIMESTAMP_TZ extremes are converted to epoch seconds, matching how value() reads that type.
    return new Statement(
        "select " + (c.type() == ValueType.TIMESTAMP_TZ ? "unix_timestamp(" + value + ")" : value)
            + " from " + table(table.name()) + " t0",
        List.of());
  }

  /** Renders a statement that checks the filter and returns no rows. */
  public static Statement check(boolean jsonAsText, TableShape table, Filter where) {
    var r = new InnoDbRenderer(jsonAsText);
    String alias = r.alias();
    // The filter is rendered in full, so its binds are collected. The appended "and 1 = 0" then
    // guarantees an empty result while the server still parses and evaluates the condition's SQL.
    String filter = r.condition(where, table, alias);
    return new Statement(
        "select 1 from " + table(table.name()) + " " + alias + " where (" + filter + ") and 1 = 0",
        r.binds);
  }

  /**
   * Renders a multi-row insert. The values are bound parameters, and the column and table
   * identifiers are quoted.
   */
  public static String insert(QualifiedName table, List<ColumnShape> columns, int rows) {
    // One parenthesized placeholder tuple is repeated per row. For example, two columns and rows=3
    // give "(?, ?), (?, ?), (?, ?)", so the caller binds values row by row.
    String one = parameters(columns);
    return "insert into "
        + table(table)
        + " ("
        + columns.stream().map(c -> quote(c.name())).collect(java.util.stream.Collectors.joining(", "))
        + ") values "
        + String.join(", ", java.util.Collections.nCopies(rows, one));
  }

  /**
   * Renders an update whose set list changes the given columns and keeps others by a no-op self
   * assignment. The where clause matches the key columns.
   */
  public static String update(
      QualifiedName table, List<ColumnShape> keyColumns, List<ColumnShape> setColumns, List<String> keep) {
    // Placeholder order is the set columns first, then the key columns in the where clause. The
    // keep assignments carry no placeholder.
    List<String> set = new ArrayList<>();
    for (ColumnShape c : setColumns) {
      set.add(quote(c.name()) + " = " + parameter(c));
    }
    for (String c : keep) {
      // Writing "c = c" lists the column without changing its stored value.
      set.add(quote(c) + " = " + quote(c));
    }
    return "update "
        + table(table)
        + " set "
        + String.join(", ", set)
        + " where "
        + keyColumns.stream()
            .map(c -> comparable(c, quote(c.name())) + " = " + parameter(c))
            .collect(java.util.stream.Collectors.joining(" and "));
  }

  private static String parameters(List<ColumnShape> columns) {
    return columns.stream()
        .map(InnoDbRenderer::parameter)
        .collect(java.util.stream.Collectors.joining(", ", "(", ")"));
  }

  private static String parameter(ColumnShape column) {
    // A SET parameter is cast to unsigned so that a decimal mask string, such as the one
    // InnoDbSets.parameter builds, is stored as a bit mask.
    return column.type() == ValueType.SET ? "cast(? as unsigned)" : "?";
  }

  private String alias() {
    return "t" + (aliases++);
  }

  private String renderSelect(Query q) {
    TableShape t = q.table();
    String alias = alias();
    // Per-parent limits number the rows inside each partition with row_number(). An outer query
    // over the derived table x then keeps ranks up to the bound limit.
    if (q.perParent() != null) {
      PerParentLimit p = q.perParent();
      // The LinkedHashSet keeps the requested column order and drops duplicates. It also adds the
      // order-by columns, so the outer "order by" can reference them through x.
      LinkedHashSet<String> needed = new LinkedHashSet<>(q.columns());
      for (Order o : q.orderBy()) {
        needed.add(o.column());
      }
      // The inner query selects raw columns. Conversions such as unix_timestamp and the SET text
      // form are applied only once, in the outer select on x.
      String inner =
          "select "
              + needed.stream().map(c -> col(t, alias, c)).collect(java.util.stream.Collectors.joining(", "))
              + ", row_number() over (partition by "
              + p.partition().stream()
                  .map(c -> col(t, alias, c))
                  .collect(java.util.stream.Collectors.joining(", "))
              + " order by "
              + order(t, alias, p.order())
              + ") as tdp_rn from "
              + table(t.name())
              + " "
              + alias
              + where(q.where(), t, alias);
      // Appended after the inner where binds and before the limit bind, which is the order of
      // their placeholders in the final text.
      binds.add(new Scalar(p.limit()));
      String cols =
          q.columns().stream().map(c -> value(t, "x", c)).collect(java.util.stream.Collectors.joining(", "));
      return "select "
          + cols
          + " from ("
          + inner
          + ") x where x.tdp_rn <= ?"
          + (q.orderBy().isEmpty() ? "" : " order by " + order(t, "x", q.orderBy()))
          + limit(q);
    }

    String cols = q.columns().stream().map(c -> value(t, alias, c)).collect(java.util.stream.Collectors.joining(", "));
    return "select "
        + cols
        + " from "
        + table(t.name())
        + " "
        + alias
        + where(q.where(), t, alias)
        + (q.orderBy().isEmpty() ? "" : " order by " + order(t, alias, q.orderBy()))
        + limit(q);
  }

  /**
   * A null limit renders nothing and adds no bind.
   */
  private String limit(Query q) {
    if (q.limit() == null) {
      return "";
    }
    binds.add(new Scalar(q.limit().longValue()));
    return " limit ?";
  }

  private String where(Filter f, TableShape t, String alias) {
    // An All filter produces no where clause at all, rather than a "where 1 = 1".
    if (f instanceof Filter.All) {
      return "";
    }
    return " where " + condition(f, t, alias);
  }

  /**
   * An integer read of a character value. After trimming, the text must be an optional sign and 1
   * to 18 digits, or the result is a SQL null and no error.
   */
  static String toInteger(String text) {
    // For example, " 42 " gives 42, while "4.2", "abc" or a 19-digit number give null. Eighteen
    // digits always fit in a signed 64-bit cast.
    return "case when trim("
        + text
        + ") regexp '^[+-]?[0-9]{1,18}$' then cast(trim("
        + text
        + ") as signed) end";
  }

  /** Renders an equality of two columns, coercing one side of a textual and an integral pair. */
  private static String pair(
      TableShape innerTable, String inner, String innerColumn, TableShape outerTable, String outer, String outerColumn) {
    String left = col(innerTable, inner, innerColumn);
    String right = col(outerTable, outer, outerColumn);
    ColumnShape a = innerTable.column(innerColumn);
    ColumnShape b = outerTable.column(outerColumn);
    // For example, an inner TEXT column against an outer whole-number column wraps the text side
    // in toInteger. Non-numeric text then makes the equality null, so the row does not match.
    if (a.type() == ValueType.TEXT && b.wholeNumber()) {
      return toInteger(left) + " = " + right;
    }
    if (b.type() == ValueType.TEXT && a.wholeNumber()) {
      return left + " = " + toInteger(right);
    }
    return left + " = " + right;
  }

  private static String col(TableShape t, String alias, String column) {
    // The lookup result is discarded; only the quoted alias.column text is returned.
    t.column(column);
    return alias + "." + quote(column);
  }

  private static String value(TableShape t, String alias, String column) {
    ColumnShape c = t.column(column);
    String name = alias + "." + quote(column);
    // TIMESTAMP_TZ becomes epoch seconds. A SET becomes "mask:labels"; for example, mask 5 with
    // members a and c gives "5:a,c", which InnoDbSets.read parses back. Because the case has no
    // else branch, a null SET stays null.
    return switch (c.type()) {
      case TIMESTAMP_TZ -> "unix_timestamp(" + name + ")";
      case SET ->
          "case when "
              + name
              + " is not null then concat("
              + comparable(c, name)
              + ", ':', convert("
              + name
              + " using utf8mb4)) end";
      default -> name;
    };
  }

  private static String comparable(ColumnShape column, String expression) {
    return column.type() == ValueType.SET ? "cast(" + expression + " as unsigned)" : expression;
  }

  private static String order(TableShape t, String alias, List<Order> order) {
    List<String> terms = new ArrayList<>();
    for (Order o : order) {
      String c = col(t, alias, o.column());
      // Nullable columns get an extra "(c is null)" term first. Ascending order then sorts nulls
      // last, since false sorts before true, and descending order sorts nulls first.
      if (t.column(o.column()).nullable()) {
        terms.add("(" + c + " is null)" + (o.descending() ? " desc" : ""));
      }
      terms.add(c + (o.descending() ? " desc" : ""));
    }
    return String.join(", ", terms);
  }

  private String condition(Filter f, TableShape t, String alias) {
    return switch (f) {
      case Filter.All all -> "1 = 1";
      // The raw SQL is parenthesized so that surrounding and/or/not operators cannot change its
      // grouping.
      case Filter.SqlCondition c -> "(" + c.sql() + ")";
      case Filter.ValueIn in -> valueIn(in, t, alias);
      // The subquery joins the inner table to the outer one through the column pairs. Its own
      // filter is rendered against the inner table and alias.
      case Filter.Exists e -> {
        String inner = alias();
        List<String> parts = new ArrayList<>();
        for (Filter.ColumnPair p : e.pairs()) {
          parts.add(pair(e.table(), inner, p.inner(), t, alias, p.outer()));
        }
        if (!(e.where() instanceof Filter.All)) {
          parts.add(condition(e.where(), e.table(), inner));
        }
        yield "exists (select 1 from "
            + table(e.table().name())
            + " "
            + inner
            + " where "
            + String.join(" and ", parts)
            + ")";
      }
      case Filter.Not n -> "not (" + condition(n.filter(), t, alias) + ")";
      case Filter.And and ->
          and.parts().stream()
              .map(f2 -> "(" + condition(f2, t, alias) + ")")
              .collect(java.util.stream.Collectors.joining(" and "));
      case Filter.Or or ->
          or.parts().stream()
              .map(f2 -> "(" + condition(f2, t, alias) + ")")
              .collect(java.util.stream.Collectors.joining(" or "));
      // An empty column list imposes no condition.
      case Filter.NotNull nn ->
          nn.columns().isEmpty()
              ? "1 = 1"
              : nn.columns().stream()
                  .map(c -> col(t, alias, c) + " is not null")
                  .collect(java.util.stream.Collectors.joining(" and "));
      case Filter.Sample sample -> sample(sample, t, alias);
      case Filter.KeyRange r -> keyRange(r, t, alias);
      // Row-address filters are rejected just as in select().
      case Filter.RowAddressIn ra ->
          throw new ConnectorException(ErrorCode.UNSUPPORTED, "InnoDB tables have no row addresses");
    };
  }

  /**
   * The range is half-open. For example, from=10 and to=20 give "c >= ? and c < ?" with binds 10
   * and 20. With neither bound, the filter only requires a non-null key.
   */
  private String keyRange(Filter.KeyRange r, TableShape t, String alias) {
    String c = col(t, alias, r.column());
    List<String> parts = new ArrayList<>();
    if (r.from() != null) {
      binds.add(new Scalar(r.from().longValue()));
      parts.add(c + " >= ?");
    }
    if (r.to() != null) {
      binds.add(new Scalar(r.to().longValue()));
      parts.add(c + " < ?");
    }
    return parts.isEmpty() ? c + " is not null" : String.join(" and ", parts);
  }

  /**
   * Renders a tuple membership as an in list. A text column whose keys are whole numbers is
   * matched as integers.
   */
  private String valueIn(Filter.ValueIn in, TableShape t, String alias) {
    // An empty tuple list matches nothing and adds no binds.
    if (in.tuples().isEmpty()) {
      return "1 = 0";
    }
    List<ColumnShape> columns = t.columns(in.columns());
    boolean[] asNumber = new boolean[columns.size()];
    List<ColumnShape> keys = new ArrayList<>();
    for (int c = 0; c < columns.size(); c++) {
      // When the tuples call for a numeric match, the key is bound as a bigint INTEGER column, and
      // the column side is later wrapped in toInteger.
      asNumber[c] = ValueType.textAsNumber(columns.get(c).type(), in.tuples(), c);
      keys.add(asNumber[c] ? ColumnShape.of(columns.get(c).name(), ValueType.INTEGER, "bigint", true) : columns.get(c));
    }
    for (Object[] tuple : in.tuples()) {
      for (int c = 0; c < columns.size(); c++) {
        // Numeric keys must be Long or null. Every other key must be accepted by its column's
        // type, otherwise an INVALID_VALUE error is raised.
        if (asNumber[c] ? tuple[c] != null && !(tuple[c] instanceof Long) : !columns.get(c).type().accepts(tuple[c])) {
          throw new ConnectorException(ErrorCode.INVALID_VALUE, "A key of " + columns.get(c).name() + " has the wrong class");
        }
        // Binds are added row by row, matching the repeated placeholder tuples built below.
        binds.add(new Value(keys.get(c), tuple[c]));
      }
    }
    List<String> left = new ArrayList<>();
    for (int c = 0; c < columns.size(); c++) {
      left.add(asNumber[c] ? toInteger(col(t, alias, columns.get(c).name())) : key(t, alias, columns.get(c)));
    }
    // A single column uses a plain list; for example, three tuples give "c in (?, ?, ?)".
    if (columns.size() == 1) {
      return left.getFirst()
          + " in (" + String.join(", ", java.util.Collections.nCopies(in.tuples().size(), parameter(keys.getFirst()))) + ")";
    }
    // Multiple columns use row constructors, such as "(a, b) in ((?, ?), (?, ?))".
    String one = parameters(keys);
    return "("
        + String.join(", ", left)
        + ") in ("
        + String.join(", ", java.util.Collections.nCopies(in.tuples().size(), one))
        + ")";
  }

  /**
   * The key form of a column. With the json as text encoding a JSON document is compared as its
   * text.
   */
  private String key(TableShape t, String alias, ColumnShape c) {
    if (jsonAsText && c.type() == ValueType.JSON) {
      return "cast(" + col(t, alias, c.name()) + " as char)";
    }
    if (c.type() == ValueType.SET) {
      return comparable(c, col(t, alias, c.name()));
    }
    // All other types use value(), so for example TIMESTAMP_TZ keys compare as epoch seconds.
    return value(t, alias, c.name());
  }

  /**
   * A key tuple hash sample in SQL over nested crc32. The modulus is bounded at {@link
   * #HASH_RANGE} and every operand of the predicate is a bound parameter.
   */
  private String sample(Filter.Sample s, TableShape t, String alias) {
    // A crc32 result is always below 2^32, so a larger modulus is rejected. A modulus of exactly
    // 2^32 is allowed.
    if (s.modulus() > HASH_RANGE) {
      throw new ConnectorException(
          ErrorCode.UNSUPPORTED, "A sample modulus above 2^32 is not supported");
    }
    // Each key column is cast to binary before concat_ws joins the values with char(31).
    String values =
        s.columns().stream()
            .map(c -> "cast(" + value(t, alias, c) + " as binary)")
            .collect(java.util.stream.Collectors.joining(", "));
    // The seed is bound twice, in text order: once as the prefix of the outer crc32 input and once
    // as the first concat_ws element. Modulus and keep follow. For example, modulus 100 and keep
    // 10 keep the rows whose residue falls between 0 and 9.
    binds.add(new Scalar(s.seed()));
    binds.add(new Scalar(s.seed()));
    binds.add(new Scalar(s.modulus()));
    binds.add(new Scalar(s.keep()));
    return "mod(crc32(concat(?, char(31), crc32(concat_ws(char(31), ?, "
        + values
        + "))), ?) < ?";
  }
}
