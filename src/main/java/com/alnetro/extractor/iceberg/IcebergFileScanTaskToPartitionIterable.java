/*
 * Plans an Iceberg table scan pinned to one snapshot, filtered by a JSON where clause when one is
 * given, and presents each planned FileScanTask as a Partition carrying the serialized task.
 * Planning runs once in the constructor, iterator() wraps the planned tasks lazily, and close()
 * releases the tasks and also the catalog when it is Closeable.
 */
package com.alnetro.extractor.iceberg;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alnetro.extractor.exposed.Extractor.Partition;
import com.alnetro.extractor.impl.ExtractorDriver;
import com.alnetro.utils.CloseableIterable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;

import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.ScanTaskParser;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Catalog;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.expressions.ExpressionParser;

public class IcebergFileScanTaskToPartitionIterable implements CloseableIterable<Partition> {
    private final org.apache.iceberg.io.CloseableIterable<FileScanTask> fileScanTasks;
    private final Catalog catalog;
    private final Snapshot currSnapshot;

    public IcebergFileScanTaskToPartitionIterable(Catalog catalog, Snapshot snapshot, Table table, String whereClause) {
        if (whereClause != null && !whereClause.isEmpty()) {
            // The clause goes straight to ExpressionParser without the literal casting
            // IcebergFileListIterator applies, and a parse error propagates out of the
            // constructor.
            Expression expr = ExpressionParser.fromJson(whereClause, table.schema());
            fileScanTasks = table.newScan().useSnapshot(snapshot.snapshotId()).filter(expr).planFiles();
        } else {
            fileScanTasks = table.newScan().useSnapshot(snapshot.snapshotId()).planFiles();
        }
        this.catalog = catalog;
        this.currSnapshot = snapshot;
    }

    @Override
    public void close() {
        try {
            // Tasks are closed before the catalog; an IOException from the first close means the
            // catalog close is not reached.
            fileScanTasks.close();
            if (catalog instanceof Closeable) {
                ((Closeable) catalog).close();
            }
        } catch (IOException e) {
            ExtractorDriver.exitOnException("closing tasks iterable", e);
        }
    }

    @Override
    public Iterator<Partition> iterator() {
        return new Iterator<Partition>() {
            // Each call to iterator() starts a new pass over the same planned tasks.
            private final Iterator<FileScanTask> taskIterator = fileScanTasks.iterator();

            @Override
            public boolean hasNext() {
                return taskIterator.hasNext();
            }

            @Override
            public Partition next() {
                assert hasNext();
                FileScanTask task = taskIterator.next();
                String serializedTask = ScanTaskParser.toJson(task);

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("task", serializedTask);
                jsonObject.addProperty("snapshot_id", currSnapshot.snapshotId());
                jsonObject.addProperty("snapshot_timestamp", currSnapshot.timestampMillis());
                // For snapshot 7 at timestamp 1000 this gives
                // {"task":"...","snapshot_id":7,"snapshot_timestamp":1000}, with the task JSON
                // embedded as an escaped string.
                String extraArgs = new Gson().toJson(jsonObject);

                // A task for file /t/a.parquet is named "/t/a.parquet:task" and gets the offsets
                // 0, 1, 1.
                return new Partition(task.file().path().toString() + ":task", 0L, 1L, 1L, extraArgs);
            }
        };
    }
}
