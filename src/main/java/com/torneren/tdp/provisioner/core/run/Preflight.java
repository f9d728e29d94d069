/*
 * Verifies, before a load, that the live source still matches the recorded structure and the plan.
 * When a target session is given, it also checks that each target table, counter, key, foreign
 * key, CHECK and write rule matches the source. run reads catalog definitions and compares each
 * planned table. Hard differences are collected as problem strings and softer ones as
 * SchemaWarnings; any problem ends the run with a RunException after up to 20 are logged. It then
 * checks masking relationships, outside references, capabilities and privileges, picks a loading
 * strategy for each planned cycle, and lets warnings pass only when the run confirms the gate's
 * fingerprint. The skippedSequences field is filled by the counter check and copied into the
 * returned Result.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.dbmodel.types.Fit;
import com.torneren.tdp.dbmodel.types.Generation;
import com.torneren.tdp.dbmodel.types.QualifiedName;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.core.compile.ColumnPlan;
import com.torneren.tdp.provisioner.core.compile.CyclePlan;
import com.torneren.tdp.provisioner.core.compile.ExecutionPlan;
import com.torneren.tdp.provisioner.core.compile.LinkPlan;
import com.torneren.tdp.provisioner.core.compile.TablePlan;
import com.torneren.tdp.provisioner.core.crossengine.CrossEnginePreflight;
import com.torneren.tdp.provisioner.core.model.Key;
import com.torneren.tdp.provisioner.core.model.LinkOrigin;
import com.torneren.tdp.provisioner.core.model.Structure;
import com.torneren.tdp.provisioner.core.plan.TableMode;
import com.torneren.tdp.provisioner.spi.Capability;
import com.torneren.tdp.provisioner.spi.Connector;
import com.torneren.tdp.provisioner.spi.ConnectorException;
import com.torneren.tdp.provisioner.spi.ErrorCode;
import com.torneren.tdp.provisioner.spi.ServerFacts;
import com.torneren.tdp.provisioner.spi.Session;
import com.torneren.tdp.provisioner.spi.model.ColumnShape;
import com.torneren.tdp.provisioner.spi.model.TableShape;
import com.torneren.tdp.provisioner.spi.query.Filter;
import com.torneren.tdp.provisioner.spi.target.CheckInfo;
import com.torneren.tdp.provisioner.spi.target.ForeignKeyInfo;
import com.torneren.tdp.provisioner.spi.target.KeyInfo;
import com.torneren.tdp.provisioner.spi.target.SequenceRef;
import com.torneren.tdp.provisioner.spi.target.TableDescription;
import com.torneren.tdp.provisioner.spi.target.TriggerInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Stream;

/** Compares the source with the plan and reads all relevant target metadata before loading. */
public final class Preflight {

	/**
	 * Outcome of a successful preflight: shapes and descriptions keyed by plan table id, one
	 * CycleChoice per planned cycle, the structure check, the schema mapping used and the ids of
	 * counters the counter check chose not to require.
	 */
	public record Result(Map<UUID, TableShape> sourceShapes, Map<UUID, TableShape> targetShapes,
			Map<UUID, TableDescription> targetDescriptions, List<CycleChoice> cycles, CheckResult structure,
			TargetSchemas targetSchemas, Set<UUID> skippedSequences) {
		/**
		 * Shorter form for callers that have no skipped counters; it passes an empty set.
		 */
		public Result(Map<UUID, TableShape> sourceShapes, Map<UUID, TableShape> targetShapes,
				Map<UUID, TableDescription> targetDescriptions, List<CycleChoice> cycles,
				CheckResult structure, TargetSchemas targetSchemas) {
			this(sourceShapes, targetShapes, targetDescriptions, cycles, structure, targetSchemas, Set.of());
		}
	}

	private final ExecutionPlan plan;
	private final Structure structure;
	/**
	 * The seven-argument constructor passes the same connector for both sides; only the full
	 * constructor can set a separate target connector.
	 */
	private final Connector connector, targetConnector;
	/**
	 * Null unless the run crosses engines. When set, it can report target objects a run creates,
	 * compare tables itself and mark the schema as portable, which replaces several same-engine
	 * checks below.
	 */
	private final CrossEnginePreflight cross;
	/**
	 * Ids of planned sequences that the counter check decided a run need not set; written only by
	 * counters and copied into each Result.
	 */
	private final Set<UUID> skippedSequences = new HashSet<>();
	private final ServerFacts sourceFacts, targetFacts;
	private final RunLog log;
	private final TargetSchemas schemas;

	/**
	 * Delegates with TargetSchemas.SAME, so target names equal source names.
	 */
	public Preflight(ExecutionPlan plan, Structure structure, Connector connector, ServerFacts sourceFacts,
			ServerFacts targetFacts, RunLog log) { this(plan, structure, connector, sourceFacts, targetFacts, log,
			TargetSchemas.SAME); }
	/**
	 * Uses one connector for source and target and no cross-engine preflight.
	 */
	public Preflight(ExecutionPlan plan, Structure structure, Connector connector, ServerFacts sourceFacts,
			ServerFacts targetFacts, RunLog log, TargetSchemas schemas) {
		this(plan, structure, connector, connector, null, sourceFacts, targetFacts, log, schemas); }
	public Preflight(ExecutionPlan plan, Structure structure, Connector connector, Connector targetConnector,
			CrossEnginePreflight cross, ServerFacts sourceFacts, ServerFacts targetFacts, RunLog log,
			TargetSchemas schemas) { this.plan = plan; this.structure = structure; this.connector = connector;
		this.targetConnector = targetConnector; this.cross = cross; this.sourceFacts = sourceFacts;
		this.targetFacts = targetFacts; this.log = log; this.schemas = schemas; }

	/** Targetless planning verifies the source only. Execution passes an open target session. */
	public Result run(Session source, Session target) { return run(source, target, List.of(), null, null); }

	/**
	 * Passes no preloaded catalogs, so both sides are read fresh from their sessions.
	 */
	public Result run(Session source, Session target, List<SchemaWarning> catalogWarnings,
			String confirmedFingerprint, RunObserver observer) { return run(source, target,
			catalogWarnings, confirmedFingerprint, observer, null, null); }

	/**
	 * Problems are accumulated instead of thrown one by one, so a single failure reports how many
	 * differences exist. Checks that cannot be expressed as a difference throw at once: temporal
	 * foreign keys, outside references, capabilities, privileges and cycles.
	 */
	Result run(Session source, Session target, List<SchemaWarning> catalogWarnings,
			String confirmedFingerprint, RunObserver observer, RunCatalog sourceCatalog,
			RunCatalog targetCatalog) {
		// Start time for the SCHEMA_SAFETY log entry, converted to milliseconds below.
		long started = System.nanoTime();
		var problems = new ArrayList<String>();
		// Copying into a new list lets warnings be added without touching the caller's list.
		var warnings = new ArrayList<>(catalogWarnings);
		var sourceShapes = new LinkedHashMap<UUID, TableShape>();
		var names = plan.tables().values().stream().map(TablePlan::name).toList();
		// A preloaded catalog is used as given; otherwise the source is read for the planned table
		// names.
		RunCatalog sourceRead = sourceCatalog == null
				? RunCatalog.read(connector, source, names, "source", log) : sourceCatalog;
		// An incomplete read is only a warning, so the run can still pass once the warning is
		// confirmed.
		if (!sourceRead.complete()) warnings.add(new SchemaWarning("SCHEMA_METADATA_UNAVAILABLE",
				"source", "Complete source definitions could not be read. Defaults and CHECK conditions may not be verified."));
		var sourceDesc = sourceRead.tables();
		for (var t : plan.tables().values()) {
			var d = sourceDesc.get(t.name());
			// The loop continues after a missing table so every difference is collected before the
			// run fails.
			if (d == null) { problems.add("source table " + t.name() + " is missing"); continue; }
			sourceShapes.put(t.id(), d.shape());
			// A foreign key with PERIOD coverage throws here instead of joining the problem list.
			rejectTemporalForeignKeys(d);
			compareWithPlan(t, d.shape(), problems, warnings);
			compareKeys(t, d, problems);
			compareChecks(t, d, warnings);
		}
		// Taken before any target problems are added. It chooses the error code later: source
		// differences give SOURCE_DIFFERS_FROM_CATALOG, target-only differences give
		// STRUCTURE_MISMATCH.
		boolean sourceChanged = !problems.isEmpty();
		// The success entry is written only when the source produced neither problems nor
		// warnings.
		if (!sourceChanged && warnings.isEmpty()) log.info("SCHEMA_SAFETY", LogEntry.Event.FINISHED,
				null, null, null, (System.nanoTime() - started) / 1_000_000,
				"Source schema verified for " + sourceDesc.size() + " tables; metadata only");

		var targetShapes = new LinkedHashMap<UUID, TableShape>();
		var targetDesc = new LinkedHashMap<UUID, TableDescription>();
		var targetByName = new LinkedHashMap<QualifiedName, TableDescription>();
		// Stays empty without a target. The gate receives it only when the schema mapping is not
		// SAME.
		var pairs = List.<TargetSchemas.Pair>of();
		if (target != null) {
			pairs = schemaPairs();
			var targetNames = targetNames();
			RunCatalog targetRead = targetCatalog == null
					? RunCatalog.read(targetConnector, target, targetNames, "target", log)
					: targetCatalog;
			if (!targetRead.complete()) warnings.add(new SchemaWarning("TARGET_DEFINITIONS_UNAVAILABLE",
					"target", "Complete target definitions could not be read. Target defaults and CHECK conditions may not be verified."));
			var found = targetRead.tables(); targetByName.putAll(found);
			// Other relation kinds are looked up only when some name is missing, so the message
			// can name a view or similar object instead of just saying missing.
			var missing = targetNames.stream().filter(n -> !targetByName.containsKey(n)).toList();
			var otherKinds = missing.isEmpty() ? Map.<QualifiedName, String>of()
					: targetConnector.nonTableKinds(target, missing);
			// Only tables in the plan's empty order are checked against the target.
			for (var id : plan.emptyOrder()) {
				var t = plan.table(id); var name = schemas.name(t.name());
				var d = found.get(name);
				// A table the cross-engine run will create is only noted. It gets no target shape
				// or description, so later target steps skip it.
				if (d == null && cross != null && cross.creates(name)) {
					log.info("STRUCTURE", LogEntry.Event.NOTE, id,
							cross.names().table(name).toString(), null, null,
							"The target table is missing; a run creates it");
					continue;
				}
				if (d == null) {
					var kind = otherKinds.get(name);
					problems.add(kind == null ? "target table " + name + " is missing"
							: "target relation " + name + " is a " + kind
							+ "; provisioning requires a supported target table");
					continue;
				}
				// Only tables found here enter targetShapes, which later limits write checks and
				// target privileges to existing tables.
				targetShapes.put(id, d.shape()); targetDesc.put(id, d);
				rejectTemporalForeignKeys(d);
				var s = sourceDesc.get(t.name());
				// A non-portable cross-engine schema runs both the cross-engine comparison and
				// compareTarget; a portable one runs only the cross-engine comparison.
				if (s != null && cross != null) cross.compare(name, t, s, d, sourceDesc, problems, log);
				if (s != null && (cross == null || !cross.portableSchema()))
					compareTarget(name, t, s, d, sourceDesc, problems);
			}
			// Name problems found by the cross-engine preflight count like any other structure
			// difference.
			if (cross != null) { problems.addAll(cross.names().problems());
				if (cross.portableSchema()) cross.note(sourceDesc, log); }
			// Counters are checked only while no problem has been found, and their duration is
			// logged.
			if (problems.isEmpty()) { long counterStarted = System.nanoTime(); counters(target, problems);
				metadataTime("COUNTER_CATALOG", "target", counterStarted,
						"Checked " + plan.sequences().size() + " planned counters"); }
			// Portable cross-engine schemas skip the sequence default comparison.
			if (cross == null || !cross.portableSchema())
				sequenceDefaults(source, target, sourceRead, targetRead, problems, warnings);
		}
		// Because any problem throws just below, a returned Result always carries a structure
		// check with zero problems.
		var structureCheck = CheckResult.of("STRUCTURE", null, "plan", 0L, problems.size());
		// Only the first 20 differences are logged; the exception message still gives the full
		// count.
		for (var p : problems.stream().limit(20).toList())
			log.warn("STRUCTURE", LogEntry.Event.FINDING, null, null, null, "Structure differs: " + p,
					"STRUCTURE");
		if (!problems.isEmpty()) throw new RunException(sourceChanged
				? "SOURCE_DIFFERS_FROM_CATALOG" : "STRUCTURE_MISMATCH", problems.size()
				+ " structure difference(s), first: "
				+ problems.getFirst() + (sourceChanged ? ". Scan the source and review the changes." : ""));

		// Runs on the source shapes first, then on the target shapes through the target connector.
		MaskingRelationships.check(plan, connector, source, sourceShapes);
		if (target != null) {
			MaskingRelationships.check(plan, targetConnector, target, targetShapes);
			outsideReferences(target, targetDesc);
			capabilities(targetDesc);
			// Table names are passed in load order and limited to tables that have a target shape,
			// so tables that a run creates are left out.
			targetConnector.checkTargetWrites(target, plan.loadOrder().stream()
					.filter(targetShapes::containsKey).map(id -> targetShapes.get(id).name()).toList());
			// Stale materialized views only produce warnings; they never stop the run.
			for (var view : targetConnector.staleMaterializedViews(target, targetNames()))
				log.warn("MATERIALIZED_VIEW", LogEntry.Event.FINDING, null, view.toString(), null,
						"Materialized view " + view + " retains its stored rows. Refresh it after loading the target.",
						"MATERIALIZED_VIEW_STALE_AFTER_LOAD");
		}
		// Runs with or without a target; without one, privileges checks only the source.
		long privilegesStarted = System.nanoTime(); privileges(source, target, targetShapes.keySet());
		metadataTime("PRIVILEGE_CATALOG", null, privilegesStarted, "Checked run privileges");

		var cycles = new ArrayList<CycleChoice>();
		// With a target, cycle foreign keys are matched in target descriptions; without one,
		// source descriptions are re-keyed by plan id.
		var forCycles = target != null ? targetDesc : byId(sourceDesc);
		for (var c : plan.cycles()) {
			// When a cycle table has no target description and the run crosses engines, the cycle
			// is resolved from source descriptions with source parent names.
			boolean missing = target != null && c.tables().stream().anyMatch(id -> !targetDesc.containsKey(id));
			cycles.add(missing && cross != null ? choose(c, byId(sourceDesc), false)
					: choose(c, forCycles, target != null));
		}
		// Warnings never fail outright. They fail only when the current gate fingerprint differs
		// from the one the caller confirmed.
		if (!warnings.isEmpty()) {
			SchemaGate gate = SchemaGate.of(plan.fingerprint(), sourceFacts, targetFacts, sourceDesc,
					targetByName, schemas.same() ? List.of() : pairs, warnings);
			if (observer != null) observer.schemaGate(gate);
			for (SchemaWarning warning : warnings) log.warn("SCHEMA_SAFETY", LogEntry.Event.FINDING,
					null, warning.object(), null, warning.message(), warning.code());
			// A missing or different confirmation stops the run, so a confirmation covers only the
			// exact metadata it was given for.
			if (!gate.fingerprint().equals(confirmedFingerprint)) {
				// With an observer the code is SCHEMA_CONFIRMATION_REQUIRED. Without one, any code
				// containing UNAVAILABLE decides it. For example, TARGET_DEFINITIONS_UNAVAILABLE
				// gives SCHEMA_CHECK_UNAVAILABLE, and only CHECK_CHANGED gives
				// SOURCE_DIFFERS_FROM_CATALOG.
				String code = observer == null
						? warnings.stream().anyMatch(w -> w.code().contains("UNAVAILABLE"))
						? "SCHEMA_CHECK_UNAVAILABLE" : "SOURCE_DIFFERS_FROM_CATALOG"
						: "SCHEMA_CONFIRMATION_REQUIRED";
				throw new RunException(code, warnings.size()
						+ " schema warning(s). Review the warning before confirming this run once.");
			}
			log.warn("SCHEMA_SAFETY", LogEntry.Event.NOTE, null, null, null,
					"Schema warnings confirmed for this run only; current metadata matches the confirmation.",
					"SCHEMA_OVERRIDE_ACCEPTED");
		}
		// The skipped counters are copied into an unmodifiable set, so later changes to the field
		// do not reach this Result.
		return new Result(sourceShapes, targetShapes, targetDesc, cycles, structureCheck, schemas,
				Set.copyOf(skippedSequences));
	}

	/**
	 * Integer division truncates to whole milliseconds; 2,500,000 ns is logged as 2.
	 */
	private void metadataTime(String step, String side, long started, String message) {
		log.info(step, LogEntry.Event.FINISHED, null, side, null,
				(System.nanoTime() - started) / 1_000_000, message);
	}

	/**
	 * Target names of the empty-order tables in that order, each mapped through the schema
	 * mapping.
	 */
	private List<QualifiedName> targetNames() {
		return plan.emptyOrder().stream().map(id -> schemas.name(plan.table(id).name())).toList();
	}

	/** Collects the schema pairs the run uses and reports the mapped ones. */
	private List<TargetSchemas.Pair> schemaPairs() {
		// A sorted set keeps each schema once and in a stable order. A counter adds its sequence's
		// schema, or its table's schema when it names no sequence.
		var used = new TreeSet<String>();
		for (var id : plan.emptyOrder()) used.add(plan.table(id).name().schema());
		for (var s : plan.sequences()) used.add((s.ref().sequence() != null
				? s.ref().sequence() : s.ref().table()).schema());
		var pairs = schemas.effective(used);
		// Only pairs whose schemas differ are logged; identity pairs are still returned.
		var mapped = pairs.stream().filter(p -> !p.source().equals(p.target())).toList();
		if (!mapped.isEmpty()) log.info("TARGET_SCHEMAS", LogEntry.Event.NOTE, null, null,
				(long) mapped.size(), null, "Target schemas: " + String.join(", ", mapped.stream()
						.map(TargetSchemas.Pair::toString).toList()));
		return pairs;
	}

	/** Checks that each planned counter exists on the target, can be reset and supplies no columns
	 * outside the replaced tables. */
	private void counters(Session target, List<String> problems) {
		// Each ref is mapped to the target schema before lookup. Any ConnectorException from the
		// three calls is handled in the catch below.
		for (var s : plan.sequences()) {
			SequenceRef ref = schemas.counter(s.ref());
			try {
				targetConnector.sequence(target, ref);
				targetConnector.checkSequenceReset(target, ref);
				List<String> outside = targetConnector.outsideSequenceConsumers(target, ref, targetNames());
				// This adds a problem but does not stop the loop, so every counter is checked.
				if (!outside.isEmpty()) problems.add("target counter " + ref + " also supplies columns outside the replacement: "
						+ String.join(", ", outside));
			} catch (ConnectorException e) {
				// A counter that the cross-engine run will create is skipped with a note instead
				// of failing.
				if (cross != null && cross.creates(ref) && e.code() == ErrorCode.OBJECT_NOT_FOUND) {
					skippedSequences.add(s.id());
					var shown = cross.targetName(ref).toString();
					log.info("COUNTERS", LogEntry.Event.NOTE, s.id(), shown, null, null,
							"The target counter " + shown + " is missing; a run creates it");
					continue;
				}
				// Covers portable cross-engine runs whose target engine has no sequences and
				// rejects a sequence ref as UNSUPPORTED.
				boolean noSequences = cross != null && cross.portableSchema()
						&& ref.sequence() != null && !cross.target().sequences()
						&& e.code() == ErrorCode.UNSUPPORTED;
				// Any other error code, or UNSUPPORTED outside the case above, is rethrown
				// unchanged.
				if (e.code() != ErrorCode.OBJECT_NOT_FOUND && !noSequences) throw e;
				// In a portable cross-engine run, a missing counter is skipped with a warning and
				// is not set after the load.
				if (cross != null && cross.portableSchema()) {
					skippedSequences.add(s.id());
					log.warn("COUNTERS", LogEntry.Event.FINDING, s.id(), ref.toString(), null,
							"The target has no counter " + ref + "; it is not set after the load",
							"TARGET_COUNTER_MISSING");
					continue;
				}
				// In a same-engine run, a counter that is not found becomes a structure problem,
				// for example "target counter X is missing".
				problems.add("target counter " + ref + " is missing");
			}
		}
	}

	/** Compares the sequences that source and target column defaults draw from. */
	private void sequenceDefaults(Session source, Session target, RunCatalog sourceRead,
			RunCatalog targetRead, List<String> problems, List<SchemaWarning> warnings) {
		var sourceNames = plan.emptyOrder().stream().map(id -> plan.table(id).name()).toList();
		var targetNames = targetNames();
		long started = System.nanoTime();
		// A complete catalog is handed to the connector together with the names; otherwise the
		// connector reads by name alone.
		var fromSource = sourceRead.complete()
				? connector.defaultSequences(source, sourceNames, sourceRead.tables())
				: connector.defaultSequences(source, sourceNames);
		metadataTime("SEQUENCE_DEFAULT_CATALOG", "source", started,
				"Checked sequence defaults for " + sourceNames.size() + " tables");
		started = System.nanoTime();
		var fromTarget = targetRead.complete()
				? targetConnector.defaultSequences(target, targetNames, targetRead.tables())
				: targetConnector.defaultSequences(target, targetNames);
		metadataTime("SEQUENCE_DEFAULT_CATALOG", "target", started,
				"Checked sequence defaults for " + targetNames.size() + " tables");
		// Either side may report nothing. With unmapped schemas this is silently accepted; with
		// mapped schemas it becomes a warning, because the mapping cannot be verified.
		if (fromSource.isEmpty() || fromTarget.isEmpty()) {
			if (schemas.same()) return;
			warnings.add(new SchemaWarning("SEQUENCE_DEFAULTS_UNAVAILABLE", "target",
					"Whether target column defaults draw from the mapped sequences cannot be verified."));
			return;
		}
		// Columns from both sides are merged and sorted, so a default present on only one side is
		// also reported.
		for (var t : sourceNames) {
			var mapped = schemas.name(t);
			var expected = fromSource.get().getOrDefault(t, Map.of());
			var actual = fromTarget.get().getOrDefault(mapped, Map.of());
			var columns = new TreeSet<>(expected.keySet());
			columns.addAll(actual.keySet());
			for (var column : columns) {
				// The source sequence is mapped to the target schema. For example, if schema s
				// maps to t and the source column draws from s.seq, the target must draw from
				// t.seq; a target column with no default is reported as "draws from no sequence
				// instead of t.seq".
				var want = expected.get(column) == null ? null
						: schemas.name(expected.get(column));
				var have = actual.get(column);
				if (!Objects.equals(want, have)) problems.add("target column " + mapped + "."
						+ column + " draws from " + (have == null ? "no sequence" : have.toString())
						+ " instead of " + (want == null ? "no sequence" : want));
			}
		}
	}

	/**
	 * Re-keys descriptions by plan table id and drops planned tables with no description.
	 */
	private Map<UUID, TableDescription> byId(Map<QualifiedName, TableDescription> byName) {
		var out = new HashMap<UUID, TableDescription>();
		for (var t : plan.tables().values()) if (byName.containsKey(t.name())) out.put(t.id(), byName.get(t.name()));
		return out;
	}

	/** A removed column or an incompatible type or generation mode fails the run; changed definitions
	 * and new columns become warnings. */
	private void compareWithPlan(TablePlan t, TableShape live, List<String> problems,
			List<SchemaWarning> warnings) {
		// Every planned table is expected to exist in the recorded structure; orElseThrow fails
		// otherwise.
		var recordedTable = structure.table(t.id()).orElseThrow();
		// One warning per table when any recorded or live column lacks expression details.
		if (recordedTable.columns().stream().anyMatch(c -> c.expressions() == null)
				|| live.columns().stream().anyMatch(c -> c.expressions() == null))
			warnings.add(new SchemaWarning("COLUMN_DEFINITIONS_UNAVAILABLE", t.name().toString(),
					"Complete default and generated definitions are unavailable for " + t.name() + "."));
		var planned = new HashSet<String>();
		for (var c : t.columns()) {
			planned.add(c.name());
			// A removed planned column is a problem; the remaining checks for it are skipped.
			if (!live.has(c.name())) { problems.add("source column " + t.name() + "." + c.name() + " was removed"); continue; }
			var s = live.column(c.name());
			var recorded = structure.table(t.id()).orElseThrow().column(c.name()).orElseThrow();
			// Expressions are compared only when both sides know them, so unknown definitions fall
			// under the warning above.
			if (recorded.expressions() != null && s.expressions() != null
					&& !recorded.expressions().equals(s.expressions()))
				warnings.add(new SchemaWarning("COLUMN_EXPRESSION_CHANGED", t.name() + "." + c.name(),
						"Default or generated expression changed for " + t.name() + "." + c.name() + "."));
			// A type or generation mismatch is a problem and skips the softer shape check.
			if (s.type() != c.type() || s.generation() != c.generation()) {
				problems.add("source column " + t.name() + "." + c.name() + " has an incompatible type or generation mode");
				continue;
			}
			// Length, precision and scale are compared only when the recorded value is present;
			// nullability and native type are always compared.
			if (!sameNativeType(recorded.nativeType(), s.nativeType()) || s.nullable() != recorded.nullable()
					|| (recorded.length() != null && !recorded.length().equals(s.length()))
					|| (recorded.precision() != null && !recorded.precision().equals(s.precision()))
					|| (recorded.scale() != null && !recorded.scale().equals(s.scale())))
				warnings.add(new SchemaWarning("COLUMN_SHAPE_CHANGED", t.name() + "." + c.name(),
						"Type definition, capacity or nullability changed for " + t.name() + "."
						+ c.name() + "."));
		}
		// Every live column that is not planned is reported as a warning, never as a problem.
		for (var s : live.columns()) if (!planned.contains(s.name()))
			warnings.add(new SchemaWarning("NEW_COLUMN_OMITTED", t.name() + "." + s.name(),
					"New source column " + t.name() + "." + s.name()
					+ " is omitted from this run. Its target column uses its own default or NULL; source values are not copied."));
	}

	/**
	 * Recorded CHECKs are compared with the live source; every difference here is only a warning.
	 */
	private void compareChecks(TablePlan table, TableDescription live, List<SchemaWarning> warnings) {
		var recorded = structure.table(table.id()).orElseThrow().checks();
		// A missing list or any incomplete CHECK on either side gives one warning, and no
		// comparison is made.
		if (recorded == null || live.checks() == null
				|| recorded.stream().anyMatch(c -> !c.complete())
				|| live.checks().stream().anyMatch(c -> !c.complete())) {
			warnings.add(new SchemaWarning("CHECK_DEFINITIONS_UNAVAILABLE", table.name().toString(),
					"Complete CHECK definitions are unavailable for " + table.name() + "."));
			return;
		}
		// Checks are keyed by name; when names repeat, the later one replaces the earlier.
		var expected = new HashMap<String, CheckInfo>();
		var actual = new HashMap<String, CheckInfo>();
		recorded.forEach(c -> expected.put(c.name(), c));
		live.checks().forEach(c -> actual.put(c.name(), c));
		// Map equality compares whole CheckInfo values, so a changed expression or enforcement
		// under the same name counts as a change.
		if (!expected.equals(actual)) warnings.add(new SchemaWarning("CHECK_CHANGED", table.name().toString(),
				"CHECK definitions or enforcement changed for " + table.name() + "."));
	}

	/** Compares the declared keys and enforced foreign keys recorded in the structure with the live source. */
	private void compareKeys(TablePlan table, TableDescription live, List<String> problems) {
		var recorded = structure.table(table.id()).orElseThrow();
		var expected = new HashSet<KeyColumns>();
		for (var key : recorded.keys()) {
			// Only declared keys are expected to exist in the live catalog.
			if (key.origin() != LinkOrigin.DECLARED) continue;
			var names = key.columnIds().stream()
					.map(id -> recorded.column(id).orElseThrow().name()).toList();
			boolean primary = key.kind() == Key.Kind.PRIMARY;
			expected.add(new KeyColumns(primary, names));
			// NULL handling is compared only when recorded. It is also a problem when no live key
			// has the same kind and columns at all.
			if (key.nullsNotDistinct() != null && live.keys().stream()
					.filter(found -> found.primary() == primary && found.columns().equals(names))
					.noneMatch(found -> key.nullsNotDistinct().equals(found.nullsNotDistinct())))
				problems.add("source key " + table.name() + "." + key.name()
						+ " changed its NULL handling");
		}
		var actual = new HashSet<KeyColumns>();
		for (var key : live.keys()) actual.add(new KeyColumns(key.primary(), key.columns()));
		// Key columns are lists, so a reordered key counts as changed here, unlike in
		// compareTargetKeys.
		if (!expected.equals(actual)) problems.add("source keys of " + table.name() + " changed");

		var expectedLinks = new HashSet<ForeignKeyReference>();
		var expectedIncoming = new HashSet<ForeignKeyReference>();
		// Only enforced links that touch this table are expected. A self-referencing link counts
		// as both outgoing and incoming.
		for (var link : structure.links()) {
			if (!link.enforced() || (!link.childTableId().equals(table.id())
					&& !link.parentTableId().equals(table.id()))) continue;
			var childTable = structure.table(link.childTableId()).orElseThrow();
			var child = link.childColumnIds().stream()
					.map(id -> childTable.column(id).orElseThrow().name()).toList();
			var parent = structure.table(link.parentTableId()).orElseThrow();
			var parentColumns = link.parentColumnIds().stream()
					.map(id -> parent.column(id).orElseThrow().name()).toList();
			var signature = new ForeignKeyReference(childTable.name(), child, parent.name(),
					parentColumns);
			if (link.childTableId().equals(table.id())) { expectedLinks.add(signature);
				// Rules are compared only when some live foreign key has the same signature; a key
				// missing entirely is caught by the set comparison below.
				var matches = live.outgoing().stream()
						.filter(fk -> signature(fk).equals(signature))
						.toList();
				// Rules the structure did not record are not compared.
				if (!matches.isEmpty() && matches.stream().noneMatch(fk ->
						knownMatches(link.match(), fk.match()) && knownMatches(link.onDelete(),
						fk.onDelete()) && knownMatches(link.onUpdate(), fk.onUpdate())
						&& knownMatches(link.deferrable(), fk.deferrable())))
					problems.add("source foreign key " + table.name() + "." + link.name()
							+ " changed its matching rules, actions or deferrability");
			}
			if (link.parentTableId().equals(table.id())) expectedIncoming.add(signature);
		}
		var actualLinks = new HashSet<ForeignKeyReference>();
		for (var link : live.outgoing()) {
			actualLinks.add(signature(link));
		}
		// Any outgoing foreign key that was added, removed or re-pointed makes the sets differ.
		if (!expectedLinks.equals(actualLinks)) problems.add("source foreign keys of " + table.name()
				+ " changed");
		var actualIncoming = new HashSet<ForeignKeyReference>();
		for (var link : live.incoming()) {
			actualIncoming.add(signature(link));
		}
		if (!expectedIncoming.equals(actualIncoming))
			problems.add("source incoming foreign keys of " + table.name() + " changed");
	}

	/**
	 * A null expectation matches anything: expected null and actual CASCADE gives true, expected
	 * RESTRICT and actual CASCADE gives false.
	 */
	private static boolean knownMatches(Object expected, Object actual) {
		return expected == null || expected.equals(actual);
	}

	/** Compares a target table with its source table: columns, keys, foreign keys, CHECKs and write rules. */
	private void compareTarget(QualifiedName name, TablePlan t, TableDescription source,
			TableDescription target, Map<QualifiedName, TableDescription> sourceTables,
			List<String> problems) {
		// Each source column must exist on the target; a missing one skips the detailed checks for
		// that column.
		for (ColumnShape s : source.shape().columns()) {
			if (!target.shape().has(s.name())) { problems.add("target column " + name + "." + s.name() + " is missing"); continue; }
			var c = target.shape().column(s.name());
			compareColumnSemantics(name, s, c, problems);
			// Generated expressions are compared only for computed columns whose expressions both
			// sides report.
			if (s.generation() == Generation.COMPUTED && s.expressions() != null && c.expressions() != null) {
				String expected = s.expressions().generatedExpression();
				String observed = c.expressions().generatedExpression();
				if (!Objects.equals(expected, observed))
					problems.add("target generated expression for " + name + "." + s.name()
							+ " is " + (observed == null ? "absent" : observed)
							+ "; expected " + (expected == null ? "no expression" : expected));
			}
			// When the cross-engine preflight reports an override, only generation and nullability
			// are compared; type, native type, length, precision and scale are skipped.
			boolean override = cross != null && cross.overrides(source, s, sourceTables);
			if (c.generation() != s.generation() || c.nullable() != s.nullable() || !override && (
					c.type() != s.type()
					|| !targetTypeMatches(s, c, source.shape().name().schema(), name.schema())
					|| !Objects.equals(c.length(), s.length())
					|| !Objects.equals(c.precision(), s.precision()) || !Objects.equals(c.scale(), s.scale())))
				problems.add("target column " + name + "." + s.name()
						+ " differs from the source (expected " + columnDefinition(s)
						+ ", found " + columnDefinition(c) + ")");
		}
		// A target column outside the plan blocks a load that writes rows when it is not nullable,
		// not generated and has no known default. Unknown expressions count as no default.
		for (var c : target.shape().columns()) {
			boolean planned = t.columns().stream().anyMatch(p -> p.name().equals(c.name()));
			if (t.getsRows() && !planned && !c.nullable() && c.generation() == Generation.NONE
					&& (c.expressions() == null || c.expressions().defaultExpression() == null))
				problems.add("new non-null target column " + name + "." + c.name()
						+ " needs an explicit plan rule");
		}
		// Target columns absent from the source are problems even when they are nullable.
		for (var c : target.shape().columns())
			if (!source.shape().has(c.name())) problems.add("target column " + name + "." + c.name() + " is not in the source");

		compareTargetKeys(name, source, target, problems);

		// A missing foreign key and differing rules both make the target incompatible.
		var sourceFks = rulesByReference(source.outgoing(), schemas);
		// Source signatures are mapped to target schemas and target signatures are kept as they
		// are, so both maps are keyed by target names.
		var targetFks = rulesByReference(target.outgoing(), TargetSchemas.SAME);
		// Each value is the sorted set of rule strings for one signature; several keys over the
		// same columns merge into one set.
		for (var entry : sourceFks.entrySet()) {
			var reference = entry.getKey();
			var observed = targetFks.get(reference);
			if (observed == null) problems.add("target foreign key " + reference + " is missing");
			else if (!entry.getValue().equals(observed))
				problems.add("target foreign key " + reference + " has "
						+ String.join(" | ", observed) + "; expected "
						+ String.join(" | ", entry.getValue()));
		}
		for (var reference : targetFks.keySet()) if (!sourceFks.containsKey(reference))
			problems.add("target foreign key " + reference + " is not in the source");

		// CHECKs and write rules are compared only when both CHECK lists are known; otherwise
		// neither is compared.
		if (source.checks() != null && target.checks() != null) {
			// Equivalence is exact text equality of the expression, and only complete, enforced
			// CHECKs count.
			for (var check : source.checks()) if (check.complete() && check.enforced()
					&& !hasEnforcedCheck(target, check.expression()))
				problems.add("target table " + name + " lacks an enforced CHECK equivalent to "
						+ check.name());
			for (var check : target.checks()) if (check.complete() && check.enforced()
					&& !hasEnforcedCheck(source, check.expression()))
				problems.add("target CHECK " + name + "." + check.name() + " is enforced without an equivalent enforced source CHECK");
			// Write rules must match by kind and definition in both directions; names may differ.
			for (var rule : source.writeRules())
				if (target.writeRules().stream().noneMatch(other -> rule.kind().equals(other.kind())
						&& rule.definition().equals(other.definition())))
					problems.add("target table " + name + " lacks equivalent " + rule.kind() + " rule for "
							+ rule.name() + " (" + rule.definition() + ")");
			for (var rule : target.writeRules())
				if (source.writeRules().stream().noneMatch(other -> rule.kind().equals(other.kind())
						&& rule.definition().equals(other.definition())))
					problems.add("target table " + name + " has a different " + rule.kind() + " rule "
							+ rule.name() + " (" + rule.definition() + ")");
		}
	}

	/**
	 * Each key needs a counterpart of the same kind and column set on the other side, in both
	 * directions.
	 */
	private static void compareTargetKeys(QualifiedName name, TableDescription source,
			TableDescription target, List<String> problems) {
		for (var key : source.keys()) if (target.keys().stream()
				.noneMatch(other -> sameKeyColumns(key, other)))
			problems.add("target table " + name + " lacks a " + keyKind(key) + " matching "
					+ key.name());
		for (var key : target.keys()) if (source.keys().stream()
				.noneMatch(other -> sameKeyColumns(key, other)))
			problems.add("target " + keyKind(key) + " " + name + "." + key.name()
					+ " has no equivalent in the source");
	}

	/**
	 * Columns are compared as sets, so (a, b) matches (b, a); duplicate column names collapse.
	 */
	private static boolean sameKeyColumns(KeyInfo first, KeyInfo second) {
		return first.primary() == second.primary()
				&& Set.copyOf(first.columns()).equals(Set.copyOf(second.columns()));
	}

	private static String keyKind(KeyInfo key) {
		return key.primary() ? "primary key" : "unique key";
	}

	/**
	 * Requires a complete, enforced CHECK whose expression text is identical.
	 */
	private static boolean hasEnforcedCheck(TableDescription description, String expression) {
		return description.checks().stream().anyMatch(check -> check.complete() && check.enforced()
				&& check.expression().equals(expression));
	}

	/** Compares generation mode, character set, collation and enum labels when both sides report them. */
	private static void compareColumnSemantics(QualifiedName table, ColumnShape source,
			ColumnShape target, List<String> problems) {
		var expected = source.semantics(); var actual = target.semantics();
		// Semantics are compared only when both columns report them; otherwise none of these
		// checks run.
		if (expected == null || actual == null) return;
		var column = table + "." + source.name();
		if (!Objects.equals(expected.generatedMode(), actual.generatedMode()))
			problems.add("target generation mode of " + column + " is "
					+ Objects.toString(actual.generatedMode(), "not generated") + "; expected "
					+ Objects.toString(expected.generatedMode(), "not generated"));
		if (!Objects.equals(expected.characterSet(), actual.characterSet()))
			problems.add("target character set of " + column + " is " + actual.characterSet()
					+ "; expected " + expected.characterSet());
		if (!Objects.equals(expected.collation(), actual.collation()))
			problems.add("target collation of " + column + " is " + actual.collation()
					+ "; expected " + expected.collation());
		if (!Objects.equals(expected.enumLabels(), actual.enumLabels()))
			problems.add("target enum labels of " + column + " differ from the source");
	}

	/**
	 * Decides whether the target's type holds the source type after mapping to the target schema.
	 */
	private boolean targetTypeMatches(ColumnShape source, ColumnShape target, String sourceSchema, String targetSchema) {
		// Record types whose logical sizes differ never match.
		if (source.type() == ValueType.RECORD && source.logical() != null && target.logical() != null
				&& !Objects.equals(source.logical().size(), target.logical().size())) return false;
		// Collections are decided by the logical fit alone, which must be EXACT; native names are
		// not compared.
		if (source.type() == ValueType.COLLECTION && target.logical() != null && source.logical() != null)
			return target.logical().holds(source.logical()).level() == Fit.Level.EXACT;
		// Otherwise the source connector's replacement native type for the target schema must
		// equal the target's native type.
		return sameNativeType(connector.replacementNativeType(source, sourceSchema, targetSchema),
				target.nativeType());
	}

	/**
	 * Names are equal ignoring case, but enum and set member lists are compared case-sensitively
	 * after the prefix. "ENUM('a')" matches "enum('a')", while "enum('a')" and "enum('A')" do not,
	 * because "'a')" and "'A')" differ from index 5.
	 */
	private static boolean sameNativeType(String expected, String actual) {
		if (!expected.equalsIgnoreCase(actual)) return false;
		if (expected.regionMatches(true, 0, "enum(", 0, 5))
			return expected.regionMatches(5, actual, 5, expected.length() - 5);
		if (expected.regionMatches(true, 0, "set(", 0, 4))
			return expected.regionMatches(4, actual, 4, expected.length() - 4);
		return true;
	}

	/**
	 * Builds the comparable rule text. A deferrable, initially deferred key ends with "DEFERRABLE
	 * INITIALLY DEFERRED"; a non-deferrable key ends with "NOT DEFERRABLE".
	 */
	private static String foreignKeyRules(ForeignKeyInfo fk) {
		return "MATCH " + fk.match() + ", ON DELETE " + fk.onDelete() + ", ON UPDATE "
				+ fk.onUpdate() + ", " + (fk.deferrable()
				? "DEFERRABLE INITIALLY " + (fk.initiallyDeferred() ? "DEFERRED" : "IMMEDIATE")
				: "NOT DEFERRABLE");
	}

	/**
	 * The first PERIOD foreign key found, incoming before outgoing, throws from inside ifPresent
	 * and stops the preflight.
	 */
	private static void rejectTemporalForeignKeys(TableDescription description) {
		Stream.concat(description.incoming().stream(), description.outgoing().stream())
				.filter(ForeignKeyInfo::period).findFirst().ifPresent(fk -> {
			throw new RunException("UNSUPPORTED_TEMPORAL_FOREIGN_KEY", "Foreign key " + fk.child()
					+ "." + fk.name() + " requires PERIOD coverage, which this run cannot select or verify.");
		});
	}

	/**
	 * Column order is part of equality, so keys with reordered columns differ.
	 */
	private record KeyColumns(boolean primary, List<String> columns) {}
	/**
	 * Identifies a foreign key by its tables and ordered columns, without its rules.
	 */
	public record ForeignKeyReference(QualifiedName child, List<String> childColumns,
			QualifiedName parent, List<String> parentColumns) {
		/**
		 * For example, public.orders(customer_id) referring to public.customers(id) prints as
		 * public.orders[customer_id]>public.customers[id].
		 */
		@Override public String toString() { return display(child, childColumns) + ">"
				+ display(parent, parentColumns); }
		private static String display(QualifiedName table, List<String> columns) {
			return identifier(table.schema()) + "." + identifier(table.name()) + columns.stream()
					.map(ForeignKeyReference::identifier).toList();
		}
		/**
		 * Plain identifiers stay as they are; others are quoted with embedded quotes doubled, so
		 * my table becomes "my table" and a"b becomes "a""b".
		 */
		private static String identifier(String value) {
			return value.matches("[A-Za-z_][A-Za-z0-9_$]*") ? value
					: "\"" + value.replace("\"", "\"\"") + "\"";
		}
	}

	/**
	 * The map keeps input order of first appearance, and each set holds the distinct rule strings
	 * sorted.
	 */
	private static Map<ForeignKeyReference, Set<String>> rulesByReference(
			List<ForeignKeyInfo> keys, TargetSchemas schemas) {
		var rules = new LinkedHashMap<ForeignKeyReference, Set<String>>();
		for (var key : keys) rules.computeIfAbsent(signature(key, schemas),
				ignored -> new TreeSet<>()).add(foreignKeyRules(key));
		return rules;
	}

	/** Signature of a foreign key with its schema names left as they are. */
	static ForeignKeyReference signature(ForeignKeyInfo fk) { return signature(fk, TargetSchemas.SAME); }

	/**
	 * A numeric column with precision 10, scale 2 and not nullable gives "numeric [precision 10,
	 * scale 2, not null]". An IDENTITY_ALWAYS column adds "identity always".
	 */
	private static String columnDefinition(ColumnShape column) {
		List<String> details = new ArrayList<>();
		if (column.length() != null) details.add("length " + column.length());
		if (column.precision() != null) details.add("precision " + column.precision());
		if (column.scale() != null) details.add("scale " + column.scale());
		details.add(column.nullable() ? "nullable" : "not null");
		if (column.generation() != Generation.NONE)
			details.add(column.generation().name().toLowerCase(Locale.ROOT).replace('_', ' '));
		return column.nativeType() + " [" + String.join(", ", details) + "]";
	}

	/**
	 * Maps both table names through the schema mapping; column lists are used as given.
	 */
	public static ForeignKeyReference signature(ForeignKeyInfo fk, TargetSchemas schemas) {
		return new ForeignKeyReference(schemas.name(fk.child()), fk.childColumns(),
				schemas.name(fk.parent()), fk.parentColumns());
	}

	/** Rejects the run when tables outside the subset have rows that refer to tables the run replaces. */
	private void outsideReferences(Session target, Map<UUID, TableDescription> targetDesc) {
		// Foreign keys whose child table is itself among the emptied tables are ignored; only
		// children outside the run are grouped by child.
		var emptied = new HashSet<QualifiedName>(); emptied.addAll(targetNames());
		var outside = new LinkedHashMap<QualifiedName, List<ForeignKeyInfo>>();
		for (var d : targetDesc.values()) for (var fk : d.incoming())
			if (!emptied.contains(fk.child())) outside.computeIfAbsent(fk.child(), k -> new ArrayList<>()).add(fk);
		if (outside.isEmpty()) return;
		// A referencing table with no shape returned is skipped below.
		var children = targetConnector.shapes(target, outside.keySet());
		var found = new ArrayList<String>();
		for (var e : outside.entrySet()) {
			var child = children.get(e.getKey());
			if (child == null) continue;
			for (var fk : e.getValue()) {
				// Counts rows whose referencing columns match the NotNull filter. Every key is
				// counted before failing, so the message lists each referencing table, with counts
				// such as 1234 shown as "1,234".
				long rows = targetConnector.count(target, child, new Filter.NotNull(fk.childColumns()));
				if (rows > 0) found.add(fk.child() + " (" + String.format(Locale.ROOT, "%,d", rows)
						+ " rows, " + String.join(", ", fk.childColumns()) + " → " + fk.parent() + ")");
			}
		}
		if (!found.isEmpty()) throw new RunException("TARGET_REFERENCED", "These target tables are not "
				+ "in the subset and have rows that refer to tables the run replaces: " + String.join("; ", found) + ". "
				+ "Nothing was written. Remove the referencing rows on the target, or include the corresponding source tables as Empty table where they exist.");
	}

	/**
	 * Triggers that can be switched off need SWITCH_OFF_TRIGGERS even on tables that get no rows.
	 * Identity checks apply only to tables that get rows.
	 */
	private void capabilities(Map<UUID, TableDescription> targetDesc) {
		for (var e : targetDesc.entrySet()) {
			var t = plan.table(e.getKey());
			var name = e.getValue().shape().name();
			boolean triggers = e.getValue().triggers().stream().anyMatch(TriggerInfo::canDisableForLoad);
			if (triggers && !targetFacts.has(Capability.SWITCH_OFF_TRIGGERS))
				throw new RunException("UNSUPPORTED", "Target table " + name
						+ " has triggers the connector cannot switch off");
			if (!t.getsRows()) continue;
			// Only written columns present on the target that generate ALWAYS need
			// IDENTITY_OVERRIDE.
			for (var c : t.written())
				if (e.getValue().shape().has(c.name())
						&& e.getValue().shape().column(c.name()).generation() == Generation.IDENTITY_ALWAYS
						&& !targetFacts.has(Capability.IDENTITY_OVERRIDE))
					throw new RunException("UNSUPPORTED", "Identity column " + name + "."
							+ c.name() + " generates ALWAYS and the connector cannot write it");
		}
	}

	/** Every planned counter must be readable on the source. */
	private void sourceCounters(Session source) {
		// Any connector error becomes a RunException carrying the error code's name.
		for (var p : plan.sequences())
			try { connector.sequence(source, p.ref()); }
			catch (ConnectorException e) { throw new RunException(e.code().name(), "Source connection. " + e.getMessage()); }
	}

	private void privileges(Session source, Session target, java.util.Set<UUID> present) {
		// Source privileges are checked only for tables that get rows.
		var read = plan.tables().values().stream().filter(TablePlan::getsRows).map(TablePlan::name).toList();
		var s = connector.sourcePrivileges(source, read);
		for (var w : s.warnings()) log.warn("PRIVILEGES", LogEntry.Event.NOTE, null, null, null, "Source: " + w, w);
		// Fails with the count of missing privileges and the first one; warnings are logged before
		// this check.
		if (!s.complete()) throw new RunException("PRIVILEGES_MISSING", "The source user lacks "
				+ s.missing().size() + " privilege(s), first: " + s.missing().getFirst());
		// Source counters are checked as part of privileges, so a run without a target still
		// checks them.
		sourceCounters(source);
		if (target == null) return;
		// Only empty-order tables that have a target shape are checked, so tables a run creates
		// are excluded; with none left, the target is not queried.
		var written = plan.emptyOrder().stream().filter(present::contains)
				.map(id -> schemas.name(plan.table(id).name())).toList();
		if (written.isEmpty()) return;
		var t = targetConnector.targetPrivileges(target, written);
		for (var w : t.warnings()) log.warn("PRIVILEGES", LogEntry.Event.NOTE, null, null, null, "Target: " + w, w);
		if (!t.complete()) throw new RunException("PRIVILEGES_MISSING", "The target user lacks "
				+ t.missing().size() + " privilege(s), first: " + t.missing().getFirst());
	}

	/** Lets the source check every root, keep and child-link condition of the tables that get rows. */
	void conditions(Session source, Map<UUID, TableShape> shapes) {
		var q = new Queries(plan, shapes);
		for (var t : plan.tables().values()) {
			if (!t.getsRows()) continue;
			checkCondition(source, q.shape(t.id()), t.mode() == TableMode.ROOT
					? q.root(t.id()).where() : q.keep(t.id()));
			for (var l : plan.childLinks(t.id())) if (l.childFilter() != null)
				checkCondition(source, q.shape(l.child()), q.condition(l.child(), l.childFilter()));
		}
	}
	/**
	 * Only INVALID_CONDITION is translated into a RunException; other connector errors are
	 * rethrown.
	 */
	private void checkCondition(Session source, TableShape table, Filter condition) {
		try { connector.checkFilter(source, table, condition); }
		catch (ConnectorException e) { if (e.code() == ErrorCode.INVALID_CONDITION)
			throw new RunException("INVALID_CONDITION", "The source rejects a condition of " + table.name());
			throw e; }
	}

	/**
	 * First each cycle link must match a foreign key in its child's description by child columns,
	 * parent name and parent columns; a missing match fails the run. Then links are broken one at
	 * a time until the rest can be ordered. Each pass removes a link, and with no links left order
	 * always succeeds, so the loop ends.
	 */
	private CycleChoice choose(CyclePlan cycle, Map<UUID, TableDescription> descriptions, boolean onTarget) {
		var fks = new LinkedHashMap<UUID, ForeignKeyInfo>();
		for (var linkId : cycle.links()) {
			var l = plan.link(linkId); var d = descriptions.get(l.child());
			var fk = d == null ? null : d.outgoing().stream().filter(f -> f.childColumns().equals(l.childColumns())
					&& f.parent().equals(parentName(l, onTarget)) && f.parentColumns().equals(l.parentColumns()))
					.findFirst().orElse(null);
			if (fk == null) throw new RunException("STRUCTURE_MISMATCH", "Foreign key " + l.name() + " of a cycle is missing in the target");
			fks.put(linkId, fk);
		}
		var broken = new LinkedHashMap<UUID, CycleChoice.Strategy>();
		var remaining = new ArrayList<>(cycle.links());
		while (true) {
			var order = order(cycle.tables(), remaining);
			if (order != null) {
				for (var e : broken.entrySet()) {
					var l = plan.link(e.getKey());
					// Hierarchy links get wording that says parent-first loading is tried before
					// the chosen strategy.
					boolean hierarchy = Selection.hierarchyLinks(plan, plan.table(l.child())).contains(l);
					log.info("CYCLE", LogEntry.Event.FINDING, e.getKey(), l.name(), null, null,
							"Link " + l.name() + (hierarchy
								? " can load parent rows first if the selection has no cycle. Otherwise the plan will "
								: " is planned to ") + switch (e.getValue()) {
								case SWITCH_OFF -> "disable the constraint during the load and validate it afterward.";
								case DEFERRED -> "check the constraint when the transaction commits.";
								case NULL_THEN_UPDATE -> "write NULL references and set them after the parents exist.";
								case HIERARCHY_ORDER -> "load parent rows first.";
							});
				}
				return new CycleChoice(order, broken, fks);
			}
			// Break the link with the lowest-ordinal strategy; ties go to the first link by name.
			UUID best = null; CycleChoice.Strategy bestStrategy = null;
			// A link with no usable strategy is never chosen; if none has one, the cycle cannot be
			// loaded.
			for (var linkId : remaining.stream().sorted(Comparator.comparing(id -> plan.link(id).name())).toList()) {
				var candidate = strategy(plan.link(linkId), fks.get(linkId));
				if (candidate != null && (bestStrategy == null || candidate.ordinal() < bestStrategy.ordinal())) { best = linkId; bestStrategy = candidate; }
			}
			if (best == null) throw new RunException("NO_CYCLE_STRATEGY", "No strategy can load the cycle of "
					+ cycle.tables().stream().map(id -> plan.table(id).name().toString()).toList());
			broken.put(best, bestStrategy);
			remaining.remove(best);
		}
	}

	/**
	 * On the target the parent name is mapped through the schema mapping; otherwise the source
	 * name is used.
	 */
	private QualifiedName parentName(LinkPlan l, boolean onTarget) {
		var source = plan.table(l.parent()).name();
		return onTarget ? schemas.name(source) : source;
	}

	/**
	 * NULL_THEN_UPDATE needs every link column nullable in the recorded structure, a key-based
	 * child identity and every planned link column written. Otherwise DEFERRED needs a deferrable
	 * key and the capability, then SWITCH_OFF needs its capability, else null.
	 */
	private CycleChoice.Strategy strategy(LinkPlan l, ForeignKeyInfo fk) {
		var child = plan.table(l.child());
		boolean nullable = l.childColumns().stream().allMatch(c -> structure.table(child.id()).orElseThrow()
				.column(c).orElseThrow().nullable());
		if (nullable && child.identity().kind().key() && child.columns().stream()
				.filter(c -> l.childColumns().contains(c.name())).allMatch(ColumnPlan::write))
			return CycleChoice.Strategy.NULL_THEN_UPDATE;
		// Target facts are preferred; source facts are used when no target facts exist.
		var facts = targetFacts != null ? targetFacts : sourceFacts;
		if (fk.deferrable() && facts.has(Capability.DEFERRABLE_CONSTRAINTS)) return CycleChoice.Strategy.DEFERRED;
		if (facts.has(Capability.SWITCH_OFF_FOREIGN_KEYS)) return CycleChoice.Strategy.SWITCH_OFF;
		return null;
	}

	/** Kahn's algorithm; null when a self-reference or a cycle remains among the links. */
	private List<UUID> order(List<UUID> tables, List<UUID> links) {
		// Edges point from parent to child, so parents come first. A repeated parent-child pair
		// counts once.
		var edges = new HashMap<UUID, Set<UUID>>(); var incoming = new HashMap<UUID, Integer>();
		for (var t : tables) incoming.put(t, 0);
		for (var id : links) {
			var l = plan.link(id); if (l.selfReference()) return null;
			if (edges.computeIfAbsent(l.parent(), k -> new HashSet<>()).add(l.child())) incoming.merge(l.child(), 1, Integer::sum);
		}
		// Ready tables are sorted by name each pass, so the result is deterministic. With A→B and
		// B→C the order is A, B, C; with A→B and B→A nothing is ready and the result is null.
		var out = new ArrayList<UUID>(); var ready = new ArrayList<>(tables.stream().filter(t -> incoming.get(t) == 0).toList());
		while (!ready.isEmpty()) { ready.sort(Comparator.comparing(id -> plan.table(id).name())); var t = ready.removeFirst(); out.add(t);
			for (var c : edges.getOrDefault(t, Set.of())) if (incoming.merge(c, -1, Integer::sum) == 0) ready.add(c); }
		return out.size() == tables.size() ? out : null;
	}
}
