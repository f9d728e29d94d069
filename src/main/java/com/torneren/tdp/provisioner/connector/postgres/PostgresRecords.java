/*
 * Converts PostgreSQL composite (record) values between their text wire form and RecordValue, and
 * renders the DDL that creates such a type. Both conversions take field names and types from the
 * column's RecordSpec and require a matching field count, else they throw ConnectorException with
 * INVALID_VALUE. read splits the text into raw fields and decodes each by its field kind. text
 * converts each field to its declared type, renders it through PostgresValues, quotes it and joins
 * the results inside parentheses. createType wraps "create type" in a DO block whose duplicate
 * error is swallowed only when the existing type's attribute expression equals the spec's
 * signature.
 */
package com.torneren.tdp.provisioner.connector.postgres;

import com.torneren.tdp.dbmodel.engine.postgres.PostgresCompositeTypes;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.RecordSpec;
import com.torneren.tdp.dbmodel.types.RecordValue;
import com.torneren.tdp.dbmodel.types.ValueConversion;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

final class PostgresRecords {
    private PostgresRecords() {
    }

    /**
     * Split values pair with spec fields by position only; for example "(1,)" against two fields
     * gives "1" and null, and each field's ValueType comes from its declared kind.
     */
    static RecordValue read(String text, ColumnShape column) {
        if (text == null) {
            return null;
        }
        var fields = spec(column).fields();
        var values = split(text);
        if (values.size() != fields.size()) {
            throw invalid(column);
        }
        var decoded = new ArrayList<RecordValue.Field>(fields.size());
        for (var i = 0; i < fields.size(); i++) {
            var field = fields.get(i);
            var type = ValueType.of(field.type().kind());
            decoded.add(new RecordValue.Field(field.name(), type, decode(values.get(i), field)));
        }
        return new RecordValue(decoded);
    }

    // Splits PostgreSQL's composite text form "(a,"b",)" into fields; an empty unquoted field is null.
    private static List<String> split(String wire) {
        // The parentheses are checked up front so the loop can scan only the inner characters,
        // from index 1 to length minus 2.
        if (wire.length() < 2 || wire.charAt(0) != '(' || wire.charAt(wire.length() - 1) != ')') {
            throw new IllegalArgumentException("Invalid PostgreSQL composite value");
        }
        var result = new ArrayList<String>();
        var builder = new StringBuilder();
        var quoted = false;
        // present separates an empty unquoted field, which is null, from a quoted empty one, which
        // is "": "(,\"\")" yields null then "".
        var present = false;
        for (var i = 1; i < wire.length() - 1; i++) {
            var character = wire.charAt(i);
            if (character == ',' && !quoted) {
                result.add(present ? builder.toString() : null);
                builder.setLength(0);
                present = false;
                continue;
            }
            present = true;
            // A backslash takes the next character literally; a backslash in the last inner
            // position has no successor and is kept as is.
            if (character == '\\' && i + 1 < wire.length() - 1) {
                builder.append(wire.charAt(++i));
            } else if (character == '"') {
                // Inside quotes a doubled quote is a literal quote; any other quote toggles
                // quoting, so commas between quotes stay in the field.
                if (quoted && i + 1 < wire.length() - 1 && wire.charAt(i + 1) == '"') {
                    builder.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else {
                builder.append(character);
            }
        }
        if (quoted) {
            throw new IllegalArgumentException("Unclosed PostgreSQL composite field");
        }
        // The final field has no trailing comma and is added here, so "()" yields a single null
        // field.
        result.add(present ? builder.toString() : null);
        return result;
    }

    private static Object decode(String text, RecordSpec.Field field) {
        if (text == null) {
            return null;
        }
        return switch (field.type().kind()) {
            // Only the exact text "t" is true; every other non-null text decodes as false.
            case BOOLEAN -> "t".equals(text);
            case INTEGER -> Long.valueOf(text);
            case DECIMAL -> switch (text) {
                // numeric's special values cannot be held by BigDecimal, so they become Double
                // instead.
                case "NaN", "Infinity", "-Infinity" -> Double.valueOf(text);
                default -> new BigDecimal(text);
            };
            // A size of 24 maps to float4 and is read in single precision, held as a Double like
            // every FLOAT value. Any other size is treated as float8.
            case FLOAT -> field.type().size() == 24 ? Float.parseFloat(text) : Double.valueOf(text);
            case BINARY -> bytea(text);
            case UUID -> UUID.fromString(text);
            // Text-like kinds keep the raw field string unchanged.
            case TEXT, JSON, XML, SEARCH_VECTOR, SEARCH_QUERY, JSON_PATH -> text;
            default -> throw new IllegalArgumentException("Unsupported PostgreSQL composite field");
        };
    }

    // Decodes bytea in either hex ("\x...") or escape (octal "\nnn", "\\") format.
    private static byte[] bytea(String text) {
        // Hex format: the rest after "\x" is parsed as hex digit pairs.
        if (text.startsWith("\\x")) {
            return HexFormat.of().parseHex(text.substring(2));
        }
        var bytes = new ByteArrayOutputStream();
        for (var i = 0; i < text.length(); i++) {
            var character = text.charAt(i);
            if (character != '\\') {
                bytes.write(character);
            } else if (text.charAt(i + 1) == '\\') {
                bytes.write('\\');
                i++;
            } else {
                // Escape format: the three characters after the backslash are read as an octal
                // byte, so "\101" writes 65 and skips past the digits.
                bytes.write(Integer.parseInt(text, i + 1, i + 4, 8));
                i += 3;
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Fields are matched by position and must also carry the same names, so a reordered
     * RecordValue is rejected rather than silently misaligned.
     */
    static String text(ColumnShape column, RecordValue value) {
        var fields = spec(column).fields();
        if (fields.size() != value.fields().size()) {
            throw invalid(column);
        }
        var encoded = new ArrayList<String>(fields.size());
        for (var i = 0; i < fields.size(); i++) {
            var expected = fields.get(i);
            var actual = value.fields().get(i);
            if (!expected.name().equals(actual.name())) {
                throw invalid(column);
            }
            var converted = ValueConversion.convert(actual.value(),
                    ValueConversion.Target.override(expected.name(), expected.type()));
            // A null becomes an empty unquoted field, which read decodes back to null, while every
            // non-null value is quoted so an empty string stays distinct.
            encoded.add(converted == null ? "" : quoteField(PostgresValues.text(converted)));
        }
        return "(" + String.join(",", encoded) + ")";
    }

    private static String quoteField(String field) {
        // Backslashes and double quotes are doubled to match what split undoes: a"b\c becomes
        // "a""b\\c".
        return "\"" + field.replace("\\", "\\\\").replace("\"", "\"\"") + "\"";
    }

    private static RecordSpec spec(ColumnShape column) {
        // A column with no logical type, or one without a record spec, is reported as an invalid
        // shape.
        var spec = column.logical() == null ? null : column.logical().recordSpec();
        if (spec == null) {
            throw invalid(column);
        }
        return spec;
    }

    private static ConnectorException invalid(ColumnShape column) {
        return new ConnectorException(ErrorCode.INVALID_VALUE,
                "Invalid record shape for column " + column.name());
    }

    static String createType(QualifiedName name, RecordSpec spec) {
        if (!PostgresCompositeTypes.canCreate(spec)) {
            throw new IllegalArgumentException("Unsupported PostgreSQL composite definition");
        }
        var attributes = spec.fields().stream()
                .map(field -> PostgresRenderer.quote(field.name()) + " " + nativeDeclaration(field))
                .collect(Collectors.joining(", "));
        var body = """
                begin
                    create type %s as (%s);
                exception when duplicate_object or unique_violation then
                    if not exists (
                        select 1
                        from pg_catalog.pg_type ct
                        join pg_catalog.pg_namespace cn on cn.oid = ct.typnamespace
                        where ct.typname = %s and cn.nspname = %s
                            and %s = '%s'
                    ) then
                        raise;
                    end if;
                end;
                """.formatted(PostgresRenderer.table(name), attributes, literal(name.name()),
                literal(name.schema()), PostgresCompositeTypes.attributes("ct.typrelid"),
                PostgresCompositeTypes.signature(spec));
        // Choose a dollar-quote tag that does not occur in the body.
        var delimiter = "$tdp_record$";
        // Each pass inserts an underscore before the closing dollar, for example "$tdp_record$"
        // becomes "$tdp_record_$", until the tag no longer appears in the body.
        while (body.contains(delimiter)) {
            delimiter = delimiter.substring(0, delimiter.length() - 1) + "_$";
        }
        return "do " + delimiter + "\n" + body + delimiter;
    }

    private static String literal(String text) {
        // Uses an E'' literal, where backslash is an escape, so backslashes and single quotes are
        // both doubled.
        return "E'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * INTEGER sizes 16 and 32 map to int2 and int4, and any other size to int8. TEXT native names
     * are shortened, so "character varying(10)" becomes "varchar(10)" and "character(5)" becomes
     * "bpchar(5)". Other kinds drop an existing pg_catalog prefix, and every result then gets
     * exactly one, such as "pg_catalog.varchar(10)".
     */
    private static String nativeDeclaration(RecordSpec.Field field) {
        LogicalType logical = field.type();
        var declaration = switch (logical.kind()) {
            case BOOLEAN -> "bool";
            case INTEGER -> switch (logical.size()) {
                case 16 -> "int2";
                case 32 -> "int4";
                default -> "int8";
            };
            case FLOAT -> logical.size() == 24 ? "float4" : "float8";
            case TEXT -> logical.nativeType()
                    .replaceFirst("^character varying", "varchar")
                    .replaceFirst("^character", "bpchar");
            default -> logical.nativeType().replaceFirst("^pg_catalog\\.", "");
        };
        return "pg_catalog." + declaration;
    }
}
