/*
 * Serves the masked preview of one table and records every read of source values in an audit
 * trail. A request is validated and given an audit entry, then the run service produces the
 * sample, and success or failure is written to that entry before any response is built. The plan's
 * written columns become headers, and each original and masked value becomes a cell. The response
 * is marked no-store and also lists the names of the table's computed columns.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.dbmodel.types.BitString;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.IpAddress;
import com.torneren.tdp.dbmodel.types.TimeWithOffset;
import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.RunService;
import com.torneren.tdp.provisioner.app.service.ValueReadAudit;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.run.RunEngine;

import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
class MaskedPreviewsController implements MaskedPreviewsApi {

    /**
     * A limit on code points, not on Java chars, so a character made of a surrogate pair counts
     * once.
     */
    private static final int MAX_CELL_CHARACTERS = 500;

    private final RunService runs;
    private final ValueReadAudit audit;

    MaskedPreviewsController(RunService runs, ValueReadAudit audit) {
        this.runs = runs;
        this.audit = audit;
    }

    @Override
    public ResponseEntity<Views.MaskedSample> preview(Views.PreviewRequest request) {
        // Runs before any mapping, so the audit entry is already closed when the response is
        // assembled.
        RunEngine.PreviewOutcome result = audited(request);
        TablePlan table = result.outcome().plan().table(request.tableId());
        List<Views.PreviewColumn> columns = table.written().stream()
                .map(column -> new Views.PreviewColumn(
                        column.id(), column.name(), column.algorithm().code()))
                .toList();
        // Each row keeps its original and masked values as two lists, and every value passes
        // through cell on its own.
        List<Views.PreviewRow> rows = result.rows().stream()
                .map(row -> new Views.PreviewRow(
                        row.original().stream().map(MaskedPreviewsController::cell).toList(),
                        row.masked().stream().map(MaskedPreviewsController::cell).toList()))
                .toList();
        // no-store tells browsers and proxies not to keep this response, since it carries sampled
        // source values.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(new Views.MaskedSample(
                        request.planVersionId(), request.tableId(),
                        result.outcome().plan().version().contentSha256(),
                        result.outcome().snapshot(), Instant.now(), columns, rows,
                        table.columns().stream()
                                .filter(column -> column.generation() == Generation.COMPUTED)
                                .map(ColumnPlan::name).toList()));
    }

    private RunEngine.PreviewOutcome audited(Views.PreviewRequest request) {
        // Checked before the audit entry is started, so a request missing either ID is rejected
        // without leaving an entry.
        if (request.sourceConnectionId() == null || request.tableId() == null) {
            throw ProvisionerException.invalid("A source connection and a table are required");
        }
        // The column reference names the table with a null column, and the same actor is passed to
        // the preview below.
        UUID entry = audit.start(Actors.current(), "MASKED_PREVIEW",
                request.sourceConnectionId(),
                List.of(new ValueReadAudit.ColumnRef(request.tableId(), null)));
        try {
            RunEngine.PreviewOutcome result = runs.preview(request.planVersionId(),
                    request.sourceConnectionId(), request.tableId(),
                    request.limit() == null ? 5 : request.limit(), Actors.current());
            // The value count is the sum, over all rows, of the original and masked list sizes.
            // For example, 5 rows with 3 values on each side record 5 rows and 30 values.
            audit.succeeded(entry, (long) result.rows().size(),
                    result.rows().stream().mapToLong(
                            row -> row.original().size() + row.masked().size()).sum());
            return result;
        } catch (ProvisionerException e) {
            audit.failed(entry, e.code());
            throw e;
        } catch (RuntimeException e) {
            audit.failed(entry, "INTERNAL_ERROR");
            throw e;
        }
    }

    /**
     * A null value gives a cell with no text and both flags false. A value of an unsupported type
     * gives no text with the third flag set. Text longer than the cap is cut, with the second flag
     * set.
     */
    static Views.PreviewCell cell(Object value) {
        if (value == null) return new Views.PreviewCell(null, false, false);
        // Database-specific types are first turned into their string forms, so the type check
        // below accepts them as String.
        value = switch (value) {
            case BitString bits -> bits.digits();
            case IpAddress ip -> ip.literal();
            case TimeWithOffset time -> time.toString();
            default -> value;
        };
        // Any value outside these plain scalar and time types is withheld rather than shown
        // through its toString.
        if (!(value instanceof String) && !(value instanceof Number)
                && !(value instanceof Boolean) && !(value instanceof Character)
                && !(value instanceof TemporalAccessor) && !(value instanceof Date)
                && !(value instanceof UUID)) {
            return new Views.PreviewCell(null, false, true);
        }
        String text = value.toString();
        // For example, a 600-code-point string gives an end index just past the 500th code point.
        // The cut therefore never splits a surrogate pair, even when that index is larger than
        // 500.
        int length = text.codePointCount(0, text.length());
        if (length <= MAX_CELL_CHARACTERS) return new Views.PreviewCell(text, false, false);
        int end = text.offsetByCodePoints(0, MAX_CELL_CHARACTERS);
        return new Views.PreviewCell(text.substring(0, end), true, false);
    }
}
