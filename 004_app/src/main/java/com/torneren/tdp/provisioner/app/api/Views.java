package com.torneren.tdp.provisioner.app.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

// Records for data previews, masking treatment previews and their results,
// each with its schema annotations.
final class Views {

    /**
     * The class only groups the API records and is never instantiated. The nested records are
     * implicitly static.
     */
    private Views() {}

    record PreviewRequest(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID planVersionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID sourceConnectionId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID tableId,
            @Schema(minimum = "1", maximum = "20", defaultValue = "5") Integer limit
    ) {}

    record PreviewColumn(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) UUID columnId,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
            String algorithmCode
    ) {}

    /**
     * A null text alone cannot tell a source NULL from a withheld value; withheld is the flag that
     * separates them.
     */
    record PreviewCell(
            @Schema(nullable = true, description = "Null for a source NULL or a withheld value")
            String text,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean truncated,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) boolean withheld
    ) {}

    record PreviewRow(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<PreviewCell> original,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<PreviewCell> masked
    ) {}

    /**
     * omittedGeneratedColumns is the only field not marked required, so it may be absent from the
     * sample.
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
     * The treatments list is bounded from 1 to 5 here, narrower than the 20 described for the live
     * and stored requests.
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
            @ArraySchema(minItems = 1, maxItems = 5,
                    arraySchema = @Schema(requiredMode = Schema.RequiredMode.REQUIRED))
            List<AlgorithmRef> treatments,
            @Schema(minimum = "0",
                    description = "Optional published source facts generation")
            Long generation,
            @Schema(maxLength = 100,
                    description = "Optional built-in semantic type code",
                    example = "EMAIL")
            String semanticType
    ) {}

    /**
     * Only problem carries NON_NULL, so it is left out of the JSON when null, while the other
     * fields are always written.
     */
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
     * Paging is left to the caller: the next request uses skip plus limit, so skip 0 with limit 5
     * is followed by skip 5, then 10, while moreExamples is true. The 1 to 20 bound on treatments
     * is stated only in the description, unlike the item bounds on
     * SyntheticTreatmentPreviewRequest.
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
     * When timedOut is true both counts are zero, so zero matches then does not mean the format
     * was lost. Otherwise matched cannot exceed tested, and tested leaves out null, failed and
     * withheld values.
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
     * code is the stable key for clients to branch on. message is for display and carries no
     * column values.
     */
    @Schema(description = "Why a treatment or a value has no result. It holds no values.")
    record ValueProblem(
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED,
                    example = "MASKING_VALUE_NOT_MASKABLE") String code,
            @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String message
    ) {}

    /**
     * When failure is set, masked is null. unchanged lets the client spot a treatment that left an
     * example as it was.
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
     * The scope is a plain String, and allowableValues only lists the two accepted words in the
     * schema. The rows field counts the rows the donors came from.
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
     * A non-null problem goes with an empty values list, so the client checks problem before
     * reading values.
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
     * The originals are only the non-null values, so their number can be lower than rowsRead.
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
     * The default limit is 3 here, against 5 for the live and data previews.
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

}
