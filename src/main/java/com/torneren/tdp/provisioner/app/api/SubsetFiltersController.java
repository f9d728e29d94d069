/*
 * Runs subset filter checks for the API and records each one in the value-read audit. An entry is
 * opened once both IDs are present, then closed as succeeded or failed from the result or the
 * exception. Reads of earlier measurements skip the audit. Both responses carry Cache-Control
 * no-store.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.SubsetFilters;
import com.torneren.tdp.provisioner.app.service.ValueReadAudit;

import java.util.List;
import java.util.UUID;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
class SubsetFiltersController implements SubsetFiltersApi {

    private final SubsetFilters filters;
    private final ValueReadAudit audit;

    SubsetFiltersController(SubsetFilters filters, ValueReadAudit audit) {
        this.filters = filters;
        this.audit = audit;
    }

    @Override
    public ResponseEntity<SubsetFilters.Result> check(
            SubsetFiltersApi.SubsetFilterRequest request) {
        // The access is recorded before the condition runs on the source.
        if (request.sourceConnectionId() == null || request.tableId() == null) {
            throw ProvisionerException.invalid(
                    "A source connection and a table are required");
        }
        // The audit reference names the table with a null column, since the condition applies to
        // the table as a whole. Requests missing either ID were rejected above, so they leave no
        // entry.
        UUID entry = audit.start(Actors.current(), "SUBSET_FILTER_CHECK",
                request.sourceConnectionId(), List.of(new ValueReadAudit.ColumnRef(
                        request.tableId(), null)));
        try {
            SubsetFilters.Result result = filters.check(request.sourceConnectionId(),
                    request.tableId(), request.condition(), Actors.current());
            // Only VALID counts as success. Any other status is recorded as FILTER_ followed by
            // that status, and the result is still returned with 200.
            if ("VALID".equals(result.status())) {
                audit.succeeded(entry, null, 0L);
            } else {
                audit.failed(entry, "FILTER_" + result.status());
            }
            return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(result);
        } catch (ProvisionerException failure) {
            audit.failed(entry, failure.code());
            throw failure;
        } catch (RuntimeException failure) {
            audit.failed(entry, "INTERNAL_ERROR");
            throw failure;
        }
    }

    @Override
    public ResponseEntity<SubsetFilters.Result> get(UUID id) {
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(filters.get(id));
    }
}
