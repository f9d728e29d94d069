/*
 * Reads PostgreSQL column metadata into Observation records from one shared columns query, with
 * its scope, extra fields and extra joins spliced in per mode. scanSql and scanColumn serve a
 * schema-wide scan, where the caller runs the SQL and passes each row back. tables runs its own
 * query for a list of tables. Both paths end in decode. Its scan and complete flags say which
 * optional columns the chosen query text selected, so the flags must match the text the row came
 * from.
 */
package com.torneren.tdp.dbcatalog.postgres;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.RawColumn;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresCompositeTypes;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.Nullability;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public final class PostgresColumns {
    /**
     * Loaded once when the class initialises, so a missing resource makes the class fail to
     * initialise.
     */
    private static final String QUERY = PostgresCompositeTypes.withMetadata(PostgresCatalogSql.load("columns"));
    private static final String SCAN_SEQUENCES = PostgresCatalogSql.load("column-sequences");
    /**
     * Builds the collation signature as JSON array text. to_jsonb(...)->>'key' yields null instead
     * of an error when a catalog column does not exist on the running server. Each coalesce
     * therefore takes the first field that exists, and falls back to database-level values.
     */
    private static final String COLLATION_FIELDS = """
            obj_description(c.oid, 'pg_class') as table_comment,
            case when co.oid is not null then jsonb_build_array(
                cn.nspname, co.collname, co.collprovider, coalesce(co.collcollate, db.datcollate),
                coalesce(co.collctype, db.datctype),
                coalesce(to_jsonb(co)->>'colllocale', to_jsonb(co)->>'colliculocale',
                         to_jsonb(db)->>'datlocale', to_jsonb(db)->>'daticulocale'),
                coalesce(co.collversion, to_jsonb(db)->>'datcollversion'),
                coalesce(to_jsonb(co)->>'collicurules', to_jsonb(db)->>'daticurules'),
                co.collisdeterministic)::text end as collation_signature
            """;
    private static final String COLLATION_JOINS = """
            left join pg_namespace cn on cn.oid = co.collnamespace
            left join pg_database db on co.collprovider = 'd' and db.datname = current_database()
            """;
    private static final String DEFAULT_SEQUENCE = """
            left join lateral (
                select sn.nspname as sequence_schema, s.relname as sequence_name
                from pg_depend d
                join pg_class s on s.oid = d.refobjid and s.relkind = 'S'
                join pg_namespace sn on sn.oid = s.relnamespace
                where d.classid = 'pg_attrdef'::regclass and d.objid = ad.oid
                    and d.refclassid = 'pg_class'::regclass
                order by s.oid desc limit 1
            ) default_ref on true
            """;

    private PostgresColumns() {}

    public record Observation(
            QualifiedName table,
            ColumnModel column,
            TypeFacts type,
            String nativeId,
            String baseType,
            int typeModifier,
            Integer moneyScale,
            String generatedMode,
            String domainName,
            List<String> enumLabels,
            String enumLabelsHash,
            boolean deterministic,
            String collationSignature,
            boolean partitioned,
            String tableComment,
            QualifiedName sequence
    ) {}

    /**
     * Scan mode binds one schema parameter, leaves the {{table_filter}} marker in the returned
     * text, and reads relation kinds r, p, v, m and f, leaving out partitions. Its fields carry
     * the sequence columns but neither collation_signature nor table_comment, which is why decode
     * reads neither when scan is true.
     */
    public static String scanSql() {
        return query(
                "n.nspname = ? {{table_filter}} and c.relkind in ('r','p','v','m','f') and not c.relispartition",
                "seq.schema_name as sequence_schema, seq.sequence_name",
                SCAN_SEQUENCES
        );
    }

    /**
     * Scan rows always carry defaults, comments and sequence names, so complete is passed as true.
     */
    public static Observation scanColumn(ResultSet row) throws SQLException {
        return decode(row, true, true);
    }

    public static List<Observation> tables(Connection connection, List<QualifiedName> tables, boolean complete)
            throws SQLException {
        // An empty list returns at once without sending a query.
        if (tables.isEmpty()) {
            return List.of();
        }
        // Without complete, the sequence fields and the DEFAULT_SEQUENCE join are left out. decode
        // then skips default_expr, column_comment and the sequence columns to match.
        String fields = complete ? COLLATION_FIELDS + ", default_ref.sequence_schema, default_ref.sequence_name" : COLLATION_FIELDS;
        // Only ordinary and partitioned tables are read here, with one (schemas, names) pair
        // bound.
        return PostgresCatalogSql.read(connection, query(
                "(n.nspname, c.relname) in (select * from unnest(?::text[], ?::text[])) and c.relkind in ('r','p')",
                fields,
                COLLATION_JOINS + (complete ? DEFAULT_SEQUENCE : "")
        ), tables, 1, rows -> {
            List<Observation> result = new ArrayList<>();
            while (rows.next()) {
                result.add(decode(rows, false, complete));
            }
            return result;
        });
    }

    private static Observation decode(ResultSet row, boolean scan, boolean complete) throws SQLException {
        String base = row.getString("base_type");
        // getInt returns 0 for SQL null. money_scale is read with getObject instead, so a null
        // stays null.
        int typmod = row.getInt("typmod");
        Integer moneyScale = row.getObject("money_scale", Integer.class);
        String generated = row.getString("generated");
        Generation generation = PostgresNativeTypes.generation(row.getString("identity"), generated);
        String collation = row.getString("collation");
        String signature = scan ? null : row.getString("collation_signature");
        Array labelsArray = row.getArray("enum_labels");
        List<String> enumLabels = null;
        if (labelsArray != null) {
            try {
                // The labels are copied into an immutable list before the JDBC array is freed.
                enumLabels = List.of((String[]) labelsArray.getArray());
            } finally {
                labelsArray.free();
            }
        }
        // citext counts as nondeterministic even when its collation is deterministic.
        boolean deterministic = row.getBoolean("deterministic") && !"citext".equals(base);
        boolean domain = row.getBoolean("domain_type");
        String baseTypeType = row.getString("base_typtype");
        // The type reader gets the collation name in scan mode and the full signature otherwise. A
        // range is flagged as a multirange when base_typtype is 'm'.
        TypeFacts type = EngineModels.of("postgresql").types().read(new RawColumn(
                base,
                row.getString("base_namespace"),
                row.getString("native_type"),
                null,
                null,
                null,
                null,
                moneyScale,
                scan ? collation : signature,
                null,
                enumLabels,
                domain,
                deterministic,
                baseTypeType,
                row.getString("base_category"),
                row.getInt("dimensions"),
                typmod,
                PostgresNativeTypes.rangeSpec(
                        row.getString("range_subtype"),
                        "m".equals(baseTypeType),
                        row.getBoolean("custom_range")
                )
        ));
        type = PostgresCompositeTypes.apply(type, row.getString("record_fields"));
        String kind = row.getString("relkind");
        // Nullability works like this: not_null gives NO. Otherwise a view ('v') gives UNKNOWN,
        // and every other relation kind gives YES.
        ColumnModel.Builder column = ColumnModel.builder(row.getString("column_name"), type.logical())
                .position(row.getInt("position"))
                .nativeType(type.declared())
                .family(type.family())
                .valueType(type.valueType())
                .nullability(row.getBoolean("not_null") ? Nullability.NO
                        : "v".equals(kind) ? Nullability.UNKNOWN : Nullability.YES)
                .generation(generation)
                .collation(collation)
                .domain(domain)
                .builtIn(row.getBoolean("built_in"));
        QualifiedName sequence = null;
        if (complete) {
            // default_expr holds either a default or a generation expression. For COMPUTED columns
            // it goes in the second argument of expressions and the first is null; for all other
            // columns it is the reverse.
            String expression = row.getString("default_expr");
            column.expressions(
                    generation == Generation.COMPUTED ? null : expression,
                    generation == Generation.COMPUTED ? expression : null
            ).comment(row.getString("column_comment"));
            String sequenceName = row.getString("sequence_name");
            // sequence stays null for incomplete reads and when no sequence was found.
            if (sequenceName != null) {
                sequence = QualifiedName.of(row.getString("sequence_schema"), sequenceName);
            }
        }
        // The table comment is kept only for complete table reads, because scan rows do not select
        // it. partitioned is true only for relkind 'p'.
        return new Observation(
                QualifiedName.of(row.getString("schema_name"), row.getString("table_name")),
                column.build(),
                type,
                row.getString("native_id"),
                base,
                typmod,
                moneyScale,
                switch (generated) {
                    // The generated code 's' maps to STORED and 'v' to VIRTUAL. case null stops a
                    // null code from throwing in the switch, and any other code gives null.
                    case "s" -> "STORED";
                    case "v" -> "VIRTUAL";
                    case null, default -> null;
                },
                row.getString("domain_name"),
                enumLabels,
                row.getString("enum_labels_hash"),
                deterministic,
                signature,
                "p".equals(kind),
                !scan && complete ? row.getString("table_comment") : null,
                sequence
        );
    }

    /**
     * String.replace swaps every occurrence of each marker. The joins are wrapped in newlines so
     * they do not run into the neighbouring SQL text.
     */
    private static String query(String scope, String fields, String joins) {
        return QUERY
                .replace("tdp_column_scope", scope)
                .replace("tdp_mode_fields", fields)
                .replace("/* column mode joins */", "\n" + joins + "\n");
    }
}
