package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.ValueReadEntity;

import java.time.Clock;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/** Ledger of source value reads. */
@Service
public class ValueReadAudit {

  /** A source column whose value a read may return. */
  public record ColumnRef(UUID tableId, UUID columnId) {}

  private final Repositories.ValueReads reads;
  private final TransactionTemplate tx;
  private final Clock clock;

  public ValueReadAudit(Repositories.ValueReads reads, TransactionTemplate tx, Clock clock) {
    this.reads = reads;
    this.tx = tx;
    this.clock = clock;
  }

  /** Records the start of a read and returns its ID. */
  public UUID start(Actor actor, String kind, UUID sourceConnection, List<ColumnRef> columns) {
    UUID id = UUID.randomUUID();
    tx.executeWithoutResult(s -> reads.save(new ValueReadEntity(
        id, clock.instant(), actor, kind, sourceConnection,
        columns.stream().map(c -> new ValueReadEntity.Column(
                c.tableId(), c.columnId())).toList())));
    return id;
  }

  /** Terminal outcome, written when the read completed in full. */
  public void succeeded(UUID id, Long rowsRead, long valuesReturned) {
    finish(id, "SUCCEEDED", null, rowsRead, valuesReturned);
  }

  /** Terminal outcome, written when the read failed. */
  public void failed(UUID id, String code) {
    // A failure records its code and leaves both counts null.
    finish(id, "FAILED", code, null, null);
  }

  private void finish(UUID id, String outcome, String code, Long rows, Long values) {
    // An unknown ID throws NoSuchElementException and writes nothing.
    tx.executeWithoutResult(s -> reads.findById(id).orElseThrow()
        .finish(outcome, code, rows, values));
  }

  public List<ValueReadEntity> list(int limit, int offset) {
    // offset counts entries to pass over. Rows come newest first, with ties broken by ID
    // descending so paging order is stable.
    if (limit < 1 || limit > 500 || offset < 0) {
      throw ProvisionerException.invalid("A limit from 1 to 500 is required");
    }
    return reads.findAllByOrderByOccurredAtDescIdDesc(new PageRequest(0, limit, Sort.unsorted()) {
      @Override
      public long getOffset() {
        return offset;
      }
    });
  }
}
