package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.provisioner.app.store.MaskingKeyEntity;
import com.torneren.tdp.provisioner.core.masking.MaskingAlgorithm;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

/**
 * These are the API's wire forms. They turn core and store types into strings, lists and
 * primitives, so the published schema does not depend on internal enums or entities.
 */
final class Views {

    /**
     * The view carries only a reference to the secret file and never the key bytes. Each version
     * of a name is its own record with its own id.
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
        // Status is passed through as the entity's string. It should be one of ACTIVE, SUPERSEDED
        // or RETIRED to match the schema.
        static MaskingKey of(MaskingKeyEntity k) {
            return new MaskingKey(k.getId(), k.getName(), k.getVersion(),
                    k.getSecretRef(), k.getStatus(), k.getCreatedAt());
        }
    }

    /**
     * Only the file reference is sent. The rule of at least 32 random bytes in Base64 applies to
     * the file's content and is not checked by this record.
     */
    @Schema(description = "A new version of a masking key. The file holds at least 32 random bytes in Base64.")
    record CreateMaskingKey(
            @Schema(requiredMode = REQUIRED, example = "CUSTOMER_NO") String name,
            @Schema(requiredMode = REQUIRED,
                    example = "file:/run/secrets/keys/customer-no-2") String secretRef
    ) {
    }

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
        // Type names are sorted so the list order is stable whatever order the algorithm's set
        // yields. A default value becomes its toString text, and a missing default stays null
        // rather than the string "null". The recommended flag is taken from the algorithm, not
        // from its generation entry. An algorithm without a generation entry maps to null, which
        // the schema marks as nullable.
        static Algorithm of(MaskingAlgorithm a) {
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
        // Enum constants are sent by name(), so each constant must match an allowableValues entry
        // above. Renaming a constant changes the value clients receive.
        static Protection of(com.torneren.tdp.provisioner.core.masking.Protection p) {
            return new Protection(p.protectionClass().name(), p.usesOriginal().name(),
                    p.repeatable().name(), p.reversibleWithKey(), p.realValuesRemain());
        }
    }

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
        static FormatFit of(com.torneren.tdp.data.generation.FormatFit f) {
            // The fit level, its settings and its note all come from the nested fit object. The
            // settings map is passed on as given, so its values should stay strings, integers or
            // booleans as the schema promises. mainType and subtype may be null, meaning any type
            // or every format of the main type.
            return new FormatFit(f.mainType(), f.subtype(), f.fit().fit().name(),
                    f.fit().settings(), f.fit().note());
        }
    }

    /**
     * A minimumLength of zero does not mean no capacity is needed. It means the chosen settings or
     * the catalog fix the capacity, for example through a ParameterChoice's minimumLength or a
     * valueLengthOffset.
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
     * caseInsensitive applies only to matching against choices. valueLengthOffset adds to the
     * UTF-16 length of a string setting: for example, a value of 5 chars with an offset of 2 needs
     * a capacity of 7.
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
         * Null constraints map to a null field instead of an empty object, so clients can tell "no
         * constraints" apart from "no choices". Choices keep their source order. A null minimum or
         * maximum means there is no bound on that side.
         */
        static ParameterConstraints of(GeneratorParameter.Constraints value) {
            return value == null ? null : new ParameterConstraints(value.choices().stream()
                    .map(c -> new ParameterChoice(c.value(), c.minimumLength())).toList(), value.minimum(),
                    value.maximum(), value.outputLength(), value.caseInsensitive(), value.valueLengthOffset(),
                    value.differentSourceDefault());
        }
    }

    @Schema(description = "One allowed setting value and its output capacity")
    record ParameterChoice(@Schema(requiredMode = REQUIRED, description = "Allowed setting value; empty "
            + "may select automatic behavior") String value, @Schema(requiredMode = REQUIRED,
            description = "Minimum character capacity when this value is selected") int minimumLength) {
    }
}
