/*
 * Reads one side's table definitions through a connector. It tries the full schema description
 * first, and if that throws a ConnectorException it falls back to the basic description and marks
 * the catalog incomplete. It then logs how many of the requested tables were found and how long
 * the read took. The record then hands the definitions out either in a caller's name order or as
 * shapes.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.target.TableDescription;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One side's table definitions: complete when the full schema could be read,
 * basic otherwise.
 */
record RunCatalog(Map<QualifiedName, TableDescription> tables, boolean complete) {

    static RunCatalog read(Connector connector, Session session,
            List<QualifiedName> names, String side, RunLog log) {
        // Elapsed nanoseconds are divided by 1_000_000 for the log, so 2_500_000 ns is reported as
        // 2 ms.
        long started = System.nanoTime();
        RunCatalog catalog;
        try {
            catalog = new RunCatalog(connector.describeSchema(session, names), true);
        } catch (ConnectorException incomplete) {
            // Fall back to the basic definitions when the full schema cannot be read.
            catalog = new RunCatalog(connector.describe(session, names), false);
        }
        // Found and requested counts can differ: with five names and three definitions it reads
        // "Read basic definitions for 3 of 5 requested tables".
        log.info("SCHEMA_CATALOG", LogEntry.Event.FINISHED, null, side, null,
                (System.nanoTime() - started) / 1_000_000,
                "Read " + (catalog.complete ? "complete" : "basic")
                        + " definitions for " + catalog.tables.size()
                        + " of " + names.size() + " requested tables");
        return catalog;
    }

    /**
     * Follows the order of names and skips names without a definition; a repeated name keeps its
     * first position.
     */
    Map<QualifiedName, TableDescription> ordered(List<QualifiedName> names) {
        var ordered = new LinkedHashMap<QualifiedName, TableDescription>();
        for (QualifiedName name : names) {
            TableDescription table = tables.get(name);
            if (table != null) ordered.put(name, table);
        }
        return ordered;
    }

    /**
     * Converts each definition to its shape under the same name.
     */
    Map<QualifiedName, TableShape> shapes() {
        var shapes = new LinkedHashMap<QualifiedName, TableShape>();
        tables.forEach((name, table) -> shapes.put(name, table.shape()));
        return shapes;
    }
}
