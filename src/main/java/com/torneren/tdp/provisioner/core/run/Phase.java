/*
 * Names the stages of a run that log entries are tagged with.
 */
package com.torneren.tdp.provisioner.core.run;

public enum Phase {COMPILE, TARGET, PREFLIGHT, SELECT, LOAD, CHECK, FINISH}
