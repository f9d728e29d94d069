/*
 * Walks a list of snapshots in order and turns the files each one references into Partition
 * objects, reading one manifest or one removed-file list per step and buffering the partitions it
 * yields. The constructor selects the first snapshot and primes the first partition, so next()
 * returns the held partition and then advances, and hasNext() only checks it for null. Within a
 * snapshot, data manifests are drained first, then delete manifests, then removed data files, then
 * removed delete files, with emitScope deciding which of these sources exist. When withExisting is
 * false, path sets built per snapshot limit output to files that snapshot itself added or removed.
 * A non-empty where clause becomes a row filter on each manifest reader after its literals are
 * cast to the column types of the table schema.
 */
package com.alnetro.extractor.iceberg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.alnetro.extractor.exposed.Extractor.Partition;
import com.alnetro.extractor.iceberg.SnapshotFileScanner.EmitScope;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.GlobalConfig;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.iceberg.ContentFile;
import org.apache.iceberg.DataFile;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileContent;
import org.apache.iceberg.ManifestFile;
import org.apache.iceberg.ManifestFiles;
import org.apache.iceberg.ManifestReader;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.ExpressionParser;
import org.apache.iceberg.io.CloseableIterator;
import org.apache.iceberg.types.Type;
import org.apache.iceberg.types.Types;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterates over the files of a list of snapshots, emitting each file as a partition.
 *
*/
class IcebergFileListIterator implements Iterator<Partition> {

    static final Logger logger = LoggerFactory.getLogger(IcebergFileListIterator.class);

    /**
     * Consumed once, in list order; when it is empty and every per-snapshot source is drained,
     * iteration ends.
     */
    private final Iterator<Snapshot> snapshots;
    /**
     * The four source iterators belong to the current snapshot; null means that kind of file is
     * not emitted under emitScope, or that no snapshot was ever selected.
     */
    private Iterator<ManifestFile> dataManifests;
    private Iterator<ManifestFile> deleteManifests;
    private Iterator<DataFile> removedDataFiles;
    private Iterator<DeleteFile> removedDeleteFiles;
    /**
     * Partitions built from the last manifest or list read; moveForwardCommon refills it whenever
     * it runs empty, and empty batches are normal.
     */
    private Iterator<Partition> currPartList;

    /**
     * The partition the next call to next() returns; null marks the end of iteration.
     */
    Partition currPart;
    Snapshot snapshotBefore;  // if non-null: set of validated files to return is intersection (currSnapshot files, prevValidated)
    private final Table table;
    String whereClause;
    /**
     * Only gates the filtering of removed files in relevantListImpl; configure checks whereClause
     * on its own.
     */
    boolean filterFiles;
    /**
     * When false, the sets below are filled per snapshot and every source is filtered against
     * them; when true they stay null and are never read, because each check short-circuits on this
     * flag.
     */
    boolean withExisting;
    private Set<CharSequence> currSnapAddedData;
    private Set<CharSequence> currSnapAddedDelete;
    private Set<CharSequence> currSnapRemovedData;
    private Set<CharSequence> currSnapRemovedDelete;

    /**
     * Supplies snapshot_id and snapshot_timestamp to every extra-args string built while its files
     * are emitted.
     */
    private Snapshot currSnapshot;

    IcebergFileListIterator(Snapshot before, List<Snapshot> snapshotList, Table table, String whereClause, EmitScope emitScope, boolean withExisting) {
        dataManifests = null;
        deleteManifests = null;
        currPartList = Collections.emptyIterator();
        removedDataFiles = null;
        removedDeleteFiles = null;
        snapshotBefore = before;
        snapshots = snapshotList.iterator();

        this.table = table;
        this.whereClause = whereClause;
        this.emitScope = emitScope;
        this.filterFiles = whereClause != null && !whereClause.isEmpty();
        this.withExisting = withExisting;

        currSnapshot = null;

        // emitScope and withExisting must already be assigned here because setSnapshotIterators
        // reads them; with an empty snapshot list nothing is selected and moveForwardCommon ends
        // iteration at once.
        setSnapshotIterators();
        moveForwardCommon(true);
    }

    /**
     * Advances to the next snapshot and rebuilds all per-snapshot sources; if no snapshot remains
     * it changes nothing.
     */
    private void setSnapshotIterators() {
        if (snapshots.hasNext()) {
            Snapshot snapshot = snapshots.next();
            currSnapshot = snapshot;

            logger.debug("Outputting snapshot {}: {}", snapshot.snapshotId(), snapshot.operation());
            dataManifests = snapshot.dataManifests(table.io()).iterator();
            // DATA_ADDED emits data files only, so delete manifests are skipped.
            if (emitScope != EmitScope.DATA_ADDED) {
                deleteManifests = snapshot.deleteManifests(table.io()).iterator();
            } else {
                deleteManifests = null;
            }

            // Removed files are listed only for ALL_ADDED_REMOVED; other scopes leave these null
            // so moveForwardCommon skips them.
            if (emitScope == EmitScope.ALL_ADDED_REMOVED) {
                removedDataFiles = snapshot.removedDataFiles(table.io()).iterator();
                removedDeleteFiles = snapshot.removedDeleteFiles(table.io()).iterator();
            } else {
                removedDataFiles = null;
                removedDeleteFiles = null;
            }

            if (!withExisting) {  // need to keep track of files from added/removed in the current snapshot
                currSnapAddedData = new HashSet<>();
                currSnapAddedDelete = new HashSet<>();
                currSnapRemovedData = new HashSet<>();
                currSnapRemovedDelete = new HashSet<>();
                snapshot.addedDataFiles(table.io()).forEach(df -> currSnapAddedData.add(df.path()));
                snapshot.addedDeleteFiles(table.io()).forEach(df -> currSnapAddedDelete.add(df.path()));
                // This reads the removed data files a second time, separately from the iterator
                // above, so the set does not consume that iterator.
                snapshot.removedDataFiles(table.io()).forEach(df -> currSnapRemovedData.add(df.path()));
                snapshot.removedDeleteFiles(table.io()).forEach(df -> currSnapRemovedDelete.add(df.path()));
            }

            // Clears any leftover batch so the loop in moveForwardCommon starts reading the new
            // snapshot's sources.
            currPartList = Collections.emptyIterator();
        }
    }

    private void moveForward() {
        moveForwardCommon(false);
    }

    /**
     * A delay of zero returns without sleeping; an interruption just ends the sleep early.
     */
    private void safeSleep(int ms) {
        if (ms == 0) {
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException x) {
        }
    }

    /**
     * Each pass of the loop reads exactly one source, in fixed priority order, and retries while
     * the batch is empty, so manifests with no matching files are skipped silently. For example, a
     * snapshot whose only data manifest matches nothing moves straight on to its delete manifests
     * or the next snapshot.
     */
    private void moveForwardCommon(boolean first) {
        // The constructor call passes first=true because hasNext() means nothing before the first
        // partition is chosen.
        assert first || hasNext();

        safeSleep(GlobalConfig.s_forTestIcebergFileSleepMs);
        while (!currPartList.hasNext()) {
            ArrayList<Partition> nextParts = new ArrayList<>();
            if (dataManifests != null && dataManifests.hasNext()) {
                forEachFile(configure(ManifestFiles.read(dataManifests.next(), table.io(), table.specs())), f -> {
                    if (withExisting || currSnapAddedData.contains(f.path())) {
                        nextParts.add(addedDataFile(f));
                    }
                });
            } else if (deleteManifests != null && deleteManifests.hasNext()) {
                forEachFile(configure(ManifestFiles.readDeleteManifest(deleteManifests.next(), table.io(), table.specs())), f -> {
                    if (withExisting || currSnapAddedDelete.contains(f.path())) {
                        nextParts.add(addedDeleteFile(f));
                    }
                });
            } else if (removedDataFiles != null && removedDataFiles.hasNext()) {
                // The removed iterator is drained completely in this one pass, either here or
                // inside relevantListImpl, so the next check of hasNext() on it moves on to the
                // next source.
                relevantRemovedData(removedDataFiles).forEachRemaining(f -> {
                    if (withExisting || currSnapRemovedData.contains(f.path())) {
                        nextParts.add(removedDataFile(f));
                    }
                });
            } else if (removedDeleteFiles != null && removedDeleteFiles.hasNext()) {
                relevantRemovedDeletes(removedDeleteFiles).forEachRemaining(f -> {
                    if (withExisting || currSnapRemovedDelete.contains(f.path())) {
                        nextParts.add(removedDeleteFile(f));
                    }
                });
            } else if (snapshots.hasNext()) {
                // Selecting a snapshot produces no partitions by itself; the empty batch makes the
                // loop read the new snapshot's first source.
                setSnapshotIterators();
            } else {
                currPart = null;
                return;
            }

            currPartList = nextParts.iterator();
        }

        currPart = currPartList.next();
    }

    /**
     * The supplier is evaluated only when relevantListImpl filters, and it only filters when
     * snapshotBefore is non-null, so the null case never reaches this lambda.
     */
    private Iterator<DataFile> relevantRemovedData(Iterator<DataFile> removed) {
        return relevantListImpl(removed, () -> snapshotBefore.dataManifests(table.io()), manifest -> ManifestFiles.read(manifest, table.io(), table.specs()));
    }

    private Iterator<DeleteFile> relevantRemovedDeletes(Iterator<DeleteFile> removed) {
        return relevantListImpl(removed, () -> snapshotBefore.deleteManifests(table.io()), manifest -> ManifestFiles.readDeleteManifest(manifest, table.io(), table.specs()));
    }

    /**
     * With a where clause and a before-snapshot, a removed file is kept only if the row-filtered
     * manifests of snapshotBefore still list it. Matching is by file path, as elsewhere in this
     * class. The input iterator is always fully consumed. The result follows manifest order and
     * may be empty. Otherwise the input iterator is returned untouched.
     */
    private <T extends ContentFile<T>> Iterator<T> relevantListImpl(
            Iterator<T> removed,
            Supplier<List<ManifestFile>> manifestsSupplier,
            Function<ManifestFile, ManifestReader<T>> readerSupplier) {
        if (filterFiles && snapshotBefore != null && removed.hasNext()) {
            // Paths are compared as Strings, so two CharSequence implementations holding the same
            // text match.
            HashSet<String> setAfter = new HashSet<>();
            removed.forEachRemaining(f -> setAfter.add(f.path().toString()));

            ArrayList<T> relevant = new ArrayList<>();
            for (ManifestFile manifest: manifestsSupplier.get()) {
                // Each manifest of snapshotBefore is read through configure, so a file survives
                // only if it passes the row filter and its path is in setAfter; the kept objects
                // come from these manifests, not from the removed iterator.
                forEachFile(configure(readerSupplier.apply(manifest)), f -> {
                    if (setAfter.contains(f.path().toString())) {
                        relevant.add(f);
                    }
                });
            }
            return relevant.iterator();
        }

        return removed;
    }

    private Partition addedDataFile(DataFile f) {
        // For snapshot 7 with timestamp 1000 this gives {"snapshot_id": 7, "snapshot_timestamp":
        // 1000}.
        var extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() + ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis() + "}";
        return new Partition(f.path().toString(), extra);
    }

    private Partition addedDeleteFile(DeleteFile f) {
        // The object is left open here and each branch closes it.
        var extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() + ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis();
        if (f.content() == FileContent.POSITION_DELETES) {
            extra += ", \"delete\": \"positional\"}";
        } else if (f.content() == FileContent.EQUALITY_DELETES) {
            // Field ids are resolved against the current table schema; ids 1 and 3 naming id and
            // name add "field_names":["id","name"] before the closing brace.
            var cols = f.equalityFieldIds();
            var builder = new StringBuilder(", \"delete\": \"equality\", \"field_names\":[");
            boolean first = true;
            for (Integer c: cols) {
                if (!first) {
                    builder.append(",");
                }
                builder.append("\"");
                builder.append(table.schema().findColumnName(c));
                builder.append("\"");
                first = false;
            }
            builder.append("]}");
            extra += builder.toString();
        } else {
            ExtractorDriver.exitOnError("Unsupported delete file: %s", f.path());
            return null;
        }

        return new Partition(f.path().toString(), extra);
    }

    private Partition removedDataFile(DataFile f) {
        var extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() + ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis();
        extra += ", \"delete\": \"file\"}";
        // Both removed-file builders use the offset triple 1, 2, 2, while added files use the
        // two-argument constructor.
        return new Partition(f.path().toString(), 1, 2, 2, extra);
    }

    private Partition removedDeleteFile(DeleteFile f) {
        // Stays "ERROR" for any content type other than positional or equality deletes.
        var extra = "ERROR";
        if (f.content() == FileContent.POSITION_DELETES) {
            extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() + ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis() + ", \"delete\": \"positional\", \"removed\": true}";
        } else if (f.content() == FileContent.EQUALITY_DELETES) {
            extra = "{\"snapshot_id\": " + currSnapshot.snapshotId() + ", \"snapshot_timestamp\": " + currSnapshot.timestampMillis() + ", \"delete\": \"equality\", \"removed\": true}";
        }

        return new Partition(f.path().toString(), 1, 2, 2, extra);
    }

    /**
     * The iterator is closed by try-with-resources even if the callback throws; an IOException
     * from reading or closing goes to exitOnError.
     */
    private static <T extends ContentFile<T>> void forEachFile(ManifestReader<T> reader, Consumer<T> cb) {
        try (CloseableIterator<T> it = reader.iterator()) {
            while (it.hasNext()) {
                cb.accept(it.next());
            }
        } catch (IOException e) {
            ExtractorDriver.exitOnError("Failed to read a manifest file. Exception: %s", e.getMessage());
        }
    }

    /**
     * configure calls this once per manifest, so the clause is parsed and rewritten again for
     * every reader.
     */
    private String validateAndCastWhereClause(String whereClauseJson, Schema schema)
            throws Exception {
        if (whereClauseJson == null || whereClauseJson.isEmpty()) {
            return whereClauseJson;
        }

        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(whereClauseJson);

        // Process nested expressions and cast values
        JsonNode modifiedNode = processExpressionNode(rootNode, schema, mapper);

        return mapper.writeValueAsString(modifiedNode);
    }

    /**
     * Recurses through and/or nodes and rebuilds comparison nodes with only type, term and value,
     * so other keys on them are dropped. A missing "type", or a term that is not a schema column,
     * throws NullPointerException, which configure catches.
     */
    private JsonNode processExpressionNode(JsonNode node, Schema schema, ObjectMapper mapper)
            throws Exception {
        if (!node.isObject()) {
            return node;
        }

        String type = node.get("type").asText();

        // Handle logical operators (AND, OR)
        if (type.equals("and") || type.equals("or")) {
            ObjectNode newNode = mapper.createObjectNode();
            newNode.set("type", node.get("type"));
            newNode.set("left", processExpressionNode(node.get("left"), schema, mapper));
            newNode.set("right", processExpressionNode(node.get("right"), schema, mapper));
            return newNode;
        }

        // Handle comparison operators
        else if (type.equals("eq") || type.equals("gt") || type.equals("lt")
                || type.equals("gt-eq") || type.equals("lt-eq") || type.equals("not-eq")) {
            String columnName = node.get("term").asText();

            // Schema field lookup uses dot notation for nested columns
            columnName = columnName.replace("::", ".");
            Types.NestedField field = schema.findField(columnName);

            // Process the value
            JsonNode valueNode = node.get("value");
            // A failed parse, such as "abc" for an INTEGER column, throws NumberFormatException
            // here and reaches configure.
            Object castValue = castValueToColumnType(valueNode, field.type());

            // Create new node with cast value
            ObjectNode newNode = mapper.createObjectNode();
            newNode.set("type", node.get("type"));
            newNode.set("term", mapper.valueToTree(columnName)); // Use the processed column name
            newNode.set("value", mapper.valueToTree(castValue));
            return newNode;
        }

        // For any other node types, return as is
        return node;
    }

    private Object castValueToColumnType(JsonNode valueNode, Type columnType)
            throws Exception {
        // Handle null values
        if (valueNode.isNull()) {
            return null;
        }

        switch (columnType.typeId()) {
            case BOOLEAN:
                // parseBoolean yields false for any text except "true", in any letter case.
                return valueNode.isBoolean()
                        ? valueNode.asBoolean()
                        : Boolean.parseBoolean(valueNode.asText());

            case INTEGER:
                return valueNode.isInt()
                        ? valueNode.asInt()
                        : Integer.parseInt(valueNode.asText());

            case LONG:
                return valueNode.isNumber()
                        ? valueNode.asLong()
                        : Long.parseLong(valueNode.asText());

            case FLOAT:
                return valueNode.isNumber()
                        ? valueNode.floatValue()
                        : Float.parseFloat(valueNode.asText());

            case DOUBLE:
                return valueNode.isNumber()
                        ? valueNode.asDouble()
                        : Double.parseDouble(valueNode.asText());

            case DECIMAL:
                return valueNode.isNumber()
                        ? valueNode.decimalValue()
                        : new BigDecimal(valueNode.asText());

            case TIMESTAMP:
                // Only text is rewritten: the space between date and time becomes 'T', and 'Z' is
                // appended for zoned columns when no zone is given. Numeric timestamps pass through as text.
                if (!valueNode.isTextual()) {
                    return valueNode.asText();
                }
                // A value ending in "10:00:00" with a space before the time becomes "T10:00:00Z"
                // for a zoned column, while one already ending in "+02:00" or "Z" gets no suffix.
                String ts = valueNode.asText().replace(" ", "T");
                return ((Types.TimestampType) columnType).shouldAdjustToUTC()
                        && !ts.matches(".*(Z|[+-]\\d{2}:\\d{2})$")
                        ? ts + "Z"
                        : ts;

            // Every type without its own case is passed as its text form.
            case STRING:
            default:
                return valueNode.asText();
        }
    }

    /**
     * If the clause cannot be cast, a warning is logged and the reader is returned unfiltered, so
     * every entry in that manifest is read. A failure inside ExpressionParser.fromJson is not
     * caught here.
     */
    private <T extends ContentFile<T>> ManifestReader<T> configure(ManifestReader<T> reader) {
        if (whereClause != null && !whereClause.isEmpty()) {
            String validatedWhereClause;
            try {
                validatedWhereClause = validateAndCastWhereClause(whereClause, table.schema());
            } catch (Exception e) {
                logger.warn("Error when processing whereClause JSON: {}", e.getMessage());
                return reader;
            }
            Expression expr = ExpressionParser.fromJson(validatedWhereClause, table.schema());
            return reader.filterRows(expr);
        }
        return reader;
    }

    /**
     * DATA_ADDED limits output to data manifests, ALL_ADDED_REMOVED adds the removed-file lists,
     * and any other value also adds delete manifests.
     */
    EmitScope emitScope; // emit only these files

    @Override
    public boolean hasNext() {
        return currPart != null;
    }

    @Override
    public Partition next() {
        assert hasNext();
        // The result is captured before moveForward replaces currPart with the following
        // partition.
        Partition result = currPart;
        moveForward();
        logger.debug("PARTITION return {}:{}:{}:{}:{}", result.name, result.lowestAvailableOffset, result.highestAvailableOffset, result.futureAvailableOffset, result.extraArgs);
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("remove is unsupported");
    }
}
