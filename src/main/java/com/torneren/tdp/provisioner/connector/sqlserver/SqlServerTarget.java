/*
 * Suspends and later reinstates SQL Server triggers, foreign keys and non-unique indexes, and
 * reads, reseeds and permission-checks identity columns and sequences. Each suspending method
 * first reads the live state from the catalog. It records what it found in a Restore that holds
 * the schema and table, hands that Restore to the session before issuing any statement, and only
 * then alters the object. restore dispatches on the Restore kind and uses the recorded values to
 * undo only what was changed. Before acting on triggers, foreign keys and indexes, it checks their
 * current catalog state. counterUndo captures an identity's next value, which restore replays
 * through setSequence.
 */
package com.torneren.tdp.provisioner.connector.sqlserver;

import com.torneren.tdp.dbcatalog.sqlserver.SqlServerCatalog;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.Restore;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;

import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** SQL Server identity, sequence, trigger, index, and foreign-key provisioning semantics. */
final class SqlServerTarget {
  private SqlServerTarget() {}

  /**
   * Only triggers that are enabled now and are named in names are recorded and disabled. restore
   * later re-enables just those and leaves triggers that were already off untouched. A name that
   * matches no enabled trigger on the table is skipped silently.
   */
  static Restore disableTriggers(Session session, QualifiedName table, List<String> names) {
    try {
      List<String> active =
          SqlServerJdbc.catalog(session).triggers(table.schema()).stream()
              .filter(t -> t.table().equals(table) && t.enabled() && names.contains(t.name()))
              .map(SqlServerCatalog.Trigger::name)
              .toList();
      Map<String, String> data = data(table);
      active.forEach(name -> data.put("trigger:" + name, "enabled"));
      Restore restore = new Restore("TRIGGERS", table.toString(), data);
      // The Restore goes to the session before any trigger is disabled. If a later disable
      // statement fails, the triggers already disabled are still on record for restore.
      session.beforeChange(restore);
      active.forEach(name -> trigger(session, table, name, false));
      return restore;
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(e, "Reading SQL Server triggers failed");
    }
  }

  /**
   * Records the key's enabled and trusted flags as they were, so restore can decide whether to
   * re-enable it and whether existing rows must be revalidated. An unknown key name raises
   * OBJECT_NOT_FOUND before anything is changed.
   */
  static Restore switchOffForeignKey(Session session, ForeignKeyInfo key) {
    QualifiedName table = key.child();
    try {
      SqlServerCatalog.ForeignKey live =
          SqlServerJdbc.catalog(session).foreignKeys(table.schema()).stream()
              .filter(k -> k.table().equals(table) && k.name().equals(key.name()))
              .findFirst()
              .orElseThrow(() -> missing("Foreign key " + key.name()));
      Map<String, String> data = data(table);
      data.put("name", key.name());
      data.put("enabled", Boolean.toString(live.enabled()));
      data.put("trusted", Boolean.toString(live.trusted()));
      Restore restore = new Restore("FOREIGN_KEY", key.name(), data);
      session.beforeChange(restore);
      // A key that is already disabled is left as is; restore then reads enabled=false and does
      // nothing.
      if (live.enabled()) {
        SqlServerJdbc.execute(
            session,
            "alter table "
                + SqlServerCatalog.quote(table)
                + " nocheck constraint "
                + SqlServerCatalog.quote(key.name()),
            "Disabling SQL Server foreign key " + key.name() + " failed");
      }
      return restore;
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(
          e, "Reading SQL Server foreign key " + key.name() + " failed");
    }
  }

  /**
   * Unique and constraint-backed indexes are refused, because disabling them would stop a key from
   * being enforced. Only a valid index is disabled, yet the Restore is recorded either way.
   */
  static Restore disableIndex(Session session, QualifiedName table, IndexInfo index) {
    if (index.constraintBacked() || index.unique())
      throw new ConnectorException(
          ErrorCode.UNSUPPORTED, "SQL Server index enforces a key");
    Map<String, String> data = data(table);
    data.put("name", index.name());
    Restore restore = new Restore("INDEX", index.name(), data);
    session.beforeChange(restore);
    if (index.valid()) {
      SqlServerJdbc.execute(
          session,
          "alter index "
              + SqlServerCatalog.quote(index.name())
              + " on "
              + SqlServerCatalog.quote(table)
              + " disable",
          "Disabling SQL Server index " + index.name() + " failed");
    }
    return restore;
  }

  /**
   * Takes the table's first identity column, if any, and records its next value. An empty Optional
   * means the table has no identity column, so there is nothing to undo.
   */
  static Optional<Restore> counterUndo(Session session, TableShape table) {
    return table.columns().stream()
        .filter(c -> c.generation().identity())
        .findFirst()
        .map(
            column -> {
              SequenceRef ref = SequenceRef.column(table.name(), column.name());
              SequenceState state = sequence(session, ref);
              Map<String, String> data = data(table.name());
              data.put("column", column.name());
              data.put("next", state.next().toString());
              return new Restore("AUTO_INCREMENT", ref.toString(), data);
            });
  }

  static void restore(Session session, Restore restore) {
    // IDENTITY restores carry nothing to replay here and are accepted as no-ops.
    if (restore.kind().equals("IDENTITY")) return;
    Map<String, String> data = restore.data();
    // Every Restore built in this class stores schema and table through data, and the table is
    // rebuilt from those two keys here.
    QualifiedName table = QualifiedName.of(data.get("schema"), data.get("table"));
    try {
      SqlServerCatalog catalog = SqlServerJdbc.catalog(session);
      switch (restore.kind()) {
        // Re-enables only triggers that are disabled now and that were recorded as enabled when
        // they were switched off.
        case "TRIGGERS" -> catalog.triggers(table.schema()).stream()
            .filter(t -> t.table().equals(table) && !t.enabled())
            .filter(t -> data.containsKey("trigger:" + t.name()))
            .forEach(t -> trigger(session, table, t.name(), true));
        case "FOREIGN_KEY" -> {
          String name = data.get("name");
          // A key that was already disabled before suspension stays disabled.
          if (!Boolean.parseBoolean(data.get("enabled"))) {
            return;
          }
          SqlServerCatalog.ForeignKey key =
              catalog.foreignKeys(table.schema()).stream()
                  .filter(k -> k.table().equals(table) && k.name().equals(name))
                  .findFirst()
                  .orElseThrow(() -> missing("Foreign key " + name));
          boolean trusted = Boolean.parseBoolean(data.get("trusted"));
          // WITH CHECK revalidates existing rows so the key is trusted again, while WITH NOCHECK
          // re-enables it without scanning rows. The statement runs if the key is disabled, or if
          // it was trusted and has since lost trust. For example, recorded enabled=true and
          // trusted=true with a live key that is enabled but untrusted produces "with check check
          // constraint".
          if (!key.enabled() || (trusted && !key.trusted())) {
            SqlServerJdbc.execute(
                session,
                "alter table "
                    + SqlServerCatalog.quote(table)
                    + (trusted ? " with check" : " with nocheck")
                    + " check constraint "
                    + SqlServerCatalog.quote(name),
                "Restoring SQL Server foreign key " + name + " failed");
          }
        }
        case "INDEX" -> {
          String name = data.get("name");
          SqlServerCatalog.Index index =
              catalog.indexes(table.schema()).stream()
                  .filter(i -> i.table().equals(table) && i.name().equals(name))
                  .findFirst()
                  .orElseThrow(() -> missing("Index " + name));
          // Rebuilding a disabled index re-enables it; an index that is already enabled is left
          // alone.
          if (!index.enabled()) {
            SqlServerJdbc.execute(
                session,
                "alter index "
                    + SqlServerCatalog.quote(name)
                    + " on "
                    + SqlServerCatalog.quote(table)
                    + " rebuild",
                "Restoring SQL Server index " + name + " failed");
          }
        }
        case "AUTO_INCREMENT" ->
            setSequence(
                session,
                SequenceRef.column(table, data.get("column")),
                new BigInteger(data.get("next")));
        default ->
            throw new ConnectorException(
                ErrorCode.UNSUPPORTED, "Unknown SQL Server restore type");
      }
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(
          e, "Restoring SQL Server object " + restore.object() + " failed");
    }
  }

  private static void trigger(
      Session session, QualifiedName table, String name, boolean enable) {
    SqlServerJdbc.execute(
        session,
        (enable ? "enable" : "disable")
            + " trigger "
            + SqlServerCatalog.quote(name)
            + " on "
            + SqlServerCatalog.quote(table),
        "Changing SQL Server trigger " + name + " failed");
  }

  /**
   * For a named sequence, returns the catalog's next value, increment, bounds, cycle flag and
   * cache. A null next value counts as exhaustion and raises VALUE_OUT_OF_RANGE. Otherwise the
   * reference is an identity column, and its range comes from the column's logical type.
   */
  static SequenceState sequence(Session session, SequenceRef reference) {
    try {
      if (reference.sequence() != null) {
        QualifiedName name = reference.sequence();
        SqlServerCatalog.Sequence sequence =
            SqlServerJdbc.catalog(session).sequences(name.schema()).stream()
                .filter(s -> s.name().equals(name))
                .findFirst()
                .orElseThrow(() -> missing("Sequence " + name));
        if (sequence.next() == null)
          throw new ConnectorException(
              ErrorCode.VALUE_OUT_OF_RANGE,
              "SQL Server sequence " + name + " is exhausted");
        return new SequenceState(sequence.next(), sequence.increment(), sequence.min(),
            sequence.max(), sequence.cycle(), sequence.cache());
      }
      SqlServerCatalog.Column column = identity(session, reference);
      LogicalType type = column.type().logical();
      // Integer identities take the type's own minimum and maximum and are reported as non-cycling
      // with no cache.
      if (type.kind() == LogicalType.Kind.INTEGER)
        return new SequenceState(
            column.nextIdentity(),
            column.identityIncrement(),
            type.minimum(),
            type.maximum(),
            false,
            null);
      // Non-integer identities are bounded by their precision in digits. For example, precision 5
      // gives a range of -99999 to 99999.
      BigInteger max = BigInteger.TEN.pow(type.precision()).subtract(BigInteger.ONE);
      return new SequenceState(
          column.nextIdentity(), column.identityIncrement(), max.negate(), max, false, null);
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(
          e, "Reading SQL Server counter " + reference + " failed");
    }
  }

  /**
   * Matches the column by table and name and requires a non-null identity seed. A plain column
   * with the same name therefore raises OBJECT_NOT_FOUND.
   */
  private static SqlServerCatalog.Column identity(Session session, SequenceRef reference)
      throws SQLException {
    QualifiedName table = reference.table();
    return SqlServerJdbc.catalog(session).columns(table.schema()).stream()
        .filter(
            column ->
                column.table().equals(table)
                    && column.model().name().equals(reference.column())
                    && column.identitySeed() != null)
        .findFirst()
        .orElseThrow(() -> missing("Identity " + reference));
  }

  /**
   * Makes next the value the counter hands out next. A sequence is restarted directly, and an
   * identity is reseeded with DBCC CHECKIDENT.
   */
  static void setSequence(Session session, SequenceRef reference, BigInteger next) {
    if (reference.sequence() != null) {
      SqlServerJdbc.execute(
          session,
          "alter sequence "
              + SqlServerCatalog.quote(reference.sequence())
              + " restart with "
              + next,
          "Restarting SQL Server sequence " + reference + " failed");
      return;
    }
    try {
      SqlServerCatalog.Column column = identity(session, reference);
      // Skips the reseed when the identity would already yield next.
      if (next.equals(column.nextIdentity())) return;
      // After a reseed, SQL Server adds the increment to the reseed value for the next row, unless
      // no row has been inserted, in which case it uses the reseed value itself. With next 100,
      // increment 1 and a non-null last value, the reseed is 99, so the next insert gets 100.
      BigInteger value =
          column.identityLast() == null
              ? next
              : next.subtract(column.identityIncrement());
      // Single quotes are doubled because the quoted name is embedded inside an N'' string
      // literal.
      String table = SqlServerCatalog.quote(reference.table()).replace("'", "''");
      SqlServerJdbc.execute(
          session,
          "dbcc checkident (N'" + table + "', reseed, " + value + ") with no_infomsgs",
          "Reseeding SQL Server identity " + reference + " failed");
    } catch (SQLException e) {
      throw SqlServerJdbc.failure(
          e, "Reading SQL Server identity " + reference + " failed");
    }
  }

  /**
   * Lists objects outside the replaced tables that depend on the sequence. A reference without a
   * sequence, as for identity columns, yields an empty list.
   */
  static List<String> outsideSequenceConsumers(
      Session session, SequenceRef sequence, List<QualifiedName> replaced) {
    if (sequence.sequence() == null) return List.of();
    Set<QualifiedName> allowed = Set.copyOf(replaced);
    return SqlServerJdbc.query(
        session,
        """
        select distinct s.name, o.name, dc.name, object_name(d.referencing_id)
        from sys.sql_expression_dependencies d
        left join sys.default_constraints dc on dc.object_id = d.referencing_id
        left join sys.objects o on o.object_id = dc.parent_object_id
        left join sys.schemas s on s.schema_id = o.schema_id
        where d.referenced_id = object_id(?)
        """,
        List.of(SqlServerCatalog.quote(sequence.sequence())),
        "Reading SQL Server sequence consumers failed",
        rows -> {
          ArrayList<String> consumers = new ArrayList<>();
          // A row with a schema name comes from a default constraint. It is reported as its table
          // followed by the constraint name, unless that table is one of the replaced ones. Any
          // other referencing object is reported by name whenever the name resolves.
          while (rows.next()) {
            if (rows.getString(1) == null) {
              if (rows.getString(4) != null) consumers.add(rows.getString(4));
            } else {
              QualifiedName table = QualifiedName.of(rows.getString(1), rows.getString(2));
              if (!allowed.contains(table))
                consumers.add(table + "." + rows.getString(3));
            }
          }
          return consumers;
        });
  }

  /**
   * Raises PERMISSION_DENIED unless the login may reset the counter. For a sequence, that means
   * ALTER permission on it. For an identity, it means membership in sysadmin, db_owner or
   * db_ddladmin, or ownership of the table, or of its schema when the table has no owner of its
   * own.
   */
  static void checkSequenceReset(Session session, SequenceRef sequence) {
    boolean allowed;
    if (sequence.sequence() != null) {
      allowed =
          SqlServerJdbc.query(
              session,
              "select has_perms_by_name(?, 'OBJECT', 'ALTER')",
              List.of(SqlServerCatalog.quote(sequence.sequence())),
              "Checking SQL Server sequence privileges failed",
              r -> r.next() && r.getBoolean(1));
    } else {
      allowed =
          SqlServerJdbc.query(
              session,
              """
              select case when is_srvrolemember('sysadmin') = 1 or is_member('db_owner') = 1
                           or is_member('db_ddladmin') = 1
                           or coalesce(o.principal_id, s.principal_id) = user_id()
                          then 1 else 0 end
              from sys.objects o join sys.schemas s on s.schema_id = o.schema_id
              where o.object_id = object_id(?)
              """,
              List.of(SqlServerCatalog.quote(sequence.table())),
              "Checking SQL Server identity privileges failed",
              r -> r.next() && r.getBoolean(1));
    }
    // Both an empty result, as when object_id does not resolve, and a NULL result read by
    // getBoolean count as not allowed.
    if (!allowed)
      throw new ConnectorException(
          ErrorCode.PERMISSION_DENIED,
          "The target login cannot reset SQL Server counter " + sequence);
  }

  /**
   * LinkedHashMap keeps schema and table first in insertion order, and callers then append
   * kind-specific keys after them.
   */
  private static Map<String, String> data(QualifiedName table) {
    LinkedHashMap<String, String> data = new LinkedHashMap<>();
    data.put("schema", table.schema());
    data.put("table", table.name());
    return data;
  }

  private static ConnectorException missing(String object) {
    return new ConnectorException(
        ErrorCode.OBJECT_NOT_FOUND, "SQL Server object is unavailable: " + object);
  }
}
