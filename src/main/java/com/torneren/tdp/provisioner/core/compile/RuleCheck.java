package com.torneren.tdp.provisioner.core.compile;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.masking.AlgorithmCatalog;
import com.torneren.tdp.provisioner.core.masking.ColumnContext;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.masking.MaskingException;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.model.Key;
import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.model.Table;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The rule checks: would this rule fit this column, and if not, why — in one place, so every caller
 * says the same things about the same rule.
 */
public final class RuleCheck {

    /** The fixed key the checks bind with, so validation never needs a real one. */
    private static final MaskingKey CHECK_KEY = new MaskingKey(new UUID(0, 0), "COMPILE_CHECK", 0,
            "parameter check only, never used".getBytes(StandardCharsets.UTF_8));

    private RuleCheck() {
    }

    /** One problem with one rule on one column. */
    public record Finding(String code, String message) {
    }

    /** The findings, and the algorithm's key range end, or {@code null} when there is none. */
    public record Result(List<Finding> findings, BigInteger keyRangeEnd) {
    }

    /**
     * Checks one rule against one column: the problems, and the algorithm's key range end, in one call.
     */
    public static Result check(MaskingAlgorithm alg, AlgorithmRef rule, Table table, Column col) {
        // Table.column label used in every message.
        String where = table.name() + "." + col.name();
        var findings = new ArrayList<Finding>();
        // A type mismatch is recorded but not returned at once, so a missing consistency key is
        // reported in the same call.
        if (!alg.types().contains(col.type())) {
            findings.add(new Finding("ALGORITHM_TYPE", rule.code() + " cannot mask " + where + " of type "
                    + col.type()));
        }
        // A blank consistency key counts as missing.
        if (alg.keyed() && (rule.consistencyKey() == null || rule.consistencyKey().isBlank())) {
            findings.add(new Finding("MISSING_CONSISTENCY_KEY",
                    rule.code() + " on " + where + " needs a consistency key"));
        }
        // Binding an unfit type would give misleading errors, so the parameter and range checks
        // stop here.
        if (!alg.types().contains(col.type())) {
            return new Result(findings, null); // every later check assumes the type fits
        }
        BigInteger rangeEnd = null;
        try {
            var ctx = context(col);
            // Keyed algorithms bind with the fixed check key, unkeyed ones with null. Bad
            // parameters surface as a MaskingException.
            alg.bind(ctx, rule.parameters(), alg.keyed() ? CHECK_KEY : null);
            // Each unknown column adds its own finding; the message does not name the column.
            for (String used : alg.usedColumns(rule.parameters())) {
                if (table.column(used).isEmpty()) {
                    findings.add(new Finding("ALGORITHM_COLUMN",
                            rule.code() + " on " + where + " names an unknown column"));
                }
            }
            // An empty range gives null.
            rangeEnd = alg.keyRangeEnd(ctx, rule.parameters()).orElse(null);
        } catch (MaskingException e) {
            findings.add(new Finding("ALGORITHM_PARAMETERS", where + ": " + e.getMessage()));
        }
        return new Result(findings, rangeEnd);
    }

    /**
     * The problems with one rule on one column. A catalogue that does not know the algorithm is itself
     * one.
     */
    public static List<Finding> findings(AlgorithmCatalog catalog, AlgorithmRef rule, Table table, Column col) {
        // KEEP is tested before the computed check, so KEEP on a computed column is accepted.
        if ("KEEP".equals(rule.code())) {
            return List.of(); // KEEP masks nothing
        }
        String where = table.name() + "." + col.name();
        // Tested before the catalogue lookup, so a computed column reports this even when the
        // algorithm is unknown.
        if (col.generation() == Generation.COMPUTED) {
            return List.of(new Finding("COMPUTED_COLUMN_MASKED",
                    "computed column " + where + " cannot be masked; the target computes it"));
        }
        // The lookup is by code and version, so a known code at an unknown version is also
        // UNKNOWN_ALGORITHM.
        Optional<MaskingAlgorithm> alg = catalog.find(rule.code(), rule.version());
        if (alg.isEmpty()) {
            return List.of(new Finding("UNKNOWN_ALGORITHM",
                    "algorithm " + rule.code() + " v" + rule.version() + " of " + where
                            + " is not in this provisioner"));
        }
        // The key range end is discarded here; callers needing it use check.
        return check(alg.get(), rule, table, col).findings();
    }

    public static ColumnContext context(Column col) {
        return new ColumnContext(col.name(), col.type(), col.nullable(), col.length(), col.precision(),
                col.scale(), col.capacity());
    }

    /**
     * The key a row is written back by: its declared primary key, else the first by name of its declared
     * unique keys over non-nullable columns. A logical (undeclared) key is never chosen.
     */
    public static Optional<Key> declaredRowKey(Table table) {
        // A primary key that is not declared is ignored, and the unique keys are tried instead.
        var primary = table.primaryKey().filter(k -> k.origin() == LinkOrigin.DECLARED);
        if (primary.isPresent()) {
            return primary;
        }
        // orElseThrow fails if a unique key names a column id the table lacks.
        return table.keys().stream()
                .filter(k -> k.kind() == Key.Kind.UNIQUE && k.origin() == LinkOrigin.DECLARED)
                .filter(k -> k.columnIds().stream()
                        .allMatch(c -> !table.column(c).orElseThrow().nullable()))
                .min(Comparator.comparing(k -> k.name() == null ? "" : k.name()));
    }

    /**
     * Whether a swapped key fits {@code key}: none of its columns may be nullable, {@code OTHER} or
     * {@code XML}.
     */
    public static boolean swapKeyFits(List<Column> key) {
        // An empty key list fits, since noneMatch is true on no elements.
        return key.stream().noneMatch(c -> c.nullable()
                || c.type() == ValueType.OTHER
                || c.type() == ValueType.XML);
    }

}
