package com.torneren.tdp.provisioner.core.plan;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A reference to a column algorithm by code and version, with its parameters (sorted by name)
 * and an optional {@code consistencyKey}.
 */
public record AlgorithmRef(String code, int version, Map<String, Object> parameters, String consistencyKey) {

	public AlgorithmRef {
		Objects.requireNonNull(code, "code");
		// TreeMap iterates parameters by name whatever the caller's order, and it rejects null
		// names.
		parameters = parameters == null
			? Map.of()
			: Collections.unmodifiableMap(new TreeMap<>(parameters));
	}

	public static AlgorithmRef keep() {
		// Version 1 of KEEP, with no parameters and no consistency key.
		return new AlgorithmRef("KEEP", 1, Map.of(), null);
	}

	@Override
	public String toString() {
		return code + " v" + version + (consistencyKey == null ? "" : " key " + consistencyKey);
	}
}
