/*
 * Defines the JSON request and response shapes of the provisioner's HTTP API as records nested in
 * one holder class, each annotated for the OpenAPI description. Response records that mirror
 * stored entities, service results or catalog entries have static of factories that copy fields
 * across, turning enums into their names, empty optionals into nulls and nested domain objects
 * into nested view records. Three helpers work the other way: TypeRuleView.rules, SchemaPair.pairs
 * and ConnectionOptionValue.values turn incoming lists into domain values, pass a null list
 * through as null, and reject or null out incomplete entries. The Schema annotations only describe
 * the contract; no record here applies the bounds or defaults they name.
 */
package com.torneren.tdp.provisioner.app.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.jdbc.PasswordSeal;
import com.torneren.tdp.provisioner.app.service.ConnectionService;
import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.RestoreService;
import com.torneren.tdp.provisioner.app.service.SyntheticTreatmentPreviews;
import com.torneren.tdp.provisioner.app.service.TargetTablePreview;
import com.torneren.tdp.provisioner.app.store.ConnectionEntity;
import com.torneren.tdp.provisioner.app.store.MaskingKeyEntity;
import com.torneren.tdp.provisioner.app.store.RunCheckEntity;
import com.torneren.tdp.provisioner.app.store.RunColumnEntity;
import com.torneren.tdp.provisioner.app.store.RunEntity;
import com.torneren.tdp.provisioner.app.store.RunLinkEntity;
import com.torneren.tdp.provisioner.app.store.RunLogEntity;
import com.torneren.tdp.provisioner.app.store.RunRestoreEntity;
import com.torneren.tdp.provisioner.app.store.RunTableEntity;
import com.torneren.tdp.provisioner.app.store.RunTargetChangeEntity;
import com.torneren.tdp.provisioner.core.crossengine.TargetAlignment;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import com.torneren.tdp.provisioner.core.run.TargetSchemas;
import com.torneren.tdp.provisioner.spi.ConnectionOption;
import com.torneren.tdp.provisioner.spi.ServerFacts;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * Serves only as a namespace for the nested records, which are package-private and so visible only
 * to the api package; being final with a private constructor, it cannot be subclassed or
 * instantiated.
 */
final class Views {

    /**
     * Keeps the holder from being instantiated; every member is a nested record or a static
     * factory on one, so no Views instance is ever needed.
     */
    private Views() {}

    /**
     * Asks for a masked sample of one table of a plan version, read through one source connection.
     * limit is a boxed Integer, so an omitted value arrives as null; the record itself fills in
     * neither the advertised default of 5 nor the 1 to 20 range, which the Schema annotation only
     * documents.
     */
    record PreviewRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planVersionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(minimum = "1", maximum = "20", defaultValue = "5") Integer limit
    ) {}

    /**
     * Describes one column of a masked sample: its indexer ID, its name and the code of the
     * algorithm that produced the masked cells shown for it.
     */
    record PreviewColumn(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String algorithmCode
    ) {}

    /**
     * A single displayed value. text alone cannot tell a source NULL from a withheld value, since
     * both leave it null; the withheld flag separates them, so text null with withheld false means
     * a NULL in the source, and text null with withheld true means a value that exists but is not
     * shown. truncated reports that text is shortened.
     */
    record PreviewCell(
            @Schema(nullable = true, description = "Null for a source NULL or a withheld value")
            String text,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean withheld
    ) {}

    /**
     * One sampled row shown twice, as read and after masking, each as a list of cells; the record
     * places no constraint of its own on how the two lists line up.
     */
    record PreviewRow(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<PreviewCell> original,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<PreviewCell> masked
    ) {}

    /**
     * The response to a masked-sample request. contentSha256, snapshot and sampledAt tie the rows
     * to the plan content, the source snapshot and the moment of reading. omittedGeneratedColumns
     * carries no required mode, so unlike the other fields a client can find it absent.
     */
    record MaskedSample(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planVersionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String contentSha256,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String snapshot,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant sampledAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<PreviewColumn> columns,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<PreviewRow> rows,
            @Schema(description = "Names of generated columns omitted from the sample")
            List<String> omittedGeneratedColumns
    ) {}

    /**
     * Asks for treatments to be tried on server-built example values rather than on source data.
     * The maxItems and maxLength bounds refer to constants of SyntheticTreatmentPreviews, which
     * must be compile-time constants for Java to accept them in an annotation, so the documented
     * limits follow the service's values. generation and semanticType are nullable; a null
     * generation means none was given.
     */
    @Schema(
            description = "Treatments to try on server-built examples of one column")
    record SyntheticTreatmentPreviewRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer source ID")
            UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer table ID")
            UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer column ID")
            UUID columnId,
            @ArraySchema(minItems = 1, maxItems = SyntheticTreatmentPreviews.MAX_TREATMENTS,
                    arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED))
            List<AlgorithmRef> treatments,
            @Schema(minimum = "0",
                    description = "Optional published source facts generation")
            Long generation,
            @Schema(maxLength = SyntheticTreatmentPreviews.MAX_NAME,
                    description = "Optional built-in semantic type code",
                    example = "EMAIL")
            String semanticType
    ) {}

    @Schema(
            description = "Synthetic inputs and their results at a source revision")
    record SyntheticTreatmentPreview(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long revision,
            @ArraySchema(maxItems = 3,
                    arraySchema = @Schema(
                            requiredMode = Schema.RequiredMode.REQUIRED,
                            description = "Server-built inputs"))
            List<PreviewCell> originals,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            List<TreatmentResult> treatments,
            @JsonInclude(JsonInclude.Include.NON_NULL)
            @Schema(description = "No example fits the column")
            ValueProblem problem
    ) {}

    /**
     * Asks for treatments to be tried on live values of one column. Paging goes by skip: with
     * limit 5, a first call with skip 0 gets examples one to five, the next passes skip 5 and gets
     * six to ten, then skip 10, for as long as moreExamples stays true. limit, skip and
     * formatPattern are boxed or nullable, so omitted values arrive as null and the documented
     * defaults are left to the caller of the record.
     */
    @Schema(
            description = "Treatments to try on live values of one column")
    record TreatmentPreviewRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            UUID sourceConnectionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer table ID")
            UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer column ID")
            UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "From 1 to 20 treatments")
            List<AlgorithmRef> treatments,
            @Schema(minimum = "1", maximum = "20", defaultValue = "5",
                    description = "Examples")
            Integer limit,
            @Schema(minimum = "0", defaultValue = "0", description =
                    "Examples to pass over, for other examples. Use the previous "
                            + "skip plus limit while moreExamples is true.")
            Integer skip,
            @Schema(nullable = true, maxLength = 500, description =
                    "Value pattern of the column's custom domain, as the indexer "
                            + "stores it. Each result then says how many masked values "
                            + "still match it. Patterns that backtrack too long are "
                            + "refused.")
            String formatPattern
    ) {}

    /**
     * Counts of masked examples that still match the column's format pattern. As the description
     * states, null, failed and withheld values are left out of tested: with five examples of which
     * one is null and one failed, tested is 3 and matched is at most 3. When timedOut is true both
     * counts are zero and say nothing about the fit.
     */
    @Schema(description = "How many masked examples still match the format pattern: "
            + "whole value without trailing blanks; null, failed and withheld "
            + "values are not tested")
    record FormatKept(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int matched,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int tested,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The pattern ran too long on a value; counts are "
                            + "zero") boolean timedOut
    ) {}

    /**
     * A machine code and a human message explaining why a treatment or a value has no result; it
     * is reused by treatment results, single values, synthetic previews and column samples.
     */
    @Schema(description = "Why a treatment or a value has no result. It holds no values.")
    record ValueProblem(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "MASKING_VALUE_NOT_MASKABLE") String code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String message
    ) {}

    /**
     * The outcome of one treatment on one example. A failed value has masked null and carries its
     * reason in failure; unchanged is a plain boolean, so it is always present and is true when
     * the result equals the original.
     */
    @Schema(description = "The result of a treatment on one example, in the order "
            + "of the examples")
    record TreatmentValue(
            @Schema(nullable = true,
                    description = "Null when the value failed") PreviewCell masked,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The result equals the original") boolean unchanged,
            @Schema(nullable = true,
                    description = "A real run would fail on this value") ValueProblem failure
    ) {}

    /**
     * Tells which rows a swap drew its donor values from. scope is a string limited by the schema
     * to WHOLE_TABLE or PART_OF_TABLE, and rows gives the row count the donors came from.
     */
    @Schema(description = "The rows a swap took its donors from")
    record SwapPopulation(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"WHOLE_TABLE", "PART_OF_TABLE"},
                    description = "PART_OF_TABLE: the table has more rows than the "
                            + "limit, so this result comes only from a sample of it.")
            String scope,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long rows
    ) {}

    /**
     * One treatment applied to every example of a preview. When problem is set the values list is
     * empty, so a client checks problem before reading values. population is filled only for a
     * swap and formatKept only when the request carried a format pattern; otherwise both are null.
     */
    @Schema(description = "One treatment on all examples")
    record TreatmentResult(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "FF1_DIGITS") String code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int version,
            @Schema(nullable = true, description = "The treatment could not be shown "
                    + "in this preview. Then values is empty.") ValueProblem problem,
            @Schema(nullable = true, description = "Only for a swap") SwapPopulation population,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<TreatmentValue> values,
            @Schema(nullable = true, description = "Only with a format pattern") FormatKept formatKept
    ) {}

    /**
     * The response to a live treatment preview: the examples read, how many source rows were read
     * to find them, whether more can be fetched with a larger skip, and one TreatmentResult per
     * requested treatment.
     */
    @Schema(description = "Examples of a column and the result of each treatment on them")
    record TreatmentPreview(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String columnName,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer revision of the structure") long revision,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant sampledAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Rows read from the source") long rowsRead,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Other examples can be asked for") boolean moreExamples,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Non-null values of the column") List<PreviewCell> originals,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            List<TreatmentResult> treatments
    ) {}

    /**
     * Like TreatmentPreviewRequest, but works on values a scan has already stored instead of
     * reading the source. It has no skip and its documented default limit is 3 rather than 5;
     * limit is boxed, so an omitted value arrives as null.
     */
    @Schema(
            description = "Treatments to try on the values the scan stored for one column")
    record StoredTreatmentPreviewRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer source ID")
            UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer table ID")
            UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer column ID")
            UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "From 1 to 20 treatments")
            List<AlgorithmRef> treatments,
            @Schema(minimum = "1", maximum = "20", defaultValue = "3",
                    description = "Distinct stored values to try")
            Integer limit
    ) {}

    /**
     * The response built from stored scan values. runId names the scan the values came from and is
     * null when there is none; originals keep only distinct non-null values in the order the rows
     * were stored.
     */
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

    /**
     * One column of a list, identified by table and column ID. treatment is nullable, so a request
     * can ask for the raw values of a column without any treatment applied.
     */
    @Schema(description = "A column of a list, with an optional treatment to show")
    record ColumnSampleRequest(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
        @Schema(nullable = true) AlgorithmRef treatment) {
    }

    /**
     * A batch sample request for the columns visible in a list, all read through one source
     * connection. The per-column limit is documented as 1 to 5 with default 3; being boxed, an
     * omitted limit arrives as null.
     */
    @Schema(description = "The visible columns of a list")
    record ColumnSamplesRequest(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
            description = "At most 100 columns of 20 tables") List<ColumnSampleRequest> columns,
        @Schema(minimum = "1", maximum = "5", defaultValue = "3",
            description = "Per column") Integer limit) {
    }

    /**
     * The sample of one column in a batch. problem is set when the column cannot be read;
     * originals is required but may hold fewer values than asked for, or none. result is nullable
     * and holds the outcome of the requested treatment.
     */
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

    /**
     * The batch of column samples for a list, stated against one revision and read time, with the
     * total rows read from the source. Its description marks the values as not stored.
     */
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

    /**
     * One column named in an audit entry. A null columnId stands for every written column of the
     * table rather than for a single column.
     */
    @Schema(description = "A column in an audit entry")
    record ValueReadColumn(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
        @Schema(nullable = true,
            description = "Null for every written column of the table") UUID columnId) {
    }

    /**
     * One audit entry for a call that read live source values; it records who, when, what kind of
     * call and which columns, but no values. outcome stays null while the call runs; errorCode,
     * rowsRead and valuesReturned are boxed, so they can be absent as well.
     */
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

    /**
     * One sampled row that a subset included, told by reason: ROOT, PARENT, CHILD or ALL_ROWS.
     * ordinal is bounded by the schema to 1 to 100. linkId and causeRowId are nullable.
     */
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

    /**
     * A target type rule as the API sends and receives it. Every match criterion (sourceEngine,
     * sourceNativeType, kind, maxSize) is nullable; only the replacement to is required. The
     * static helpers convert between this view and the domain TypeRule in both directions.
     */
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
         * Builds the view of a stored rule. The domain override holds a bare logical type, which
         * the view wraps with TargetType.of; rules unwraps it again with logical(), so a rule
         * survives the round trip through the API.
         */
        static TypeRuleView of(TypeRule rule) {
            TypeOverride to = rule.to();
            return new TypeRuleView(
                rule.sourceEngine(), rule.sourceNativeType(), rule.kind(), rule.maxSize(),
                new TypeOverrideView(
                    TargetType.of(to.logical()), to.engine(), to.nativeType()));
        }

        /**
         * Converts the rules of a request into domain rules, in the order given, since the order
         * decides which rule matches first. Any IllegalArgumentException raised inside the try,
         * whether from the checks here or from building TypeRule or TypeOverride, is rethrown
         * through ConnectionService.invalidTypeRule with the rule's zero-based position. For
         * example a third rule whose native type has 1,001 characters gives position 2 and the
         * message on the 1,000 character limit.
         */
        static List<TypeRule> rules(List<TypeRuleView> views) {
            // A missing list is passed back as null rather than as an empty list, so the caller
            // can still tell an absent field from an explicitly empty one.
            if (views == null) {
                return null;
            }
            // Collects the converted rules before they are copied into an unmodifiable list at the
            // end.
            List<TypeRule> result = new ArrayList<>();
            // An indexed loop rather than a for-each, because the index i is needed to report
            // which rule was invalid.
            for (int i = 0; i < views.size(); i++) {
                TypeRuleView view = views.get(i);
                try {
                    // A null entry or an entry without a target has no replacement type to build,
                    // so it is rejected inside the try and reported with its position.
                    if (view == null || view.to() == null) {
                        throw new IllegalArgumentException("Choose a source and target type");
                    }
                    // Both native declarations are capped at 1,000 UTF-16 characters by
                    // String.length(): 1,000 passes and 1,001 is rejected. A null declaration is
                    // not checked, since either side may leave it out.
                    if ((view.sourceNativeType() != null && view.sourceNativeType().length() > 1000)
                        || ((view.to().nativeType() != null)
                        && (view.to().nativeType().length() > 1000))) {
                        throw new IllegalArgumentException(
                            "A native declaration can have up to 1,000 characters");
                    }
                    // Reads the target once into a local; the override keeps the target's engine
                    // and native type and unwraps the logical type, with a null logical type
                    // staying null.
                    TypeOverrideView to = view.to();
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
            // List.copyOf returns an unmodifiable list; it rejects null elements, which cannot
            // occur here because each element is a newly built TypeRule.
            return List.copyOf(result);
        }
    }

    /**
     * The replacement side of a type rule. All three fields are nullable; the description names
     * two alternatives, a logical type or a native declaration of the target engine, but the
     * record itself checks neither which one is present nor whether both are.
     */
    @Schema(description = "Either a logical type or a native declaration of this target engine")
    record TypeOverrideView(@Schema(nullable = true) TargetType logical,
                            @Schema(nullable = true) String engine,
                            @Schema(nullable = true) String nativeType) {
    }

    /**
     * One source-to-target schema rename. Names are compared as the database stores them, and both
     * sides are limited in the documentation to TargetSchemas.MAX_NAME characters.
     */
    @Schema(description = "A source schema and the target schema its tables are written to. Names match exactly as the database stores them, for example upper case for unquoted Oracle names.")
    record SchemaPair(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = TargetSchemas.MAX_NAME,
            example = "SHOP") String source,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = TargetSchemas.MAX_NAME,
            example = "SHOP_T1") String target) {
        /**
         * Lists the pairs of a domain schema map as view records, in the order map.pairs() returns
         * them.
         */
        static List<SchemaPair> of(TargetSchemas map) {
            return map.pairs().stream()
                .map(p -> new SchemaPair(p.source(), p.target())).toList();
        }

        /**
         * Converts the pairs of a request into domain pairs. A missing list is returned as null so
         * that absent and empty stay distinguishable.
         */
        static List<TargetSchemas.Pair> pairs(List<SchemaPair> pairs) {
            // Null here passes the absent field straight through to the caller instead of
            // producing an empty list.
            if (pairs == null) {
                return null;
            }
            // An entry that is null or lacks a source or a target becomes a null element instead
            // of being dropped, so the result keeps the request's length and positions;
            // Stream.toList accepts null elements, unlike List.copyOf.
            return pairs.stream()
                .map(p -> (p == null || p.source() == null || p.target() == null) ? null
                    : new TargetSchemas.Pair(p.source(), p.target()))
                .toList();
        }
    }

    @Schema(description = "A database the provisioner reads (SOURCE) or writes (TARGET)")
    record Connection(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "CORE_BANKING_CLONE")
            String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"SOURCE", "TARGET"})
            String role,
            @Schema(nullable = true, description = "Indexer source ID; only for SOURCE")
            UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "JDBC URL passed to the driver. Supply credentials separately.")
            String url,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String user,
            @Schema(nullable = true, description = "Secret file with the password, file: and an absolute path; null when the password was typed")
            String secretRef,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Whether the password was typed and is stored encrypted. It is never returned.")
            boolean storedPassword,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"ACTIVE", "DISABLED"})
            String status,
            @Schema(nullable = true, description = "Engine of the connector, from the last time it was opened")
            String engine,
            @Schema(nullable = true, description = "The identity the database reported, such as its system identifier")
            String databaseIdentity,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            Instant createdAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            Instant updatedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "TARGET only: where source schemas are written, ordered by source schema. "
                            + "A schema without a pair keeps its name.")
            List<SchemaPair> schemaMap,
            @Schema(description = "TARGET only. The first matching type rule wins.")
            List<TypeRuleView> typeRules,
            @Schema(nullable = true, description = "TARGET only: the indexer test database source that "
                    + "scans this database after each load, for the comparison with the source")
            UUID testDatabaseSourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "TARGET only: whether a successful load starts the background scan of the "
                            + "test database source")
            boolean scanAfterLoad,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The options the engine of this database offers, with their values on this "
                            + "connection. Empty until the connection was opened once and for an engine without "
                            + "options.")
            List<ConnectionOptionView> options,
            @Schema(description = "Warnings from type rule validation when a connection was saved")
            @JsonInclude(JsonInclude.Include.NON_EMPTY)
            List<String> typeRuleWarnings) {

        // Builds the view from a stored connection together with its option settings and any type
        // rule warnings. Schema pairs, type rules and options are each converted through their own
        // view factory, and the warnings are passed through as given.
        static Connection of(ConnectionEntity c, List<ConnectionService.OptionSetting> options,
                             List<String> typeRuleWarnings) {
            // The entity's secretRef holds either a secret file reference or a sealed password.
            // When PasswordSeal.isSealed reports it sealed, the view returns null for secretRef
            // and true for storedPassword, so the sealed value is not copied into the response.
            return new Connection(c.getId(), c.getName(), c.getRole(), c.getSourceId(), c.getUrl(),
                    c.getUsername(), PasswordSeal.isSealed(c.getSecretRef()) ? null : c.getSecretRef(),
                    PasswordSeal.isSealed(c.getSecretRef()), c.getStatus(), c.getEngine(), c.getDatabaseIdentity(),
                    c.getCreatedAt(), c.getUpdatedAt(), SchemaPair.of(c.getSchemas()),
                    c.getTypeRules().stream().map(TypeRuleView::of).toList(),
                    c.getTestDatabaseSourceId(), c.isScanAfterLoad(),
                    options.stream().map(ConnectionOptionView::of).toList(), typeRuleWarnings);
        }
    }

    /**
     * One connection option announced by the connector of the connection's engine, together with
     * the value this connection uses. Every field is a plain string, so a client can draw the
     * control without knowing any engine.
     */
    @Schema(description = "A setting of a connection that the connector of its engine announces. "
            + "A client renders the options it receives; it needs no knowledge of the engine.")
    record ConnectionOptionView(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Stable name of the option", example = "keepFirstPlan")
            String key,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "BOOLEAN takes the values true and false", allowableValues = {"BOOLEAN"})
            String kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "A few words for the control")
            String label,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "What the option does and when to change it")
            String description,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "true")
            String defaultValue,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The value this connection uses", example = "true")
            String value) {

        // Combines the option's fixed description with the value stored for the connection; kind
        // is the name of the option's kind enum, and value comes from the setting, not from the
        // option's default.
        static ConnectionOptionView of(ConnectionService.OptionSetting setting) {
            // The option carries the key, label, description and default, while the setting
            // supplies only the connection's current value.
            ConnectionOption option = setting.option();
            return new ConnectionOptionView(option.key(), option.kind().name(), option.label(),
                    option.description(), option.defaultValue(), setting.value());
        }
    }

    /**
     * A new value for one option, sent in a connection update; both key and value are documented
     * as required and up to 100 characters.
     */
    @Schema(description = "A new value of a connection option")
    record ConnectionOptionValue(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 100, example = "keepFirstPlan")
            String key,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 100, example = "false")
            String value) {

        /** A missing list stays null; an entry without a key or a value is rejected. */
        static Map<String, String> values(List<ConnectionOptionValue> options) {
            // Passing null back lets the update keep every option unchanged when the field is
            // absent, as opposed to an empty list, which yields an empty map.
            if (options == null) {
                return null;
            }
            // LinkedHashMap keeps the order in which keys were first given. A key listed twice
            // keeps its first position but takes the later value, so key a with true and then a
            // with false ends as a with false.
            var values = new LinkedHashMap<String, String>();
            for (var option : options) {
                // The first incomplete entry stops the conversion with INVALID_OPTION; entries
                // already placed in the map are discarded with it.
                if (option == null || option.key() == null || option.value() == null) {
                    throw new ProvisionerException("INVALID_OPTION", "An option needs a key and a value");
                }
                // Values are copied as strings; nothing here checks the key against the options of
                // the engine or the value against the option's kind.
                values.put(option.key(), option.value());
            }
            // The map is returned as a mutable LinkedHashMap, not wrapped as unmodifiable.
            return values;
        }
    }

    /**
     * A request to register a database. The password field is documented as write-only and is an
     * alternative to secretRef, a typed password instead of a secret file; the record itself
     * accepts both, neither or one. schemaMap and typeRules are nullable and apply to a TARGET.
     */
    @Schema(description = "A new connection. The provisioner opens it once to read its engine and identity.")
    record CreateConnection(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "CORE_BANKING_CLONE")
            String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, allowableValues = {"SOURCE", "TARGET"})
            String role,
            @Schema(nullable = true, description = "Indexer source ID; required for SOURCE, empty for TARGET")
            UUID sourceId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "jdbc:postgresql://clone-db:5432/core",
                    description = "JDBC URL passed to the driver. Supply credentials separately.")
            String url,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, example = "tdp_provision")
            String user,
            @Schema(nullable = true, example = "file:/run/secrets/connections/core-clone",
                    description = "Secret file with the password")
            String secretRef,
            @Schema(nullable = true,
                    accessMode = Schema.AccessMode.WRITE_ONLY,
                    format = "password",
                    description = "The database password, typed by a person, instead of secretRef. It is stored "
                            + "encrypted with the provisioner's password key and never returned.")
            String password,
            @Schema(nullable = true,
                    description = "TARGET only: up to 200 source schemas written to other target schemas. "
                            + "Each source and each target schema once, no pair to itself.")
            List<SchemaPair> schemaMap,
            @Schema(nullable = true, description = "TARGET only. Ordered type rules.")
            List<TypeRuleView> typeRules) {
    }

    /**
     * A partial update in which null means keep the stored value. scanAfterLoad is a boxed Boolean
     * for that reason, so false can be told from absent. For schemaMap, an empty list removes
     * every pair while null keeps them; options lists only the options to change.
     */
    @Schema(description = "Changes to a connection; empty fields stay. A changed address is opened again.")
    record UpdateConnection(
            @Schema(nullable = true, description = "New JDBC URL passed to the driver")
            String url,
            @Schema(nullable = true) String user,
            @Schema(nullable = true)  String secretRef,
            @Schema(nullable = true,
                    accessMode = Schema.AccessMode.WRITE_ONLY,
                    format = "password",
                    description = "The database password, typed by a person, instead of secretRef. It is stored "
                            + "encrypted with the provisioner's password key and never returned.")
            String password,
            @Schema(nullable = true, allowableValues = {"ACTIVE", "DISABLED"})
            String status,
            @Schema(nullable = true, description = "TARGET only: the new schema map of up to 200 pairs; "
                    + "empty removes every pair, absent keeps it. Runs keep the map they were started with.")
            List<SchemaPair> schemaMap,
            @Schema(description = "TARGET only. The first matching type rule wins.")
            List<TypeRuleView> typeRules,
            @Schema(nullable = true, description = "TARGET only: the indexer test database source that "
                    + "scans this database after each load; absent keeps it")
            UUID testDatabaseSourceId,
            @Schema(nullable = true, description = "TARGET only: whether a successful load starts the "
                    + "background scan of the test database; absent keeps it")
            Boolean scanAfterLoad,
            @Schema(nullable = true, description = "New values of options this connection offers; an "
                    + "option that is not listed keeps its value")
            List<ConnectionOptionValue> options) {
    }

    /**
     * What a database reports about itself when opened, together with the connector's capabilities
     * for this server and user, the codes of reduced capabilities, and the connector's limits on
     * keys per query and rows per write.
     */
    @Schema(description = "What a database reports about itself")
    record Probe(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String engine,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String version,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int majorVersion,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String user,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String databaseIdentity,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Capabilities of the connector for this server and user")
            List<String> capabilities,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Codes of reduced capabilities")
            List<String> warnings,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int maxKeysPerQuery,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int maxRowsPerWrite) {

        /**
         * Converts server facts to the view. Capabilities become their enum names sorted
         * alphabetically, so the list has the same order each time whatever order the set returns;
         * the identity is rendered with toString.
         */
        static Probe of(ServerFacts f) {
            // Warnings are passed through in their own order, while capabilities are mapped and
            // sorted.
            return new Probe(f.engine(), f.version(), f.majorVersion(), f.user(), f.identity().toString(),
                    f.capabilities().stream().map(Enum::name).sorted().toList(), f.warnings(),
                    f.limits().maxKeysPerQuery(), f.limits().maxRowsPerWrite());
        }
    }

    /**
     * Connection settings for a one-off test, without registering a database. As with the create
     * request, a typed password is an alternative to secretRef; here its description says it is
     * used for this test only.
     */
    @Schema(description = "Connection settings to test without registering a database")
    record TestConnection(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String url,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String user,
            @Schema(nullable = true, description = "Secret file with the password") String secretRef,
            @Schema(nullable = true,
                    accessMode = Schema.AccessMode.WRITE_ONLY,
                    format = "password",
                    description = "The database password, typed by a person, instead of secretRef. It is used "
                            + "for this test only.")
            String password) {
    }

    /**
     * A single flag saying whether names without a masking key get a default one. Unlike the other
     * records its component has no Schema annotation and no required mode.
     */
    @Schema(description = "Whether names without a key get a default one")
    record MaskingKeyDefault(boolean available) {
    }

    /**
     * A reference to one version of a named masking key. secretRef points at the file with the key
     * material, so the record itself carries no key bytes; status is one of ACTIVE, SUPERSEDED or
     * RETIRED.
     */
    @Schema(description = "A reference to one version of a masking key; the key itself is a secret file")
    record MaskingKey(
            @Schema(requiredMode = REQUIRED) UUID id,
            @Schema(requiredMode = REQUIRED, example = "CUSTOMER_NO",
                    description = "The consistency key of the designer's rules") String name,
            @Schema(requiredMode = REQUIRED) int version,
            @Schema(requiredMode = REQUIRED) String secretRef,
            @Schema(requiredMode = REQUIRED, allowableValues = {"ACTIVE", "SUPERSEDED", "RETIRED"}) String status,
            @Schema(requiredMode = REQUIRED) Instant createdAt
    ) {
        // Copies the stored key version field by field; no value is derived or reformatted.
        static MaskingKey of(MaskingKeyEntity k) {
            return new MaskingKey(k.getId(), k.getName(), k.getVersion(),
                    k.getSecretRef(), k.getStatus(), k.getCreatedAt());
        }
    }

    /**
     * Asks for a new version of a named key whose material sits in the given secret file; the
     * description asks for at least 32 random bytes in Base64, which is 44 characters with
     * padding.
     */
    @Schema(description = "A new version of a masking key. The file holds at least 32 random bytes in Base64.")
    record CreateMaskingKey(
            @Schema(requiredMode = REQUIRED, example = "CUSTOMER_NO") String name,
            @Schema(requiredMode = REQUIRED,
                    example = "file:/run/secrets/keys/customer-no-2") String secretRef
    ) {
    }

    /**
     * One masking algorithm of the catalog as the API describes it: what it masks, whether it is
     * keyed, unique or format-preserving, its parameters, and how well it keeps recognized
     * formats. generation is set only for synthetic generators; formats and protection are always
     * present.
     */
    @Schema(description = "A masking algorithm of this provisioner release")
    record Algorithm(
            @Schema(requiredMode = REQUIRED, example = "FF1_INTEGER") String code,
            @Schema(requiredMode = REQUIRED) int version,
            @Schema(requiredMode = REQUIRED, example = "Encrypt digits, keep format",
                    description = "A few plain words for people") String title,
            @Schema(requiredMode = REQUIRED, description = "What it does, in plain words") String summary,
            @Schema(requiredMode = REQUIRED, description = "The exact technical behaviour") String description,
            @Schema(requiredMode = REQUIRED,
                    description = "Canonical types it masks") List<String> types,
            @Schema(requiredMode = REQUIRED, description = "Whether it needs a masking key") boolean keyed,
            @Schema(requiredMode = REQUIRED,
                    description = "Whether different inputs always give different outputs; keys need it")
            boolean unique,
            @Schema(requiredMode = REQUIRED) boolean formatPreserving,
            @Schema(requiredMode = REQUIRED) List<Parameter> parameters,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true,
                    description = "Semantic output and guarantees for synthetic generators; absent for other treatments")
            Generation generation,
            @Schema(requiredMode = REQUIRED, description = "How well it keeps recognized formats valid. The "
                    + "exact format wins over its main type, the main type over any type; a format without an "
                    + "entry is not kept")
            List<FormatFit> formats,
            @Schema(requiredMode = REQUIRED, description = "Fixed protection properties for audit evidence")
            Protection protection
    ) {
        // Builds the view from a catalog algorithm. Types become their enum names in sorted order,
        // a parameter's default becomes its toString form or null, and an empty generation becomes
        // null. The recommended flag of Generation comes from the algorithm's
        // recommendedGenerator, not from the generation object itself.
        static Algorithm of(MaskingAlgorithm a) {
            // Each parameter's constraints go through ParameterConstraints.of, which turns missing
            // constraints into null; formats and protection use their own view factories.
            return new Algorithm(a.code(), a.version(), a.title(), a.summary(), a.description(),
                    a.types().stream().map(Enum::name).sorted().toList(),
                    a.keyed(), a.unique(), a.formatPreserving(),
                    a.parameters().stream()
                            .map(p -> new Parameter(p.name(), p.type(), p.required(),
                                    p.defaultValue() == null ? null : p.defaultValue().toString(),
                                    p.description(), ParameterConstraints.of(p.constraints())))
                            .toList(),
                    a.generation().map(g -> new Generation(g.typeCode(), g.typeName(), g.guarantee(),
                            g.limitations(), a.recommendedGenerator(), g.minimumLength()))
                            .orElse(null),
                    a.formats().stream().map(FormatFit::of).toList(),
                    Protection.of(a.protection()));
        }
    }

    /**
     * The fixed protection properties of an algorithm. The class is declared with the same simple
     * name as the core masking Protection, so the factory below names the domain type in full.
     */
    @Schema(description = "The fixed protection properties of an algorithm. A report groups columns by class "
            + "and shows the other properties beside it; there is no single score. Parameters can keep parts "
            + "of a value, such as the domain of an email; the measured counts of a run show the result.")
    record Protection(
            @Schema(requiredMode = REQUIRED, allowableValues = {"REMOVED", "REPLACED", "HASHED", "ENCRYPTED",
                    "SHIFTED", "REARRANGED", "KEPT"}) String protectionClass,
            @Schema(requiredMode = REQUIRED,
                    description = "How the output depends on the original value",
                    allowableValues = {"NO", "KEYED_SEED", "KEYED", "KEYED_OFFSET", "MOVED", "UNCHANGED"})
            String usesOriginal,
            @Schema(requiredMode = REQUIRED, description = "Whether the same input gives the same output in "
                    + "every run. DEPENDS: only while the rows that take part stay the same",
                    allowableValues = {"YES", "NO", "DEPENDS", "NOT_APPLICABLE"})
            String repeatable,
            @Schema(requiredMode = REQUIRED, description = "Whether a holder of the masking key can get the "
                    + "original back")
            boolean reversibleWithKey,
            @Schema(requiredMode = REQUIRED, description = "Whether real values of the column stay in the "
                    + "table, in this or another row")
            boolean realValuesRemain
    ) {
        // Turns the three enums of the domain protection into their names and copies the two
        // booleans unchanged.
        static Protection of(com.torneren.tdp.provisioner.core.masking.Protection p) {
            return new Protection(p.protectionClass().name(), p.usesOriginal().name(),
                    p.repeatable().name(), p.reversibleWithKey(), p.realValuesRemain());
        }
    }

    /**
     * How well an algorithm keeps one recognized format valid. A null mainType stands for any type
     * and a null subtype for every format of the main type; the described precedence is exact
     * format, then main type, then any type.
     */
    @Schema(description = "How well an algorithm keeps one recognized format valid")
    record FormatFit(
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true,
                    description = "Recognized main type; absent for any type", example = "national_id")
            String mainType,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true,
                    description = "Recognized format; absent for every format of the main type",
                    example = "CH_AHV") String subtype,
            @Schema(requiredMode = REQUIRED, allowableValues = {"EXACT", "NEAREST", "NONE"},
                    description = "EXACT keeps values valid, NEAREST keeps their shape only, "
                            + "NONE does not keep the format") String fit,
            @Schema(requiredMode = REQUIRED,
                    description = "Parameters that give this fit: strings, integers or booleans")
            Map<String, Object> settings,
            @Schema(requiredMode = REQUIRED, description = "What stays and what changes") String note
    ) {
        // The domain FormatFit holds a nested fit object, so the fit level, settings and note are
        // read through f.fit(); the level enum is sent by its name, and the settings map is passed
        // as is.
        static FormatFit of(com.torneren.tdp.data.generation.FormatFit f) {
            return new FormatFit(f.mainType(), f.subtype(), f.fit().fit().name(),
                    f.fit().settings(), f.fit().note());
        }
    }

    /**
     * The semantic output of a synthetic generator. minimumLength is zero when the settings or the
     * catalog decide the capacity, so zero does not mean the output can be empty.
     */
    @Schema(description = "The type a generator produces. This does not change the source classification.")
    record Generation(@Schema(requiredMode = REQUIRED, description = "Semantic output type",
            example = "BIC") String typeCode, @Schema(requiredMode = REQUIRED,
            description = "Output type shown to people", example = "BIC") String typeName,
            @Schema(requiredMode = REQUIRED, description = "What the generated values satisfy") String guarantee,
            @Schema(requiredMode = REQUIRED, description = "Unsupported checks and relationships")
            String limitations, @Schema(requiredMode = REQUIRED,
            description = "Preferred generator for this output type") boolean recommended,
            @Schema(requiredMode = REQUIRED, description = "Minimum output capacity in characters; zero when the "
                    + "settings or catalog determine it") int minimumLength) {
    }

    /**
     * One algorithm parameter. type is one of INTEGER, NUMBER, STRING or BOOLEAN; defaultValue is
     * sent as text whatever the type, and constraints is null when the parameter has none.
     */
    @Schema(description = "A parameter of an algorithm")
    record Parameter(
            @Schema(requiredMode = REQUIRED) String name,
            @Schema(requiredMode = REQUIRED,
                    allowableValues = {"INTEGER", "NUMBER", "STRING", "BOOLEAN"}) String type,
            @Schema(requiredMode = REQUIRED) boolean required,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true) String defaultValue,
            @Schema(requiredMode = REQUIRED) String description,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true,
                    description = "Generic allowed values, numeric bounds and output capacity rules") ParameterConstraints constraints
    ) {
    }

    /**
     * Constraints on one setting. An empty choices list means free input; minimum and maximum are
     * inclusive bounds and either can be absent. valueLengthOffset states a capacity rule: with an
     * offset of 2, a string setting of 8 UTF-16 characters contributes a minimum output capacity
     * of 10.
     */
    @Schema(description = "Constraints on one algorithm setting")
    record ParameterConstraints(@Schema(requiredMode = REQUIRED,
            description = "Allowed values; empty permits free input") List<ParameterChoice> choices,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true, description = "Inclusive numeric lower "
                    + "bound") Integer minimum,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true, description = "Inclusive numeric upper "
                    + "bound") Integer maximum,
            @Schema(requiredMode = REQUIRED, description = "Whether the numeric setting bounds output length in "
                    + "characters") boolean outputLength,
            @Schema(requiredMode = REQUIRED,
                    description = "Whether choices match without letter case") boolean caseInsensitive,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true, description = "Minimum output capacity "
                    + "contributed by this string setting's UTF-16 length plus this offset")
            Integer valueLengthOffset,
            @io.swagger.v3.oas.annotations.media.Schema(nullable = true, description = "Default setting when the "
                    + "source semantic type differs from the generated type") String differentSourceDefault) {
        /**
         * Returns null for missing constraints, so the Parameter field stays null; otherwise each
         * choice becomes a ParameterChoice with its value and minimum length, and the other fields
         * are copied across.
         */
        static ParameterConstraints of(GeneratorParameter.Constraints value) {
            return value == null ? null : new ParameterConstraints(value.choices().stream()
                    .map(c -> new ParameterChoice(c.value(), c.minimumLength())).toList(), value.minimum(),
                    value.maximum(), value.outputLength(), value.caseInsensitive(), value.valueLengthOffset(),
                    value.differentSourceDefault());
        }
    }

    /**
     * One allowed value of a setting and the minimum character capacity it needs; the description
     * notes that an empty value may select automatic behaviour.
     */
    @Schema(description = "One allowed setting value and its output capacity")
    record ParameterChoice(@Schema(requiredMode = REQUIRED, description = "Allowed setting value; empty "
            + "may select automatic behavior") String value, @Schema(requiredMode = REQUIRED,
            description = "Minimum character capacity when this value is selected") int minimumLength) {
    }

    /**
     * Starts a run or a dry run of an approved plan version. The flags are boxed Booleans, so an
     * omitted flag arrives as null and the documented false default is left to the caller.
     * alignFingerprint must be 64 lower-case hex characters, the length of a SHA-256 digest, and
     * applies only together with alignTarget.
     */
    @Schema(description = "A run or a dry run of an approved plan version")
    record StartRun(
            @Schema(requiredMode = REQUIRED, description = "Designer plan version ID") UUID planVersionId,
            @Schema(requiredMode = REQUIRED) UUID sourceConnectionId,
            @Schema(description = "Required for a run; optional for a dry run, which only checks it", nullable = true)
            UUID targetConnectionId,
            @Schema(description = "Compile, check structure, select and check masking without writing to the target",
                    defaultValue = "false") Boolean dryRun,
            @Schema(description = "Which entries the run log keeps", allowableValues = {"INFO", "DEBUG"},
                    defaultValue = "INFO") String logLevel,
            @Schema(nullable = true, description = "Optional idempotency ID, used as the run ID. Retrying the same "
                    + "version, source, target, dry-run flag, log level, createTarget and alignTarget returns that "
                    + "run. A different request with this ID is rejected.") UUID requestId,
            @Schema(description = "Creates missing target schemas, sequences, tables, indexes and foreign keys before preflight, best effort, in the TARGET phase. It never drops or alters an existing object. A dry run only reports what it would create. Needs a target.",
                    defaultValue = "false") Boolean createTarget,
            @Schema(description = "Applies the additive changes of existing target tables before preflight, in the "
                    + "TARGET phase: adds a column that is nullable or has a default, widens a length or precision "
                    + "that keeps every value, creates a missing index, unique key or foreign key. It never drops, "
                    + "narrows or renames. The target-table preview lists the changes first; GET "
                    + "/api/v1/runs/{runId}/target-changes lists what the run applied. A dry run only reports them. "
                    + "Needs a target.", defaultValue = "false") Boolean alignTarget,
            @Schema(description = "The alignment fingerprint of the target-table preview the person saw. A run whose"
                    + " planned changes differ stops with TARGET_ALIGN_CHANGED before it changes anything; a dry "
                    + "run only warns. Without it the run applies what it plans then. Only with alignTarget.",
                    nullable = true, pattern = "^[0-9a-f]{64}$") String alignFingerprint,
            @Schema(description = "After a successful load, writes one row with the run ID, the plan version and its "
                    + "content hash into the table TDP_EVIDENCE_MARK of the first target schema, and creates the "
                    + "table when it is missing. Changes the target, so it is off unless this field or the server "
                    + "setting tdp.evidence.mark-target turns it on. Ignored by a dry run.", defaultValue = "false")
            Boolean markTarget) {
    }

    /**
     * A dry run of a draft that has not been approved. content is kept as a raw JSON tree;
     * implementation = PlanContent.class only makes the API description show PlanContent's shape,
     * it does not bind the tree to that record.
     */
    @Schema(description = "A dry run of a draft. It returns counts only and never writes to a target.")
    record StartDraftDryRun(
            @Schema(requiredMode = REQUIRED, description = "Designer plan ID") UUID planId,
            @Schema(requiredMode = REQUIRED, implementation = PlanContent.class) JsonNode content,
            @Schema(description = "SHA-256 of the canonical content, lower-case hex; computed when empty",
                    nullable = true) String contentSha256,
            @Schema(requiredMode = REQUIRED) UUID sourceConnectionId,
            @Schema(allowableValues = {"INFO", "DEBUG"}, defaultValue = "INFO") String logLevel) {
    }

    /**
     * One schema difference or verification gap found for a run: a code, the object it concerns
     * and a message.
     */
    @Schema(description = "One schema difference or verification gap; no source literals")
    record SchemaWarning(@Schema(requiredMode = REQUIRED) String code,
                         @Schema(requiredMode = REQUIRED) String object,
                         @Schema(requiredMode = REQUIRED) String message) {
    }

    /**
     * Confirms the warnings of a stopped run for one new run only. acknowledged is a boxed
     * Boolean, so null and false can both arrive and are not the true the description requires;
     * note is documented as 1 to 2,000 characters, and requestId is the idempotency ID of the new
     * run.
     */
    @Schema(description = "Explicit confirmation of the warnings of a stopped run, for one new run only")
    record SchemaConfirmation(
            @Schema(requiredMode = REQUIRED, description = "Fingerprint returned with the run warning")
            String fingerprint,
            @Schema(requiredMode = REQUIRED, description = "Must be true after the user acknowledges the warning")
            Boolean acknowledged,
            @Schema(requiredMode = REQUIRED, minLength = 1, maxLength = 2000,
                    description = "Reason for accepting the schema risk") String note,
            @Schema(requiredMode = REQUIRED, description = "Idempotency ID of the new run") UUID requestId) {
    }

    /**
     * A run, a dry run or a draft dry run as the API shows it, from plan identity and status
     * through timings, schema warnings and their confirmation, to the schema map and target
     * options it was started with.
     */
    @Schema(description = "One run of one plan version into one target, or a dry run")
    record Run(
            @Schema(requiredMode = REQUIRED) UUID id, @Schema(requiredMode = REQUIRED) UUID planId,
            @Schema(nullable = true, description = "Empty for a dry run of a draft") UUID planVersionId,
            @Schema(requiredMode = REQUIRED) String contentSha256,
            @Schema(requiredMode = REQUIRED) long indexerRevision,
            @Schema(requiredMode = REQUIRED) UUID sourceConnectionId,
            @Schema(nullable = true) UUID targetConnectionId,
            @Schema(requiredMode = REQUIRED, allowableValues = {"RUN", "DRY_RUN", "DRAFT_DRY_RUN"}) String kind,
            @Schema(requiredMode = REQUIRED, allowableValues = "REPLACE") String writeMode,
            @Schema(requiredMode = REQUIRED, allowableValues = {"QUEUED", "RUNNING", "AWAITING_CONFIRMATION",
                    "SUCCEEDED", "FAILED", "CANCELLED"}) String status,
            @Schema(nullable = true, allowableValues = {"COMPILE", "TARGET", "PREFLIGHT", "SELECT",
                    "LOAD", "CHECK", "FINISH"}, description = "Where the run is, or where it stopped") String phase,
            @Schema(requiredMode = REQUIRED, description = "Whether the run changed the target: it undid changes of "
                    + "an earlier run or Load started; if not, a failed run left the target as it was")
            boolean targetChanged,
            @Schema(requiredMode = REQUIRED, description = "Changes of this run to its target that are not undone "
                    + "yet; the next run on the target undoes them first") long openRestores,
            @Schema(nullable = true, description = "The source snapshot, such as a PostgreSQL snapshot or an Oracle "
                    + "SCN") String sourceSnapshot,
            @Schema(requiredMode = REQUIRED) String provisionerVersion,
            @Schema(requiredMode = REQUIRED, allowableValues = {"INFO", "DEBUG"}) String logLevel,
            @Schema(requiredMode = REQUIRED, description = "Who started it: user:<id>, or service:<client> "
                    + "for a job client") String requestedBy,
            @Schema(nullable = true, description = "Stable error code", example = "ROW_BUDGET_EXCEEDED")
            String errorCode,
            @Schema(nullable = true, description = "Names and counts, never values") String errorMessage,
            @Schema(nullable = true, description = "SHA-256 of the execution plan") String planFingerprint,
            @Schema(nullable = true, description = "Rows selection took") Long selectedRows,
            @Schema(requiredMode = REQUIRED) Instant createdAt,
            @Schema(nullable = true) Instant startedAt, @Schema(nullable = true) Instant finishedAt,
            @Schema(nullable = true, description = "Current schema warning fingerprint, for explicit one-run "
                    + "confirmation") String schemaWarningFingerprint,
            @Schema(requiredMode = REQUIRED) List<SchemaWarning> schemaWarnings,
            @Schema(nullable = true, description = "Run whose warning was explicitly confirmed for this run")
            UUID schemaConfirmationRun,
            @Schema(nullable = true) String schemaConfirmedBy,
            @Schema(nullable = true) Instant schemaConfirmedAt,
            @Schema(nullable = true) String schemaConfirmationNote,
            @Schema(requiredMode = REQUIRED, description = "The target's schema map when the run was started; a "
                    + "schema without a pair keeps its name") List<SchemaPair> targetSchemaMap,
            @Schema(requiredMode = REQUIRED, description = "Whether the run creates missing target tables before "
                    + "preflight") boolean createTarget,
            @Schema(requiredMode = REQUIRED, description = "Whether the run applies the additive changes of "
                    + "existing target tables before preflight") boolean alignTarget,
            @Schema(nullable = true, description = "The preview fingerprint the run was started with, or null")
            String alignFingerprint) {

        // Builds the view from a stored run. openRestores is passed in by the caller rather than
        // read from the entity. Schema warnings are copied into SchemaWarning records, and the
        // schema map is the one stored on the run, not the target's current map.
        static Run of(RunEntity r, long openRestores) {
            return new Run(r.getId(), r.getPlanId(), r.getPlanVersionId(), r.getContentSha256(),
                    r.getIndexerRevision(), r.getSourceConnectionId(), r.getTargetConnectionId(),
                    r.getKind(), r.getWriteMode(), r.getStatus(), r.getPhase(), r.isTargetChanged(),
                    openRestores, r.getSourceSnapshot(), r.getProvisionerVersion(), r.getLogLevel(),
                    r.getRequestedBy(), r.getErrorCode(), r.getErrorMessage(), r.getPlanFingerprint(),
                    r.getSelectedRows(), r.getCreatedAt(), r.getStartedAt(), r.getFinishedAt(),
                    r.getSchemaWarningFingerprint(),
                    r.getSchemaWarnings().stream().map(w ->
                            new SchemaWarning(w.code(), w.object(), w.message())).toList(),
                    r.getSchemaConfirmationRun(), r.getSchemaConfirmedBy(), r.getSchemaConfirmedAt(),
                    r.getSchemaConfirmationNote(), SchemaPair.of(r.getTargetSchemas()),
                    r.isCreateTarget(), r.isAlignTarget(), r.getAlignFingerprint());
        }
    }

    /**
     * The undo record of one change a run made to its target. state moves between OPEN, CLOSED and
     * DISCARDED; closedAt and closedBy stay null while it is open.
     */
    @Schema(description = "The undo record of a change a run made to its target, stored before the change")
    record RestoreRecord(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "The run that made the change") UUID runId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "What was changed: TRIGGERS, FOREIGN_KEY, INDEX or IDENTITY",
                    example = "FOREIGN_KEY") String kind,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "orders_customer_fk") String object,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"OPEN", "CLOSED", "DISCARDED"},
                    description = "OPEN: not undone yet; CLOSED: undone; DISCARDED: given up by an admin")
            String state,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant openedAt,
            @Schema(nullable = true) Instant closedAt,
            @Schema(nullable = true,
                    description = "run:<id>, or the user (user:<id>) that undid or discarded it")
            String closedBy) {
        // The entity calls the changed object's name objectName; the view sends it as object. The
        // other fields are copied across unchanged.
        static RestoreRecord of(RunRestoreEntity r) {
            return new RestoreRecord(r.getId(), r.getRunId(), r.getKind(), r.getObjectName(),
                    r.getState(), r.getOpenedAt(), r.getClosedAt(), r.getClosedBy());
        }
    }

    /**
     * The outcome of undoing one record. result is RESTORED, NOT_VALIDATED or FAILED, and
     * errorCode is set when the connector did not restore.
     */
    @Schema(description = "What undoing did with one record")
    record AppliedRestore(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) RestoreRecord record,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"RESTORED", "NOT_VALIDATED", "FAILED"},
                    description = "NOT_VALIDATED: the foreign key is back without validation, because "
                            + "rows of the stopped load break it; the next run validates it. FAILED: "
                            + "the record stays open") String result,
            @Schema(nullable = true,
                    description = "The connector's code when it did not restore",
                    example = "OBJECT_NOT_FOUND") String errorCode) {
        // Wraps the restore record through RestoreRecord.of and copies the service's result and
        // error code.
        static AppliedRestore of(RestoreService.Applied a) {
            return new AppliedRestore(RestoreRecord.of(a.record()), a.result(), a.errorCode());
        }
    }

    /**
     * One source table in one run: how its rows are identified, how the identity is encoded, where
     * selection kept it and how many rows were selected and written. writtenRows is boxed and
     * empty before Load.
     */
    @Schema(description = "One source table in one run")
    record RunTable(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer table ID") UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "shop.orders") String name,
            @Schema(nullable = true,
                    allowableValues = {
                        "PRIMARY_KEY", "UNIQUE_KEY", "LOGICAL_KEY", "ROW_ADDRESS", "ROW_CONTENT"})
            String rowIdentity,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer column IDs of the identity, in key order")
            List<UUID> identityColumnIds,
            @Schema(nullable = true, allowableValues = {"INTEGER_64", "HASH_128"})
            String encoding,
            @Schema(nullable = true) String hashAlgorithm,
            @Schema(nullable = true) Integer valueEncodingVersion,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"MEMORY", "DATABASE"}) String storage,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long selectedRows,
            @Schema(nullable = true, description = "Empty before Load") Long writtenRows) {
        // The stored identity column IDs may be null; they are replaced by an empty list so that
        // the required identityColumnIds field is never null in the view.
        static RunTable of(RunTableEntity t) {
            return new RunTable(t.getTableObjectId(), t.getObjectName(), t.getRowIdentity(),
                    t.getIdentityColumnIds() == null ? List.of() : Arrays.asList(t.getIdentityColumnIds()),
                    t.getEncoding(), t.getHashAlgorithm(), t.getValueEncodingVersion(),
                    t.getStorage(), t.getSelectedRows(), t.getWrittenRows());
        }
    }

    /**
     * One link a run followed, with the rows it added towards parents and children, the child rows
     * that had no parent in the source, and the cycle strategy used.
     */
    @Schema(description = "One link a run followed")
    record RunLink(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer or designer link ID") UUID linkId,
            @Schema(nullable = true) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Parent rows selection added through it") long rowsToParents,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Child rows selection added through it") long rowsToChildren,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Child rows without a parent in the source") long missingParents,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"NONE", "HIERARCHY_ORDER", "NULL_THEN_UPDATE", "DEFERRED",
                                       "SWITCH_OFF"}) String cycleStrategy) {
        // Copies the link's counts and names; the entity's linkName becomes name, which is
        // nullable.
        static RunLink of(RunLinkEntity l) {
            return new RunLink(l.getLinkId(), l.getLinkName(), l.getRowsToParents(),
                    l.getRowsToChildren(), l.getMissingParents(), l.getCycleStrategy());
        }
    }

    /**
     * One check of a run, told as an expected and an actual count with a status and an optional
     * error code, never with values.
     */
    @Schema(description = "One check of a run, with counts only")
    record RunCheck(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"STRUCTURE", "ROW_COUNT", "FOREIGN_KEYS", "CONSTRAINTS",
                                       "INDEXES", "SEQUENCES", "MASKING", "MASKING_UNCHANGED",
                                       "MASKING_FORBIDDEN", "MASKING_RARE_COMBINATION"}) String kind,
            @Schema(nullable = true) UUID objectId,
            @Schema(nullable = true) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long expected,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) long actual,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"PASSED", "FAILED", "SKIPPED"}) String status,
            @Schema(nullable = true) String errorCode) {
        // Copies the check field by field; the entity's objectName becomes name.
        static RunCheck of(RunCheckEntity c) {
            return new RunCheck(c.getKind(), c.getObjectId(), c.getObjectName(),
                    c.getExpected(), c.getActual(), c.getStatus(), c.getErrorCode());
        }
    }

    /**
     * One run log entry. id is documented as growing with each entry, which lets a client page the
     * log by passing the last id as afterId; rows, durationMs, details and errorCode are all
     * optional.
     */
    @Schema(description = "One entry of a run log: names, counts, timings and IDs, never row values or SQL text")
    record RunLog(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Grows with each entry; pass the last one as afterId") long id,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) Instant loggedAt,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"ERROR", "WARN", "INFO", "DEBUG"}) String level,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String phase,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "LOAD_TABLE") String step,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    allowableValues = {"STARTED", "PROGRESS", "FINISHED", "FAILED", "FINDING",
                        "NOTE"}) String event,
            @Schema(nullable = true) UUID objectId,
            @Schema(nullable = true, example = "shop.orders") String objectName,
            @Schema(nullable = true) Long rows,
            @Schema(nullable = true) Long durationMs,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String message,
            @Schema(nullable = true) Map<String, Object> details,
            @Schema(nullable = true) String errorCode) {
        // The entity's logLevel and rowCount become level and rows; details is passed through as a
        // map of whatever the entity holds.
        static RunLog of(RunLogEntity l) {
            return new RunLog(l.getId(), l.getLoggedAt(), l.getLogLevel(), l.getPhase(),
                    l.getStep(), l.getEvent(), l.getObjectId(), l.getObjectName(),
                    l.getRowCount(), l.getDurationMs(), l.getMessage(), l.getDetails(),
                    l.getErrorCode());
        }
    }

    /**
     * Counts what a run wrote into one column. The four kinds add up to valuesWritten: of 100
     * cells written, 10 NULL, 2 blank kept, 85 changed and 3 unchanged give 10 + 2 + 85 + 3 = 100.
     * maskingKey and maskingKeyId are set only for keyed algorithms, and protectionClass is
     * nullable.
     */
    @Schema(description = "What a run wrote into one column, measured during load: counts only. "
            + "The four kinds add up to valuesWritten. Unchanged values are expected for "
            + "KEPT and REARRANGED columns.")
    record RunColumn(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer table ID") UUID tableId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "shop.customers") String table,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Indexer column ID") UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "email") String column,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "FF1_TEXT") String algorithmCode,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) int algorithmVersion,
            @Schema(nullable = true,
                    description = "Consistency key name of a keyed algorithm") String maskingKey,
            @Schema(nullable = true,
                    description = "The masking key version the run used") UUID maskingKeyId,
            @Schema(nullable = true,
                    allowableValues = {"REMOVED", "REPLACED", "HASHED", "ENCRYPTED", "SHIFTED",
                                       "REARRANGED", "KEPT"}) String protectionClass,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Cells masked for writing") long valuesWritten,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "NULL in the source and in the target") long nullValues,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Blank text that stays the same") long emptyKept,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Written value differs from the source") long changedValues,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    description = "Written value equals a source value that is neither NULL "
                            + "nor blank") long unchangedValues) {
        // Copies the measured counts and the algorithm and key identity from the stored column;
        // the entity's table and column object IDs become tableId and columnId.
        static RunColumn of(RunColumnEntity c) {
            return new RunColumn(c.getTableObjectId(), c.getTableName(),
                    c.getColumnObjectId(), c.getColumnName(),
                    c.getAlgorithmCode(), c.getAlgorithmVersion(),
                    c.getMaskingKeyName(), c.getMaskingKeyId(), c.getProtectionClass(),
                    c.getValuesWritten(), c.getNullValues(), c.getEmptyKept(),
                    c.getChangedValues(), c.getUnchangedValues());
        }
    }

  /**
   * The signed evidence of a run. content is the exact signed text, so verification must use those
   * bytes as they are. sha256 is 64 lower-case hex characters, and the raw 64-byte Ed25519
   * signature is 88 characters in Base64 with padding. publicKey is nullable.
   */
  @Schema(description = "The signed evidence of a run: canonical JSON of format tdp-run-evidence, signed with Ed25519 over the UTF-8 bytes of content. Check it with the public key, or offline with openssl pkeyutl -verify -rawin.")
  record RunEvidence(
      @Schema(requiredMode = REQUIRED) UUID runId,
      @Schema(requiredMode = REQUIRED, example = "1") int formatVersion,
      @Schema(requiredMode = REQUIRED, description =
          "The canonical JSON text exactly as signed. Names, codes, counts, times and IDs; never values")
      String content,
      @Schema(requiredMode = REQUIRED, description = "SHA-256 of content, lower-case hex") String sha256,
      @Schema(requiredMode = REQUIRED, description = "Base64 of the raw 64-byte Ed25519 signature")
      String signature,
      @Schema(requiredMode = REQUIRED, example = "ed25519:0123456789abcdef") String keyId,
      @Schema(nullable = true, description = "The signing public key in PEM") String publicKey,
      @Schema(requiredMode = REQUIRED) Instant createdAt) {}

  /**
   * A public key that signs or signed evidence. retiredAt is null while the key is in use, and a
   * retired key stays listed so older evidence can still be checked.
   */
  @Schema(description = "A public key that signs or signed run evidence. A retired key stays listed, so older evidence stays verifiable.")
  record EvidenceKey(
      @Schema(requiredMode = REQUIRED, example = "ed25519:0123456789abcdef") String keyId,
      @Schema(requiredMode = REQUIRED, example = "provisioner") String service,
      @Schema(requiredMode = REQUIRED, description = "PEM") String publicKey,
      @Schema(requiredMode = REQUIRED) Instant validFrom,
      @Schema(nullable = true)
      Instant retiredAt) {}

  /**
   * One masking key version a run used, by ID, name and version number.
   */
  @Schema(description = "A masking key version a run used")
  record RunKey(@Schema(requiredMode = REQUIRED) UUID maskingKeyId,
                @Schema(requiredMode = REQUIRED) String name,
                @Schema(requiredMode = REQUIRED) int version) {}

  /**
   * The full content of a plan version resolved for one indexer revision; content_sha256 is taken
   * over its canonical text. sampleSeed is a boxed Long, so an omitted seed arrives as null while
   * the documented default is 0. A zero in maskingKeyVersions stands for the suite default key
   * rather than a version number.
   */
  @Schema(description = "Everything a run needs from a plan version, resolved for one indexer revision. The designer stores it as the content of a plan version. content_sha256 is SHA-256 over its canonical text: object keys sorted, no spaces, shortest string escapes, integers only. Unknown fields fail.")
  record PlanContent(
      @Schema(requiredMode = REQUIRED, allowableValues = "1") int formatVersion,
      @Schema(requiredMode = REQUIRED, description = "Indexer source ID") UUID sourceId,
      @Schema(requiredMode = REQUIRED, description = "Indexer revision the version was checked against")
      long indexerRevision,
      @Schema(requiredMode = REQUIRED, allowableValues = {"BLOCK", "SET_NULL"}) String unknownColumnAction,
      @Schema(requiredMode = REQUIRED, description = "The most rows a subset may select") long rowBudget,
      @Schema(description = "Seed of every sample", defaultValue = "0") Long sampleSeed,
      @Schema(requiredMode = REQUIRED, description = "Every table of the plan; a table that is not listed is not touched")
      List<PlanTable> tables,
      @Schema(description = "Every link in use: declared, accepted inferred and manual") List<PlanLink> links,
      @Schema(description = "Logical keys in use: accepted inferred keys and manual keys") List<PlanKey> keys,
      @Schema(description = "Approved consistency key versions. Zero denotes the suite default.") Map<String, Integer> maskingKeyVersions,
      @Schema(description = "Sensitive findings acknowledged at release for unchanged columns.") List<PrivacyEvidence> privacyEvidence) {}

  /**
   * Sensitive findings acknowledged for one unchanged column, listed as domain codes. The record
   * has no Schema annotations.
   */
  record PrivacyEvidence(UUID columnId, List<String> domains) {}

  /**
   * One table of a plan and how it takes part: mode is ROOT, REACHED, ALL_ROWS, EMPTY or EXCLUDE.
   * selector is used only for ROOT; exclusions remove rows however they are reached; columns hold
   * each column's resolved algorithm.
   */
  @Schema(description = "One table of a plan")
  record PlanTable(@Schema(requiredMode = REQUIRED, description = "Indexer table ID") UUID tableId,
                   @Schema(requiredMode = REQUIRED, allowableValues = {"ROOT", "REACHED", "ALL_ROWS", "EMPTY",
                           "EXCLUDE"}) String mode,
                   @Schema(description = "Only for ROOT") RootSelector selector,
                   @Schema(description = "Rows never taken, however they are reached") List<Condition> exclusions,
                   @Schema(description = "The resolved algorithm of every column") List<ColumnRule> columns) {}

  /**
   * How a ROOT table picks rows, applied in the order condition, sample, order, limit: rows that
   * pass the condition are sampled, then sorted, then cut to limit. Every part is nullable.
   */
  @Schema(description = "How a start table picks rows: condition, then sample, then order and limit")
  record RootSelector(Condition condition,
                      Rate sample,
                      List<SortKey> order,
                      Long limit) {}

  /**
   * Either an SQL condition, written as it would follow WHERE, or an ID_LIST of values of one
   * column given as strings or integers; kind decides which of the other fields is meant.
   */
  @Schema(description = "An SQL condition on the table's own columns, or values of one column")
  record Condition(@Schema(requiredMode = REQUIRED, allowableValues = {"SQL", "ID_LIST"}) String kind,
                   @Schema(description = "For SQL: the condition as it would follow WHERE") String sql,
                   @Schema(description = "For ID_LIST: indexer column ID") UUID columnId,
                   @Schema(description = "For ID_LIST: the values, as strings or integers") List<Object> values) {}

  /**
   * A sampling rate written as keep rows per block: keep 1 with per 100 keeps one row in a
   * hundred, a fraction of 1/100.
   */
  @Schema(description = "A sample rate, such as 1 in 100")
  record Rate(@Schema(requiredMode = REQUIRED) long keep,
              @Schema(requiredMode = REQUIRED) long per) {}

  /**
   * One column of a sort order; descending is a boxed Boolean and can be left out.
   */
  @Schema(description = "One column of an order")
  record SortKey(@Schema(requiredMode = REQUIRED) UUID columnId,
                 Boolean descending) {}

  /**
   * The treatment of one column: the algorithm, required for a masking rule, and optionally a
   * target type approved with the column.
   */
  @Schema(description = "The algorithm of one column")
  record ColumnRule(@Schema(requiredMode = REQUIRED) UUID columnId,
                    @Schema(description = "Required for a masking rule") AlgorithmRef algorithm,
                    @Schema(description = "Optional target type approved with this column") TargetType targetType) {}

  /**
   * Names an algorithm of the catalog by code and version, with its parameters as strings,
   * integers or booleans, and the masking key name that keyed algorithms require.
   */
  @Schema(description = "An algorithm of the provisioner's catalog with its parameters and masking key name")
  record AlgorithmRef(@Schema(requiredMode = REQUIRED, example = "FF1_INTEGER") String code,
                      @Schema(requiredMode = REQUIRED) int version,
                      @Schema(description = "Strings, integers or booleans") Map<String, Object> parameters,
                      @Schema(description = "Name of the masking key; required for keyed algorithms",
                              example = "CUSTOMER_NO") String consistencyKey) {}

  /**
   * A link in use with its decision. For a MANUAL link the child table, parent table and column
   * pairs are required because they exist only in the plan; declared and inferred links are
   * referenced by indexer ID.
   */
  @Schema(description = "A link in use, with its decision")
  record PlanLink(@Schema(requiredMode = REQUIRED, description = "Indexer link ID, or designer ID of a manual link")
                  UUID linkId,
                  @Schema(requiredMode = REQUIRED, allowableValues = {"DECLARED", "INFERRED", "MANUAL"}) String origin,
                  @Schema(description = "Required for MANUAL") UUID childTableId,
                  @Schema(description = "Required for MANUAL") UUID parentTableId,
                  @Schema(description = "Column pairs in key order; required for MANUAL") List<Pair> pairs,
                  @Schema(description = "Required for every link the walk reaches") Decision decision) {}

  /**
   * One column pair of a link, matching a child column to its parent column; pairs are listed in
   * key order.
   */
  @Schema(description = "A child column and the parent column it matches")
  record Pair(@Schema(requiredMode = REQUIRED) UUID childColumnId,
              @Schema(requiredMode = REQUIRED) UUID parentColumnId) {}

  /**
   * Which children a link takes from a selected parent row: ALL, SUBSET or NONE. childFilter
   * narrows both ALL and SUBSET. forParentRows is a boxed Boolean documented as true when absent;
   * false takes children only of start rows and child rows.
   */
  @Schema(description = "Which children a link takes from a selected parent row")
  record Decision(@Schema(requiredMode = REQUIRED, allowableValues = {"ALL", "SUBSET", "NONE"}) String childMode,
                  @Schema(description = "For SUBSET") ChildSelector childSelector,
                  @Schema(description = "Limits the children for ALL and SUBSET") Condition childFilter,
                  @Schema(description = "false takes children only of start rows and child rows, not of rows added because a selected row refers to them; default true") Boolean forParentRows) {}

  /**
   * How SUBSET picks children: a sample, or the first limitPerParent children in the given order.
   */
  @Schema(description = "How SUBSET picks children: a sample, or the first limitPerParent in order")
  record ChildSelector(Rate sample,
                       List<SortKey> order,
                       Long limitPerParent) {}

  /**
   * A logical key in use, either accepted inferred or manual, given as a table and the IDs of its
   * columns.
   */
  @Schema(description = "A logical key: an accepted inferred key or a manual key")
  record PlanKey(@Schema(requiredMode = REQUIRED) UUID keyId,
                 @Schema(requiredMode = REQUIRED, allowableValues = {"INFERRED", "MANUAL"}) String origin,
                 @Schema(requiredMode = REQUIRED) UUID tableId,
                 @Schema(requiredMode = REQUIRED) List<UUID> columnIds) {}

  /**
   * A batch of masking rules to check against one source. generation is a boxed Long; when it is
   * absent the current structure is used.
   */
  @Schema(description = "Masking rules to check against one source")
  record RuleChecksRequest(@Schema(requiredMode = REQUIRED, description = "Indexer source ID") UUID sourceId,
                           @Schema(requiredMode = REQUIRED, description = "From 1 to 5000 rules") List<RuleCheckItem> rules,
                           @Schema(description = "Published facts generation to check; otherwise use current structure") Long generation) {}

  /**
   * One rule to check. id is the caller's own label, unique within the request and echoed back so
   * results can be matched to rules.
   */
  record RuleCheckItem(@Schema(requiredMode = REQUIRED, description = "The caller's ID; unique in the request, sent back") String id,
                       @Schema(requiredMode = REQUIRED, description = "Indexer column ID") UUID columnId,
                       @Schema(requiredMode = REQUIRED) AlgorithmRef rule) {}

    /**
     * One change of an existing target table, as planned by a preview or as recorded by a run.
     * automatic says whether a run with alignTarget applies it; sql holds the statements in the
     * target's syntax, separated by a semicolon and a new line.
     */
    @Schema(description = "One change of an existing target table")
    record TargetChange(
        @Schema(allowableValues = {"ADD_COLUMN", "WIDEN_COLUMN", "NARROW_COLUMN", "CHANGE_TYPE",
            "ALLOW_NULLS", "DROP_COLUMN", "ADD_INDEX", "ADD_FOREIGN_KEY", "DROP_FOREIGN_KEY"},
            requiredMode = REQUIRED)
        String kind,
        @Schema(description = "Whether a run with alignTarget applies it", requiredMode = REQUIRED)
        boolean automatic,
        @Schema(description = "APPLIED and FAILED by the run; PLANNED: a dry run or a run that "
            + "stopped before it; MANUAL: never applied",
            allowableValues = {"APPLIED", "FAILED", "PLANNED", "MANUAL"}, requiredMode = REQUIRED)
        String state,
        @Schema(description = "The target table, in target names", example = "SHOP.ORDERS",
            requiredMode = REQUIRED)
        String table,
        @Schema(description = "The target column of a column change", nullable = true)
        String column,
        @Schema(description = "The index or foreign key name", nullable = true)
        String object,
        @Schema(description = "Why, in names only", requiredMode = REQUIRED)
        String reason,
        @Schema(description = "The statements in the target's syntax, separated by a semicolon "
            + "and a new line", requiredMode = REQUIRED)
        String sql
    ) {
        // Builds a change from an alignment result; the state is not part of the domain change, so
        // the caller chooses it, as TargetTablesPreview.of does with PLANNED and MANUAL. The
        // change's kind enum is sent by its name and its table by toString.
        static TargetChange of(TargetAlignment.Change change, String state) {
            return new TargetChange(change.kind().name(), change.automatic(), state,
                change.table().toString(), change.column(), change.object(), change.reason(),
                change.sql());
        }

        // Builds a change from what a run stored; here the state comes from the entity, such as
        // APPLIED or FAILED, and the entity's statement becomes sql.
        static TargetChange of(RunTargetChangeEntity change) {
            return new TargetChange(change.getKind(), change.isAutomatic(), change.getState(),
                change.getTableName(), change.getColumnName(), change.getObjectName(),
                change.getReason(), change.getStatement());
        }
    }

    /**
     * The result of a rule check batch, stated against one indexer revision, with one result per
     * rule in the order of the request.
     */
    record RuleChecks(
        @Schema(description = "The indexer revision checked against", requiredMode = REQUIRED)
        long revision,
        @Schema(description = "One result per rule, in request order", requiredMode = REQUIRED)
        List<RuleCheckResult> results
    ) {
    }

    /**
     * The findings for one rule, keyed by the caller's id. An empty findings list means a run
     * accepts the rule.
     */
    record RuleCheckResult(
        @Schema(requiredMode = REQUIRED)
        String id,
        @Schema(description = "Empty when a run accepts the rule", requiredMode = REQUIRED)
        List<RuleFinding> findings
    ) {
    }

    /**
     * One reason a run would refuse a rule, as a code such as ALGORITHM_PARAMETERS or
     * COLUMN_NOT_FOUND and a message.
     */
    record RuleFinding(
        @Schema(description = "ALGORITHM_TYPE, MISSING_CONSISTENCY_KEY, ALGORITHM_COLUMN, "
                + "ALGORITHM_PARAMETERS, COMPUTED_COLUMN_MASKED, UNKNOWN_ALGORITHM or "
                + "COLUMN_NOT_FOUND",
            example = "ALGORITHM_PARAMETERS", requiredMode = REQUIRED)
        String code,
        @Schema(requiredMode = REQUIRED)
        String message
    ) {
    }

    /**
     * Names a plan version, a source and a target whose table definitions are to be compared; all
     * three IDs are required.
     */
    @Schema(description = "A plan version with a source and a target to compare")
    record TargetTablesRequest(
        @Schema(description = "Designer plan version ID", requiredMode = REQUIRED)
        UUID planVersionId,
        @Schema(requiredMode = REQUIRED)
        UUID sourceConnectionId,
        @Schema(requiredMode = REQUIRED)
        UUID targetConnectionId
    ) {
    }

    /**
     * The subset's tables as they would look in the target's engine. statements lists the
     * creations a run with createTarget would run, in order; blocked reports whether a BLOCKING
     * finding prevents that creation. alignment covers the tables that already exist.
     */
    @Schema(description = "The subset's tables in the target's engine. Read only: it reads "
        + "definitions, never values, and changes nothing")
    record TargetTablesPreview(
        @Schema(example = "oracle", requiredMode = REQUIRED)
        String sourceEngine,
        @Schema(example = "postgres", requiredMode = REQUIRED)
        String targetEngine,
        @Schema(description = "The target schemas the tables need", requiredMode = REQUIRED)
        List<TargetSchemaState> schemas,
        @Schema(description = "The tables, children first", requiredMode = REQUIRED)
        List<TargetTableMapping> tables,
        @Schema(description = "Everything not created or kept as in the source",
            requiredMode = REQUIRED)
        List<TargetTableFinding> findings,
        @Schema(description = "The statements a run with createTarget would run, in order, for "
            + "the missing schemas, sequences and tables with their indexes and foreign keys; "
            + "existing objects are left out",
            requiredMode = REQUIRED)
        List<String> statements,
        @Schema(description = "Whether a BLOCKING finding stops a run from creating the tables",
            requiredMode = REQUIRED)
        boolean blocked,
        @Schema(description = "The changes of existing target tables: what a run with alignTarget "
            + "applies, and the manual steps", requiredMode = REQUIRED)
        TargetAlignmentPreview alignment
    ) {

        /**
         * Converts the preview service's result in one pass. Schemas, tables with their columns,
         * and findings become view records, with the fit, origin and level enums sent by name;
         * automatic alignment changes are marked PLANNED and manual ones MANUAL, and the
         * fingerprint is copied so a client can hand it back as StartRun.alignFingerprint.
         */
        static TargetTablesPreview of(TargetTablePreview.Result result) {
            return new TargetTablesPreview(result.sourceEngine(), result.targetEngine(),
                result.schemas().stream()
                    .map(s -> new TargetSchemaState(s.name(), s.exists())).toList(),
                result.tables().stream()
                    .map(t -> new TargetTableMapping(t.source(), t.target(), t.exists(),
                        t.columns().stream()
                            .map(c -> new TargetColumnMapping(c.sourceColumn(), c.sourceType(),
                                c.logicalType(), c.targetColumn(), c.targetType(),
                                c.fit().name(), c.reason(), c.origin().name(), c.defaultType()))
                            .toList()))
                    .toList(),
                result.findings().stream()
                    .map(f -> new TargetTableFinding(f.level().name(), f.object(), f.code(),
                        f.message()))
                    .toList(),
                result.statements(), result.blocked(),
                new TargetAlignmentPreview(
                    result.alignment().automatic().stream()
                        .map(c -> TargetChange.of(c, "PLANNED")).toList(),
                    result.alignment().manual().stream()
                        .map(c -> TargetChange.of(c, "MANUAL")).toList(),
                    result.alignment().fingerprint())
            );
        }
    }

    /**
     * The changes of existing target tables, split into the automatic list a run with alignTarget
     * applies in order and the manual list a person must run. fingerprint covers only the
     * automatic list.
     */
    @Schema(description = "The changes of existing target tables, in the order a run applies them")
    record TargetAlignmentPreview(
        @Schema(description = "Additive changes that a run with alignTarget applies before "
            + "preflight, in order", requiredMode = REQUIRED)
        List<TargetChange> automatic,
        @Schema(description = "Changes a run never applies: drops, narrower types, changes of type "
            + "family, NOT NULL columns without default, generated columns, columns that must "
            + "accept NULL. A person decides and runs the statement", requiredMode = REQUIRED)
        List<TargetChange> manual,
        @Schema(description = "SHA-256 of the automatic changes, lower-case hex. Pass it as "
            + "StartRun.alignFingerprint so that the run applies only this list",
            requiredMode = REQUIRED)
        String fingerprint
    ) {
    }

    /**
     * One source table and the target table it maps to after the schema map and the target's name
     * case, with whether it already exists and how each column maps.
     */
    record TargetTableMapping(
        @Schema(example = "SHOP.CUSTOMER", requiredMode = REQUIRED)
        String source,
        @Schema(description = "After the schema map and the target's name case",
            example = "shop.customer", requiredMode = REQUIRED)
        String target,
        @Schema(description = "Whether the target table exists; a run changes an existing table "
            + "only with alignTarget, see alignment", requiredMode = REQUIRED)
        boolean exists,
        @Schema(requiredMode = REQUIRED)
        List<TargetColumnMapping> columns
    ) {
    }

    /**
     * How one source column maps to a target column through a neutral logical type. fit is EXACT,
     * LOSSY or NONE, with reason naming the loss; origin tells whether the type is the default,
     * came from a target rule or from the column, and defaultType keeps the default type an
     * override replaced.
     */
    record TargetColumnMapping(
        @Schema(requiredMode = REQUIRED)
        String sourceColumn,
        @Schema(example = "NUMBER(10)", requiredMode = REQUIRED)
        String sourceType,
        @Schema(description = "The neutral type between the engines", requiredMode = REQUIRED)
        String logicalType,
        @Schema(requiredMode = REQUIRED)
        String targetColumn,
        @Schema(example = "integer", requiredMode = REQUIRED)
        String targetType,
        @Schema(description = "EXACT keeps every value, LOSSY keeps them with the named loss, NONE "
            + "cannot hold them", allowableValues = {"EXACT", "LOSSY", "NONE"},
            requiredMode = REQUIRED)
        String fit,
        @Schema(description = "What is lost or why nothing fits", nullable = true)
        String reason,
        @Schema(allowableValues = {"DEFAULT", "TARGET_RULE", "COLUMN"}, requiredMode = REQUIRED)
        String origin,
        @Schema(description = "The default SQL type replaced by the override", nullable = true)
        String defaultType
    ) {
    }

    /**
     * One finding of the target preview at level NOTE, LOSSY or BLOCKING; object names the table
     * or the table and column, and the message holds names only.
     */
    record TargetTableFinding(
        @Schema(allowableValues = {"NOTE", "LOSSY", "BLOCKING"}, requiredMode = REQUIRED)
        String level,
        @Schema(description = "The target table, or table and column", nullable = true)
        String object,
        @Schema(example = "TYPE_LOSSY", requiredMode = REQUIRED)
        String code,
        @Schema(description = "Names only, never values", requiredMode = REQUIRED)
        String message
    ) {
    }

    /**
     * One target schema the tables need and whether it already exists in the target.
     */
    record TargetSchemaState(
        @Schema(requiredMode = REQUIRED)
        String name,
        @Schema(requiredMode = REQUIRED)
        boolean exists
    ) {
    }
}
