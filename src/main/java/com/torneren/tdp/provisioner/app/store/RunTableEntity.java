/*
 * Keeps one row per table object taking part in a run: which object it is, how its rows are
 * identified, the value encoding settings and the row counts. The constructor fixes the run, the
 * table object, its name and the creation time. The row identity, encoding and count columns stay
 * empty until identity(...) and rows(...) are called later. Identity column ids are held as
 * strings in a separately persisted one-to-one aggregate and are turned back into UUIDs on read.
 */
package com.torneren.tdp.provisioner.app.store;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@Entity
@Table(name = "prv_run_table")
public class RunTableEntity {

    /**
     * Ids come from the sequence in blocks of 50, so Hibernate reaches the database sequence about
     * once per 50 inserts; the sequence's increment is expected to match this allocation size.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "prv_run_table_seq")
    @SequenceGenerator(name = "prv_run_table_seq", sequenceName = "prv_run_table_seq", allocationSize = 50)
    private Long id;

    @Column(name = "run_id", nullable = false)
    private UUID runId;

    @Column(name = "table_object_id", nullable = false)
    private UUID tableObjectId;

    @Column(name = "object_name", length = 1000, nullable = false)
    private String objectName;

    @Column(name = "row_identity", length = 30)
    private String rowIdentity;

    /**
     * PERSIST and MERGE cascade, so the aggregate is saved together with this row; orphanRemoval
     * deletes the previous aggregate row when identity() replaces it or sets it to null.
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true)
    @JoinColumn(name = "identity_column_ids_value_id")
    private StoredValues.IdentityColumns identityColumnIds;

    @Column(length = 30)
    private String encoding;

    @Column(name = "hash_algorithm", length = 50)
    private String hashAlgorithm;

    @Column(name = "value_encoding_version")
    private Integer valueEncodingVersion;

    /**
     * Defaults to "MEMORY" and no method here changes it, so every row built through this class
     * stores that value.
     */
    @Column(length = 30, nullable = false)
    private String storage = "MEMORY";

    @Column(name = "selected_rows", nullable = false)
    private long selectedRows;

    /**
     * Nullable, unlike selectedRows, so "not yet known" stays distinguishable from zero written
     * rows.
     */
    @Column(name = "written_rows")
    private Long writtenRows;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    protected RunTableEntity() {
    }

    public RunTableEntity(UUID runId, UUID tableObjectId, String objectName, Instant now) {
        this.runId = runId;
        this.tableObjectId = tableObjectId;
        this.objectName = objectName;
        this.createdAt = now;
    }

    /** Records the row identity, its identity columns and the value encoding settings.*/
    public void identity(String identity, UUID[] selectedIdentityColumnIds,
                         String valueEncoding, String algorithm, Integer version) {
        this.rowIdentity = identity;
        // A null array stores no aggregate, and getIdentityColumnIds then returns null. Otherwise
        // each UUID is stored as its string form in array order, so {a, b} becomes ["a-string",
        // "b-string"]. An empty array stores an empty list, not null.
        this.identityColumnIds = selectedIdentityColumnIds == null ? null :
                StoredValues.IdentityColumns.of(Arrays.stream(selectedIdentityColumnIds).map(UUID::toString).toList());
        this.encoding = valueEncoding;
        this.hashAlgorithm = algorithm;
        this.valueEncodingVersion = version;
    }

    public void rows(long selected, Long written) {
        this.selectedRows = selected;
        // selectedRows is always overwritten, but a null written count keeps whatever count was
        // recorded before, so a later call that only knows the selected rows cannot erase it.
        if (written != null) {
            this.writtenRows = written;
        }
    }

    public Long getId() {
        return id;
    }

    public UUID getRunId() {
        return runId;
    }

    public UUID getTableObjectId() {
        return tableObjectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getRowIdentity() {
        return rowIdentity;
    }

    public UUID[] getIdentityColumnIds() {
        if (identityColumnIds == null) {
            return null;
        }
        // Each stored element is parsed back through UUID.fromString in list order and a new array
        // is built on every call; an element that is not a UUID string makes this throw
        // IllegalArgumentException.
        return ((List<?>) identityColumnIds.value()).stream().map(value -> UUID.fromString(value.toString()))
                .toArray(UUID[]::new);
    }

    public String getEncoding() {
        return encoding;
    }

    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    public Integer getValueEncodingVersion() {
        return valueEncodingVersion;
    }

    public String getStorage() {
        return storage;
    }

    public long getSelectedRows() {
        return selectedRows;
    }

    public Long getWrittenRows() {
        return writtenRows;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
