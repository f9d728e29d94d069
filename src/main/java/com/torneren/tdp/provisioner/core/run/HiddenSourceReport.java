/*
 * Turns a hidden source found in the structure into a finding code and a readable message, both
 * chosen by the source's kind string.
 */
package com.torneren.tdp.provisioner.core.run;

import com.torneren.tdp.provisioner.core.model.Structure;

/** Code and wording of findings about unmasked columns that values reach from elsewhere. */
final class HiddenSourceReport {

    private HiddenSourceReport() {
    }

    /**
     * Kinds other than the three listed fall back to a generic code. message uses the same
     * default, so the code and the text stay matched.
     */
    static String code(Structure.HiddenSource source) {
        return switch (source.kind()) {
            case "TRIGGER_SET" -> "UNMASKED_TRIGGER_VALUES";
            case "TRIGGER_COPY" -> "UNMASKED_TRIGGER_COPY";
            case "SESSION_DEFAULT" -> "UNMASKED_SESSION_DEFAULT";
            default -> "UNMASKED_HIDDEN_SOURCE";
        };
    }

    static String message(String column, Structure.HiddenSource source) {
        // A missing trigger name reads as "A trigger". A disabled source adds a sentence saying it
        // may have run before, but the session-default text leaves that sentence out.
        String trigger = source.trigger() == null ? "A trigger"
                : "Trigger " + source.trigger();
        String disabled = source.enabled() ? "" : " It is disabled now but may have run before.";
        return switch (source.kind()) {
            case "TRIGGER_SET" -> trigger + " sets " + column + ", which was copied unmasked."
                    + " The trigger can take its values from other columns or the database"
                    + " session." + disabled;
            case "TRIGGER_COPY" -> trigger + " on another table writes rows into the table of "
                    + column + ", which was copied unmasked. It can hold values that are masked in"
                    + " the other table." + disabled;
            case "SESSION_DEFAULT" -> "The default of " + column + " records the database"
                    + " session, such as the user or host. The column was copied unmasked.";
            default -> column + " was copied unmasked although values reach it from elsewhere.";
        };
    }
}
