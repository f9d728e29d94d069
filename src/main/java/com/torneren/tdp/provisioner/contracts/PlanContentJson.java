/*
 * Turns a plan content JSON tree into a PlanContent record and checks it strictly along the way.
 * parse is the entry point. content reads the top-level members and hands each nested object to
 * its own reader: table, link, key, rootSelector, decision and so on, down to condition, rate,
 * sortKey, algorithm and parameter. Each reader first passes its node through object and only,
 * with the set of members it accepts, and then reads required and optional members through the
 * JsonFields helpers. The model records check their own invariants when they are built, and parse
 * turns their unchecked exceptions into a ContentException.
 */
package com.torneren.tdp.provisioner.contracts;

import static com.torneren.tdp.provisioner.contracts.JsonFields.bool;
import static com.torneren.tdp.provisioner.contracts.JsonFields.field;
import static com.torneren.tdp.provisioner.contracts.JsonFields.list;
import static com.torneren.tdp.provisioner.contracts.JsonFields.map;
import static com.torneren.tdp.provisioner.contracts.JsonFields.object;
import static com.torneren.tdp.provisioner.contracts.JsonFields.only;
import static com.torneren.tdp.provisioner.contracts.JsonFields.optionalLong;
import static com.torneren.tdp.provisioner.contracts.JsonFields.required;
import static com.torneren.tdp.provisioner.contracts.JsonFields.requiredEnum;
import static com.torneren.tdp.provisioner.contracts.JsonFields.requiredInt;
import static com.torneren.tdp.provisioner.contracts.JsonFields.requiredList;
import static com.torneren.tdp.provisioner.contracts.JsonFields.requiredLong;
import static com.torneren.tdp.provisioner.contracts.JsonFields.requiredText;
import static com.torneren.tdp.provisioner.contracts.JsonFields.requiredUuid;
import static com.torneren.tdp.provisioner.contracts.JsonFields.text;
import static com.torneren.tdp.provisioner.contracts.JsonFields.uuid;
import static com.torneren.tdp.provisioner.contracts.JsonFields.uuids;

import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.TargetType;
import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.plan.ChildMode;
import com.torneren.tdp.provisioner.core.plan.ChildSelector;
import com.torneren.tdp.provisioner.core.plan.ColumnRule;
import com.torneren.tdp.provisioner.core.plan.Condition;
import com.torneren.tdp.provisioner.core.plan.LinkDecision;
import com.torneren.tdp.provisioner.core.plan.PlanContent;
import com.torneren.tdp.provisioner.core.plan.PlanKey;
import com.torneren.tdp.provisioner.core.plan.PlanLink;
import com.torneren.tdp.provisioner.core.plan.PlanTable;
import com.torneren.tdp.provisioner.core.plan.Rate;
import com.torneren.tdp.provisioner.core.plan.RootSelector;
import com.torneren.tdp.provisioner.core.plan.SortKey;
import com.torneren.tdp.provisioner.core.plan.TableMode;
import com.torneren.tdp.provisioner.core.plan.UnknownColumnAction;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads plan content in the format the API documents as PlanContent (format version 1): the
 * content the designer stores for a plan version and the draft content of a draft dry run.
 * Unknown fields fail, enum values are their exact upper-case names, and absent optional fields
 * take their documented defaults (sampleSeed 0, descending false, forParentRows true).
 * privacyEvidence is checked for its shape but not kept; the designer re-checks it.
 */
public final class PlanContentJson {

    /** Target types are records of the type model, read by their component names. */
    private static final JsonMapper TYPES = JsonMapper.builder()
            .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    /**
     * Only static readers are offered, so the class is never instantiated.
     */
    private PlanContentJson() {}

    /**
     * Reads the content. A record of the plan model that refuses a value (a sample rate over 1, a
     * key without columns) fails here as well.
     */
    public static PlanContent parse(JsonNode json) throws ContentException {
        // A ContentException raised by a reader is not in the catch list and reaches the caller as
        // it is; only the records' own argument and null failures are wrapped here.
        try {
            // object checks that the root is a JSON object before any member is read, and names
            // the value in its error text.
            return content(object(json, "The plan content"));
        } catch (IllegalArgumentException | NullPointerException e) {
            // The plan records check their own invariants; their messages name no values.
            throw new ContentException("The plan content is not valid: " + e.getMessage());
        }
    }

    private static PlanContent content(JsonNode node) throws ContentException {
        // These are all the members a plan content object may have. A member outside this set,
        // such as a misspelt name, fails before any other member is read.
        only(node, Set.of("formatVersion", "sourceId", "indexerRevision", "unknownColumnAction",
                "rowBudget", "sampleSeed", "tables", "links", "keys", "maskingKeyVersions",
                "privacyEvidence"));
        // The version is checked before anything else is built, so content in another format fails
        // with this message and not with an error about its members.
        int format = requiredInt(node, "formatVersion");
        if (format != PlanContent.FORMAT_VERSION) {
            throw new ContentException("Only formatVersion " + PlanContent.FORMAT_VERSION + " is read");
        }
        // The seed is read as a nullable Long so that an absent member can become 0 further down.
        Long seed = optionalLong(node, "sampleSeed");
        // The evidence entries are read only so that their shape is checked. The returned list is
        // dropped and never reaches PlanContent.
        list(node, "privacyEvidence", PlanContentJson::privacyEvidence);
        // The constructor arguments are read in order. The first missing or invalid member stops
        // the read with its own message.
        return new PlanContent(format,
                requiredUuid(node, "sourceId"),
                requiredLong(node, "indexerRevision"),
                requiredEnum(node, "unknownColumnAction", UnknownColumnAction.class),
                requiredLong(node, "rowBudget"),
                seed == null ? 0 : seed,
                requiredList(node, "tables", PlanContentJson::table),
                list(node, "links", PlanContentJson::link),
                list(node, "keys", PlanContentJson::key),
                map(node, "maskingKeyVersions", value -> {
                    // A version must be a JSON integer that fits an int. For example, 3 is kept,
                    // while 3.5 or 4294967296 fails.
                    if (!value.isIntegralNumber() || !value.canConvertToInt()) {
                        throw new ContentException("A masking key version is not an integer");
                    }
                    return value.intValue();
                }));
    }

    /**
     * Returns its own node only so that list has an element to collect; the caller ignores the
     * result.
     */
    private static Object privacyEvidence(JsonNode node) throws ContentException {
        object(node, "A privacy evidence entry");
        only(node, Set.of("columnId", "domains"));
        uuid(node, "columnId");
        list(node, "domains", value -> {
            // Each domain must be a JSON string; a number or a nested object fails.
            if (!value.isString()) throw new ContentException("A privacy domain is not a string");
            return value.stringValue();
        });
        return node;
    }

    /**
     * Column rules and target types are read from a single columns array into two results: a list
     * of rules and a map of types keyed by column ID.
     */
    private static PlanTable table(JsonNode node) throws ContentException {
        object(node, "A plan table");
        only(node, Set.of("tableId", "mode", "selector", "exclusions", "columns"));
        List<ColumnRule> rules = new ArrayList<>();
        // A LinkedHashMap keeps the target types in the order the columns appear in the JSON.
        Map<UUID, LogicalType> targetTypes = new LinkedHashMap<>();
        // Every column element must be an object. list may return null when the member is absent,
        // and the loop below treats that as no columns.
        List<JsonNode> columns = list(node, "columns", column -> object(column, "A column rule"));
        for (JsonNode column : columns == null ? List.<JsonNode>of() : columns) {
            only(column, Set.of("columnId", "algorithm", "targetType"));
            UUID columnId = requiredUuid(column, "columnId");
            // A column may carry only an approved target type; then it has no masking rule.
            JsonNode algorithm = field(column, "algorithm");
            if (algorithm != null) {
                // Only columns that carry an algorithm get a rule. A column that has only a
                // targetType adds nothing to rules.
                rules.add(new ColumnRule(columnId, algorithm(algorithm)));
            }
            JsonNode targetType = field(column, "targetType");
            if (targetType != null) {
                // Only the logical part of the parsed target type is kept. A second column with
                // the same ID would replace the earlier entry.
                targetTypes.put(columnId, targetType(targetType).logical());
            }
        }
        JsonNode selector = field(node, "selector");
        // A table with no selector passes null. exclusions comes straight from list and is not
        // defaulted to an empty list.
        return new PlanTable(requiredUuid(node, "tableId"),
                requiredEnum(node, "mode", TableMode.class),
                selector == null ? null : rootSelector(selector),
                list(node, "exclusions", PlanContentJson::condition),
                rules,
                targetTypes);
    }

    private static TargetType targetType(JsonNode node) throws ContentException {
        try {
            // Jackson binds the node to the TargetType record, and FAIL_ON_UNKNOWN_PROPERTIES on
            // TYPES makes an extra member fail.
            return TYPES.treeToValue(object(node, "A target type"), TargetType.class);
        } catch (JacksonException e) {
            // The Jackson message is dropped, and only this fixed text is reported.
            throw new ContentException("A target type is not valid");
        }
    }

    private static RootSelector rootSelector(JsonNode node) throws ContentException {
        // All four members are optional; an absent condition or sample is passed as null.
        object(node, "A root selector");
        only(node, Set.of("condition", "sample", "order", "limit"));
        JsonNode condition = field(node, "condition");
        JsonNode sample = field(node, "sample");
        return new RootSelector(condition == null ? null : condition(condition),
                sample == null ? null : rate(sample),
                list(node, "order", PlanContentJson::sortKey),
                optionalLong(node, "limit"));
    }

    /** SQL carries the condition text; ID_LIST a column and its values, strings or integers. */
    private static Condition condition(JsonNode node) throws ContentException {
        // The kind decides which other members may appear. The checks below reject members that
        // belong to the other kind.
        object(node, "A condition");
        only(node, Set.of("kind", "sql", "columnId", "values"));
        String kind = requiredText(node, "kind");
        return switch (kind) {
            case "SQL" -> {
                // For example, {"kind":"SQL","sql":"a > 1","values":[1]} fails here, even though
                // the sql text itself is present.
                if (field(node, "columnId") != null || field(node, "values") != null) {
                    throw new ContentException("An SQL condition takes only sql");
                }
                yield new Condition.SqlText(requiredText(node, "sql"));
            }
            case "ID_LIST" -> {
                if (field(node, "sql") != null) {
                    throw new ContentException("An ID_LIST condition takes no sql");
                }
                // The values list must be present, and each element goes through idValue.
                yield new Condition.IdList(requiredUuid(node, "columnId"),
                        requiredList(node, "values", PlanContentJson::idValue));
            }
            // The kind must match one of the case labels exactly, including upper case. The
            // message does not quote the value that was read.
            default -> throw new ContentException("The field kind has an unknown value");
        };
    }

    private static Object idValue(JsonNode value) throws ContentException {
        if (value.isString()) {
            return value.stringValue();
        }
        if (value.isIntegralNumber()) {
            // Integers that fit in a long become Long, and larger ones become BigInteger. For
            // example, 9223372036854775807 stays Long, and 9223372036854775808 becomes BigInteger.
            return value.canConvertToLong() ? (Object) value.longValue() : value.bigIntegerValue();
        }
        // Floating-point numbers, booleans, nulls, arrays and objects are all rejected.
        throw new ContentException("An ID value is not a string or an integer");
    }

    private static Rate rate(JsonNode node) throws ContentException {
        object(node, "A sample rate");
        only(node, Set.of("keep", "per"));
        // Both numbers are required. Whether keep and per form a valid rate, such as keep not
        // above per, is left to the Rate constructor.
        return new Rate(requiredLong(node, "keep"), requiredLong(node, "per"));
    }

    private static SortKey sortKey(JsonNode node) throws ContentException {
        object(node, "A sort key");
        only(node, Set.of("columnId", "descending"));
        // descending is false when the member is absent.
        return new SortKey(requiredUuid(node, "columnId"), bool(node, "descending", false));
    }

    private static AlgorithmRef algorithm(JsonNode node) throws ContentException {
        object(node, "An algorithm");
        only(node, Set.of("code", "version", "parameters", "consistencyKey"));
        // The version is a required int. parameters and consistencyKey are optional.
        return new AlgorithmRef(requiredText(node, "code"),
                requiredInt(node, "version"),
                map(node, "parameters", PlanContentJson::parameter),
                text(node, "consistencyKey"));
    }

    /** Parameters pass through as String, Boolean, or Long (BigInteger beyond 64 bits). */
    private static Object parameter(JsonNode value) throws ContentException {
        // String is tested first, then boolean, then integer. Any other JSON value, including a
        // float such as 1.5, ends at the exception below.
        if (value.isString()) {
            return value.stringValue();
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        if (value.isIntegralNumber()) {
            // The number is read as a BigInteger first, so that no precision is lost before the
            // long check. longValueExact cannot throw here because canConvertToLong has already
            // held.
            BigInteger number = value.bigIntegerValue();
            return value.canConvertToLong() ? (Object) number.longValueExact() : number;
        }
        throw new ContentException("A parameter is not a string, an integer or a boolean");
    }

    private static PlanLink link(JsonNode node) throws ContentException {
        object(node, "A plan link");
        only(node, Set.of("linkId", "origin", "childTableId", "parentTableId", "pairs", "decision"));
        JsonNode decision = field(node, "decision");
        // Only linkId and origin are required. The child and parent table IDs are read with uuid,
        // not requiredUuid, and the pairs list and the decision may both be absent.
        return new PlanLink(requiredUuid(node, "linkId"),
                requiredEnum(node, "origin", LinkOrigin.class),
                uuid(node, "childTableId"),
                uuid(node, "parentTableId"),
                list(node, "pairs", pair -> {
                    object(pair, "A column pair");
                    only(pair, Set.of("childColumnId", "parentColumnId"));
                    // Both column IDs of a pair are required.
                    return new PlanLink.Pair(requiredUuid(pair, "childColumnId"),
                            requiredUuid(pair, "parentColumnId"));
                }),
                decision == null ? null : decision(decision));
    }

    private static LinkDecision decision(JsonNode node) throws ContentException {
        object(node, "A link decision");
        // Only childMode is required; the selector and filter may be absent.
        only(node, Set.of("childMode", "childSelector", "childFilter", "forParentRows"));
        JsonNode selector = field(node, "childSelector");
        JsonNode filter = field(node, "childFilter");
        // forParentRows is true when it is absent. The filter uses the same condition reader as
        // the table exclusions.
        return new LinkDecision(requiredEnum(node, "childMode", ChildMode.class),
                selector == null ? null : childSelector(selector),
                filter == null ? null : condition(filter),
                bool(node, "forParentRows", true));
    }

    private static ChildSelector childSelector(JsonNode node) throws ContentException {
        object(node, "A child selector");
        // An absent sample becomes null. limitPerParent is an optional Long.
        only(node, Set.of("sample", "order", "limitPerParent"));
        JsonNode sample = field(node, "sample");
        return new ChildSelector(sample == null ? null : rate(sample),
                list(node, "order", PlanContentJson::sortKey),
                optionalLong(node, "limitPerParent"));
    }

    private static PlanKey key(JsonNode node) throws ContentException {
        object(node, "A plan key");
        only(node, Set.of("keyId", "origin", "tableId", "columnIds"));
        // The required call makes an absent columnIds fail. uuids alone is wrapped in orEmpty
        // elsewhere, which suggests it can return null when the member is missing.
        required(node, "columnIds");
        return new PlanKey(requiredUuid(node, "keyId"),
                requiredEnum(node, "origin", LinkOrigin.class),
                requiredUuid(node, "tableId"),
                uuids(node, "columnIds"));
    }
}
