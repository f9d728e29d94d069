package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.types.Fit;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.types.SourceSchemaReader;
import com.torneren.tdp.provisioner.spi.types.TableDefinition;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Describing the source and creating on the target: a plan of the target tables from a source
 * schema snapshot through the target type mapping, and the creation of missing schemas,
 * sequences, tables, indexes and foreign keys. The plan does not need the target; creating does.
 */
public final class TargetTables {

    /** Severity of a plan finding. */
    public enum Level {
        /** Informational. */
        NOTE,
        /** Data would be lost, the value changes or stops fitting. */
        LOSSY,
        /** Blocks the plan. */
        BLOCKING
    }

    /** A stable code plus a human-readable explanation. */
    public record Finding(Level level, String object, String code, String message) {
    }

    /** One column as the plan sees it: the source → target row, with the default type and any override. */
    public record ColumnMapping(String sourceColumn, String sourceType, String logicalType, String targetColumn,
            String targetType, Fit.Level fit, String reason, TypeChoice.Origin origin,
            String defaultType, LogicalType override) {
    }

    /** One planned target table. */
    public record TableMapping(QualifiedName source, TableDefinition target, List<ColumnMapping> columns) {
    }

    /** A target plan: the schemas, tables and sequences to create, and the findings. */
    public record Plan(String sourceEngine, String targetEngine, List<String> schemas, List<TableMapping> tables,
            List<TableDefinition.Sequence> sequences, List<Finding> findings) {

        /**
         * A single BLOCKING finding is enough; LOSSY findings do not block.
         */
        public boolean blocked() {
            return findings.stream().anyMatch(f -> f.level() == Level.BLOCKING);
        }

        /** Target-DDL statements in dependency order. */
        public List<String> statements(TypeDialect dialect) {
            // Order matters. Schemas, sequences and tables come first, then indexes once all
            // tables exist, then foreign keys last so a parent later in the list already exists.
            // Unlike create, this emits everything with no existence checks.
            List<String> out = new ArrayList<>();
            schemas.forEach(s -> out.addAll(dialect.createSchema(s)));
            for (TableDefinition.Sequence s : sequences)
                out.add(dialect.createSequence(s));
            for (TableMapping t : tables)
                out.addAll(dialect.createTable(t.target()));
            for (TableMapping t : tables)
                for (TableDefinition.Index i : t.target().indexes())
                    out.add(dialect.createIndex(t.target().name(), i));
            for (TableMapping t : tables)
                for (TableDefinition.ForeignKey fk : t.target().foreignKeys())
                    out.add(dialect.addForeignKey(t.target().name(), fk));
            return List.copyOf(out);
        }

    }

    /** What {@link #create} did on the target. */
    public record Created(List<String> schemas, List<QualifiedName> tables, List<QualifiedName> existing,
            List<QualifiedName> sequences, int indexes, int foreignKeys) {
        /** True when the run created anything at all — schema, table, sequence, index or foreign key. */
        public boolean changed() {
            // Tables that already existed do not count as a change.
            return !schemas.isEmpty() || !tables.isEmpty() || !sequences.isEmpty()
                    || indexes > 0 || foreignKeys > 0;
        }
    }

    /** A target failure while creating. It carries the objects created before it. */
    public static final class CreateException extends RuntimeException {
        /**
         * Created does not implement Serializable. transient keeps the exception serializable, and
         * a deserialized copy returns null from created().
         */
        private final transient Created created;
        private final String code;

        CreateException(String code, String message, Created created) {
            super(message);
            this.code = code;
            this.created = created;
        }

        /** The stable code of the failure. */
        public String code() {
            return code;
        }

        public Created created() {
            return created;
        }
    }

    /** Whether the type is a whole-number type. */
    public static boolean wholeNumber(LogicalType type) {
        return SourceSchemaReader.wholeNumber(type);
    }

    /**
     * For an identity column, a mapping that does not fit becomes lossy: identity values beyond
     * the target range fail when written. Any other verdict is kept.
     */
    public static Fit identityFit(Fit fit, boolean identityNumber) {
        // Only NONE is downgraded to lossy; LOSSY and EXACT pass through.
        if (!identityNumber)
            return fit;
        if (fit.level() == Fit.Level.NONE)
            return Fit.lossy("identity values beyond the target range fail when written");
        return fit;
    }

    /** {@link #identityFit} against the counter's bounds. */
    public static Fit identityFit(Fit fit, boolean identityNumber, LogicalType target, SequenceState counter) {
        // Without a counter both bounds are null, which falls back to the plain rule.
        return identityFit(fit, identityNumber, target,
                counter == null ? null : counter.minimum(), counter == null ? null : counter.maximum());
    }

    /** An inclusive counter range that fits the target proves the range even for a mapping that was not EXACT. */
    static Fit identityFit(Fit fit, boolean identityNumber, LogicalType target, BigInteger minimum,
            BigInteger maximum) {
        // Both bounds must be known and the target an INTEGER kind. Example: a counter from 1 to
        // 1000 against a target whose range ends at 32767 is EXACT even if the type mapping was
        // not.
        if (identityNumber && fit.level() != Fit.Level.EXACT
                && minimum != null && maximum != null && target.kind() == LogicalType.Kind.INTEGER
                && minimum.compareTo(target.minimum()) >= 0 && maximum.compareTo(target.maximum()) <= 0)
            return Fit.EXACT;
        return identityFit(fit, identityNumber);
    }

    /** Identity counters of a source connection, read lazily and each read once. */
    public static Function<SequenceRef, SequenceState> counters(
            Connector connector, Session session) {
        // Failures are cached as Optional.empty so an unreadable counter is not read again.
        // computeIfAbsent would not store a null result.
        Map<SequenceRef, Optional<SequenceState>> read = new HashMap<>();
        return ref -> read.computeIfAbsent(ref, r -> {
            try {
                return Optional.of(connector.sequence(session, r));
            } catch (ConnectorException e) {
                return Optional.empty(); // unreadable: no counter
            }
        }).orElse(null);
    }

    /** Whether a source identity column takes counter values; delegates to {@link SourceSchemaReader}. */
    public static boolean counterValues(TypeDialect dialect, TableDescription table, ColumnShape column,
            Map<QualifiedName, TableDescription> tables) {
        return SourceSchemaReader.counterValues(dialect, table, column, tables, false);
    }

    private TargetTables() {
    }

    /** The message for a NOT NULL column on a target that stores empty text as NULL. */
    public static final String EMPTY_TEXT_MESSAGE =
            "The target stores empty text as NULL. A NOT NULL column rejects it";

    /** Computes a target plan from a source schema. */
    public static Plan plan(TargetNames.Converter converter,
            Map<QualifiedName, TableDescription> source, Function<SequenceRef, SequenceState> counters) {
        return TargetPlanner.plan(SourceSchemaReader.read(converter.source(), 0, source, counters), converter);
    }

    /** {@link #plan(TargetNames.Converter, Map, Function)} with type rules for the planner. */
    public static Plan plan(TargetNames.Converter converter,
            Map<QualifiedName, TableDescription> source, Function<SequenceRef, SequenceState> counters,
            List<TypeRule> typeRules) {
        return TargetPlanner.plan(SourceSchemaReader.read(converter.source(), 0, source, counters),
                converter, typeRules, Map.of());
    }

    /** Computes a target plan with the identity counters read from the source connection. */
    public static Plan plan(TargetNames.Converter converter,
            Map<QualifiedName, TableDescription> source, Connector sourceConnector, Session session) {
        return plan(converter, source, counters(sourceConnector, session));
    }

    /**
     * The source tables that already exist on the target, under their converted name or their
     * source spelling.
     */
    public static Set<QualifiedName> existing(TargetNames.Converter converter,
            Collection<QualifiedName> source, Connector target, Session session) {
        // No target call when there are no candidates.
        List<QualifiedName> candidates = TargetNames.candidates(converter, source);
        if (candidates.isEmpty())
            return Set.of();
        return existing(converter, source, target.existingTables(session, candidates));
    }

    /** The pure half of {@link #existing(TargetNames.Converter, Collection, Connector, Session)}. */
    public static Set<QualifiedName> existing(TargetNames.Converter converter,
            Collection<QualifiedName> source, Set<QualifiedName> present) {
        // A table counts as existing under either spelling.
        return source.stream()
                .filter(name -> present.contains(converter.table(name))
                        || present.contains(converter.schemas().name(name)))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Drops from the plan a table that the target already has under the source spelling but not
     * under the planned name: it is used in place, and a note records it.
     */
    public static Plan useExisting(Plan plan, TargetSchemas schemas,
            Connector target, Session session) {
        // Only tables whose planned name differs from the source spelling need probing; when none
        // do, the plan is returned without a target call.
        List<QualifiedName> names = new ArrayList<>();
        for (TableMapping t : plan.tables()) {
            QualifiedName spelled = schemas.name(t.source());
            if (!spelled.equals(t.target().name())) {
                names.add(t.target().name());
                names.add(spelled);
            }
        }
        return names.isEmpty() ? plan : useExisting(plan, schemas, target.existingTables(session, names));
    }

    /** The pure half of {@link #useExisting(Plan, TargetSchemas, Connector, Session)}. */
    public static Plan useExisting(Plan plan, TargetSchemas schemas, Set<QualifiedName> present) {
        Map<QualifiedName, QualifiedName> exact = new LinkedHashMap<>();
        for (TableMapping t : plan.tables()) {
            QualifiedName spelled = schemas.name(t.source());
            if (!spelled.equals(t.target().name()))
                exact.put(t.target().name(), spelled);
        }
        if (exact.isEmpty())
            return plan;
        List<TableMapping> tables = new ArrayList<>();
        List<Finding> findings = new ArrayList<>(plan.findings());
        for (TableMapping t : plan.tables()) {
            QualifiedName spelled = exact.get(t.target().name());
            // A table is dropped only when the source spelling exists and the planned name does
            // not. If both exist, the planned one stays and create reports it as existing.
            if (spelled == null || !present.contains(spelled) || present.contains(t.target().name())) {
                tables.add(t);
                continue;
            }
            findings.add(new Finding(Level.NOTE, spelled.toString(), "EXISTING_TABLE_USED",
                    "The target has this table under the source spelling; it is used and not created as "
                            + t.target().name()));
        }
        return new Plan(plan.sourceEngine(), plan.targetEngine(), plan.schemas(),
                List.copyOf(tables), plan.sequences(), List.copyOf(findings));
    }

    /** The source tables of an execution plan, described and kept in the plan's empty order. */
    public static Map<QualifiedName, TableDescription> sourceTables(
            ExecutionPlan plan,
            Connector sourceConnector, Session session) {
        // One batched describe; a connector that cannot do it falls back to the plain describe.
        List<QualifiedName> names = plan.emptyOrder().stream().map(id -> plan.table(id).name()).toList();
        Map<QualifiedName, TableDescription> described;
        try {
            // describeSchema failing with a ConnectorException means the plain describe is tried
            // instead; an exception from that one propagates.
            described = sourceConnector.describeSchema(session, names);
        } catch (ConnectorException incomplete) {
            described = sourceConnector.describe(session, names);
        }
        Map<QualifiedName, TableDescription> ordered = new LinkedHashMap<>();
        // Rebuilt over names to keep the plan's empty order. Tables the describe did not return
        // are left out.
        for (QualifiedName name : names)
            if (described.get(name) != null)
                ordered.put(name, described.get(name));
        return ordered;
    }

    /**
     * Creates missing schemas, sequences and tables on the target in dependency order, then the
     * indexes and foreign keys of the tables it created. An already existing table is left
     * untouched (no ALTER, no validation) and reported as such. On the first target failure the
     * partial result is thrown with the exception.
     */
    public static Created create(Plan plan, Connector target, Session session) {
        return create(plan, target, session, (kind, object) -> {
        });
    }

    /**
     * {@link #create}, reporting each object as it lands. Failures keep the step that caused them
     * (schema, sequence, table, ...).
     */
    public static Created create(Plan plan, Connector target, Session session,
            BiConsumer<String, String> done) {
        TypeDialect dialect = target.dialect(session);
        List<String> schemas = new ArrayList<>();
        List<QualifiedName> tables = new ArrayList<>();
        List<QualifiedName> existing = new ArrayList<>();
        List<QualifiedName> sequences = new ArrayList<>();
        int[] counts = new int[2]; // indexes, foreign keys
        // step and object name the failing operation in the exception. object stays null if the
        // first schema presence check fails.
        String step = "schema";
        String object = null;
        try {
            Set<String> present = target.existingSchemas(session, plan.schemas());
            for (String s : plan.schemas()) {
                if (present.contains(s))
                    continue;
                object = s;
                for (String sql : dialect.createSchema(s))
                    target.define(session, sql);
                schemas.add(s);
                done.accept("schema", s);
            }
            // Sequences before the tables that may use them.
            step = "sequence";
            List<QualifiedName> seqNames = plan.sequences().stream().map(TableDefinition.Sequence::name).toList();
            // No target call when the plan has no sequences.
            Set<QualifiedName> seqPresent = seqNames.isEmpty() ? Set.of() : target.existingSequences(session, seqNames);
            for (TableDefinition.Sequence s : plan.sequences()) {
                if (seqPresent.contains(s.name()))
                    continue;
                object = s.name().toString();
                target.define(session, dialect.createSequence(s));
                sequences.add(s.name());
                done.accept("sequence", object);
            }
            step = "table";
            List<QualifiedName> names = plan.tables().stream().map(m -> m.target().name()).toList();
            Set<QualifiedName> tablesPresent = target.existingTables(session, names);
            List<TableDefinition> made = new ArrayList<>();
            for (TableMapping t : plan.tables()) {
                QualifiedName name = t.target().name();
                // An existing table is not in made, so its indexes and foreign keys are never
                // created.
                if (tablesPresent.contains(name)) {
                    existing.add(name);
                    continue;
                }
                object = name.toString();
                for (String sql : dialect.createTable(t.target()))
                    target.define(session, sql);
                tables.add(name);
                done.accept("table", object);
                made.add(t.target());
            }
            // Indexes after all tables of the run.
            step = "index";
            for (TableDefinition t : made)
                for (TableDefinition.Index i : t.indexes()) {
                    object = t.name() + "." + i.name();
                    target.define(session, dialect.createIndex(t.name(), i));
                    counts[0]++;
                    done.accept("index", object);
                }
            // A foreign key is added only when its parent is on the target, already or newly created.
            step = "foreign key";
            // Built from the presence check of this plan's table names plus the tables created
            // here. A key whose parent is not in this set is skipped with no count and no finding.
            Set<QualifiedName> all = new HashSet<>(tablesPresent);
            all.addAll(tables);
            for (TableDefinition t : made)
                for (TableDefinition.ForeignKey fk : t.foreignKeys()) {
                    if (!all.contains(fk.parent()))
                        continue;
                    object = t.name() + "." + fk.name();
                    target.define(session, dialect.addForeignKey(t.name(), fk));
                    counts[1]++;
                    done.accept("foreign key", object);
                }
        } catch (ConnectorException e) {
            Created partial = new Created(schemas, tables, existing, sequences, counts[0], counts[1]);
            // Schema-step failures get their own code; all later steps share TARGET_CREATE_FAILED.
            // The partial result includes the existing tables.
            throw new CreateException("schema".equals(step) ? "TARGET_SCHEMA_CREATE_FAILED" : "TARGET_CREATE_FAILED",
                    "Could not create " + step + " " + object + " (" + e.code() + "): " + e.getMessage(), partial);
        }
        return new Created(schemas, tables, existing, sequences, counts[0], counts[1]);
    }

    /**
     * Keeps a UTF-8-byte upper bound while preserving whole code points; a shortened name ends in
     * a hash of the seed.
     */
    static String shorten(String name, int maxBytes, String seed) {
        // A name within the limit is returned unchanged, with no hash.
        if (name.getBytes(StandardCharsets.UTF_8).length <= maxBytes)
            return name;
        // The suffix comes from the seed, not the name, so two long names with the same prefix but
        // different seeds end differently.
        String hash = hash(seed).substring(0, 8);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            String next = b + new String(Character.toChars(cp));
            // The budget leaves room for "_" plus 8 hex chars: with maxBytes 30 the prefix keeps
            // at most 21 bytes. A multi-byte code point that would cross that is dropped whole, so
            // the result can be shorter than maxBytes.
            if (next.getBytes(StandardCharsets.UTF_8).length + 1 + hash.length() > maxBytes)
                break;
            b.appendCodePoint(cp);
            i += Character.charCount(cp);
        }
        return b + "_" + hash;
    }

    /**
     * Every Java SE platform must provide SHA-256, so the catch is not expected to run. The output
     * is 64 lowercase hex chars.
     */
    private static String hash(String seed) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(seed.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
