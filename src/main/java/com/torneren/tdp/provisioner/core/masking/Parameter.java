/*
 * Describes one parameter an algorithm accepts, with its type held as the name of a
 * GeneratorParameter.Type constant. of and definition convert to and from GeneratorParameter. The
 * static factories build optional INTEGER or STRING parameters, or required ones without a
 * default.
 */
package com.torneren.tdp.provisioner.core.masking;

import com.torneren.tdp.data.generation.GeneratorParameter;

/**
 * One parameter a masking algorithm accepts.
 */
public record Parameter(
    String name, String type, boolean required, Object defaultValue, String description,
    GeneratorParameter.Constraints constraints) {

  /**
   * Leaves constraints null.
   */
  public Parameter(String name, String type, boolean required, Object defaultValue, String description) {
    this(name, type, required, defaultValue, description, null);
  }

  public static Parameter of(GeneratorParameter generator) {
    return new Parameter(generator.name(), generator.type().name(), generator.required(),
        generator.defaultValue(), generator.description(), generator.constraints());
  }

  /** This parameter as a generator parameter definition. */
  public GeneratorParameter definition() {
    // valueOf throws IllegalArgumentException when type names no Type constant. The default goes
    // out in its toString form, so 5 becomes "5".
    return new GeneratorParameter(name, GeneratorParameter.Type.valueOf(type),
        required, defaultValue == null ? null : defaultValue.toString(), description, constraints);
  }

  public static Parameter integer(String name, Object defaultValue, String description) {
    return new Parameter(name, "INTEGER", false, defaultValue, description);
  }

  public static Parameter string(String name, Object defaultValue, String description) {
    return new Parameter(name, "STRING", false, defaultValue, description);
  }

  /**
   * A required parameter has no default, and Params rejects it when its value is absent or null.
   */
  public static Parameter required(String name, String type, String description) {
    return new Parameter(name, type, true, null, description);
  }
}
