/*
 * Records one change to a target database made or proposed during a run: its kind, state, whether
 * it was automatic, the table, column or object it touches, the reason and the SQL statement. Rows
 * are keyed by run id plus ordinal through the nested Key id class. All values are set in the
 * constructor and there are no setters, so a stored change is only read back through the getters.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.UUID;

/** A target change recorded for a run.*/
@Entity
@Table(name = "prv_run_target_change")
@IdClass(RunTargetChangeEntity.Key.class)
public class RunTargetChangeEntity {

    /**
     * The names and types of runId and ordinal must match the components of Key, because JPA pairs
     * id fields with the id class by name.
     */
    @Id
    @Column(name = "run_id")
    private UUID runId;

    /**
     * Together with runId this forms the primary key, so two changes in one run with the same
     * ordinal collide on insert.
     */
    @Id
    private int ordinal;

    @Column(length = 30, nullable = false)
    private String kind;

    @Column(length = 30, nullable = false)
    private String state;

    @Column(nullable = false)
    private boolean automatic;

    @Column(name = "table_name", length = 1000, nullable = false)
    private String tableName;

    /**
     * columnName and objectName are the only text columns here that may be null.
     */
    @Column(name = "column_name", length = 1000)
    private String columnName;

    @Column(name = "object_name", length = 1000)
    private String objectName;

    @Column(length = 2000, nullable = false)
    private String reason;

    /**
     * A length of Integer.MAX_VALUE leaves the statement text without a practical size cap in the
     * mapping.
     */
    @Column(length = Integer.MAX_VALUE, nullable = false)
    private String statement;

    protected RunTargetChangeEntity() {
    }

    public RunTargetChangeEntity(UUID runId, int ordinal, String kind, String state,
                                 boolean automatic, String tableName, String columnName, String objectName,
                                 String reason, String statement) {
        this.runId = runId;
        this.ordinal = ordinal;
        this.kind = kind;
        this.state = state;
        this.automatic = automatic;
        this.tableName = tableName;
        this.columnName = columnName;
        this.objectName = objectName;
        this.reason = reason;
        this.statement = statement;
    }

    public UUID getRunId() {
        return runId;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public String getKind() {
        return kind;
    }

    public String getState() {
        return state;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getReason() {
        return reason;
    }

    public String getStatement() {
        return statement;
    }

    /** Composite primary key.*/
    public record Key(UUID runId, int ordinal) implements Serializable {

        /**
         * JPA builds id class instances through a no-argument constructor; this one gives a null
         * run id and ordinal 0. Being a record, Key compares and hashes by both components, which
         * key lookups depend on.
         */
        public Key() {
            this(null, 0);
        }
    }
}
