package com.torneren.tdp.provisioner.core.compile;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Compilation found at least one problem — carries the full list, not only the first.
 */
public class CompileException extends RuntimeException {

    private final List<Problem> problems;

    public CompileException(List<Problem> problems) {
        // The message shows the count and at most the first five problems; problems() holds them
        // all. No cause is set and no stack trace is captured.
        super(problems.size() + " problem(s): " + problems.stream().limit(5).map(Problem::toString)
                .collect(Collectors.joining("; ")), null, false, false);
        // Copied, so later changes to the caller's list do not reach this exception.
        this.problems = List.copyOf(problems);
    }

    public List<Problem> problems() {
        return problems;
    }

    /** The {@code code} of the first problem, or {@code COMPILE_FAILED} when there is none. */
    public String code() {
        return problems.isEmpty() ? "COMPILE_FAILED" : problems.getFirst().code();
    }
}
