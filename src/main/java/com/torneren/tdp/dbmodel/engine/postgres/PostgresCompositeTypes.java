package com.torneren.tdp.dbmodel.engine.postgres;

import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.RecordSpec;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Composite types. Their fields travel as text in which every attribute is written as
 * {@code <length>:<name><length>:<type>}, lengths counted in characters and the type as
 * format_type prints it, in attribute order; for example {@code 1:a7:integer2:bb4:text}.
 */
public final class PostgresCompositeTypes {

    /** The attribute list of one composite type in the field text form, or null for no attributes. */
    private static final String FIELDS = """
            (select pg_catalog.string_agg(pg_catalog.length(ra.attname::text) || ':' || ra.attname::text
                || pg_catalog.length(pg_catalog.format_type(ra.atttypid, ra.atttypmod)) || ':'
                || pg_catalog.format_type(ra.atttypid, ra.atttypmod), '' order by ra.attnum)
             from pg_catalog.pg_attribute ra
             where ra.attrelid = %s and ra.attnum > 0 and not ra.attisdropped)""";

    /** The kinds a composite field may have: the ones its text form reads back. */
    private static final Set<LogicalType.Kind> FIELD_KINDS = Set.of(LogicalType.Kind.BOOLEAN,
            LogicalType.Kind.INTEGER, LogicalType.Kind.DECIMAL, LogicalType.Kind.FLOAT, LogicalType.Kind.BINARY,
            LogicalType.Kind.UUID, LogicalType.Kind.TEXT, LogicalType.Kind.JSON, LogicalType.Kind.XML,
            LogicalType.Kind.SEARCH_VECTOR, LogicalType.Kind.SEARCH_QUERY, LogicalType.Kind.JSON_PATH);

    private PostgresCompositeTypes() {
    }

    /**
     * Adds a {@code record_fields} column to the column query: the fields of the column's base
     * type when it is a composite type, else null. The query is wrapped so that only its
     * {@code base_namespace} and {@code base_type} columns are needed; the wrapper keeps the
     * query's row order. Markers inside the query stay in place for later replacement.
     */
    public static String withMetadata(String sql) {
        String query = sql.strip();
        while (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1).strip();
        }
        return "select tdp_columns.*, " + FIELDS.formatted("""
                (select rt.typrelid from pg_catalog.pg_type rt
                 join pg_catalog.pg_namespace rn on rn.oid = rt.typnamespace
                 where rt.typtype = 'c' and rt.typname = tdp_columns.base_type
                     and rn.nspname = tdp_columns.base_namespace)""")
                + " as record_fields\nfrom (\n" + query + "\n) tdp_columns";
    }

    /**
     * Turns a composite column into a RECORD with its fields. Nothing changes without fields
     * (not a composite), or when a field has a type whose values the record text cannot carry.
     */
    public static TypeFacts apply(TypeFacts type, String recordFields) {
        if (recordFields == null || recordFields.isEmpty()) {
            return type;
        }
        List<String> parts = split(recordFields);
        if (parts == null) {
            throw new IllegalArgumentException("Invalid composite fields: " + recordFields);
        }
        List<RecordSpec.Field> fields = new ArrayList<>();
        for (int i = 0; i < parts.size(); i += 2) {
            String declared = parts.get(i + 1);
            LogicalType field = PostgresNativeTypes.INSTANCE.parse(declared).map(TypeFacts::logical)
                    .orElse(LogicalType.unsupported(declared));
            fields.add(new RecordSpec.Field(parts.get(i), field));
        }
        RecordSpec spec = new RecordSpec(fields);
        if (!canCreate(spec)) {
            return type;
        }
        return new TypeFacts(LogicalType.recordWithFields(spec, type.declared()), type.declared(), type.family(),
                ValueType.RECORD, null, null, null);
    }

    /**
     * Whether the record can become a composite type here: it has fields with distinct non-empty
     * names, and every field is one of the kinds its text form reads back, with a declaration the
     * server resolves in pg_catalog to exactly that type.
     */
    public static boolean canCreate(RecordSpec spec) {
        if (spec == null || spec.fields().isEmpty()) {
            return false;
        }
        Set<String> names = new HashSet<>();
        for (RecordSpec.Field field : spec.fields()) {
            if (field.name() == null || field.name().isEmpty() || !names.add(field.name())
                    || declaration(field.type()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The shape of a record as a 32-digit hex digest of its field text, so equal shapes get equal
     * signatures and the text fits into a quoted literal. {@link #attributes} computes the same
     * from the catalog.
     */
    public static String signature(RecordSpec spec) {
        StringBuilder text = new StringBuilder();
        for (RecordSpec.Field field : spec.fields()) {
            String type = declaration(field.type())
                    .orElseThrow(() -> new IllegalArgumentException("No composite field type for " + field.name()));
            text.append(field(field.name())).append(field(type));
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An SQL expression giving the signature of the composite type whose relation id is given. */
    public static String attributes(String relid) {
        return "pg_catalog.md5(pg_catalog.convert_to(coalesce(" + FIELDS.formatted(relid)
                + ", ''), 'UTF8'))";
    }

    /**
     * The type a field gets in the composite, as format_type prints it. Booleans, integers and
     * floats are chosen by size (an integer of more than 63 bits fits only when signed); every
     * other kind keeps its own declaration, which must be a built-in type of that kind.
     */
    private static Optional<String> declaration(LogicalType type) {
        if (type == null || !FIELD_KINDS.contains(type.kind())) {
            return Optional.empty();
        }
        return switch (type.kind()) {
            case BOOLEAN -> Optional.of("boolean");
            case INTEGER -> type.size() == null || type.size() > 64 || type.size() == 64 && type.unsigned()
                    ? Optional.empty()
                    : Optional.of(type.size() == 16 ? "smallint" : type.size() == 32 ? "integer" : "bigint");
            case FLOAT -> Optional.of(type.size() != null && type.size() == 24 ? "real" : "double precision");
            default -> {
                if (type.nativeType() == null) {
                    yield Optional.empty();
                }
                // The composite declares the field as pg_catalog.<name>, with a leading character
                // varying or character written as varchar or bpchar.
                String name = type.kind() == LogicalType.Kind.TEXT
                        ? type.nativeType().replaceFirst("^character varying", "varchar")
                                .replaceFirst("^character", "bpchar")
                        : type.nativeType().replaceFirst("^pg_catalog\\.", "");
                yield PostgresNativeTypes.INSTANCE.parse("pg_catalog." + name)
                        .filter(facts -> facts.logical().kind() == type.kind())
                        .filter(facts -> !facts.family().equals("money") && !facts.family().startsWith("macaddr"))
                        .map(TypeFacts::declared);
            }
        };
    }

    private static String field(String text) {
        return text.codePointCount(0, text.length()) + ":" + text;
    }

    /** Reads the length-prefixed parts; null when the text is not in that form or has an odd count. */
    private static List<String> split(String text) {
        List<String> parts = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            int colon = text.indexOf(':', i);
            if (colon <= i) {
                return null;
            }
            int count;
            try {
                count = Integer.parseInt(text, i, colon, 10);
            } catch (NumberFormatException e) {
                return null;
            }
            int end;
            try {
                end = text.offsetByCodePoints(colon + 1, count);
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
            parts.add(text.substring(colon + 1, end));
            i = end;
        }
        return parts.size() % 2 == 0 ? parts : null;
    }
}
