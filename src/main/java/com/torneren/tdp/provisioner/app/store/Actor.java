package com.torneren.tdp.provisioner.app.store;

/**
 * The principal behind a request: the identity claim and, when present, the
 * issuer that asserted it.
 *
 * @param id     subject or service identity; never blank.
 * @param issuer the asserting issuer, or {@code null} when there is none, as
 *               for an internal actor.
 */
public record Actor(String id, String issuer) {
  public Actor {
    if (id == null || id.isBlank()) throw new IllegalArgumentException("Actor without an ID");
    // A blank issuer becomes null, so a blank issuer and a missing one give equal actors.
    if (issuer != null && issuer.isBlank()) issuer = null;
  }

  /** An internal actor; the kind never carries an issuer. */
  public static Actor internal(String id) {
    return new Actor(id, null);
  }
}
