/*
 * Holds one verification fact; `of` marks it PASSED only when expected equals actual, and
 * otherwise gives it the error code kind plus "_MISMATCH".
 */
package com.torneren.tdp.provisioner.core.run;

import java.util.UUID;

/** One verification fact compared with its expected value. */
public record CheckResult(String kind, UUID objectId, String name, long expected, long actual, String status,
                          String errorCode) {
    public static CheckResult of(String kind, UUID objectId, String name, long expected, long actual) {
        boolean passed = expected == actual;
        return new CheckResult(kind, objectId, name, expected, actual, passed ? "PASSED" : "FAILED",
                passed ? null : kind + "_MISMATCH");
    }
    /**
     * Any status other than FAILED counts as passed, including a null status.
     */
    public boolean passed() { return !"FAILED".equals(status); }
}
