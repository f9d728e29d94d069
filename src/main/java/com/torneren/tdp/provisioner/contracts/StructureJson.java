/*
 * Turns the indexer's structure JSON into Structure, Table, Column and the related model records,
 * and it is lenient. structure is the entry point for a whole structure. identity, warning and
 * storedSample are also package-visible, so other classes in the package can read those parts on
 * their own. Each reader checks that its node is an object, then reads members through the
 * JsonFields helpers. No reader calls only, so extra members pass. The maps keyed by ID in the
 * JSON are keyed by text, so they are turned into UUID-keyed maps in insertion order. An absent
 * list becomes empty or stays null depending on the member, and absent booleans take the defaults
 * passed to bool.
 */
package com.torneren.tdp.provisioner.contracts;

import static com.torneren.tdp.provisioner.contracts.JsonFields.bool;
import static com.torneren.tdp.provisioner.contracts.JsonFields.field;
import static com.torneren.tdp.provisioner.contracts.JsonFields.list;
import static com.torneren.tdp.provisioner.contracts.JsonFields.map;
import static com.torneren.tdp.provisioner.contracts.JsonFields.object;
import static com.torneren.tdp.provisioner.contracts.JsonFields.optionalBigInteger;
import static com.torneren.tdp.provisioner.contracts.JsonFields.optionalBool;
import static com.torneren.tdp.provisioner.contracts.JsonFields.optionalInt;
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
import static com.torneren.tdp.provisioner.contracts.JsonFields.uuidText;
import static com.torneren.tdp.provisioner.contracts.JsonFields.uuids;

import com.torneren.tdp.dbmodel.engine.DatabaseIdentity;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.model.Column;
import com.torneren.tdp.provisioner.core.model.Index;
import com.torneren.tdp.provisioner.core.model.Key;
import com.torneren.tdp.provisioner.core.model.Link;
import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.model.Sequence;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.model.Table;
import com.torneren.tdp.provisioner.core.ports.StoredSample;
import com.torneren.tdp.provisioner.core.run.SchemaWarning;
import com.torneren.tdp.provisioner.spi.model.ColumnExpressions;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

/**
 * Reads the indexer's JSON of the structure records. Each record is an object with one member
 * per record component, under the component's name; enums are their names, IDs are UUID strings,
 * and a qualified name is {"schema", "name"}. A column's capacity is not read: it follows from
 * its length, as the column record derives it. Unknown members are ignored, so the indexer can
 * add fields.
 */
final class StructureJson {

    /**
     * Holds static readers only, so the class is never instantiated.
     */
    private StructureJson() {}

    /**
     * Structure: {sourceId, revision, engine, tables: {tableId: Table}, links: [Link],
     * sequences: [Sequence], databaseIdentity: DatabaseIdentity|null,
     * hiddenSources: {columnId: [{kind, trigger, enabled}]}|null}.
     */
    static Structure structure(JsonNode node) throws ContentException {
        // The structure must be a JSON object; its members are checked below.
        object(node, "The structure");
        // tables must be present, so byText is not null when the loop below reads it.
        required(node, "tables");
        Map<String, Table> byText = map(node, "tables", StructureJson::table);
        Map<UUID, Table> tables = new LinkedHashMap<>();
        for (var entry : byText.entrySet()) {
            Table table = entry.getValue();
            // Each map key must be the exact string form of the table's id. UUID.toString gives
            // lower-case hex, so a key written in upper case fails even when it names the same
            // UUID.
            if (!table.id().toString().equals(entry.getKey())) {
                throw new ContentException("A table is not keyed by its id");
            }
            tables.put(table.id(), table);
        }
        // Each map value must itself be an array. requiredArray reads it because the map reader is
        // handed the value node directly.
        Map<String, List<Structure.HiddenSource>> hiddenByText =
                map(node, "hiddenSources", sources -> requiredArray(sources, "hiddenSources",
                        StructureJson::hiddenSource));
        Map<UUID, List<Structure.HiddenSource>> hidden = new LinkedHashMap<>();
        // When hiddenSources is absent, the structure gets an empty map and not null.
        if (hiddenByText != null) {
            for (var entry : hiddenByText.entrySet()) {
                // uuidText parses each column ID key and names hiddenSources in its error message.
                hidden.put(uuidText(entry.getKey(), "hiddenSources"), entry.getValue());
            }
        }
        // An absent databaseIdentity is passed as null; a present one must be an object.
        JsonNode identity = field(node, "databaseIdentity");
        // engine is optional text. links and sequences become empty lists when absent.
        return new Structure(requiredUuid(node, "sourceId"),
                requiredLong(node, "revision"),
                text(node, "engine"),
                tables,
                orEmpty(list(node, "links", StructureJson::link)),
                orEmpty(list(node, "sequences", StructureJson::sequence)),
                identity == null ? null : identity(identity),
                hidden);
    }

    /** Table: {id, name, columns, keys, indexes, rowEstimate, checks|null}. */
    private static Table table(JsonNode node) throws ContentException {
        // A table must be an object with an id, a name and at least the member columns.
        object(node, "A table");
        // keys and indexes default to empty lists, but checks stays null when absent, so a missing
        // checks member differs from an empty one. rowEstimate is a nullable Long.
        return new Table(requiredUuid(node, "id"),
                name(required(node, "name")),
                requiredList(node, "columns", StructureJson::column),
                orEmpty(list(node, "keys", StructureJson::key)),
                orEmpty(list(node, "indexes", StructureJson::index)),
                optionalLong(node, "rowEstimate"),
                list(node, "checks", StructureJson::check));
    }

    /**
     * Column: {id, name, position, type (ValueType), nativeType, nullable, hasDefault,
     * generation, length, precision, scale, sequenceId, expressions: {defaultExpression,
     * generatedExpression}, enumerated}.
     */
    private static Column column(JsonNode node) throws ContentException {
        // A column must be an object with an id, a name and the other required members read below.
        object(node, "A column");
        // When expressions is absent, both expressions are null. When it is present, it must be an
        // object, and either text may be missing.
        JsonNode expressions = field(node, "expressions");
        // nullable and hasDefault are false when absent. length, precision, scale and sequenceId
        // may all be absent.
        Column column = new Column(requiredUuid(node, "id"),
                requiredText(node, "name"),
                requiredInt(node, "position"),
                requiredEnum(node, "type", ValueType.class),
                requiredText(node, "nativeType"),
                bool(node, "nullable", false),
                bool(node, "hasDefault", false),
                requiredEnum(node, "generation", Generation.class),
                optionalInt(node, "length"),
                optionalInt(node, "precision"),
                optionalInt(node, "scale"),
                uuid(node, "sequenceId"),
                expressions == null ? new ColumnExpressions(null, null)
                        : new ColumnExpressions(text(object(expressions, "Column expressions"),
                        "defaultExpression"), text(expressions, "generatedExpression")));
        // Most columns return the first record. Only a column with enumerated true is rebuilt.
        if (!bool(node, "enumerated", false)) {
            return column;
        }
        // The shorter constructor derives the capacity; the full one adds the enumerated flag.
        return new Column(column.id(), column.name(), column.position(), column.type(),
                column.nativeType(), column.nullable(), column.hasDefault(), column.generation(),
                column.length(), column.precision(), column.scale(), column.sequenceId(),
                column.expressions(), column.capacity(), true);
    }

    /** Key: {id, name, kind (PRIMARY, UNIQUE), origin, columnIds, nullsNotDistinct|null}. */
    private static Key key(JsonNode node) throws ContentException {
        // A key must be an object. The required call makes an absent columnIds fail before uuids
        // reads it.
        object(node, "A key");
        required(node, "columnIds");
        // nullsNotDistinct is a nullable Boolean and stays null when absent. name is optional.
        return new Key(requiredUuid(node, "id"), text(node, "name"),
                requiredEnum(node, "kind", Key.Kind.class),
                requiredEnum(node, "origin", LinkOrigin.class),
                uuids(node, "columnIds"),
                optionalBool(node, "nullsNotDistinct"));
    }

    /** Index: {id, name, unique, columnIds, expressionOrPartial}. */
    private static Index index(JsonNode node) throws ContentException {
        // An index must be an object, and its columnIds must be present.
        object(node, "An index");
        required(node, "columnIds");
        // An index id is optional, unlike the ids of tables, keys and links. unique and
        // expressionOrPartial are false when absent.
        return new Index(uuid(node, "id"), text(node, "name"), bool(node, "unique", false),
                uuids(node, "columnIds"), bool(node, "expressionOrPartial", false));
    }

    /** CheckInfo: {name, expression, enforced, validated, complete}. */
    private static CheckInfo check(JsonNode node) throws ContentException {
        // Only the check name is required. The three flags default to false and the expression may
        // be null.
        object(node, "A check");
        return new CheckInfo(requiredText(node, "name"), text(node, "expression"),
                bool(node, "enforced", false), bool(node, "validated", false),
                bool(node, "complete", false));
    }

    /**
     * Link: {id, name, origin, childTableId, childColumnIds, parentTableId, parentColumnIds,
     * match, onDelete, onUpdate, deferrable}.
     */
    private static Link link(JsonNode node) throws ContentException {
        // A link must be an object with both column ID lists present.
        object(node, "A link");
        required(node, "childColumnIds");
        required(node, "parentColumnIds");
        // match, onDelete and onUpdate are kept as free text and are not checked against any set
        // of values.
        return new Link(requiredUuid(node, "id"), text(node, "name"),
                requiredEnum(node, "origin", LinkOrigin.class),
                requiredUuid(node, "childTableId"), uuids(node, "childColumnIds"),
                requiredUuid(node, "parentTableId"), uuids(node, "parentColumnIds"),
                text(node, "match"), text(node, "onDelete"), text(node, "onUpdate"),
                optionalBool(node, "deferrable"));
    }

    /** Sequence: {id, name|null (a column counter), columnIds, increment}. */
    private static Sequence sequence(JsonNode node) throws ContentException {
        object(node, "A sequence");
        // A sequence without a name gets null for it. Its columnIds default to empty, and
        // increment may exceed a long.
        JsonNode name = field(node, "name");
        return new Sequence(uuid(node, "id"), name == null ? null : name(name),
                orEmpty(uuids(node, "columnIds")), optionalBigInteger(node, "increment"));
    }

    private static Structure.HiddenSource hiddenSource(JsonNode node) throws ContentException {
        object(node, "A hidden source");
        // kind is required, trigger is optional, and enabled is false when absent.
        return new Structure.HiddenSource(requiredText(node, "kind"), text(node, "trigger"),
                bool(node, "enabled", false));
    }

    /** QualifiedName: {schema|null, name}. */
    private static QualifiedName name(JsonNode node) throws ContentException {
        // A qualified name must be an object; only its name part is required.
        object(node, "A qualified name");
        // The schema part is optional and may be null.
        return new QualifiedName(text(node, "schema"), requiredText(node, "name"));
    }

    /** DatabaseIdentity: {engine, value, exact}; exact defaults to true. */
    static DatabaseIdentity identity(JsonNode node) throws ContentException {
        // A database identity must be an object; engine and value are required.
        object(node, "A database identity");
        // exact is true when the member is absent, unlike the other booleans in this class.
        return new DatabaseIdentity(requiredText(node, "engine"), requiredText(node, "value"),
                bool(node, "exact", true));
    }

    /** SchemaWarning: {code, object, message}. */
    static SchemaWarning warning(JsonNode node) throws ContentException {
        // A schema warning must be an object; code and message are required.
        object(node, "A schema warning");
        // object is the only optional text here.
        return new SchemaWarning(requiredText(node, "code"), text(node, "object"),
                requiredText(node, "message"));
    }

    /**
     * StoredSample: {runId|null, columnIds, rows: [[{text, cut}|null]]}; a row has one cell per
     * column ID.
     */
    static StoredSample storedSample(JsonNode node) throws ContentException {
        // A stored sample must be an object; both of its lists may be absent.
        object(node, "A stored sample");
        // The column list is read first, because each row is checked against its size.
        List<UUID> columns = orEmpty(uuids(node, "columnIds"));
        List<List<StoredSample.Cell>> rows = orEmpty(list(node, "rows", row -> {
            // Each row must be an array with exactly one cell per column ID. For example, with
            // three column IDs, a row of two cells fails, and so does a row that is not an array.
            if (!row.isArray() || row.size() != columns.size()) {
                throw new ContentException("A stored row does not have one cell per column");
            }
            var cells = new ArrayList<StoredSample.Cell>(row.size());
            for (JsonNode cell : row) {
                // A JSON null cell becomes a null entry. Any other cell must be an object, whose
                // cut flag is false when absent.
                cells.add(cell.isNull() ? null : new StoredSample.Cell(
                        text(object(cell, "A stored cell"), "text"), bool(cell, "cut", false)));
            }
            return cells;
        }));
        // runId may be absent and is then null.
        return new StoredSample(uuid(node, "runId"), columns, rows);
    }

    /**
     * Reads an array that is already in hand, unlike list, which looks a member up by name. The
     * name is used only in the error message.
     */
    private static <T> List<T> requiredArray(JsonNode node, String name, JsonFields.Reader<T> reader)
            throws ContentException {
        if (!node.isArray()) {
            throw new ContentException("The field " + name + " is not an array");
        }
        // Elements keep their array order, and the first element its reader rejects stops the
        // read.
        var out = new ArrayList<T>(node.size());
        for (JsonNode element : node) {
            out.add(reader.read(element));
        }
        return out;
    }

    /**
     * Turns a null result from an optional list reader into an empty, unmodifiable list.
     */
    private static <T> List<T> orEmpty(List<T> values) {
        return values == null ? List.of() : values;
    }
}
