/*
 * Throws a RunException when masking would break an enforced foreign key between two tables that
 * both receive rows. For each column pair of such a link, it checks that no changed column feeds a
 * computed key column. It also checks that no changed key compares text in a way that could treat
 * different spellings as equal. Changed columns are written columns whose algorithm code is not
 * KEEP. Links whose tables lack a known shape are skipped.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.LinkPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnSemantics;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

final class MaskingRelationships {

    private MaskingRelationships() {
    }

    static void check(ExecutionPlan plan, Connector connector, Session session,
                      Map<UUID, TableShape> shapes) {
        for (LinkPlan link : plan.links()) {
            if (!link.enforced()) continue;
            TablePlan parent = plan.table(link.parent());
            TablePlan child = plan.table(link.child());
            if (!parent.getsRows() || !child.getsRows()) continue;
            TableShape parentShape = shapes.get(parent.id());
            TableShape childShape = shapes.get(child.id());
            if (parentShape == null || childShape == null) continue;
            List<String> changedParent = changedColumns(parent);
            List<String> changedChild = changedColumns(child);
            // Parent and child columns are paired by position, so both lists are read with the
            // same index.
            for (int i = 0; i < link.parentColumns().size(); i++) {
                String p = link.parentColumns().get(i);
                String c = link.childColumns().get(i);
                ColumnShape parentKey = parentShape.column(p);
                ColumnShape childKey = childShape.column(c);
                checkGeneratedInput(connector, session, link.name(), parentShape, parentKey,
                        changedParent);
                checkGeneratedInput(connector, session, link.name(), childShape, childKey,
                        changedChild);
                // Fails if either column of the pair is changed and either side is
                // non-deterministic or citext. In that case the masked parent and child keys could
                // no longer be relied on to match exactly.
                if ((changedParent.contains(p) || changedChild.contains(c))
                        && (nonBinary(parentKey) || nonBinary(childKey)))
                    throw new RunException("MASKED_KEY_COLLATION", "Foreign key " + link.name()
                            + " uses a text collation that can compare different spellings as"
                            + " equal. Keep " + parentShape.name() + "." + p
                            + " and " + childShape.name() + "." + c + ".");
            }
        }
    }

    private static void checkGeneratedInput(Connector connector, Session session, String link,
                                            TableShape table, ColumnShape key,
                                            List<String> changed) {
        // Only computed key columns matter, and only when the table changes some column.
        if (key.generation() != Generation.COMPUTED || changed.isEmpty()) return;
        Optional<Set<String>> inputs = connector.generatedColumnInputs(session, table.name(), key.name());
        // When the connector cannot name the generated column's inputs, every changed column is
        // treated as a possible input. Otherwise, only the changed columns found among the inputs
        // are reported.
        List<String> masked = inputs.isEmpty() ? changed : changed.stream()
                .filter(inputs.get()::contains).toList();
        if (!masked.isEmpty())
            throw new RunException("MASKED_GENERATED_KEY", "Foreign key " + link
                    + " uses generated column " + table.name() + "." + key.name()
                    + ". Keep " + String.join(", ", masked)
                    + " so its generated key stays valid.");
    }

    private static boolean nonBinary(ColumnShape c) {
        ColumnSemantics semantics = c.semantics();
        String nativeType = c.nativeType().toLowerCase(Locale.ROOT);
        // Precedence groups this as "semantics present and not deterministic" OR "a citext type",
        // and citext is also matched with a schema prefix. Null semantics with any other type
        // counts as binary.
        return semantics != null && !semantics.deterministic()
                || nativeType.equals("citext") || nativeType.endsWith(".citext");
    }

    private static List<String> changedColumns(TablePlan table) {
        // Only a KEEP column counts as unchanged. Every other written column counts as changed,
        // whatever values it ends up with.
        return table.written().stream()
                .filter(c -> !"KEEP".equals(c.algorithm().code()))
                .map(ColumnPlan::name).toList();
    }
}
