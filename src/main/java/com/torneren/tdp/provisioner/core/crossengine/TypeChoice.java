/*
 * Picks the target-engine native type for a source column copied across engines. `select` decides
 * which override applies: a per-column logical override beats the first matching type rule, and
 * with neither the default selection is used. `choose` always works out the default choice first,
 * then tries the override, falling back to the default type when the override cannot be resolved
 * or does not suit a key column. `assess` grades the override against the source type and against
 * the physical type. `validate` checks a rule on its own, throwing when it cannot resolve or
 * convert values and returning a warning when keys cannot use it.
 */
package com.torneren.tdp.provisioner.core.crossengine;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.TypeFacts;
import com.torneren.tdp.dbmodel.schema.ColumnModel;
import com.torneren.tdp.dbmodel.schema.ColumnPlanFacts;
import com.torneren.tdp.dbmodel.types.DefaultValue;
import com.torneren.tdp.dbmodel.types.Fit;
import com.torneren.tdp.dbmodel.types.LogicalType;
import com.torneren.tdp.dbmodel.types.LogicalType.Kind;
import com.torneren.tdp.dbmodel.types.TypeOverride;
import com.torneren.tdp.dbmodel.types.TypeRule;
import com.torneren.tdp.dbmodel.types.ValueConversion;
import com.torneren.tdp.dbmodel.types.ValueType;
import com.torneren.tdp.provisioner.spi.types.TypeDialect;

import java.util.List;
import java.util.Optional;

public final class TypeChoice {
	/**
	 * 64-bit integer given to columns whose key column is a counter in `defaultChoice`.
	 */
	private static final LogicalType IDENTITY_TYPE = LogicalType.integer(64, false, "bigint");

	private TypeChoice() {
	}

	public enum Origin {
		DEFAULT, TARGET_RULE, COLUMN
	}

	/**
	 * A null override means no override applies, as in `DEFAULT`.
	 */
	record Selection(TypeOverride override, Origin origin) {
		static final Selection DEFAULT = new Selection(null, Origin.DEFAULT);
	}

	/**
	 * `override` is the applied logical type and is null for default choices; `defaultType` is the
	 * default type's SQL; `finding` is a code such as `TYPE_NARROWED`, and is null on default
	 * choices.
	 */
	record Choice(TypeDialect.NativeType type, LogicalType override, Fit fit, Origin origin, String defaultType, String finding) {
	}

	/**
	 * Rules are tried in list order and only the first match counts; an empty list yields
	 * `DEFAULT`.
	 */
	static Selection select(String sourceEngine, ColumnModel source, List<TypeRule> rules, LogicalType columnOverride) {
		if (columnOverride != null) {
			return new Selection(TypeOverride.logical(columnOverride), Origin.COLUMN);
		}
		return rules.stream()
				.filter(rule -> rule.matches(sourceEngine, source.nativeType(), source.type()))
				.findFirst()
				.map(rule -> new Selection(rule.to(), Origin.TARGET_RULE))
				.orElse(Selection.DEFAULT);
	}

	static boolean narrowingAllowed() {
		return TypeOverride.narrowingAllowed();
	}

	public static Optional<String> validate(TypeRule rule, TypeDialect target) {
		// Resolved without the key flag, so a native type from another engine, or an unknown one,
		// throws here.
		var chosen = resolve(rule.to(), target, false);
		ValueType from;
		// With no source native type the value type comes from the rule's kind; otherwise it is
		// parsed with the source engine's type model.
		if (rule.sourceNativeType() == null) {
			from = ValueType.of(rule.kind());
		}
		else {
			TypeFacts facts = EngineModels.of(rule.sourceEngine()).types().parse(rule.sourceNativeType())
					.filter(fact -> fact.logical().kind() != Kind.UNSUPPORTED)
					.orElseThrow(() -> new IllegalArgumentException("Unknown or unsupported source native type"));
			from = facts.valueType();
		}
		var logical = logicalChoice(rule.to(), chosen);
		if (!ValueConversion.convertible(from, ValueType.of(logical.kind()))) {
			throw new IllegalArgumentException("There is no value conversion from the source type to the target type");
		}
		// Conversion passed, so the result is only the key warning, empty when the type also works
		// for keys.
		return keyProblem(rule.to(), target);
	}

	/**
	 * Any resolution failure also ends in the warning text instead of propagating, because callers
	 * only want to know whether keys can use the type.
	 */
	private static Optional<String> keyProblem(TypeOverride override, TypeDialect target) {
		try {
			var chosen = resolve(override, target, true);
			var logical = withStorageDefaults(logicalChoice(override, chosen), chosen.logical());
			var fit = TypeOverride.assess(logical, chosen.logical(), false).fit();
			if (fit.usable()) {
				return Optional.empty();
			}
		}
		catch (IllegalArgumentException ignored) {
		}
		return Optional.of("This type is unavailable for key or index columns. Matching keys use the default target type");
	}

	/**
	 * A native-type override carries no logical type, so the chosen native type's logical type
	 * stands in.
	 */
	private static LogicalType logicalChoice(TypeOverride override, TypeDialect.NativeType chosen) {
		return override.logical() == null ? chosen.logical() : override.logical();
	}

	/**
	 * Fills attributes the logical type leaves open from the physical one. Text takes its exact
	 * flag and XML takes its scope. Same-kind durations and intervals take each missing field
	 * separately: a logical interval with null size and a set `maxAbsSeconds` on a physical size 6
	 * becomes size 6 and keeps its own `maxAbsSeconds`.
	 */
	static LogicalType withStorageDefaults(LogicalType logical, LogicalType physical) {
		if (logical.kind() == Kind.TEXT && logical.exact() == null) {
			return logical.withExact(physical.exact());
		}
		if (logical.kind() == Kind.XML && logical.xmlScope() == null && physical.xmlScope() != null) {
			return LogicalType.xml(logical.nativeType(), physical.xmlScope());
		}
		if (logical.kind() == physical.kind()
				&& (logical.kind() == Kind.DURATION || logical.kind() == Kind.INTERVAL)) {
			return LogicalType.interval(
					logical.kind(),
					logical.size() == null ? physical.size() : logical.size(),
					logical.maxAbsSeconds() == null ? physical.maxAbsSeconds() : logical.maxAbsSeconds(),
					logical.intervalLimits() == null ? physical.intervalLimits() : logical.intervalLimits(),
					logical.nativeType());
		}
		return logical;
	}

	/**
	 * A logical override lets the dialect map it, and the key flag may lead to a different type; a
	 * native override must name the target engine and a type it knows, or this throws.
	 */
	static TypeDialect.NativeType resolve(TypeOverride to, TypeDialect target, boolean key) {
		if (to.logical() != null) {
			return target.nativeType(to.logical(), key);
		}
		if (!target.engine().equals(to.engine())) {
			throw new IllegalArgumentException("The native type must belong to the target engine");
		}
		return target.nativeType(to.nativeType(), key)
				.orElseThrow(() -> new IllegalArgumentException("The target native type is unknown, unavailable or unsupported here"));
	}

	static Choice choose(String sourceEngine, int sourceRelease, ColumnModel source, ColumnModel keyColumn, boolean inKey,
	                     TypeDialect target, Selection selection, ColumnPlanFacts facts) {
		// Worked out first in every case because every branch below may return it or quote its
		// SQL.
		var fallback = defaultChoice(sourceEngine, sourceRelease, source, keyColumn, inKey, target, facts);
		if (selection.override() == null) {
			return fallback;
		}
		// Only target rules on key columns get this fallback, and only when the default type fits.
		// If the rule's type works outside keys, the column keeps the default type with a lossy
		// fit; if it fails even there, control falls through to the invalid path below.
		if (inKey && selection.origin() == Origin.TARGET_RULE && fallback.fit().usable()) {
			var warning = keyProblem(selection.override(), target);
			if (warning.isPresent()) {
				try {
					resolve(selection.override(), target, false);
					return new Choice(fallback.type(), null, Fit.lossy(warning.get()), Origin.TARGET_RULE,
							fallback.type().sql(), "TYPE_RULE_KEY_FALLBACK");
				}
				catch (IllegalArgumentException ignored) {
				}
			}
		}
		TypeDialect.NativeType chosen;
		try {
			chosen = resolve(selection.override(), target, inKey);
		}
		catch (IllegalArgumentException invalid) {
			// An override that does not resolve keeps its origin but reports no usable fit and the
			// default type.
			return new Choice(fallback.type(), null, Fit.none(invalid.getMessage()), selection.origin(),
					fallback.type().sql(), "TYPE_RULE_INVALID");
		}
		var logical = logicalChoice(selection.override(), chosen);
		return assess(source.type(), chosen, logical, fallback.type().sql(), selection.origin());
	}

	/**
	 * Two checks are joined: source to override, narrowing as the global policy allows, and
	 * override to physical type, with no narrowing. Unusable is reported first, then narrowed,
	 * then exact; anything else is lossy, with a note that an override caused it.
	 */
	static Choice assess(LogicalType source, TypeDialect.NativeType chosen, LogicalType logical, String fallback, Origin origin) {
		logical = withStorageDefaults(logical, chosen.logical());
		var assessment = TypeOverride.assess(source, logical, narrowingAllowed());
		var fit = assessment.fit().and(TypeOverride.assess(logical, chosen.logical(), false).fit());
		if (!fit.usable()) {
			return new Choice(chosen, logical, fit, origin, fallback, "TYPE_RULE_INVALID");
		}
		if (assessment.narrowed()) {
			return new Choice(chosen, logical, fit, origin, fallback, "TYPE_NARROWED");
		}
		if (fit.level() == Fit.Level.EXACT) {
			return new Choice(chosen, logical, fit, origin, fallback, "TYPE_OVERRIDDEN");
		}
		return new Choice(chosen, logical, Fit.lossy(fit.reason() + " (target type override)"), origin, fallback, "TYPE_LOSSY");
	}

	private static Choice defaultChoice(String sourceEngine, int sourceRelease, ColumnModel source, ColumnModel keyColumn, boolean inKey,
	                                    TypeDialect target, ColumnPlanFacts facts) {
		// The source native type is kept as is when the target accepts it, which counts as an
		// exact fit.
		var nativeChoice = target.keepNative(sourceEngine, sourceRelease, source.nativeType(), source.type(), source.builtIn());
		if (nativeChoice.isPresent()) {
			return new Choice(nativeChoice.get(), null, Fit.EXACT, Origin.DEFAULT, null, null);
		}
		// Unsupported source kinds map to the target's text type with no usable fit.
		if (source.type().kind() == Kind.UNSUPPORTED) {
			return new Choice(unsupportedTarget(target), null, Fit.none("the native type is unavailable on the target"),
					Origin.DEFAULT, null, null);
		}
		// Targets without sequences treat a sequence default as a counter.
		var sequenceCounters = !target.sequences();
		// A whole-number column takes its key column's type when it is itself a counter or when it
		// is not the key column and the key column is a whole number. A counter key column gives
		// `IDENTITY_TYPE` instead.
		var identityNumber = TargetTables.wholeNumber(source.type())
				&& (counter(source, sequenceCounters) || keyColumn != source && TargetTables.wholeNumber(keyColumn.type()));
		var logical = source.type();
		if (identityNumber) {
			logical = counter(keyColumn, sequenceCounters) ? IDENTITY_TYPE : keyColumn.type();
		}
		var nativeType = target.nativeType(logical, inKey);
		// Counter bounds come from the plan facts when present; with null facts they are passed as
		// null.
		var fit = TargetTables.identityFit(nativeType.logical().holds(source.type()), identityNumber, nativeType.logical(),
				facts == null ? null : facts.counterMinimum(), facts == null ? null : facts.counterMaximum());
		return new Choice(nativeType, null, fit, Origin.DEFAULT, null, null);
	}

	static TypeDialect.NativeType unsupportedTarget(TypeDialect target) {
		return target.nativeType(LogicalType.text(null, false, true, false, null, "text"), false);
	}

	/**
	 * Identity generation always counts; a sequence default counts only when `sequenceCounters` is
	 * set.
	 */
	private static boolean counter(ColumnModel column, boolean sequenceCounters) {
		if (column.generation().identity()) {
			return true;
		}
		var value = column.defaultValue();
		return sequenceCounters && value != null && value.kind() == DefaultValue.Kind.SEQUENCE;
	}
}
