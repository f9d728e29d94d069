package com.torneren.tdp.provisioner.spi.types;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.ColumnPlanFacts;
import com.torneren.tdp.dbmodel.schema.IndexPart;
import com.torneren.tdp.dbmodel.schema.SchemaSnapshot;
import com.torneren.tdp.dbmodel.schema.TableModel;
import com.torneren.tdp.dbmodel.types.ComputedExpression;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.model.ColumnExpressions;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.IndexInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.SequenceState;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import org.junit.jupiter.api.Test;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.assertj.core.api.Assertions.assertThat;

class SourceSchemaReaderTest {

    private static final QualifiedName CUSTOMER = QualifiedName.of("public", "customer");
    private static final QualifiedName ORDERS = QualifiedName.of("public", "orders");
    private static final QualifiedName LINE = QualifiedName.of("public", "order_line");
    private static final QualifiedName ORDER_SEQ = QualifiedName.of("public", "orders_id_seq");

    private static final SequenceState CUSTOMER_COUNTER =
            new SequenceState(BigInteger.valueOf(5), BigInteger.ONE, BigInteger.ONE, BigInteger.valueOf(1000));
    private static final SequenceState ORDER_COUNTER = new SequenceState(BigInteger.valueOf(100),
            BigInteger.ONE, BigInteger.ONE, BigInteger.valueOf(2_147_483_647L), false, 20L);

    /** customer(id identity) <- orders(customer_id), orders(id from a sequence) <- order_line(order_id, customer_id). */
    private static Map<QualifiedName, TableDescription> tables() {
        var customer = new TableDescription(new TableShape(CUSTOMER, List.of(
                column("id", ValueType.INTEGER, "bigint", Generation.IDENTITY_ALWAYS, null, null),
                column("name", ValueType.TEXT, "text", Generation.NONE, null, null))),
                List.of(new KeyInfo("customer_pkey", true, List.of("id"))), List.of(), List.of(),
                List.of(new IndexInfo("customer_name_idx", List.of("lower(name)"), false, false, true),
                        new IndexInfo("customer_broken", List.of("name"), false, false, false)),
                List.of(), null);
        var orders = new TableDescription(new TableShape(ORDERS, List.of(
                column("id", ValueType.INTEGER, "integer", Generation.NONE,
                        "nextval('orders_id_seq'::regclass)", null),
                column("customer_id", ValueType.INTEGER, "bigint", Generation.NONE, null, null),
                column("total", ValueType.DECIMAL, "numeric(10,2)", Generation.NONE, null, null),
                column("tax", ValueType.DECIMAL, "numeric(10,2)", Generation.COMPUTED, null, "(total * 0.08)"),
                column("label", ValueType.TEXT, "text", Generation.COMPUTED, null, "upper(name)"))),
                List.of(new KeyInfo("orders_pkey", true, List.of("id")),
                        new KeyInfo("orders_id_customer_id_key", false, List.of("id", "customer_id"))),
                List.of(new ForeignKeyInfo("orders_customer_id_fkey", ORDERS, List.of("customer_id"),
                        CUSTOMER, List.of("id"), false, false, true, true)),
                List.of(), List.of(), List.of(), List.of());
        var line = new TableDescription(new TableShape(LINE, List.of(
                column("order_id", ValueType.INTEGER, "integer", Generation.NONE, null, null),
                column("customer_id", ValueType.INTEGER, "bigint", Generation.NONE, null, null))),
                List.of(), List.of(new ForeignKeyInfo("line_order", LINE, List.of("order_id", "customer_id"),
                        ORDERS, List.of("id", "customer_id"), true, true, false, false)),
                List.of(), List.of(), List.of(), List.of());
        Map<QualifiedName, TableDescription> tables = new LinkedHashMap<>();
        tables.put(CUSTOMER, customer);
        tables.put(ORDERS, orders);
        tables.put(LINE, line);
        return tables;
    }

    private static ColumnShape column(String name, ValueType type, String nativeType, Generation generation,
            String defaultExpression, String generatedExpression) {
        Integer scale = type == ValueType.DECIMAL ? 2 : null;
        return new ColumnShape(name, type, nativeType, !name.equals("id"), generation, null,
                type == ValueType.DECIMAL ? 10 : null, scale,
                new ColumnExpressions(defaultExpression, generatedExpression));
    }

    private static final Function<SequenceRef, SequenceState> COUNTERS = ref ->
            ref.equals(SequenceRef.column(CUSTOMER, "id")) ? CUSTOMER_COUNTER
                    : ref.equals(SequenceRef.sequence(ORDER_SEQ)) ? ORDER_COUNTER : null;

    @Test
    void readsTablesKeysAndSequencesIntoTheSnapshot() {
        SchemaSnapshot snapshot = SourceSchemaReader.read(new Dialect(), 16, tables(), COUNTERS);

        assertThat(snapshot.engine()).isEqualTo("postgresql");
        assertThat(snapshot.release()).isEqualTo(16);
        assertThat(snapshot.emptyTextIsNull()).isFalse();
        assertThat(snapshot.tables()).extracting(TableModel::name).containsExactly(CUSTOMER, ORDERS, LINE);

        TableModel orders = snapshot.tables().get(1);
        assertThat(orders.primaryKey().name()).isEqualTo("orders_pkey");
        assertThat(orders.primaryKey().generatedName()).isTrue();
        assertThat(orders.uniqueKeys()).singleElement()
                .satisfies(key -> assertThat(key.columns()).containsExactly("id", "customer_id"));
        assertThat(orders.foreignKeys()).singleElement().satisfies(fk -> {
            assertThat(fk.parent()).isEqualTo(CUSTOMER);
            assertThat(fk.generatedName()).isTrue();
            assertThat(fk.onDelete()).isEqualTo("NO ACTION");
        });
        assertThat(orders.checks()).isEmpty();
        ColumnModel id = orders.columns().getFirst();
        assertThat(id.defaultValue()).isEqualTo(DefaultValue.next(ORDER_SEQ));
        assertThat(id.position()).isEqualTo(1);
        assertThat(id.nullability()).hasToString("NO");
        assertThat(orders.columns().get(2).type().kind()).isEqualTo(LogicalType.Kind.DECIMAL);

        // Only the sequence a default draws from enters, with the options read from it.
        assertThat(snapshot.sequences()).singleElement().satisfies(s -> {
            assertThat(s.name()).isEqualTo(ORDER_SEQ);
            assertThat(s.maximum()).isEqualTo(BigInteger.valueOf(2_147_483_647L));
            assertThat(s.cacheSize()).isEqualTo(20L);
        });

        TableModel customer = snapshot.tables().getFirst();
        // Unreported checks stay unreported; an invalid index is left out; a part that names no
        // column marks an expression index.
        assertThat(customer.checks()).isNull();
        assertThat(customer.indexes()).singleElement().satisfies(index -> {
            assertThat(index.name()).isEqualTo("customer_name_idx");
            assertThat(index.expressions()).isTrue();
            assertThat(index.parts()).containsExactly(new IndexPart("lower(name)"));
        });
    }

    @Test
    void followsForeignKeysToTheKeyAndItsCounter() {
        SchemaSnapshot snapshot = SourceSchemaReader.read(new Dialect(), 16, tables(), COUNTERS);

        assertThat(snapshot.columnFacts()).containsExactlyInAnyOrder(
                // An identity column is its own key, with its counter's range.
                new ColumnPlanFacts(CUSTOMER, "id", null, null, BigInteger.ONE, BigInteger.valueOf(1000)),
                // A sequence default counts as a counter.
                new ColumnPlanFacts(ORDERS, "id", null, null, BigInteger.ONE, BigInteger.valueOf(2_147_483_647L)),
                new ColumnPlanFacts(ORDERS, "customer_id", CUSTOMER, "id", BigInteger.ONE, BigInteger.valueOf(1000)),
                new ColumnPlanFacts(LINE, "order_id", ORDERS, "id", BigInteger.ONE, BigInteger.valueOf(2_147_483_647L)),
                // The second column of a composite key maps to the second parent column, and the
                // chain goes on from there.
                new ColumnPlanFacts(LINE, "customer_id", CUSTOMER, "id", BigInteger.ONE, BigInteger.valueOf(1000)));
    }

    @Test
    void countsSequencesOnlyWhenAskedAndReadsNoCounterItCannotFind() {
        var tables = tables();
        var orders = tables.get(ORDERS);
        var dialect = new Dialect();
        ColumnShape id = orders.shape().column("id");
        ColumnShape total = orders.shape().column("total");
        ColumnShape customerId = orders.shape().column("customer_id");

        assertThat(SourceSchemaReader.counterValues(dialect, orders, id, tables, false)).isFalse();
        assertThat(SourceSchemaReader.counterValues(dialect, orders, id, tables, true)).isTrue();
        assertThat(SourceSchemaReader.counterValues(dialect, orders, customerId, tables, false)).isTrue();
        assertThat(SourceSchemaReader.counterValues(dialect, orders, total, tables, true)).isFalse();

        assertThat(SourceSchemaReader.keyCounter(dialect, ORDERS, orders, customerId, tables, COUNTERS))
                .isEqualTo(CUSTOMER_COUNTER);
        assertThat(SourceSchemaReader.keyCounter(dialect, ORDERS, orders, customerId, tables, ref -> null)).isNull();
        assertThat(SourceSchemaReader.keyCounter(dialect, ORDERS, orders, total, tables, COUNTERS)).isNull();

        // Without the parent table among the tables, the reference is its own key source.
        tables.remove(CUSTOMER);
        var key = SourceSchemaReader.keySource(ORDERS, orders, customerId, tables);
        assertThat(key.table()).isEqualTo(ORDERS);
        assertThat(key.column()).isSameAs(customerId);
    }

    @Test
    void endsAForeignKeyCycleAtTheLastNewColumn() {
        QualifiedName node = QualifiedName.of("public", "node");
        var a = ColumnShape.of("a", ValueType.INTEGER, "integer", false);
        var b = ColumnShape.of("b", ValueType.INTEGER, "integer", false);
        var table = new TableDescription(new TableShape(node, List.of(a, b)), List.of(),
                List.of(new ForeignKeyInfo("a_b", node, List.of("a"), node, List.of("b"), false, false, true, true),
                        new ForeignKeyInfo("b_a", node, List.of("b"), node, List.of("a"), false, false, true, true)),
                List.of(), List.of(), List.of());

        var key = SourceSchemaReader.keySource(node, table, a, Map.of(node, table));

        assertThat(key.column().name()).isEqualTo("b");
    }

    @Test
    void keepsOnlyPlainArithmeticAsAComputedExpression() {
        var columns = List.of(ColumnShape.of("Price", ValueType.DECIMAL, "numeric", true),
                ColumnShape.of("qty", ValueType.INTEGER, "integer", true));
        var names = EngineModels.of("postgresql").names();

        assertThat(SourceSchemaReader.computed("(\"Price\" * qty) - 1.5e2", columns, names)).isEqualTo(
                new ComputedExpression(List.of(new ComputedExpression.Part(null, "("),
                        new ComputedExpression.Part("Price", null), new ComputedExpression.Part(null, " * "),
                        new ComputedExpression.Part("qty", null), new ComputedExpression.Part(null, ") - 1.5e2"))));
        // Unquoted Price folds to price, which is no column; casts, functions and literals other
        // than numbers are engine SQL.
        assertThat(SourceSchemaReader.computed("Price * qty", columns, names)).isNull();
        assertThat(SourceSchemaReader.computed("(qty)::numeric", columns, names)).isNull();
        assertThat(SourceSchemaReader.computed("abs (qty)", columns, names)).isNull();
        assertThat(SourceSchemaReader.computed("qty || 'x'", columns, names)).isNull();
        // On an engine whose unquoted names are plain, case does not matter.
        assertThat(SourceSchemaReader.computed("`price` * QTY", columns, EngineModels.of("mysql").names()))
                .isNotNull();
    }

    /** The PostgreSQL rules for types and defaults that the reader asks a dialect for. */
    private static final class Dialect implements TypeDialect {
        @Override public String engine() { return "postgresql"; }

        @Override public LogicalType logical(ColumnShape column) {
            return switch (column.type()) {
                case INTEGER -> LogicalType.integer(column.nativeType().equals("bigint") ? 64 : 32, false,
                        column.nativeType());
                case DECIMAL -> LogicalType.decimal(column.precision(), column.scale(), column.nativeType());
                default -> LogicalType.text(null, false, true, false, null, column.nativeType());
            };
        }

        @Override public DefaultValue defaultValue(ColumnShape column) {
            return column.generation() == Generation.NONE && column.expressions() != null
                    ? EngineModels.of("postgresql").defaults().parse(
                            column.expressions().defaultExpression(), null, "public")
                    : null;
        }

        @Override public NativeType nativeType(LogicalType type, boolean indexedColumn) { throw unused(); }
        @Override public boolean plain(String name) { throw unused(); }
        @Override public String plainCase(String name) { throw unused(); }
        @Override public int maxNameBytes() { return 63; }
        @Override public String defaultSql(DefaultValue value, LogicalType type) { throw unused(); }
        @Override public boolean sequences() { return true; }
        @Override public List<String> createSchema(String schema) { throw unused(); }
        @Override public List<String> createTable(TableDefinition table) { throw unused(); }
        @Override public String createIndex(QualifiedName table, TableDefinition.Index index) { throw unused(); }
        @Override public String addForeignKey(QualifiedName table, TableDefinition.ForeignKey fk) { throw unused(); }
        @Override public String createSequence(TableDefinition.Sequence sequence) { throw unused(); }

        private static UnsupportedOperationException unused() {
            return new UnsupportedOperationException();
        }
    }
}
