package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * JPA mapping of a value read header — who read which columns of which source, and how it ended.
 * The columns read are an ordered {@code (table, column)} collection in a satellite table; the
 * actor identity is stored as id and issuer. No values are persisted.
 */
@Entity
@Table(name = "prv_value_read")
public class ValueReadEntity {

    @Id
    private UUID id;

    @jakarta.persistence.Column(name = "occurred_at", nullable = false)
    private Instant occurredAt;

    @jakarta.persistence.Column(nullable = false, length = 255)
    private String actor;

    @jakarta.persistence.Column(name = "actor_issuer", length = 500)
    private String actorIssuer;

    @jakarta.persistence.Column(nullable = false, length = 30)
    private String kind;

    @jakarta.persistence.Column(name = "source_connection_id", nullable = false)
    private UUID sourceConnectionId;

    /**
     * Outcome and the three fields below stay null until finish is called, which marks a read that
     * has started but not ended.
     */
    @jakarta.persistence.Column(length = 20)
    private String outcome;

    @jakarta.persistence.Column(name = "error_code", length = 100)
    private String errorCode;

    @jakarta.persistence.Column(name = "rows_read")
    private Long rowsRead;

    @jakarta.persistence.Column(name = "values_returned")
    private Long valuesReturned;

    /** Embeddable collection element: a {@code (table, column)} pair. */
    @Embeddable
    public static class Column {
        @jakarta.persistence.Column(name = "table_id", nullable = false)
        private UUID tableId;

        /**
         * Unlike tableId this may be null, so a pair can name only its table.
         */
        @jakarta.persistence.Column(name = "column_id")
        private UUID columnId;

        /** JPA / framework entry point. */
        protected Column() {}

        public Column(UUID tableId, UUID columnId) {
            this.tableId = tableId;
            this.columnId = columnId;
        }

        /** The source table read. */
        public UUID tableId() {
            return tableId;
        }

        /** The column read; may be {@code null}. */
        public UUID columnId() {
            return columnId;
        }
    }

    /** The columns read, in order. */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "prv_value_read_column", joinColumns = @JoinColumn(name = "value_read_id"))
    @OrderColumn(name = "column_order")
    private List<Column> columns = new ArrayList<>();

    /** JPA entry point. */
    protected ValueReadEntity() {}

    public ValueReadEntity(
            UUID id,
            Instant occurredAt,
            Actor actor,
            String kind,
            UUID sourceConnectionId,
            List<Column> columns) {
        this.id = id;
        this.occurredAt = occurredAt;
        // Only the actor's id and issuer are kept, flattened into two columns; a null actor throws
        // here.
        this.actor = actor.id();
        this.actorIssuer = actor.issuer();
        this.kind = kind;
        this.sourceConnectionId = sourceConnectionId;
        // Copies the caller's list, so later changes to it do not reach the persisted collection;
        // list order becomes column_order. A null list throws here.
        this.columns = new ArrayList<>(columns);
    }

    /** Mark the read finished (success or failure). */
    public void finish(String outcome, String errorCode, Long rowsRead, Long valuesReturned) {
        // Overwrites all four result fields, nulls included, so a second call replaces the first
        // result rather than merging with it.
        this.outcome = outcome;
        this.errorCode = errorCode;
        this.rowsRead = rowsRead;
        this.valuesReturned = valuesReturned;
    }

    public UUID getId() {
        return id;
    }

    public Instant getOccurredAt() {
        return occurredAt;
    }

    public String getActor() {
        return actor;
    }

    public String getActorIssuer() {
        return actorIssuer;
    }

    public String getKind() {
        return kind;
    }

    public UUID getSourceConnectionId() {
        return sourceConnectionId;
    }

    public String getOutcome() {
        return outcome;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Long getRowsRead() {
        return rowsRead;
    }

    public Long getValuesReturned() {
        return valuesReturned;
    }

    /**
     * Returns the mapped list itself, not a copy; while the entity is managed, changes to it are
     * written on flush.
     */
    public List<Column> getColumns() {
        return columns;
    }
}
