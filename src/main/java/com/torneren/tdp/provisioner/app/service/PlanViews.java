/*
 * Flattens an ExecutionPlan into nested maps and lists of strings, numbers and booleans for
 * display. The public entry point walks the plan's tables, links, empty and load orders, cycles,
 * sequences and warnings, and hands each table and link to a helper. Table and link ids are
 * resolved to names through the plan. Conditions are reduced to their kind and size, so SQL text
 * and id values never appear in the output.
 */
package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.LinkPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.plan.Condition;
import com.torneren.tdp.provisioner.core.plan.Rate;
import com.torneren.tdp.provisioner.spi.query.Order;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Turns an execution plan into plain maps and lists for display. */
public final class PlanViews {

    private PlanViews() {
    }

    public static Map<String, Object> of(ExecutionPlan plan) {
        // LinkedHashMap keeps insertion order, so the rendered fields appear in the order they are
        // put here.
        var out = new LinkedHashMap<String, Object>();
        out.put("fingerprint", plan.fingerprint());
        out.put("rowBudget", plan.rowBudget());
        var tables = new ArrayList<>();
        for (var t : plan.tables().values()) {
            tables.add(table(t, plan));
        }
        out.put("tables", tables);
        var links = new ArrayList<>();
        for (var l : plan.links()) {
            links.add(link(l, plan));
        }
        out.put("links", links);
        // Both orders are lists of table ids; names converts each id to its table name and keeps
        // the list order.
        out.put("emptyOrder", names(plan, plan.emptyOrder()));
        out.put("loadOrder", names(plan, plan.loadOrder()));
        var cycles = new ArrayList<>();
        for (var c : plan.cycles()) {
            var m = new LinkedHashMap<String, Object>();
            m.put("tables", names(plan, c.tables()));
            // A cycle stores its links by id; the view shows the link names.
            m.put("links", c.links().stream().map(id -> plan.link(id).name()).toList());
            cycles.add(m);
        }
        out.put("cycles", cycles);
        var sequences = new ArrayList<>();
        for (var s : plan.sequences()) {
            var m = new LinkedHashMap<String, Object>();
            m.put("counter", s.ref().toString());
            m.put("feeds", s.fed().stream().map(f ->
                    plan.table(f.table()).name() + "." + f.column()).toList());
            // True when any fed column has a key range end; for example, two feeds with
            // keyRangeEnd null and 5000 give true.
            m.put("aboveMaskedRange", s.fed().stream().anyMatch(f -> f.keyRangeEnd() != null));
            sequences.add(m);
        }
        out.put("sequences", sequences);
        var warnings = new ArrayList<>();
        for (var p : plan.warnings()) {
            // Map.of rejects nulls, so each warning must carry both a code and a message.
            warnings.add(Map.of("code", p.code(), "message", p.message()));
        }
        out.put("warnings", warnings);
        return out;
    }

    private static Map<String, Object> table(TablePlan t, ExecutionPlan plan) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", t.id().toString());
        m.put("name", t.name().toString());
        m.put("mode", t.mode().name());
        m.put("getsRows", t.getsRows());
        // Identity details, load path and select columns are shown only when the table has an
        // identity.
        if (t.identity() != null) {
            var id = new LinkedHashMap<String, Object>();
            id.put("kind", t.identity().kind().name());
            id.put("encoding", t.identity().encoding().name());
            id.put("columns", t.identity().columns());
            m.put("identity", id);
            m.put("loadPath", t.loadPath().name());
            m.put("selectColumns", t.selectColumns());
        }
        if (t.rowEstimate() != null) {
            m.put("rowEstimate", t.rowEstimate());
        }
        // A root becomes a nested map holding only whichever of condition, sample, order and limit
        // are set; a root with none of them still appears as an empty map.
        if (t.root() != null) {
            var r = new LinkedHashMap<String, Object>();
            if (t.root().condition() != null) {
                r.put("condition", condition(t.root().condition()));
            }
            if (t.root().sample() != null) {
                r.put("sample", rate(t.root().sample()));
            }
            if (!t.root().order().isEmpty()) {
                r.put("order", order(t.root().order()));
            }
            if (t.root().limit() != null) {
                r.put("limit", t.root().limit());
            }
            m.put("root", r);
        }
        if (!t.exclusions().isEmpty()) {
            m.put("exclusions", t.exclusions().stream().map(PlanViews::condition).toList());
        }
        if (!t.exclusionLinks().isEmpty()) {
            // Exclusion links are shown by name, and stored exclusion links are listed under a
            // separate key.
            m.put("excludedThrough", t.exclusionLinks().stream()
                    .map(linkId -> plan.link(linkId).name()).toList());
        }
        if (!t.storedExclusionLinks().isEmpty()) {
            m.put("excludedThroughCycle", t.storedExclusionLinks().stream()
                    .map(linkId -> plan.link(linkId).name()).toList());
        }
        // Column details are listed only for tables that receive rows.
        if (t.getsRows()) {
            var columns = new ArrayList<>();
            for (var c : t.columns()) {
                var col = new LinkedHashMap<String, Object>();
                col.put("name", c.name());
                col.put("type", c.type().name());
                col.put("written", c.write());
                if (c.algorithm() != null) {
                    col.put("algorithm", c.algorithm().code());
                    col.put("algorithmVersion", c.algorithm().version());
                    // The consistency key is optional within an algorithm and is omitted when
                    // null.
                    if (c.algorithm().consistencyKey() != null) {
                        col.put("consistencyKey", c.algorithm().consistencyKey());
                    }
                }
                columns.add(col);
            }
            m.put("columns", columns);
        }
        return m;
    }

    private static Map<String, Object> link(LinkPlan l, ExecutionPlan plan) {
        var m = new LinkedHashMap<String, Object>();
        m.put("id", l.id().toString());
        m.put("name", l.name());
        m.put("origin", l.origin().name());
        m.put("child", plan.table(l.child()).name().toString());
        m.put("parent", plan.table(l.parent()).name().toString());
        m.put("childColumns", l.childColumns());
        m.put("parentColumns", l.parentColumns());
        m.put("followParents", l.followParents());
        m.put("childMode", l.childMode().name());
        if (l.childFilter() != null) {
            m.put("childFilter", condition(l.childFilter()));
        }
        if (l.childSample() != null) {
            m.put("childSample", rate(l.childSample()));
        }
        // The child order is written only together with a limit; without a limit it is left out
        // even if the link has one.
        if (l.childLimit() != null) {
            m.put("childOrder", order(l.childOrder()));
            m.put("childLimit", l.childLimit());
        }
        m.put("childIndexed", l.childIndexed());
        // forParentRows is written only when false, so a missing key means true.
        if (!l.forParentRows()) {
            m.put("forParentRows", false);
        }
        return m;
    }

    /**
     * The switch has no default branch, which compiles only because it covers every Condition
     * variant. A SQL condition reports its character count and an id list its value count; for
     * example, SQL "a = 1" gives characters 5.
     */
    private static Map<String, Object> condition(Condition c) {
        return switch (c) {
            case Condition.SqlText s -> Map.of("kind", "SQL", "characters", s.sql().length());
            case Condition.IdList ids -> Map.of("kind", "ID_LIST", "values", ids.values().size());
        };
    }

    /**
     * Formats a rate as keep in per; for example, keep 1 and per 10 give "1 in 10".
     */
    private static String rate(Rate r) {
        return r.keep() + " in " + r.per();
    }

    private static List<String> order(List<Order> order) {
        // Each order term becomes its column and direction; for example, created descending gives
        // "created DESC".
        return order.stream().map(o -> o.column() + (o.descending() ? " DESC" : " ASC")).toList();
    }

    private static List<String> names(ExecutionPlan plan, List<UUID> tables) {
        return tables.stream().map(id -> plan.table(id).name().toString()).toList();
    }
}
