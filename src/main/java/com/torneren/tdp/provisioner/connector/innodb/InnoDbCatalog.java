/*
 * Reads the InnoDB catalog for lists of tables and turns it into per-table descriptions (column
 * shapes, candidate keys, foreign keys, indexes with a required flag, triggers, checks and
 * comments), reports which target objects currently exist, and checks source and target
 * privileges. Every entry point removes duplicate names, keeping the order they were first seen,
 * and splits them into batches of BATCH names; each batch is queried separately and the results
 * are merged. Target privilege checks feed the subclass's grant lines through grants() and query
 * the resulting Grants record per table. The dialect flag given to the constructor is passed to
 * each catalog helper call that accepts it.
 */
package com.torneren.tdp.provisioner.connector.innodb;

import com.torneren.tdp.dbcatalog.innodb.InnoDbChecks;
import com.torneren.tdp.dbcatalog.innodb.InnoDbColumns;
import com.torneren.tdp.dbcatalog.innodb.InnoDbConstraints;
import com.torneren.tdp.dbcatalog.innodb.InnoDbIndexes;
import com.torneren.tdp.dbcatalog.innodb.InnoDbRelations;
import com.torneren.tdp.dbcatalog.innodb.InnoDbTriggerCatalog;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.IndexPart;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.Privileges;
import com.torneren.tdp.provisioner.spi.SqlResources;
import com.torneren.tdp.provisioner.spi.model.ColumnExpressions;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TargetObjects;
import com.torneren.tdp.provisioner.spi.target.TriggerInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The relational catalog shared by MySQL and MariaDB: table descriptions,
 * live target state, and privilege checks.
 */
public abstract class InnoDbCatalog
{
    static final SqlResources SHARED_SQL = new SqlResources(InnoDbCatalog.class, "/sql/innodb", false);

    /**
     * Set once by the subclass constructor and passed unchanged to the InnoDbChecks,
     * InnoDbColumns, InnoDbIndexes and InnoDbRelations calls.
     */
    private final boolean mysql;

    /**
     * Upper bound on names per catalog query; for example, 1200 distinct tables are read as
     * batches of 500, 500 and 200.
     */
    static final int BATCH = 500;

    protected InnoDbCatalog(boolean mysql)
    {
        this.mysql = mysql;
    }

    /**
     * Raw grant statements for the connected user; targetPrivileges parses them with grants() once
     * per call.
     */
    protected abstract List<String> grantLines(Connection connection) throws SQLException;

    /**
     * When false, REVOKE lines are not collected; they then fail the GRANT pattern too and are
     * ignored.
     */
    protected abstract boolean partialRevokes();

    /**
     * Any one of these privileges, held globally, covers triggers owned by another definer; the
     * first entry is the one reported missing, so the list must not be empty when that case is
     * reached, or getFirst throws.
     */
    protected abstract List<String> definerPrivileges();

    // ===== Snapshot =========================================================

    private record Part(String column, boolean expression, boolean descending, Integer prefixLength)
    {
    }

    /**
     * Mutable snapshot of one index; parts are appended by indexes() in the order the catalog
     * definition lists them.
     */
    private static final class Index
    {
        final String name;
        final boolean unique;
        final boolean visible;
        final List<Part> parts = new ArrayList<>();

        Index(String name, boolean unique, boolean visible)
        {
            this.name = name;
            this.unique = unique;
            this.visible = visible;
        }

        /**
         * The primary key is recognised by its catalog name alone.
         */
        boolean primary()
        {
            return name.equals("PRIMARY");
        }

        /** Whether the index covers the column list left-aligned. */
        boolean startsWith(List<String> columns)
        {
            // A shorter part list cannot cover the columns; expression parts and prefix parts
            // never match, because they do not hold the full column value. With parts (a, b, c),
            // the list [A, b] matches (case-insensitive), while [b] does not.
            if (parts.size() < columns.size())
            {
                return false;
            }
            for (int i = 0; i < columns.size(); i++)
            {
                Part p = parts.get(i);
                if (p.expression() || p.prefixLength() != null
                        || !p.column().equalsIgnoreCase(columns.get(i)))
                {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns descriptions only for tables whose columns were observed, in the order of their
     * first appearance in the input.
     */
    public final Map<QualifiedName, TableDescription> describe(
            Connection c, Collection<QualifiedName> tables, boolean complete) throws SQLException
    {
        // The LinkedHashSet removes duplicates and keeps first-seen order, so no table is
        // described twice across batches.
        List<QualifiedName> all = List.copyOf(new LinkedHashSet<>(tables));
        Map<QualifiedName, TableDescription> out = new LinkedHashMap<>();

        for (int from = 0; from < all.size(); from += BATCH)
        {
            // The subList end is clipped with Math.min so the last batch holds only the remaining
            // names.
            out.putAll(describeBatch(c, all.subList(from, Math.min(all.size(), from + BATCH)), complete));
        }
        return out;
    }

    private Map<QualifiedName, TableDescription> describeBatch(
            Connection c, List<QualifiedName> names, boolean complete) throws SQLException
    {
        // Check definitions are read first because columns() uses the JSON-related ones to flag
        // JSON columns.
        List<InnoDbChecks.Definition> nativeChecks = InnoDbChecks.tables(c, names, mysql, complete);
        Columns columns = columns(c, names, complete, nativeChecks);
        Map<QualifiedName, Map<String, Index>> indexes = indexes(c, names);
        Map<QualifiedName, List<ForeignKeyInfo>> outgoing = new LinkedHashMap<>();
        Map<QualifiedName, List<ForeignKeyInfo>> incoming = new LinkedHashMap<>();
        // Each key is filed under both its child and its parent, so a self-referencing key appears
        // in both lists of the same table; entries for tables outside this batch are built but
        // never read below.
        for (ForeignKeyInfo fk : foreignKeys(c, names))
        {
            outgoing.computeIfAbsent(fk.child(), k -> new ArrayList<>()).add(fk);
            incoming.computeIfAbsent(fk.parent(), k -> new ArrayList<>()).add(fk);
        }
        Map<QualifiedName, List<TriggerInfo>> triggers = triggers(c, names);
        Map<QualifiedName, List<CheckInfo>> checks = new LinkedHashMap<>();

        // Only complete descriptions carry checks; JSON-related definitions are skipped here
        // because columns() already used them as column markers.
        if (complete)
        {
            for (InnoDbChecks.Definition check : nativeChecks)
            {
                if (check.jsonColumn() != null)
                {
                    continue;
                }
                checks.computeIfAbsent(check.table(), k -> new ArrayList<>()).add(new CheckInfo(
                        check.name(), check.clause(), check.enforced(),
                        check.enforced(), true));
            }
        }

        Map<QualifiedName, TableDescription> out = new LinkedHashMap<>();
        for (QualifiedName t : names)
        {
            TableShape shape = columns.tables().get(t);
            // A requested table with no observed columns, for example one that does not exist, has
            // no shape and is left out of the result.
            if (shape == null)
            {
                continue; // No columns observed: omitted.
            }
            Map<String, Index> idx = indexes.getOrDefault(t, Map.of());
            List<ForeignKeyInfo> outgoingKeys = outgoing.getOrDefault(t, List.of());
            List<ForeignKeyInfo> incomingKeys = incoming.getOrDefault(t, List.of());
            // When complete is false, the checks argument is null rather than an empty list; the
            // comment is null whenever it was not read or was empty.
            out.put(t, new TableDescription(
                    shape, keys(idx), outgoingKeys, incomingKeys,
                    indexInfos(idx, outgoingKeys, incomingKeys, t), triggers.getOrDefault(t, List.of()),
                    complete ? checks.getOrDefault(t, List.of()) : null, List.of(),
                    columns.comments().get(t)));
        }
        return out;
    }

    /** Column shapes found for a table batch together with the table comments. */
    private record Columns(Map<QualifiedName, TableShape> tables, Map<QualifiedName, String> comments)
    {
    }

    /**
     * Lighter variant of describe: it reads column shapes only, without comments or default and
     * generated expressions, but still loads check definitions so JSON columns are flagged.
     */
    public final Map<QualifiedName, TableShape> shapes(Connection c, Collection<QualifiedName> tables)
            throws SQLException
    {
        Map<QualifiedName, TableShape> found = new LinkedHashMap<>();
        for (List<QualifiedName> batch : batches(tables))
        {
            found.putAll(columns(c, batch, false, InnoDbChecks.tables(c, batch, mysql, false)).tables());
        }
        return found;
    }

    private Columns columns(
            Connection c, List<QualifiedName> names, boolean complete,
            List<InnoDbChecks.Definition> checks)
            throws SQLException
    {
        // Collects, per table, the names taken from check definitions that carry a JSON column; an
        // observed column whose name is in that set is built as JSON.
        Map<QualifiedName, Set<String>> jsonColumns = new LinkedHashMap<>();
        for (InnoDbChecks.Definition check : checks)
        {
            if (check.jsonColumn() != null)
            {
                jsonColumns.computeIfAbsent(check.table(), key -> new HashSet<>())
                        .add(check.name());
            }
        }
        Map<QualifiedName, List<ColumnShape>> columns = new LinkedHashMap<>();
        Map<QualifiedName, String> comments = new LinkedHashMap<>();
        // One observation per column; the tables follow the order in which they first appear, and
        // the columns follow the observation order.
        for (InnoDbColumns.Observation observed : InnoDbColumns.tables(c, names, mysql))
        {
            QualifiedName table = observed.table();
            if (complete)
            {
                // The same table comment is written once per column; the last write wins, and an
                // empty text is stored as null.
                comments.put(table, catalogComment(observed.tableComment()));
            }
            boolean json = jsonColumns.getOrDefault(table, Set.of())
                    .contains(observed.name());
            columns.computeIfAbsent(table, key -> new ArrayList<>())
                    .add(column(observed, json, complete));
        }
        LinkedHashMap<QualifiedName, TableShape> tables = new LinkedHashMap<>();
        // Tables with no observations never get an entry, which is how describeBatch detects them.
        columns.forEach((table, cols) -> tables.put(table, new TableShape(table, cols)));

        return new Columns(tables, comments);
    }

    /**
     * Builds, per table, a map from index name to Index in the catalog's order; keys() and
     * indexInfos() depend on that order for ties and output.
     */
    private Map<QualifiedName, Map<String, Index>> indexes(Connection c, List<QualifiedName> names)
            throws SQLException
    {
        Map<QualifiedName, Map<String, Index>> indexes = new LinkedHashMap<>();
        for (InnoDbIndexes.Definition definition : InnoDbIndexes.tables(c, names, mysql))
        {
            Index index = new Index(definition.name(), definition.unique(), definition.visible());
            for (InnoDbIndexes.Part part : definition.parts())
            {
                String column = part.column();
                // An expression part without raw text gets the placeholder "<expression>" so the
                // part still has a name.
                String expression = part.rawExpression() == null ? "<expression>" : part.rawExpression();
                // A null column marks a functional key part; such parts never carry a prefix
                // length.
                index.parts.add(column == null
                        ? new Part(expression, true, part.descending(), null)
                        : new Part(column, false, part.descending(), part.prefix()));
            }
            indexes.computeIfAbsent(definition.table(), key -> new LinkedHashMap<>())
                    .put(definition.name(), index);
        }
        return indexes;
    }

    /**
     * Only trigger names are kept, grouped per table in catalog order.
     */
    private Map<QualifiedName, List<TriggerInfo>> triggers(Connection c, List<QualifiedName> names) throws SQLException
    {
        Map<QualifiedName, List<TriggerInfo>> triggers = new LinkedHashMap<>();
        for (InnoDbTriggerCatalog.Definition trigger : InnoDbTriggerCatalog.tables(c, names))
        {
            triggers.computeIfAbsent(trigger.table(), k -> new ArrayList<>())
                    .add(new TriggerInfo(trigger.name(), true));
        }
        return triggers;
    }

    // ===== Target live state ================================================

    /** The subset of the requested names that currently exist in the target. */
    public final Set<QualifiedName> existingTables(Connection c, Collection<QualifiedName> tables)
            throws SQLException
    {
        // A table counts as existing whenever the relations query reports an engine for it,
        // whatever the engine is.
        Set<QualifiedName> found = new LinkedHashSet<>();
        for (List<QualifiedName> batch : batches(tables))
        {
            found.addAll(InnoDbRelations.engines(c, batch, mysql).keySet());
        }
        return found;
    }

    /** Foreign keys declared by the given tables. */
    public final List<ForeignKeyInfo> outgoingForeignKeys(Connection c, Collection<QualifiedName> tables)
            throws SQLException
    {
        ArrayList<ForeignKeyInfo> found = new ArrayList<>();
        for (List<QualifiedName> batch : batches(tables))
        {
            // The false flag limits the result to keys declared by these tables, unlike the public
            // foreignKeys, which passes true.
            found.addAll(foreignKeys(c, batch, false));
        }
        return found;
    }

    /**
     * The live target state: existing tables, their outgoing foreign keys and
     * triggers, and the visible index names of tables whose indexes will be dropped.
     */
    public final Map<QualifiedName, TargetObjects> targetObjects(
            Connection c, Collection<QualifiedName> tables, Set<QualifiedName> withDroppedIndexes)
            throws SQLException
    {
        // Each lookup batches its own input; withDroppedIndexes is batched separately and may name
        // tables that are not in tables.
        List<ForeignKeyInfo> outgoing = outgoingForeignKeys(c, tables);
        Map<QualifiedName, List<TriggerInfo>> triggerStates = new LinkedHashMap<>();
        for (List<QualifiedName> batch : batches(tables))
        {
            triggerStates.putAll(triggers(c, batch));
        }
        Map<QualifiedName, Set<String>> validIndexes = new LinkedHashMap<>();
        for (List<QualifiedName> batch : batches(withDroppedIndexes))
        {
            validIndexes.putAll(InnoDbIndexes.visibleNames(c, batch, mysql));
        }

        return TargetObjects.byTable(
                existingTables(c, tables), outgoing, triggerStates, validIndexes);
    }

    /**
     * Same duplicate removal and batching as describe; the batches are subList views of an
     * unmodifiable copy.
     */
    private static List<List<QualifiedName>> batches(Collection<QualifiedName> tables)
    {
        List<QualifiedName> names = List.copyOf(new LinkedHashSet<>(tables));
        ArrayList<List<QualifiedName>> batches = new ArrayList<>();
        for (int start = 0; start < names.size(); start += BATCH)
        {
            batches.add(names.subList(start, Math.min(start + BATCH, names.size())));
        }
        return batches;
    }

    // ===== Model builders ===================================================

    private static ColumnShape column(InnoDbColumns.Observation o, boolean json, boolean complete)
    {
        // extra() is lower-cased with Locale.ROOT before interpretation, so it must not be null;
        // the column comment is only read for complete descriptions.
        ColumnSemantics semantics = InnoDbColumnSemantics.read(o.dataType(), o.columnType(),
                o.charset(), o.collation(), o.extra().toLowerCase(Locale.ROOT),
                o.noPadBinaryAlias(), complete ? catalogComment(o.comment()) : null);

        // Semantics may be null, in which case collation, character set and enum labels are passed
        // as null.
        TypeFacts facts = o.type(json, o.length(),
                semantics == null ? null : semantics.collation(),
                semantics == null ? null : semantics.characterSet(),
                semantics == null ? null : semantics.enumLabels());
        // Default and generated expressions are present only when complete is true.
        return new ColumnShape(
                o.name(), facts.valueType(), facts.declared(),
                o.nullable(), o.generation(), facts.length(), facts.precision(), facts.scale(),
                complete ? new ColumnExpressions(o.defaultExpression(), o.generatedExpression()) : null,
                semantics, facts.logical());
    }

    // Empty catalog comments read as absent.
    private static String catalogComment(String text)
    {
        return text == null || text.isEmpty() ? null : text;
    }

    /**
     * Candidate keys are unique indexes whose parts are all whole columns. They are sorted primary
     * first (false sorts before true on !primary), then by name, so PRIMARY, uk_b, uk_a becomes
     * PRIMARY, uk_a, uk_b.
     */
    private static List<KeyInfo> keys(Map<String, Index> indexes)
    {
        List<KeyInfo> keys = new ArrayList<>();
        for (Index i : indexes.values())
        {
            if (!i.unique || i.parts.stream().anyMatch(p -> p.expression() || p.prefixLength() != null))
            {
                continue;
            }
            keys.add(new KeyInfo(i.name, i.primary(), i.parts.stream().map(Part::column).toList()));
        }
        keys.sort(Comparator.comparing((KeyInfo k) -> !k.primary()).thenComparing(KeyInfo::name));
        return keys;
    }

    /**
     * Describes every index. An index is marked required when it is primary or
     * unique, or when it is the smallest index serving a foreign key's columns
     * that no unique index already covers.
     */
    private static List<IndexInfo> indexInfos(
            Map<String, Index> indexes, List<ForeignKeyInfo> outgoing,
            List<ForeignKeyInfo> incoming, QualifiedName table)
    {
        // Column lists to serve: the child columns of each outgoing key and the parent columns of
        // each incoming key that targets this table.
        Set<String> needed = new HashSet<>();
        List<List<String>> keyColumns = new ArrayList<>();
        for (ForeignKeyInfo fk : outgoing)
        {
            keyColumns.add(fk.childColumns());
        }
        for (ForeignKeyInfo fk : incoming)
        {
            if (fk.parent().equals(table))
            {
                keyColumns.add(fk.parentColumns());
            }
        }
        // Example: a key on [a] with indexes PRIMARY(id), idx_ab(a, b) and idx_a(a). No unique
        // index starts with a, so the candidates are idx_ab (2 parts) and idx_a (1 part); the
        // fewest parts wins, so idx_a is marked. Ties go to the smaller name, and if no index
        // starts with the columns, nothing is marked.
        for (List<String> cols : keyColumns)
        {
            boolean served = indexes.values().stream().anyMatch(i -> i.unique && i.startsWith(cols));
            if (served)
            {
                continue;
            }
            indexes.values().stream()
                    .filter(i -> i.startsWith(cols))
                    .min(Comparator.comparingInt((Index i) -> i.parts.size()).thenComparing(i -> i.name))
                    .ifPresent(i -> needed.add(i.name));
        }

        List<IndexInfo> out = new ArrayList<>();
        for (Index i : indexes.values())
        {
            // Expression parts are written in parentheses, for example "(lower(x))"; any index
            // that is primary, unique or picked above is marked required.
            out.add(new IndexInfo(i.name, i.unique, i.primary() || i.unique || needed.contains(i.name),
                    i.visible, null, null, i.parts.stream()
                            .map(p -> new IndexPart(p.expression() ? "(" + p.column() + ")" : p.column(), p.descending(), p.prefixLength()))
                            .toList(),
                    List.of()));
        }
        return out;
    }

    /** All foreign keys touching the given tables. */
    public final List<ForeignKeyInfo> foreignKeys(Connection c, List<QualifiedName> names)
            throws SQLException
    {
        // Passes true so keys that reference these tables from other tables are included as well.
        return foreignKeys(c, names, true);
    }

    private List<ForeignKeyInfo> foreignKeys(
            Connection c, List<QualifiedName> names, boolean incoming) throws SQLException
    {
        // Each catalog fact is mapped one-to-one; every flag and the match type are the same fixed
        // values for all keys.
        return InnoDbConstraints.foreignKeys(c, names, incoming).stream()
                .map(fact -> new ForeignKeyInfo(
                        fact.name(), fact.table(), fact.columns(), fact.parent(),
                        fact.parentColumns(), false, false, true, true, "SIMPLE",
                        fact.onDelete(), fact.onUpdate(), false))
                .toList();
    }

    // ===== Source grants ====================================================

    /**
     * Privileges parsed from SHOW GRANTS: global ones, schema patterns with
     * their privilege, per-table ones, and partial revokes per schema.
     */
    public record Grants(Set<String> global, List<String[]> schema, Map<QualifiedName, Set<String>> table,
                         Map<String, Set<String>> revoked)
    {
        /**
         * A global grant (or global ALL PRIVILEGES) succeeds unless the table's schema has a
         * partial revoke of that privilege. Otherwise schema patterns are tried, then table
         * grants. So global SELECT with SELECT revoked on schema s is still satisfied for s.t by a
         * schema grant on s or a table grant on s.t.
         */
        public boolean has(String privilege, QualifiedName t)
        {
            if (!(global.contains(privilege) || global.contains("ALL PRIVILEGES"))
                    || revoked.getOrDefault(t.schema(), Set.of()).contains(privilege))
            {
                for (String[] g : this.schema)
                {
                    if ((g[1].equals(privilege) || g[1].equals("ALL PRIVILEGES"))
                            && InnoDbCatalog.like(t.schema(), g[0])) return true;
                }
                Set<String> onTable = table.getOrDefault(t, Set.of());
                return onTable.contains(privilege) || onTable.contains("ALL PRIVILEGES");
            }
            return true;
        }
    }

    /**
     * Group 1 is the privilege list up to the first " ON "; groups 2 and 3 are either * or a
     * backquoted name with doubled backquotes inside. Lines with no ON target, such as role
     * grants, do not match.
     */
    private static final Pattern GRANT =
            Pattern.compile("^GRANT (.+?) ON (?:TABLE )?(\\*|`(?:[^`]|``)+`)\\.(\\*|`(?:[^`]|``)+`) TO ");
    /**
     * Matches only schema-level partial revokes of the form `db`.*.
     */
    private static final Pattern REVOKE =
            Pattern.compile("^REVOKE (.+?) ON (`(?:[^`]|``)+`)\\.\\* FROM ");
    /**
     * Collects the first column of every row; subclasses can use it to build grantLines.
     */
    protected static List<String> showGrants(Connection c, String sql) throws SQLException
    {
        List<String> out = new ArrayList<>();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql))
        {
            while (rs.next())
            {
                out.add(rs.getString(1));
            }
        }
        return out;
    }

    /**
     * Lines on *.* go to global, lines on `db`.* add one schema entry per privilege, and all other
     * matched lines go to the named table. Schema names are unquoted but kept as LIKE patterns,
     * which has() matches with like().
     */
    public final Grants grants(List<String> lines)
    {
        Set<String> global = new HashSet<>();
        List<String[]> schema = new ArrayList<>();
        Map<QualifiedName, Set<String>> table = new HashMap<>();
        Map<String, Set<String>> revoked = new HashMap<>();

        for (String line : lines)
        {
            Matcher r = REVOKE.matcher(line);
            if (partialRevokes() && r.find())
            {
                // Revokes are keyed by the unquoted schema name, which has() compares with the
                // table's schema exactly.
                revoked.computeIfAbsent(unquote(r.group(2)), k -> new HashSet<>())
                        .addAll(privileges(r.group(1)));
                continue;
            }

            Matcher g = GRANT.matcher(line);
            if (!g.find())
            {
                continue;
            }
            List<String> privileges = privileges(g.group(1));
            if (g.group(2).equals("*"))
            {
                global.addAll(privileges);
            }
            else if (g.group(3).equals("*"))
            {
                for (String p : privileges)
                {
                    schema.add(new String[]{unquote(g.group(2)), p});
                }
            }
            else
            {
                table.computeIfAbsent(
                                QualifiedName.of(unquote(g.group(2)), unquote(g.group(3))),
                                k -> new HashSet<>())
                        .addAll(privileges);
            }
        }
        return new Grants(global, schema, table, revoked);
    }

    /**
     * Splits on commas outside parentheses, using an extra trailing comma to flush the last entry.
     * Entries with parentheses are column grants and are dropped, so "select, INSERT (a, b),
     * update" gives [SELECT, UPDATE].
     */
    private static List<String> privileges(String list)
    {
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder part = new StringBuilder();
        for (char ch : (list + ",").toCharArray())
        {
            if (ch == '(')
            {
                depth++;
            }
            if (ch == ')')
            {
                depth--;
            }
            if (ch == ',' && depth == 0)
            {
                String p = part.toString().strip();
                if (!p.isEmpty() && !p.contains("("))
                {
                    out.add(p.toUpperCase(Locale.ROOT)); // column grants dropped
                }
                part.setLength(0);
            }
            else
            {
                part.append(ch);
            }
        }
        return out;
    }

    private static String unquote(String name)
    {
        // Expects a backquoted name, as the patterns guarantee: "`a``b`" becomes "a`b".
        return name.substring(1, name.length() - 1).replace("``", "`");
    }

    /** Match SQL LIKE semantics on a single backslash-escaped grant pattern. */
    public static boolean like(String name, String pattern)
    {
        // Builds a regex: a backslash makes the next character literal, % becomes .*, _ becomes
        // any one character, and everything else is quoted. A trailing lone backslash stays
        // literal. "app\_%" matches "app_x" but not "appXx"; the match is case-insensitive and
        // must cover the whole name.
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char ch = pattern.charAt(i);
            if (ch == '\\' && i + 1 < pattern.length())
            {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            }
            else if (ch == '%')
            {
                regex.append(".*");
            }
            else if (ch == '_')
            {
                regex.append('.');
            }
            else
            {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL)
                .matcher(name).matches();
    }

    // ===== Privileges =======================================================

    private Map<QualifiedName, String> engines(Connection c, List<QualifiedName> tables)
            throws SQLException
    {
        // Tables with no catalog entry are absent from the map, which the privilege checks treat
        // as not found.
        Map<QualifiedName, String> out = new HashMap<>();
        for (List<QualifiedName> batch : batches(tables))
        {
            out.putAll(InnoDbRelations.engines(c, batch, mysql));
        }
        return out;
    }

    /** Checks that each source table is readable and uses InnoDB. */
    public final Privileges sourcePrivileges(Connection c, List<QualifiedName> tables, boolean reload)
            throws SQLException
    {
        // Each table is probed with a zero-row SELECT; the engine is checked only for tables whose
        // probe succeeded.
        List<String> missing = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Map<QualifiedName, String> engines = engines(c, tables);
        QualifiedName outside = null;

        for (QualifiedName t : tables)
        {
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("select * from " + InnoDbRenderer.table(t) + " limit 0"))
            {
                // With limit 0 there is no row to read; running the query is the real privilege
                // test.
                rs.next();
                // A table with no engine entry is assumed to be InnoDB; only the first non-InnoDB
                // table is kept for the error.
                if (outside == null && !"InnoDB".equalsIgnoreCase(engines.getOrDefault(t, "InnoDB")))
                {
                    outside = t;
                }
            }
            catch (SQLException e)
            {
                // The first three codes are reported as a missing SELECT, the next two as a
                // missing table; any other error is rethrown and ends the check.
                switch (e.getErrorCode())
                {
                    case 1142, 1143, 1044 -> missing.add("SELECT " + t);
                    case 1146, 1049 -> missing.add("TABLE " + t);
                    default -> throw e;
                }
            }
        }

        if (!reload)
        {
            warnings.add("NO_RELOAD_PRIVILEGE");
        }
        // Thrown only after all tables are probed, so a non-InnoDB table takes precedence over any
        // missing privileges gathered.
        if (outside != null)
        {
            throw new ConnectorException(ErrorCode.UNSUPPORTED,
                    "Table " + outside + " uses storage engine " + engines.get(outside)
                            + "; the snapshot covers InnoDB tables only");
        }
        return new Privileges(missing, warnings);
    }

    /**
     * Grant lines, engines and trigger definers are each read once up front, then every table is
     * judged against them.
     */
    public final Privileges targetPrivileges(Connection c, List<QualifiedName> tables, String user)
            throws SQLException
    {
        List<String> missing = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Grants g = grants(grantLines(c));
        Map<QualifiedName, String> engines = engines(c, tables);
        Map<QualifiedName, List<String>> definers = new HashMap<>();
        for (List<QualifiedName> batch : batches(tables))
        {
            for (InnoDbTriggerCatalog.Definition trigger : InnoDbTriggerCatalog.tables(c, batch))
            {
                definers.computeIfAbsent(trigger.table(), key -> new ArrayList<>())
                        .add(trigger.definer());
            }
        }
        boolean noDrop = false;
        boolean otherDefiner = false;

        for (QualifiedName t : tables)
        {
            // Tables with no engine entry are reported missing and skip all further checks.
            if (!engines.containsKey(t))
            {
                missing.add("TABLE " + t);
                continue;
            }
            // A non-InnoDB target table ends the check at once, discarding the findings gathered
            // so far.
            if (!"InnoDB".equalsIgnoreCase(engines.get(t)))
            {
                throw new ConnectorException(ErrorCode.UNSUPPORTED,
                        "Target table " + t + " uses storage engine " + engines.get(t)
                                + ". Transactional replacement requires InnoDB.");
            }
            for (String p : List.of("SELECT", "INSERT", "UPDATE", "DELETE", "ALTER"))
            {
                if (!g.has(p, t))
                {
                    missing.add(p + " " + t);
                }
            }
            // TRIGGER is required only for tables that already have triggers; definers are
            // compared with user as given, ignoring case.
            List<String> d = definers.getOrDefault(t, List.of());
            if (!d.isEmpty() && !g.has("TRIGGER", t))
            {
                missing.add("TRIGGER " + t);
            }
            if (d.stream().anyMatch(x -> !x.equalsIgnoreCase(user)))
            {
                otherDefiner = true;
            }
            // A missing DROP is only reported as a warning, never as a missing privilege.
            if (!g.has("DROP", t))
            {
                noDrop = true;
            }
        }

        List<String> definerPrivileges = definerPrivileges();
        // When any trigger belongs to another definer, holding any one of the definer privileges
        // globally (or ALL PRIVILEGES, which covers them) is enough. Otherwise only the first one
        // is reported as missing.
        if (otherDefiner && !g.global().contains("ALL PRIVILEGES")
                && definerPrivileges.stream().noneMatch(g.global()::contains))
        {
            missing.add(definerPrivileges.getFirst());
        }
        if (noDrop)
        {
            warnings.add("NO_DROP_PRIVILEGE");
        }
        return new Privileges(missing, warnings);
    }

}
