package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The name mapping of one copy, in both directions: tables, columns, and sequences.
 *
 * <p>Table and column names are folded to the target's plain case when the engines differ and the
 * source name is plain, and kept as spelled otherwise. A fold is checked, not assumed: two source
 * names that the fold maps to the same target name are a problem.
 */
public final class TargetNames {

    /** Converts names from a source to a target dialect. */
    public record Converter(TypeDialect source, TypeDialect target, TargetSchemas schemas) {

        /**
         * Only the engine decides whether to fold; a folded name is not checked for length or
         * collisions here, since propose does that.
         */
        public String name(String source) {
            // Same engine: names copy as spelled.
            if (this.source.engine().equals(target.engine()))
                return source;
            // Only plain names are folded to the target's case; any other name keeps its spelling.
            boolean plain = this.source.namesArePlain() || this.source.plain(source);
            return plain ? target.plainCase(source) : source;
        }

        /**
         * The target schema of a source one: the user's explicit mapping when there is one,
         * otherwise the built-in fold.
         */
        public String schema(String source) {
            String mapped = schemas.schema(source);
            // A mapping that returns the schema unchanged counts as no mapping, so even an
            // explicit identity entry is still folded on a cross-engine copy.
            return mapped.equals(source) ? name(source) : mapped;
        }

        /** Where a source table copies: its schema through the schema mapping, its name folded. */
        public QualifiedName table(QualifiedName source) {
            // The schema goes through the user mapping and the fold; the table name only through
            // the fold.
            return QualifiedName.of(schema(source.schema()), name(source.name()));
        }

        /**
         * The limit counts UTF-8 bytes, not chars: twenty copies of "é" are 20 chars but 40 bytes,
         * and fail a 30-byte limit.
         */
        public boolean fits(String name) {
            return name.getBytes(StandardCharsets.UTF_8).length <= target.maxNameBytes();
        }

    }

    /**
     * Forward maps are keyed by the schema-mapped source name from schemas().name(...), and back
     * maps by the target name. Lookups must use the same keys.
     */
    private final Map<QualifiedName, QualifiedName> tables = new LinkedHashMap<>();
    private final Map<QualifiedName, QualifiedName> tablesBack = new HashMap<>();
    /**
     * Column maps are keyed by table as well: forward by the core table, back by the target table.
     */
    private final Map<QualifiedName, Map<String, String>> columns = new HashMap<>();
    private final Map<QualifiedName, Map<String, String>> columnsBack = new HashMap<>();
    private final Map<QualifiedName, QualifiedName> sequences = new LinkedHashMap<>();
    private final Map<QualifiedName, QualifiedName> sequencesBack = new HashMap<>();
    /**
     * Problems are collected, never thrown. The mappings are still filled in for the names that
     * caused them.
     */
    private final List<String> problems = new ArrayList<>();

    private TargetNames() {
    }

    /**
     * A pure proposal from the names alone: the mapping, and why a name cannot be copied as-is
     * ({@link #problems()} — a proposal computes but never throws).
     */
    public static TargetNames propose(Converter converter, Map<QualifiedName, List<String>> tables,
            Collection<QualifiedName> sequences) {
        TargetNames n = new TargetNames();
        // Keyed by the lower-cased target schema and name; the value is the first source table
        // that claimed it.
        Map<QualifiedName, QualifiedName> seen = new HashMap<>();
        tables.forEach((source, cols) -> {
            QualifiedName mappedTable = converter.table(source);
            n.check(converter, source, mappedTable, seen);
            n.putTable(converter.schemas().name(source), mappedTable);
            Map<String, String> byColumn = new LinkedHashMap<>();
            Map<String, String> used = new HashMap<>();
            for (String c : cols) {
                String t = converter.name(c);
                if (!converter.fits(t))
                    n.problems.add("column name " + source + "." + c + " is longer than the "
                            + converter.target().engine() + " limit of " + converter.target().maxNameBytes() + " bytes");
                // Lower-cased with Locale.ROOT so the check does not depend on the default locale.
                // This runs on a same-engine copy too, so "Id" and "ID" in one table are reported
                // even though neither is renamed.
                String other = used.putIfAbsent(t.toLowerCase(Locale.ROOT), c);
                if (other != null)
                    n.problems.add("columns " + source + "." + other + " and " + c + " would both be named " + t
                            + " in the target");
                // Recorded even after a problem, so a later lookup still answers.
                byColumn.put(c, t);
            }
            n.putColumns(converter.schemas().name(source), mappedTable, byColumn);
        });
        // Sequences get only the length check, with no case-collision check.
        for (QualifiedName s : sequences) {
            QualifiedName target = converter.table(s);
            if (!converter.fits(target.name()))
                n.problems.add("sequence name " + s + " is too long for the target");
            n.putSequence(converter.schemas().name(s), target);
        }
        return n;
    }

    /**
     * The mapping used against a reachable target: what the proposal gave, overlaid with how the
     * target actually has its objects. When the proposed name is absent but the source spelling
     * exists on the target, that one is used.
     */
    public static TargetNames resolve(Converter converter, Connector target, Session session,
            Map<QualifiedName, List<String>> tables, Collection<QualifiedName> sequences) {
        // One shape read covers both spellings of every table.
        return resolve(converter, target, session, tables, sequences,
                target.shapes(session, candidates(converter, tables.keySet())));
    }

    /** The names whose shapes decide the mapping on a reachable target — both spellings per table. */
    public static List<QualifiedName> candidates(Converter converter,
            Collection<QualifiedName> sourceNames) {
        // The set drops the duplicate when both spellings are equal, as on a same-engine copy, and
        // keeps source order.
        Set<QualifiedName> all = new LinkedHashSet<>();
        for (QualifiedName name : sourceNames) {
            all.add(converter.table(name));
            all.add(converter.schemas().name(name));
        }
        return List.copyOf(all);
    }

    /** The resolve step with the shapes already read. */
    public static TargetNames resolve(Converter converter, Connector target, Session session,
            Map<QualifiedName, List<String>> tables, Collection<QualifiedName> sequences,
            Map<QualifiedName, TableShape> found) {
        // Problems come from the proposal, so they remain even when resolution picks the source
        // spelling.
        TargetNames proposed = propose(converter, tables, sequences);
        TargetNames n = new TargetNames();
        n.problems.addAll(proposed.problems);
        tables.forEach((source, cols) -> {
            QualifiedName coreTable = converter.schemas().name(source);
            QualifiedName converted = proposed.table(coreTable);
            // The source spelling wins only when the proposed name is absent and the source
            // spelling is present. When both or neither exist, the proposed name is kept.
            QualifiedName chosen = !found.containsKey(converted) && found.containsKey(coreTable)
                    ? coreTable : converted;
            n.putTable(coreTable, chosen);
            // Prefer the column the target has under the proposed or the source spelling, else a
            // unique case-insensitive match.
            TableShape shape = found.get(chosen);
            Map<String, String> byColumn = new LinkedHashMap<>();
            for (String c : cols) {
                String proposedColumn = proposed.column(coreTable, c);
                byColumn.put(c, shape == null ? proposedColumn : match(shape, proposedColumn, c));
            }
            n.putColumns(coreTable, chosen, byColumn);
        });
        // Sequences resolve the same way: the source spelling is used when only it exists on the target.
        List<QualifiedName> sequenceCandidates = new ArrayList<>();
        for (QualifiedName s : sequences) {
            QualifiedName core = converter.schemas().name(s);
            sequenceCandidates.add(proposed.sequence(core));
            sequenceCandidates.add(core);
        }
        // No target call when there are no sequences.
        Set<QualifiedName> existing = sequenceCandidates.isEmpty() ? Set.of()
                : target.existingSequences(session, sequenceCandidates);
        for (QualifiedName s : sequences) {
            QualifiedName core = converter.schemas().name(s);
            QualifiedName p = proposed.sequence(core);
            // Same rule as tables: proposed unless only the source spelling exists.
            n.putSequence(core, !existing.contains(p) && existing.contains(core) ? core : p);
        }
        return n;
    }

    /** Exact first, then the case-insensitive fallback only when it is unambiguous. */
    private static String match(TableShape shape, String proposed, String exact) {
        if (shape.has(proposed))
            return proposed;
        if (shape.has(exact))
            return exact;
        List<String> folded = shape.columns().stream().map(ColumnShape::name)
                .filter(c -> c.equalsIgnoreCase(exact)).toList();
        return folded.size() == 1 ? folded.getFirst() : proposed;
    }

    /**
     * The schema-length problem is added once per table in that schema, not once per schema.
     */
    private void check(Converter converter, QualifiedName source, QualifiedName target,
            Map<QualifiedName, QualifiedName> seen) {
        if (!converter.fits(target.name()))
            problems.add("table name " + source + " is longer than the " + converter.target().engine()
                    + " limit of " + converter.target().maxNameBytes() + " bytes");
        if (!converter.fits(target.schema()))
            problems.add("schema name " + source.schema() + " is too long for the target");
        // Names that differ only in case collide.
        QualifiedName lower = QualifiedName.of(target.schema().toLowerCase(Locale.ROOT),
                target.name().toLowerCase(Locale.ROOT));
        QualifiedName other = seen.putIfAbsent(lower, source);
        if (other != null)
            problems.add("tables " + other + " and " + source + " would both be named " + target
                    + " in the target");
    }

    private void putTable(QualifiedName core, QualifiedName target) {
        tables.put(core, target);
        tablesBack.put(target, core);
    }

    /**
     * The back map inverts byColumn. When two columns share a target name, the later one in column
     * order wins; propose reports that collision.
     */
    private void putColumns(QualifiedName core, QualifiedName target, Map<String, String> byColumn) {
        columns.put(core, byColumn);
        Map<String, String> back = new HashMap<>();
        byColumn.forEach((s, t) -> back.put(t, s));
        columnsBack.put(target, back);
    }

    private void putSequence(QualifiedName core, QualifiedName target) {
        sequences.put(core, target);
        sequencesBack.put(target, core);
    }

    /** What cannot be copied as-is; empty when the proposal is valid for the target. */
    public List<String> problems() {
        return List.copyOf(problems);
    }

    /**
     * Unknown names map to themselves, here and in the other lookups below.
     */
    public QualifiedName table(QualifiedName core) {
        return tables.getOrDefault(core, core);
    }

    public QualifiedName tableBack(QualifiedName target) {
        return tablesBack.getOrDefault(target, target);
    }

    public String column(QualifiedName coreTable, String column) {
        Map<String, String> m = columns.get(coreTable);
        // An unknown table or column yields the column unchanged.
        return m == null ? column : m.getOrDefault(column, column);
    }

    public String columnBack(QualifiedName targetTable, String column) {
        Map<String, String> m = columnsBack.get(targetTable);
        return m == null ? column : m.getOrDefault(column, column);
    }

    public QualifiedName sequence(QualifiedName core) {
        return sequences.getOrDefault(core, core);
    }

    public QualifiedName sequenceBack(QualifiedName target) {
        return sequencesBack.getOrDefault(target, target);
    }

    public Map<QualifiedName, QualifiedName> tables() {
        return Map.copyOf(tables);
    }

    public Map<String, String> columns(QualifiedName coreTable) {
        return Map.copyOf(columns.getOrDefault(coreTable, Map.of()));
    }
}
