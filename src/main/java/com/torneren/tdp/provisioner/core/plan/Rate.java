package com.torneren.tdp.provisioner.core.plan;

/**
 * A sample rate: {@code keep} of {@code per}, with {@code per >= 1} and
 * {@code 0 <= keep <= per}.
 */
public record Rate(long keep, long per) {

	public Rate {
		// Rate(0, 5) keeps none and Rate(5, 5) keeps all. Rate(6, 5) and Rate(1, 0) throw.
		if (per < 1 || keep < 0 || keep > per) {
			throw new IllegalArgumentException("Invalid sample rate");
		}
	}
}
