package com.torneren.tdp.provisioner.spi.target;

/** An engine-specific write rule of a table. */
public record WriteRule(String kind, String name, String definition) {}
