/*
 * Serves the column preview endpoints. Each handler turns the request's treatment descriptions
 * into AlgorithmRef values through ref. It hands them, with the table and column ids, to
 * ColumnPreviewService or SyntheticTreatmentPreviews, then maps the returned originals and
 * treatment outcomes into view records through cells and result. Every preview response is sent
 * with Cache-Control no-store. Only preview accepts a format pattern: it is compiled and
 * speed-checked before the service is called, and afterwards each treatment's readable masked
 * values are counted against it within one time budget. valueReads pages through the audit records
 * of earlier value reads.
 */
package com.torneren.tdp.provisioner.app.api;

import com.torneren.tdp.provisioner.app.service.ColumnPreviewService;
import com.torneren.tdp.provisioner.app.service.ProvisionerException;
import com.torneren.tdp.provisioner.app.service.SyntheticTreatmentPreviews;
import com.torneren.tdp.provisioner.app.service.ValueReadAudit;
import com.torneren.tdp.provisioner.app.store.ValueReadEntity;
import com.torneren.tdp.provisioner.core.plan.AlgorithmRef;
import com.torneren.tdp.provisioner.core.run.ColumnPreview;
import com.torneren.tdp.shared.text.BoundedRegex;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.springframework.http.CacheControl;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
class ColumnPreviewsController implements ColumnPreviewsApi {
	/**
	 * Backs preview, storedPreview and samples; each of those calls is also given the current
	 * actor.
	 */
	private final ColumnPreviewService previews;
	/**
	 * Backs syntheticPreview only, and unlike the other service it is not given the actor.
	 */
	private final SyntheticTreatmentPreviews syntheticPreviews;
	/**
	 * Source of the value-read records that valueReads pages through.
	 */
	private final ValueReadAudit audit;

	ColumnPreviewsController(ColumnPreviewService previews, SyntheticTreatmentPreviews syntheticPreviews,
			ValueReadAudit audit) {
		this.previews = previews;
		this.syntheticPreviews = syntheticPreviews;
		this.audit = audit;
	}

	/** Time allowed for the speed check of a requested pattern. */
	private static final Duration PATTERN_CHECK = Duration.ofMillis(100);
	/** Time allowed for matching the example values against the pattern. */
	private static final Duration PATTERN_BUDGET = Duration.ofMillis(50);

	/**
	 * Generation and semanticType come straight from the request. No format is applied here, so
	 * result gets null and no FormatKept is built. A problem reported for the preview as a whole
	 * is mapped next to the per-treatment results.
	 */
	@Override
	public ResponseEntity<Views.SyntheticTreatmentPreview> syntheticPreview(
			Views.SyntheticTreatmentPreviewRequest request) {
		// A null treatment list becomes an empty list instead of failing, but a null entry inside
		// the list fails in ref with an invalid-request error.
		List<AlgorithmRef> treatments = request.treatments() == null ? List.of()
				: request.treatments().stream().map(ColumnPreviewsController::ref).toList();
		ColumnPreview.SyntheticResult preview = syntheticPreviews.preview(request.sourceId(), request.tableId(),
				request.columnId(), treatments, request.generation(), request.semanticType());
		return ResponseEntity.ok().cacheControl(CacheControl.noStore())
				.body(new Views.SyntheticTreatmentPreview(request.sourceId(), request.tableId(), request.columnId(),
						preview.revision(), cells(preview.originals()),
						preview.treatments().stream().map(t -> result(t, null)).toList(), problem(preview.problem())));
	}

	/**
	 * Defaults are a limit of 5 and a skip of 0, so a request without them asks for the first five
	 * examples. The response is stamped with the current instant.
	 */
	@Override
	public ResponseEntity<Views.TreatmentPreview> preview(Views.TreatmentPreviewRequest request) {
		// A pattern that cannot compile fails before the source is read.
		Pattern format = format(request.formatPattern());
		List<AlgorithmRef> treatments = request.treatments() == null ? List.of()
				: request.treatments().stream().map(ColumnPreviewsController::ref).toList();
		// Limit and skip are passed on without any range check in this class.
		ColumnPreview.Result result = previews.treatments(request.sourceConnectionId(), request.tableId(),
				request.columnId(), treatments, request.limit() == null ? 5 : request.limit(),
				request.skip() == null ? 0 : request.skip(), Actors.current());
		// Only this endpoint hands a compiled format to result, so only its treatment results can
		// carry a FormatKept count.
		return ResponseEntity.ok().cacheControl(CacheControl.noStore())
				.body(new Views.TreatmentPreview(request.sourceConnectionId(), request.tableId(), request.columnId(),
						result.column().name(), result.revision(), Instant.now(), result.rowsRead(),
						result.moreExamples(), cells(result.originals()),
						result.treatments().stream().map(t -> result(t, format)).toList()));
	}

	/**
	 * Default limit is 3. The response reports the run id returned with the stored result, where
	 * preview reports a timestamp.
	 */
	@Override
	public ResponseEntity<Views.StoredTreatmentPreview> storedPreview(Views.StoredTreatmentPreviewRequest request) {
		List<AlgorithmRef> treatments = request.treatments() == null ? List.of()
				: request.treatments().stream().map(ColumnPreviewsController::ref).toList();
		ColumnPreviewService.Stored stored = previews.storedTreatments(request.sourceId(), request.tableId(),
				request.columnId(), treatments, request.limit() == null ? 3 : request.limit(), Actors.current());
		ColumnPreview.Result result = stored.result();
		return ResponseEntity.ok().cacheControl(CacheControl.noStore())
				.body(new Views.StoredTreatmentPreview(request.sourceId(), request.tableId(), request.columnId(),
						result.column().name(), result.revision(), stored.runId(), result.rowsRead(),
						result.moreExamples(), cells(result.originals()),
						result.treatments().stream().map(t -> result(t, null)).toList()));
	}

	/**
	 * Each wanted column may name its own single treatment. A column without one gets a null
	 * AlgorithmRef, and a sample whose result is null keeps a null result in the view.
	 */
	@Override
	public ResponseEntity<Views.ColumnSamples> samples(Views.ColumnSamplesRequest request) {
		List<ColumnPreview.Wanted> wanted = request.columns() == null ? List.of()
				: request.columns().stream()
						.map(c -> new ColumnPreview.Wanted(c.tableId(), c.columnId(),
								c.treatment() == null ? null : ref(c.treatment())))
						.toList();
		ColumnPreview.Samples result = previews.samples(request.sourceConnectionId(), wanted,
				request.limit() == null ? 3 : request.limit(), Actors.current());
		return ResponseEntity.ok().cacheControl(CacheControl.noStore())
				.body(new Views.ColumnSamples(request.sourceConnectionId(), result.revision(), Instant.now(),
						result.rowsRead(), result.columns().stream()
								.map(s -> new Views.ColumnSample(s.tableId(), s.columnId(), problem(s.problem()),
										cells(s.originals()),
										s.result() == null ? null : result(s.result(), null)))
								.toList()));
	}

	/**
	 * Limit and offset go to the audit without a range check here, and each returned entity is
	 * mapped with read.
	 */
	@Override
	public List<Views.ValueRead> valueReads(int limit, int offset) {
		return audit.list(limit, offset).stream().map(ColumnPreviewsController::read).toList();
	}

	/**
	 * Version, parameters and consistencyKey are copied as given. Only a missing reference or a
	 * missing code is refused.
	 */
	private static AlgorithmRef ref(Views.AlgorithmRef algorithm) {
		if (algorithm == null || algorithm.code() == null) {
			throw ProvisionerException.invalid("Each treatment needs an algorithm code");
		}
		return new AlgorithmRef(algorithm.code(), algorithm.version(), algorithm.parameters(),
				algorithm.consistencyKey());
	}

	/**
	 * Uses the same cell conversion as MaskedPreviewsController, so both endpoints render raw
	 * values alike.
	 */
	private static List<Views.PreviewCell> cells(List<Object> values) {
		return values.stream().map(MaskedPreviewsController::cell).toList();
	}

	/** The compiled pattern, or null when none is given; fails on a long, invalid or slow pattern. */
	private static Pattern format(String pattern) {
		// An absent or blank pattern means no format check, so the FormatKept field of every
		// result stays null.
		if (pattern == null || pattern.isBlank()) {
			return null;
		}
		// Length is checked before compiling, so a 501-character pattern is refused without being
		// compiled.
		if (pattern.length() > 500) {
			throw ProvisionerException.invalid("The format pattern has more than 500 characters");
		}
		try {
			Pattern compiled = Pattern.compile(pattern);
			// Compiling does not bound matching time, so the pattern is also timed by
			// BoundedRegex.checkSpeed against PATTERN_CHECK. A Timeout becomes the invalid-request
			// error below.
			BoundedRegex.checkSpeed(compiled, PATTERN_CHECK);
			return compiled;
		} catch (PatternSyntaxException e) {
			throw ProvisionerException.invalid("The format pattern is not a valid regular expression");
		} catch (BoundedRegex.Timeout e) {
			throw ProvisionerException.invalid("The format pattern takes too long on long text");
		}
	}

	/**
	 * Counts the readable example values the pattern matches. When matching runs out of
	 * time, nothing is counted and the result is marked as timed out.
	 */
	private static Views.FormatKept kept(ColumnPreview.TreatmentResult outcome, Pattern format) {
		int matched = 0;
		int tested = 0;
		// One deadline covers every value of this treatment: 50 ms in total, not per value, so
		// many moderately slow matches can also run out of time.
		long deadline = BoundedRegex.deadline(PATTERN_BUDGET);
		try {
			for (ColumnPreview.Value v : outcome.values()) {
				// Values whose masking failed have no masked value to test and are left out of
				// both counts.
				if (v.failure() != null) {
					continue;
				}
				Views.PreviewCell cell = MaskedPreviewsController.cell(v.masked());
				// Only full text values count; a truncated value cannot be matched reliably.
				if (cell.text() == null || cell.truncated()) {
					continue;
				}
				tested++;
				// Trailing whitespace is stripped before matching, so a padded value such as "AB12
				// " is tested as "AB12".
				if (BoundedRegex.matches(format, cell.text().stripTrailing(), deadline)) {
					matched++;
				}
			}
		} catch (BoundedRegex.Timeout e) {
			// Partial counts are thrown away. Even if 3 of 4 values had matched before time ran
			// out, the answer is 0 of 0, so no partial ratio is reported.
			return new Views.FormatKept(0, 0, true);
		}
		return new Views.FormatKept(matched, tested, false);
	}

	/**
	 * A failed value gets a null cell plus its problem. The format count is skipped when no format
	 * was given or the whole treatment reported a problem. A swap population, when present, is
	 * reported as WHOLE_TABLE or PART_OF_TABLE with its row count.
	 */
	private static Views.TreatmentResult result(ColumnPreview.TreatmentResult outcome, Pattern format) {
		return new Views.TreatmentResult(outcome.treatment().code(), outcome.treatment().version(),
				problem(outcome.problem()),
				outcome.population() == null ? null
						: new Views.SwapPopulation(outcome.population().wholeTable() ? "WHOLE_TABLE" : "PART_OF_TABLE",
								outcome.population().rows()),
				outcome.values().stream()
						.map(v -> new Views.TreatmentValue(
								v.failure() == null ? MaskedPreviewsController.cell(v.masked()) : null, v.unchanged(),
								problem(v.failure())))
						.toList(),
				format == null || outcome.problem() != null ? null : kept(outcome, format));
	}

	/**
	 * Accepts null, so callers can map optional problems without guarding them.
	 */
	private static Views.ValueProblem problem(ColumnPreview.Problem p) {
		return p == null ? null : new Views.ValueProblem(p.code(), p.message());
	}

	/**
	 * Each audited column becomes a pair of table id and column id.
	 */
	private static Views.ValueRead read(ValueReadEntity e) {
		return new Views.ValueRead(e.getId(), e.getOccurredAt(), e.getActor(), e.getKind(), e.getSourceConnectionId(),
				e.getOutcome(), e.getErrorCode(), e.getRowsRead(), e.getValuesReturned(),
				e.getColumns().stream().map(c -> new Views.ValueReadColumn(c.tableId(), c.columnId())).toList());
	}
}
