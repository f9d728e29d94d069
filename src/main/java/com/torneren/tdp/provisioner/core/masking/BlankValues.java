package com.torneren.tdp.provisioner.core.masking;

import com.torneren.tdp.data.generation.GeneratorParameter;
import com.torneren.tdp.data.text.TextForms;

import java.util.List;

/** The "fill blanks" option: blank source strings stay unchanged unless filled. */
public final class BlankValues {

  private BlankValues() {}

  public static Parameter parameter() {
    // The two boolean values are listed as explicit choices, and the default is false.
    return Parameter.of(
        GeneratorParameter.bool(
                "fillBlanks",
                false,
                "Generate values for blank fields when enabled. Otherwise blanks stay unchanged."
                    + " SQL NULL stays NULL.")
            .constrained(new GeneratorParameter.Constraints(
                List.of(
                    new GeneratorParameter.Choice("false", 0),
                    new GeneratorParameter.Choice("true", 0)),
                null, null, false, false)));
  }

  /** True when the value should be handed through unchanged instead of being masked. */
  public static boolean keep(Object value, boolean fillBlanks) {
    // null is always passed through, even with fillBlanks set. Only Strings can count as blank.
    // For example, a blank String is kept when fillBlanks is false and masked when it is true.
    return value == null
        || (!fillBlanks && value instanceof String s && TextForms.blank(s));
  }
}
