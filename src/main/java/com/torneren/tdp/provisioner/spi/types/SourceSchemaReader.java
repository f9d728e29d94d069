package com.torneren.tdp.provisioner.spi.types;

import com.torneren.tdp.dbmodel.engine.EngineModel;
import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.schema.CheckModel;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.ColumnPlanFacts;
import com.torneren.tdp.dbmodel.schema.ForeignKeyModel;
import com.torneren.tdp.dbmodel.schema.IndexModel;
import com.torneren.tdp.dbmodel.schema.KeyModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.schema.SchemaSnapshot;
import com.torneren.tdp.dbmodel.schema.SequenceModel;
import com.torneren.tdp.dbmodel.schema.TableModel;
import com.torneren.tdp.dbmodel.schema.TriggerModel;
import com.torneren.tdp.dbmodel.schema.WriteRuleModel;
import com.torneren.tdp.dbmodel.types.ComputedExpression;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TriggerInfo;
import com.torneren.tdp.provisioner.spi.target.WriteRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Turns the connector's table descriptions into the portable schema snapshot the target planner
 * works from.
 *
 * <p>Rules:
 * <ul>
 * <li>Types, defaults and the engine behaviours come from the source dialect, so the snapshot
 * says what the source values are, not how the source spells them.</li>
 * <li>A reference column follows its foreign keys to the key column its values finally come from
 * (its key source); a column that references nothing is its own key source.</li>
 * <li>A column takes counter values when its key source is an identity column or, where
 * sequences count, draws its default from a sequence. Counters are read through the given
 * function, which returns null for a counter it cannot read.</li>
 * <li>Only the sequences that column defaults draw from and that could be read enter the
 * snapshot; the planner treats a missing one as unreadable.</li>
 * <li>A generation expression is kept only when it is plain arithmetic over the table's own
 * columns and numbers, the part of SQL every engine reads alike; anything else is left out and
 * the planner reports it.</li>
 * </ul>
 */
public final class SourceSchemaReader {

    /** The key column a column's values come from, and its table. */
    public record KeySource(QualifiedName table, ColumnShape column) {}

    private SourceSchemaReader() {
    }

    /**
     * The snapshot of the given tables, in the map's order.
     *
     * @param source   the source engine's dialect
     * @param release  the source server's major release; 0 when unknown
     * @param tables   the source tables by name
     * @param counters reads an identity counter or sequence; null for one it cannot read
     */
    public static SchemaSnapshot read(TypeDialect source, int release,
            Map<QualifiedName, TableDescription> tables,
            Function<SequenceRef, SequenceState> counters) {
        NameRules names = EngineModels.find(source.engine()).map(EngineModel::names).orElse(null);
        List<TableModel> models = new ArrayList<>();
        Map<QualifiedName, SequenceModel> sequences = new LinkedHashMap<>();
        List<ColumnPlanFacts> facts = new ArrayList<>();
        for (Map.Entry<QualifiedName, TableDescription> entry : tables.entrySet()) {
            QualifiedName name = entry.getKey();
            TableDescription table = entry.getValue();
            List<ColumnModel> columns = new ArrayList<>();
            List<ColumnShape> shapes = table.shape().columns();
            for (int i = 0; i < shapes.size(); i++) {
                ColumnShape shape = shapes.get(i);
                ColumnModel column = column(source, names, shape, i + 1, shapes);
                columns.add(column);
                DefaultValue value = column.defaultValue();
                if (value != null && value.kind() == DefaultValue.Kind.SEQUENCE
                        && !sequences.containsKey(value.sequence())) {
                    SequenceState state = counters.apply(SequenceRef.sequence(value.sequence()));
                    if (state != null) {
                        sequences.put(value.sequence(), new SequenceModel(value.sequence(),
                                state.increment(), state.minimum(), state.maximum(),
                                state.cycle(), state.cacheSize()));
                    }
                }
                ColumnPlanFacts fact = facts(source, name, table, shape, column.type(), tables, counters);
                if (fact != null) {
                    facts.add(fact);
                }
            }
            models.add(table(names, name, table, columns));
        }
        return new SchemaSnapshot(List.copyOf(models), List.copyOf(sequences.values()),
                source.engine(), release, List.copyOf(facts), source.emptyTextIsNull(),
                source.floatSpecials(), source.keepsNegativeZero());
    }

    /** Integers, and decimals with a known scale of zero. */
    public static boolean wholeNumber(LogicalType type) {
        return type != null && (type.kind() == LogicalType.Kind.INTEGER
                || (type.kind() == LogicalType.Kind.DECIMAL && type.scale() != null && type.scale() == 0));
    }

    /**
     * Whether the column takes counter values: its key source is an identity column, or, when
     * {@code sequences} is set, draws its default from a sequence. A reference column thus takes
     * the counter values of the key it refers to.
     */
    public static boolean counterValues(TypeDialect source, TableDescription table, ColumnShape column,
            Map<QualifiedName, TableDescription> tables, boolean sequences) {
        if (counter(source, table.shape().name(), column, sequences) != null) {
            return true;
        }
        KeySource key = keySource(table.shape().name(), table, column, tables);
        return key.column() != column && counter(source, key.table(), key.column(), sequences) != null;
    }

    /**
     * The state of the counter that feeds the column: its own, or else that of its key source.
     * Null when neither has a counter or the counter cannot be read.
     */
    public static SequenceState keyCounter(TypeDialect source, QualifiedName table,
            TableDescription sourceTable, ColumnShape column,
            Map<QualifiedName, TableDescription> sourceTables,
            Function<SequenceRef, SequenceState> counters) {
        SequenceRef ref = counter(source, table, column, true);
        if (ref == null) {
            KeySource key = keySource(table, sourceTable, column, sourceTables);
            if (key.column() != column) {
                ref = counter(source, key.table(), key.column(), true);
            }
        }
        return ref == null ? null : counters.apply(ref);
    }

    /**
     * The key column the column's values come from: the foreign keys are followed from column to
     * referenced column for as long as the referenced table is among {@code tables} and has the
     * column. The first foreign key in the table's order that contains the column is taken. A
     * column without such a key, and a chain that comes back to a column already seen, end at the
     * last column reached.
     */
    public static KeySource keySource(QualifiedName table, TableDescription description, ColumnShape column,
            Map<QualifiedName, TableDescription> tables) {
        QualifiedName currentTable = table;
        TableDescription current = description;
        ColumnShape currentColumn = column;
        Set<String> seen = new HashSet<>();
        seen.add(currentTable + "\u0000" + currentColumn.name());
        while (true) {
            KeySource next = referenced(current, currentColumn, tables);
            if (next == null || !seen.add(next.table() + "\u0000" + next.column().name())) {
                return new KeySource(currentTable, currentColumn);
            }
            currentTable = next.table();
            current = tables.get(currentTable);
            currentColumn = next.column();
        }
    }

    /** The column one foreign key step away, or null. */
    private static KeySource referenced(TableDescription table, ColumnShape column,
            Map<QualifiedName, TableDescription> tables) {
        for (ForeignKeyInfo fk : table.outgoing()) {
            int at = fk.childColumns().indexOf(column.name());
            if (at < 0) {
                continue;
            }
            TableDescription parent = tables.get(fk.parent());
            String parentColumn = fk.parentColumns().get(at);
            if (parent != null && parent.shape().has(parentColumn)) {
                return new KeySource(fk.parent(), parent.shape().column(parentColumn));
            }
        }
        return null;
    }

    /**
     * The counter a column draws from itself: the owned counter of an identity column, or the
     * sequence of a sequence default when {@code sequences} is set; null for none.
     */
    private static SequenceRef counter(TypeDialect source, QualifiedName table, ColumnShape column,
            boolean sequences) {
        if (column.generation().identity()) {
            return SequenceRef.column(table, column.name());
        }
        if (!sequences || column.generation() != Generation.NONE) {
            return null;
        }
        QualifiedName sequence = defaultSequence(source, column);
        return sequence == null ? null : SequenceRef.sequence(sequence);
    }

    /** The sequence the column's default draws from, as classified or as the catalog reported it. */
    private static QualifiedName defaultSequence(TypeDialect source, ColumnShape column) {
        DefaultValue value = source.defaultValue(column);
        if (value != null && value.kind() == DefaultValue.Kind.SEQUENCE) {
            return value.sequence();
        }
        return column.semantics() == null ? null : column.semantics().defaultSequence();
    }

    /**
     * The planning facts of a column: its key source when that is another column, and the bounds
     * of the counter that feeds a whole-number column. Null when there is neither.
     */
    private static ColumnPlanFacts facts(TypeDialect source, QualifiedName table, TableDescription description,
            ColumnShape column, LogicalType type, Map<QualifiedName, TableDescription> tables,
            Function<SequenceRef, SequenceState> counters) {
        KeySource key = keySource(table, description, column, tables);
        boolean referencing = key.column() != column;
        SequenceState counter = wholeNumber(type)
                && counterValues(source, description, column, tables, true)
                ? keyCounter(source, table, description, column, tables, counters) : null;
        if (!referencing && counter == null) {
            return null;
        }
        return new ColumnPlanFacts(table, column.name(),
                referencing ? key.table() : null, referencing ? key.column().name() : null,
                counter == null ? null : counter.minimum(), counter == null ? null : counter.maximum());
    }

    private static ColumnModel column(TypeDialect source, NameRules names, ColumnShape shape, int position,
            List<ColumnShape> columns) {
        var semantics = shape.semantics();
        var expressions = shape.expressions();
        Generation generation = shape.generation();
        ComputedExpression computed = generation == Generation.COMPUTED && expressions != null
                ? computed(expressions.generatedExpression(), columns, names) : null;
        return new ColumnModel(
                shape.name(),
                source.logical(shape),
                generation,
                source.defaultValue(shape),
                computed,
                semantics == null ? null : semantics.comment(),
                position,
                shape.nativeType(),
                shape.catalog() == null ? null : shape.catalog().family(),
                shape.type(),
                expressions != null,
                expressions == null ? null : expressions.defaultExpression(),
                expressions == null ? null : expressions.generatedExpression(),
                semantics == null ? null : semantics.collation(),
                semantics == null ? null : semantics.characterSet(),
                semantics != null && semantics.builtIn(),
                shape.nullable() ? Nullability.YES : Nullability.NO,
                semantics != null && semantics.domain());
    }

    private static TableModel table(NameRules names, QualifiedName name, TableDescription table,
            List<ColumnModel> columns) {
        String plain = name.name();
        KeyModel primary = null;
        List<KeyModel> unique = new ArrayList<>();
        for (KeyInfo key : table.keys()) {
            KeyModel model = new KeyModel(key.name(), key.columns(),
                    generated(names, key.primary() ? NameRules.ObjectKind.PRIMARY_KEY : NameRules.ObjectKind.UNIQUE,
                            plain, key.name(), key.columns()),
                    key.nullsNotDistinct());
            // The first key marked primary is the primary key, as TableDescription.primaryKey reads it.
            if (key.primary() && primary == null) {
                primary = model;
            } else {
                unique.add(model);
            }
        }
        List<IndexModel> indexes = new ArrayList<>();
        for (IndexInfo index : table.indexes()) {
            // An index the engine marks invalid was never completed and serves no query.
            if (!index.valid()) {
                continue;
            }
            boolean expressions = index.columns().stream().anyMatch(part -> !table.shape().has(part));
            indexes.add(new IndexModel(index.name(), index.unique(), index.parts(), index.constraintBacked(),
                    generated(names, NameRules.ObjectKind.INDEX, plain, index.name(),
                            expressions ? null : index.columns()),
                    expressions, index.predicate(), index.accessMethod(), index.includedColumns()));
        }
        List<ForeignKeyModel> foreignKeys = new ArrayList<>();
        for (ForeignKeyInfo fk : table.outgoing()) {
            foreignKeys.add(new ForeignKeyModel(fk.name(), fk.childColumns(), fk.parent(), fk.parentColumns(),
                    fk.onDelete(), fk.deferrable(),
                    generated(names, NameRules.ObjectKind.FOREIGN_KEY, plain, fk.name(), fk.childColumns()),
                    fk.onUpdate(), fk.match(), fk.initiallyDeferred(), fk.enabled(), fk.validated()));
        }
        List<CheckModel> checks = null;
        if (table.checks() != null) {
            checks = new ArrayList<>();
            for (CheckInfo check : table.checks()) {
                checks.add(new CheckModel(check.name(), check.expression(), check.complete(),
                        check.enforced(), check.validated()));
            }
        }
        List<TriggerModel> triggers = new ArrayList<>();
        for (TriggerInfo trigger : table.triggers()) {
            triggers.add(new TriggerModel(trigger.name(), trigger.enabled()));
        }
        List<WriteRuleModel> rules = new ArrayList<>();
        for (WriteRule rule : table.writeRules()) {
            rules.add(new WriteRuleModel(rule.name(), rule.kind()));
        }
        return new TableModel(name, List.copyOf(columns), primary, List.copyOf(unique), List.copyOf(indexes),
                List.copyOf(foreignKeys), table.comment(), checks == null ? null : List.copyOf(checks),
                List.copyOf(triggers), List.copyOf(rules), table.shape().partitioned());
    }

    /** Whether the source engine made up the name itself; never for an engine without name rules. */
    private static boolean generated(NameRules names, NameRules.ObjectKind kind, String table, String name,
            List<String> columns) {
        return names != null && name != null && names.generatedName(kind, table, name, columns);
    }

    /**
     * The generation expression as column references and SQL text, or null when it is more than
     * plain arithmetic: numbers, {@code + - * /}, parentheses and references to the table's own
     * columns. A reference is quoted ({@code "a"}, {@code `a`} or {@code [a]}, a doubled closing
     * quote standing for itself) and names the column exactly, or is unquoted and names the
     * column its engine folds it to; on engines whose unquoted names are plain, case does not
     * matter either way. A
     * name followed by a parenthesis is a function call and is not kept.
     */
    static ComputedExpression computed(String expression, List<ColumnShape> columns, NameRules names) {
        if (expression == null || expression.isBlank()) {
            return null;
        }
        List<ComputedExpression.Part> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        int i = 0;
        int n = expression.length();
        while (i < n) {
            char c = expression.charAt(i);
            if (Character.isWhitespace(c) || "+-*/()".indexOf(c) >= 0) {
                text.append(c);
                i++;
            } else if (Character.isDigit(c) || c == '.') {
                int end = number(expression, i);
                if (end < 0) {
                    return null;
                }
                text.append(expression, i, end);
                i = end;
            } else if (c == '"' || c == '`' || c == '[') {
                char close = c == '[' ? ']' : c;
                StringBuilder name = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        return null;
                    }
                    char d = expression.charAt(j);
                    if (d == close) {
                        if (j + 1 < n && expression.charAt(j + 1) == close) {
                            name.append(close);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    name.append(d);
                    j++;
                }
                String column = reference(columns, name.toString(), true, names);
                if (column == null || call(expression, j + 1)) {
                    return null;
                }
                flush(parts, text);
                parts.add(new ComputedExpression.Part(column, null));
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(expression.charAt(j))
                        || expression.charAt(j) == '_' || expression.charAt(j) == '$'
                        || expression.charAt(j) == '#')) {
                    j++;
                }
                String column = reference(columns, expression.substring(i, j), false, names);
                if (column == null || call(expression, j)) {
                    return null;
                }
                flush(parts, text);
                parts.add(new ComputedExpression.Part(column, null));
                i = j;
            } else {
                return null;
            }
        }
        flush(parts, text);
        return parts.stream().anyMatch(part -> part.column() != null) ? new ComputedExpression(parts) : null;
    }

    /** The end of the numeric literal starting at {@code start}, or -1 when it is malformed. */
    private static int number(String text, int start) {
        int i = start;
        int n = text.length();
        int digits = 0;
        while (i < n && Character.isDigit(text.charAt(i))) {
            i++;
            digits++;
        }
        if (i < n && text.charAt(i) == '.') {
            i++;
            while (i < n && Character.isDigit(text.charAt(i))) {
                i++;
                digits++;
            }
        }
        if (digits == 0) {
            return -1;
        }
        if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
            int j = i + 1;
            if (j < n && (text.charAt(j) == '+' || text.charAt(j) == '-')) {
                j++;
            }
            int exponent = j;
            while (j < n && Character.isDigit(text.charAt(j))) {
                j++;
            }
            if (j == exponent) {
                return -1;
            }
            i = j;
        }
        // A letter right after a number (12abc) is not arithmetic.
        return i < n && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '_') ? -1 : i;
    }

    /** Whether the next character that is not white space opens a parenthesis. */
    private static boolean call(String text, int from) {
        int i = from;
        while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
            i++;
        }
        return i < text.length() && text.charAt(i) == '(';
    }

    /** The column a reference names, or null. */
    private static String reference(List<ColumnShape> columns, String name, boolean quoted, NameRules names) {
        String column = find(columns, quoted || names == null ? name : names.unquotedReference(name), false);
        if (column == null && names != null && names.namesArePlain()) {
            column = find(columns, name, true);
        }
        return column;
    }

    private static String find(List<ColumnShape> columns, String name, boolean ignoreCase) {
        for (ColumnShape column : columns) {
            if (ignoreCase ? column.name().equalsIgnoreCase(name) : column.name().equals(name)) {
                return column.name();
            }
        }
        return null;
    }

    private static void flush(List<ComputedExpression.Part> parts, StringBuilder text) {
        if (!text.isEmpty()) {
            parts.add(new ComputedExpression.Part(null, text.toString()));
            text.setLength(0);
        }
    }
}
