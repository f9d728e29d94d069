/*
 * Stores one run's statistics for one masked column as a row in prv_run_column. The row is copied
 * from a core ColumnStats through the constructor and only read afterwards through getters. Its
 * primary key is the pair (run, column), declared through the Key record. The RunColumns
 * repository lists a run's rows by table, then column name, and can test whether a run has any.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.UUID;

/** Run-scoped masked-column statistics. */
@Entity
@Table(name = "prv_run_column")
@IdClass(RunColumnEntity.Key.class)
public class RunColumnEntity {

    /**
     * This and columnObjectId form the composite key, and their names must match the components of
     * Key for IdClass mapping.
     */
    @Id @Column(name = "run_id")
    private UUID runId;

    @Id @Column(name = "column_object_id")
    private UUID columnObjectId;

    @Column(name = "table_object_id", nullable = false)
    private UUID tableObjectId;

    @Column(name = "table_name", nullable = false, length = 1000)
    private String tableName;

    @Column(name = "column_name", nullable = false, length = 1000)
    private String columnName;

    @Column(name = "algorithm_code", nullable = false, length = 100)
    private String algorithmCode;

    @Column(name = "algorithm_version", nullable = false)
    private int algorithmVersion;

    /**
     * Nullable, like maskingKeyId and protectionClass, so a column may be recorded without a
     * masking key or a protection class.
     */
    @Column(name = "masking_key_name", length = 200)
    private String maskingKeyName;

    @Column(name = "masking_key_id")
    private UUID maskingKeyId;

    @Column(name = "protection_class", length = 30)
    private String protectionClass;

    @Column(name = "values_written", nullable = false)
    private long valuesWritten;

    @Column(name = "null_values", nullable = false)
    private long nullValues;

    @Column(name = "empty_kept", nullable = false)
    private long emptyKept;

    @Column(name = "changed_values", nullable = false)
    private long changedValues;

    @Column(name = "unchanged_values", nullable = false)
    private long unchangedValues;

    protected RunColumnEntity() {
    }

    /**
     * Copies every field from the stats record and converts two of them. The table name is stored
     * through toString, and the protection class through its enum name.
     */
    public RunColumnEntity(UUID runId, com.torneren.tdp.provisioner.core.run.ColumnStats c) {
        this.runId = runId;
        this.columnObjectId = c.column();
        this.tableObjectId = c.table();
        // The text form must fit the 1000 characters declared for the column.
        this.tableName = c.tableName().toString();
        this.columnName = c.columnName();
        this.algorithmCode = c.algorithmCode();
        this.algorithmVersion = c.algorithmVersion();
        this.maskingKeyName = c.maskingKey();
        this.maskingKeyId = c.maskingKeyId();
        // A missing protection class is kept as null, not as a default name.
        this.protectionClass = c.protectionClass() == null ? null : c.protectionClass().name();
        // The five counters are copied unchanged, and nothing here checks how they relate to each
        // other.
        this.valuesWritten = c.valuesWritten();
        this.nullValues = c.nullValues();
        this.emptyKept = c.emptyKept();
        this.changedValues = c.changedValues();
        this.unchangedValues = c.unchangedValues();
    }

    /** Composite key (run_id, column_object_id). */
    public record Key(UUID runId, UUID columnObjectId) implements Serializable {
        /**
         * Supplies the no-argument constructor that JPA uses for id classes, with both parts null
         * until it fills them.
         */
        public Key() {
            this(null, null);
        }
    }

    public UUID getRunId() {
        return runId;
    }

    public UUID getColumnObjectId() {
        return columnObjectId;
    }

    public UUID getTableObjectId() {
        return tableObjectId;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getAlgorithmCode() {
        return algorithmCode;
    }

    public int getAlgorithmVersion() {
        return algorithmVersion;
    }

    public String getMaskingKeyName() {
        return maskingKeyName;
    }

    public UUID getMaskingKeyId() {
        return maskingKeyId;
    }

    public String getProtectionClass() {
        return protectionClass;
    }

    public long getValuesWritten() {
        return valuesWritten;
    }

    public long getNullValues() {
        return nullValues;
    }

    public long getEmptyKept() {
        return emptyKept;
    }

    public long getChangedValues() {
        return changedValues;
    }

    public long getUnchangedValues() {
        return unchangedValues;
    }
}
