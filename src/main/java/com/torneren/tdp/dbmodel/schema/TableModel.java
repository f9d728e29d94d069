package com.torneren.tdp.dbmodel.schema;

import com.torneren.tdp.dbmodel.types.QualifiedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A source table.
 *
 * @param name        the table name
 * @param columns     the columns in position order
 * @param primaryKey  the primary key, null when the table has none
 * @param uniqueKeys  the unique keys
 * @param indexes     the indexes
 * @param foreignKeys the foreign keys
 * @param comment     the table comment
 * @param checks      the CHECK constraints, null when not read
 * @param triggers    the triggers
 * @param writeRules  the rewrite rules
 * @param partitioned whether the table is partitioned
 */
public record TableModel(
        QualifiedName name,
        List<ColumnModel> columns,
        KeyModel primaryKey,
        List<KeyModel> uniqueKeys,
        List<IndexModel> indexes,
        List<ForeignKeyModel> foreignKeys,
        String comment,
        List<CheckModel> checks,
        List<TriggerModel> triggers,
        List<WriteRuleModel> writeRules,
        boolean partitioned) {

    /** The primary key, if any, followed by the unique keys. */
    public List<KeyModel> keys() {
        List<KeyModel> keys = new ArrayList<>();
        if (primaryKey != null) {
            keys.add(primaryKey);
        }
        keys.addAll(uniqueKeys);
        return List.copyOf(keys);
    }
}
