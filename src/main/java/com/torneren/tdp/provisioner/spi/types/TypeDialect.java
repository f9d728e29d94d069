package com.torneren.tdp.provisioner.spi.types;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.util.List;
import java.util.Optional;

/** Per-engine SQL type mapping and naming rules. */
public interface TypeDialect {

    /** Canonical target engine this dialect produces. */
    String engine();

    default int release() {
        return 0;
    }

    /** Map a source column to a portable logical type. */
    LogicalType logical(ColumnShape column);

    /** Map a portable logical type to native DDL; keys additionally require a type that supports indexing. */
    NativeType nativeType(LogicalType type, boolean indexedColumn);

    /** Parse a native declaration with this engine's type rules, rejecting unsupported types and XML keys. */
    default Optional<NativeType> nativeType(String declared, boolean indexedColumn) {
        return EngineModels.of(engine()).types().parse(declared, release())
                .filter(parsed -> parsed.logical().kind() != LogicalType.Kind.UNSUPPORTED)
                .filter(parsed -> !indexedColumn || parsed.logical().kind() != LogicalType.Kind.XML)
                .map(parsed -> new NativeType(parsed.declared(), parsed.logical()));
    }

    /** Preserve a declaration only against the exact same canonical engine, then accept its exact catalog form. */
    default Optional<NativeType> keepNative(String sourceEngine, int sourceRelease,
            String declared, LogicalType logical, boolean indexedColumn) {
        if (!engine().equals(sourceEngine) || declared == null) return Optional.empty();
        return EngineModels.find(engine())
                .flatMap(model -> model.types().sameEngineDeclaration(declared, sourceRelease, release()))
                .map(sql -> new NativeType(sql, logical, ColumnDefinition.Check.NONE, logical.exact()));
    }

    record NativeType(String sql, LogicalType logical,
            ColumnDefinition.Check check, Boolean exact) {
        public NativeType(String sql, LogicalType logical) {
            this(sql, logical, ColumnDefinition.Check.NONE, null);
        }
    }

    /** Whether this engine stores an incoming empty text value as NULL. */
    default boolean emptyTextIsNull() {
        return false;
    }

    /** Whether empty text stored in this column becomes NULL. */
    default boolean emptyTextIsNull(ColumnShape column) {
        return emptyTextIsNull();
    }

    /** Whether this engine accepts NaN and Infinity in inlined floating-point literals. */
    default boolean floatSpecials() {
        return true;
    }

    /** Whether this engine represents floating-point negative zero as a distinct value from zero. */
    default boolean keepsNegativeZero() {
        return true;
    }

    /** Whether this target character storage preserves every Unicode code point of the supplied column. */
    default boolean storesUnicode(ColumnShape column) {
        return true;
    }

    /** Whether an unquoted identifier is valid on this engine without quotes. */
    boolean plain(String name);

    /** Convert a plain identifier to the engine's unquoted canonical case. */
    String plainCase(String name);

    /** Whether unquoted identifiers already fold the way the source engine intended them to be matched. */
    default boolean namesArePlain() {
        return false;
    }

    /** Maximum identifier length in bytes. */
    int maxNameBytes();

    /** Classify the engine default before any target-specific DDL text is created. */
    DefaultValue defaultValue(ColumnShape column);

    /** Render a classified default in this target's catalog-compatible spelling. */
    String defaultSql(DefaultValue value, LogicalType type);

    /** Whether this engine has first-class native sequences. */
    boolean sequences();

    /** Whether this engine's native sequences can store a bounded value declared for the source sequence. */
    default boolean sequenceBound(java.math.BigInteger value) {
        return value.bitLength() <= 63;
    }

    /** Whether an identity column must still be declared the table's primary key. */
    default boolean identityNeedsKey() {
        return false;
    }

    /** Whether this engine lets a table carry more than one identity column. */
    default boolean manyIdentities() {
        return true;
    }

    /** Whether this engine supports always-generated identity columns. */
    default boolean identityAlways() {
        return true;
    }

    /** Whether an ordinary identity column can accept an incoming monotonic value. */
    default boolean identityByDefault() {
        return true;
    }

    /** Whether this engine can defer a primary key or unique constraint to transaction end. */
    default boolean deferrableKeys() {
        return true;
    }

    /** Whether this engine supports the given ON DELETE action. */
    default boolean deleteRule(String action) {
        return true;
    }

    /** Whether this engine supports the given ON UPDATE action. */
    default boolean updateRule(String action) {
        return "NO ACTION".equals(action);
    }

    /** Whether this engine has a first-class all-NULL key equivalence class. */
    default boolean nullsNotDistinct() {
        return false;
    }

    /** Whether this engine has an exact non-key index trailing-column representation. */
    default boolean supportsIncludedIndexColumns() {
        return false;
    }

    /** Whether this engine supports indexes on column prefixes. */
    default boolean supportsIndexPrefixes() {
        return false;
    }

    /** Whether this engine can store the given comment text; text with NUL characters is refused. */
    default boolean acceptsComment(String text, boolean table) {
        return text.indexOf('\u0000') < 0;
    }

    /** Render a string literal in this engine's syntax. */
    default String literalText(String value) {
        // Standard SQL: a single quote escapes by doubling.
        return "'" + value.replace("'", "''") + "'";
    }

    /** Render a relocated literal from its classified value, without engine default-function spelling. */
    default String checkLiteral(com.torneren.tdp.dbmodel.types.CheckExpression.Literal literal,
            LogicalType logical) {
        return switch (literal.kind()) {
            case NULL -> "NULL";
            case BOOLEAN -> defaultSql(DefaultValue.of(
                    DefaultValue.Kind.BOOLEAN, literal.text()), logical);
            case NUMBER -> defaultSql(DefaultValue.of(
                    DefaultValue.Kind.NUMBER, literal.text()), logical);
            case TEXT -> literalText(literal.text());
        };
    }

    /** Render a named CHECK table constraint with the engine's identifier grammar escaped exactly once. */
    default String checkConstraint(TableDefinition.Check check) {
        return "constraint " + EngineModels.of(engine()).names().quote(check.name())
                + " check (" + check.condition() + ")";
    }

    /** Render table and column comments as target-engine statements. */
    default List<String> commentStatements(TableDefinition table, java.util.function.Function<String, String> literal) {
        var names = EngineModels.of(engine()).names();
        String qualified = qualified(table.name());
        List<String> statements = new java.util.ArrayList<>();
        if (table.comment() != null) {
            statements.add("comment on table " + qualified + " is " + literal.apply(table.comment()));
        }
        for (ColumnDefinition column : table.columns()) {
            if (column.comment() != null) {
                statements.add("comment on column " + qualified + "." + names.quote(column.name()) + " is "
                        + literal.apply(column.comment()));
            }
        }
        return statements;
    }

    /** Whether physical index names share one namespace within a schema or are scoped to their table. */
    default boolean schemaWideIndexNames() {
        return true;
    }

    /** Engine DDL to create a schema. */
    List<String> createSchema(String schema);

    /** Adjust a table definition to fit this engine; returns it unchanged by default. */
    default TableDefinition fitRow(TableDefinition table) {
        return table;
    }

    /** CREATE TABLE DDL in this engine's syntax. */
    List<String> createTable(TableDefinition table);

    /** CREATE INDEX DDL. */
    String createIndex(com.torneren.tdp.dbmodel.types.QualifiedName table, TableDefinition.Index index);

    /** ALTER TABLE ... ADD CONSTRAINT FOREIGN KEY DDL. */
    String addForeignKey(com.torneren.tdp.dbmodel.types.QualifiedName table, TableDefinition.ForeignKey foreignKey);

    /** CREATE SEQUENCE DDL. */
    String createSequence(TableDefinition.Sequence sequence);

    /** Add a column to an existing table; unsupported by default. */
    default List<String> addColumn(com.torneren.tdp.dbmodel.types.QualifiedName table,
            ColumnDefinition column) {
        throw new UnsupportedOperationException(engine() + " cannot add columns");
    }

    /** Explain why a column cannot be widened on this engine, or null if it can. */
    default String widenRefusal(ColumnShape column) {
        return null;
    }

    /** Alter an existing column to its widened definition; unsupported by default. */
    default String widenColumn(com.torneren.tdp.dbmodel.types.QualifiedName table,
            ColumnShape column, ColumnDefinition definition) {
        throw new UnsupportedOperationException(engine() + " cannot change columns");
    }

    /** Drop a column's NOT NULL constraint. */
    default String allowNulls(com.torneren.tdp.dbmodel.types.QualifiedName table,
            ColumnShape column, ColumnDefinition rebuilt) {
        return "alter table " + qualified(table) + " alter column "
                + EngineModels.of(engine()).names().quote(column.name()) + " drop not null";
    }

    /** Drop a column. */
    default String dropColumn(com.torneren.tdp.dbmodel.types.QualifiedName table,
            String column) {
        return "alter table " + qualified(table) + " drop column "
                + EngineModels.of(engine()).names().quote(column);
    }

    /** Drop a foreign key constraint. */
    default String dropForeignKey(com.torneren.tdp.dbmodel.types.QualifiedName table,
            String constraint) {
        return "alter table " + qualified(table) + " drop constraint "
                + EngineModels.of(engine()).names().quote(constraint);
    }

    /** This engine's qualified spelling of a table name. */
    default String qualified(com.torneren.tdp.dbmodel.types.QualifiedName table) {
        NameRules names = EngineModels.of(engine()).names();
        return table.schema() == null
                ? names.quote(table.name())
                : names.quote(table.schema()) + "." + names.quote(table.name());
    }
}
