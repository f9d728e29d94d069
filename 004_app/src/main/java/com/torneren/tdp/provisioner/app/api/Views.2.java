package com.torneren.tdp.provisioner.app.api;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.provisioner.app.service.ConnectionService;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Request and response shapes of the provisioner API, with the conversions between them and the
 * model types.
 */
final class Views {
    /**
     * Text is null both for a source NULL and for a withheld value. The withheld flag is the only
     * way to tell them apart.
     */
    record PreviewCell(@Schema(nullable = true, description = "Null for a source NULL or a withheld value") String text,
                       @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
                       @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean withheld) {
    }

    @Schema(description = "Why a treatment or a value has no result. It holds no values.")
    record ValueProblem(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "MASKING_VALUE_NOT_MASKABLE") String code,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String message) {
    }

    @Schema(description = "Stored values of a column and the result of each treatment on them")
    record StoredTreatmentPreview(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String columnName,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Indexer revision of the structure") long revision,
        @Schema(nullable = true,
            description = "Scan whose stored values these are; null when none") UUID runId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Stored rows looked at") long rowsRead,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "More distinct values are stored") boolean moreExamples,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description =
                "Distinct non-null stored values, in stored row order") List<PreviewCell> originals,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        List<TreatmentResult> treatments) {
    }

    @Schema(description = "A column of a list, with an optional treatment to show")
    record ColumnSampleRequest(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(nullable = true) AlgorithmRef treatment) {
    }

    @Schema(description = "The visible columns of a list")
    record ColumnSamplesRequest(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "At most 100 columns of 20 tables") List<ColumnSampleRequest> columns,
        @Schema(minimum = "1", maximum = "5", defaultValue = "3",
            description = "Per column") Integer limit) {
    }

    @Schema(description = "A few values of one column")
    record ColumnSample(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(nullable = true,
            description = "The column cannot be read") ValueProblem problem,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Non-null values; can be fewer or none") List<PreviewCell> originals,
        @Schema(nullable = true) TreatmentResult result) {
    }

    @Schema(description = "Values for the visible rows of a list; they are not stored")
    record ColumnSamples(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        UUID sourceConnectionId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant sampledAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Rows read from the source") long rowsRead,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ColumnSample> columns) {
    }

    @Schema(description = "A column in an audit entry")
    record ValueReadColumn(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(nullable = true,
            description = "Null for every written column of the table") UUID columnId) {
    }

    @Schema(description = "An audit entry: one call that read live values. It holds no values.")
    record ValueRead(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant occurredAt,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            example = "user:ana") String actor,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"MASKED_PREVIEW", "TREATMENT_PREVIEW", "COLUMN_SAMPLES",
                "SUBSET_FILTER_CHECK"}) String kind,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId,
        @Schema(nullable = true, allowableValues = {"SUCCEEDED", "FAILED"},
            description = "Null while it runs") String outcome,
        @Schema(nullable = true) String errorCode,
        @Schema(nullable = true) Long rowsRead,
        @Schema(nullable = true) Long valuesReturned,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        List<ValueReadColumn> columns) {
    }

    @Schema(description = "One sampled inclusion without source values or keys")
    record RowInclusion(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID rowId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            minimum = "1", maximum = "100") long ordinal,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            allowableValues = {"ROOT", "PARENT", "CHILD", "ALL_ROWS"}) String reason,
        @Schema(nullable = true) UUID linkId,
        @Schema(nullable = true) UUID causeRowId) {
    }

    @Schema(description = "One rule evaluated in the target connection's order")
    record TypeRuleView(@Schema(nullable = true) String sourceEngine,
                        @Schema(nullable = true,
                            description =
                                "A native declaration, with a source engine") String sourceNativeType,
                        @Schema(nullable = true) LogicalType.Kind kind,
                        @Schema(nullable = true,
                            description = "Largest logical size or precision to match") Integer
                            maxSize,
                        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) TypeOverrideView to) {
        /**
         * Builds the view of a stored rule. The target's logical type is wrapped with
         * TargetType.of; rules does the reverse when a request comes in.
         */
        static TypeRuleView of(TypeRule rule) {
            TypeOverride to = rule.to();
            return new TypeRuleView(
                rule.sourceEngine(), rule.sourceNativeType(), rule.kind(), rule.maxSize(),
                new TypeOverrideView(
                    TargetType.of(to.logical()), to.engine(), to.nativeType()));
        }

        /**
         * Converts request rules to model rules, keeping their order. A null list gives null, not
         * an empty list. The first invalid rule stops the conversion, so no partial list is
         * returned.
         */
        static List<TypeRule> rules(List<TypeRuleView> views) {
            if (views == null) {
                return null;
            }
            List<TypeRule> result = new ArrayList<>();
            // An indexed loop rather than for-each, so the failing rule's position is known.
            for (int i = 0; i < views.size(); i++) {
                TypeRuleView view = views.get(i);
                // The try also covers the TypeRule and TypeOverride constructors, so any
                // IllegalArgumentException they throw is reported against this rule. The index
                // handed over is zero-based: a fault in the third rule passes 2.
                try {
                    // A null entry or a missing target is turned into an IllegalArgumentException
                    // here, before any field is read. A NullPointerException would not be caught
                    // below, so the error would lose the rule's position.
                    if (view == null || view.to() == null) {
                        throw new IllegalArgumentException("Choose a source and target type");
                    }
                    // String.length counts UTF-16 units, not characters, so a declaration with a
                    // character outside the Basic Multilingual Plane uses two of the 1,000. Both
                    // the source declaration and the target declaration are held to this limit; an
                    // absent one is not checked.
                    if ((view.sourceNativeType() != null && view.sourceNativeType().length() > 1000)
                        || ((view.to().nativeType() != null)
                        && (view.to().nativeType().length() > 1000))) {
                        throw new IllegalArgumentException(
                            "A native declaration can have up to 1,000 characters");
                    }
                    TypeOverrideView to = view.to();
                    // A null target logical type is passed on as null rather than unwrapped.
                    // Whether that combination is valid is left to TypeOverride.
                    result.add(new TypeRule(
                        view.sourceEngine(), view.sourceNativeType(), view.kind(),
                        view.maxSize(),
                        new TypeOverride(
                            to.logical() == null ? null : to.logical().logical(),
                            to.engine(), to.nativeType())));
                } catch (IllegalArgumentException invalid) {
                    // Report the rule's position together with the reason
                    throw ConnectionService.invalidTypeRule(i, invalid.getMessage());
                }
            }
            // Returns an unmodifiable copy. No null can reach it, since every added element is
            // newly constructed.
            return List.copyOf(result);
        }
    }

    @Schema(description = "Either a logical type or a native declaration of this target engine")
    record TypeOverrideView(@Schema(nullable = true) TargetType logical,
                            @Schema(nullable = true) String engine,
                            @Schema(nullable = true) String nativeType) {
    }

    @Schema(description = "A source schema and the target schema its tables are written to. Names match exactly as the database stores them, for example upper case for unquoted Oracle names.")
    record SchemaPair(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 128,
            example = "SHOP") String source,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 128,
            example = "SHOP_T1") String target) {
        /**
         * Keeps the order in which the map lists its pairs.
         */
        static List<SchemaPair> of(TargetSchemas map) {
            return map.pairs().stream()
                .map(p -> new SchemaPair(p.source(), p.target())).toList();
        }

        /**
         * Converts request pairs to run pairs. A null list gives null, not an empty list, so
         * callers can tell an absent list from an empty one.
         */
        static List<TargetSchemas.Pair> pairs(List<SchemaPair> pairs) {
            if (pairs == null) {
                return null;
            }
            // Null entries and pairs missing a side are kept as null elements rather than dropped,
            // so the result has the same size and order as the input. Stream.toList allows nulls
            // and returns an unmodifiable list.
            return pairs.stream()
                .map(p -> (p == null || p.source() == null || p.target() == null) ? null
                    : new TargetSchemas.Pair(p.source(), p.target()))
                .toList();
        }
    }
}
