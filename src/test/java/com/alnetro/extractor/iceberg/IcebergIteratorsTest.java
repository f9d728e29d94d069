/*
 * Checks the two Iceberg readers that turn a table's files into Partition values, against an
 * in-memory catalog rebuilt before each test. IcebergFileScanTaskToPartitionIterable is driven
 * over one snapshot's scan tasks and closed after use. IcebergFileListIterator is driven over a
 * list of snapshots, optionally after a starting snapshot and under a JSON filter, and yields
 * added data files, added delete files and removed files in snapshot order. The names helper
 * flattens each partition into one comparable string.
 */
package com.alnetro.extractor.iceberg;

import com.alnetro.extractor.exposed.Extractor.Partition;
import com.alnetro.extractor.iceberg.SnapshotFileScanner.EmitScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.DataFiles;
import org.apache.iceberg.DeleteFile;
import org.apache.iceberg.FileMetadata;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.inmemory.InMemoryCatalog;
import org.apache.iceberg.types.Types;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A small in-memory table (no Hadoop): snapshot 1 appends a.parquet and b.parquet, snapshot 2 adds
 * a position-delete file, snapshot 3 deletes b.parquet.
 */
class IcebergIteratorsTest {
    /**
     * Field id 1 is the column whose bounds dataFile records, so a filter on id can be judged from
     * metadata alone.
     */
    private static final Schema SCHEMA = new Schema(
            Types.NestedField.required(1, "id", Types.IntegerType.get()),
            Types.NestedField.optional(2, "name", Types.StringType.get()));

    private InMemoryCatalog catalog;
    private Table table;
    /**
     * Snapshots in commit order: index 0 is the append, 1 the row delta, 2 the file delete.
     */
    private final List<Snapshot> snapshots = new ArrayList<>();

    /**
     * Builds an unpartitioned data file whose metrics give column 1 the lower bound lowId and the
     * upper bound highId; no file is written, only metadata is committed.
     */
    private static DataFile dataFile(String path, int lowId, int highId) {
        return DataFiles.builder(PartitionSpec.unpartitioned())
                .withPath(path).withFormat("parquet").withFileSizeInBytes(100).withRecordCount(2)
                .withMetrics(new org.apache.iceberg.Metrics(2L, null, null, null, null,
                        Map.of(1, org.apache.iceberg.types.Conversions.toByteBuffer(Types.IntegerType.get(), lowId)),
                        Map.of(1, org.apache.iceberg.types.Conversions.toByteBuffer(Types.IntegerType.get(), highId))))
                .build();
    }

    @BeforeEach
    void table() {
        catalog = new InMemoryCatalog();
        catalog.initialize("test", Map.of());
        catalog.createNamespace(Namespace.of("db"));
        // Format version 2 is needed because position-delete files are row-level deletes, which
        // version 1 tables do not accept.
        table = catalog.createTable(TableIdentifier.of("db", "t"), SCHEMA, PartitionSpec.unpartitioned(),
                Map.of("format-version", "2"));
        table.newAppend().appendFile(dataFile("/data/a.parquet", 1, 10)).appendFile(dataFile("/data/b.parquet", 11, 20)).commit();
        snapshots.add(table.currentSnapshot());
        DeleteFile deletes = FileMetadata.deleteFileBuilder(PartitionSpec.unpartitioned()).ofPositionDeletes()
                .withPath("/data/a-deletes.parquet").withFormat("parquet").withFileSizeInBytes(10).withRecordCount(1)
                .build();
        table.newRowDelta().addDeletes(deletes).commit();
        snapshots.add(table.currentSnapshot());
        table.newDelete().deleteFile("/data/b.parquet").commit();
        snapshots.add(table.currentSnapshot());
    }

    private static List<String> names(java.util.Iterator<Partition> partitions) {
        List<String> names = new ArrayList<>();
        // The three offsets are joined without a separator, so 0, 1 and 1 read as 011. The
        // snapshot id and timestamp change on every run, so they are replaced by S, and -? lets a
        // negative snapshot id match.
        partitions.forEachRemaining(p -> names.add(p.name + " " + p.lowestAvailableOffset + p.highestAvailableOffset
                + p.futureAvailableOffset + " " + p.extraArgs.replaceAll("\"snapshot_id\": -?\\d+, \"snapshot_timestamp\": \\d+", "S")));
        return names;
    }

    @Test
    void scanTasksOfOneSnapshot() {
        // Only the first snapshot is scanned, when both data files are live and no delete file
        // exists yet.
        var tasks = new IcebergFileScanTaskToPartitionIterable(catalog, snapshots.getFirst(), table, null);
        List<Partition> partitions = new ArrayList<>();
        tasks.forEach(partitions::add);
        tasks.close();
        assertThat(partitions).extracting(p -> p.name)
                .containsExactlyInAnyOrder("/data/a.parquet:task", "/data/b.parquet:task");
        assertThat(partitions.getFirst().extraArgs).contains("\"task\":", "\"snapshot_id\":" + snapshots.getFirst().snapshotId());
    }

    @Test
    void filesAddedAndRemovedPerSnapshot() {
        // With no starting snapshot every listed snapshot is reported. containsExactly also fixes
        // the order: the two appends, then snapshot 2's delete file tagged positional, then
        // b.parquet's removal in snapshot 3 tagged file, with other offsets.
        var all = new IcebergFileListIterator(null, snapshots, table, null, EmitScope.ALL_ADDED_REMOVED, false);
        assertThat(names(all)).containsExactly(
                "/data/a.parquet 011 {S}",
                "/data/b.parquet 011 {S}",
                "/data/a-deletes.parquet 011 {S, \"delete\": \"positional\"}",
                "/data/b.parquet 122 {S, \"delete\": \"file\"}");

        // DATA_ADDED drops the delete file and the removal, leaving the two appended files.
        var dataOnly = new IcebergFileListIterator(null, snapshots, table, null, EmitScope.DATA_ADDED, false);
        assertThat(names(dataOnly)).containsExactly("/data/a.parquet 011 {S}", "/data/b.parquet 011 {S}");
    }

    @Test
    void removedFilesMatchingTheFilterBeforeAreEmitted() {
        // b.parquet holds ids 11 to 20, so the clause id > 15 keeps it in the manifests before.
        String where = "{\"type\":\"gt\",\"term\":\"id\",\"value\":\"15\"}";
        // Snapshot 2 is the state the filter is judged against, and only snapshot 3 is listed, so
        // the appends are not reported again.
        var removed = new IcebergFileListIterator(snapshots.get(1), List.of(snapshots.get(2)), table, where,
                EmitScope.ALL_ADDED_REMOVED, false);
        assertThat(names(removed)).containsExactly("/data/b.parquet 122 {S, \"delete\": \"file\"}");
    }
}
