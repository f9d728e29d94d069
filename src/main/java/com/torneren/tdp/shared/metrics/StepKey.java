package com.torneren.tdp.shared.metrics;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * What a measure is summed under: a domain and a step code, an optional part, and an optional
 * catalog object. Codes are upper case letters, digits and underscores, starting with a letter,
 * at most 64 characters. A part or object name is 1 to 200 characters without control
 * characters. Anything else is refused with an IllegalArgumentException.
 */
public final class StepKey {

    private static final Pattern CODE = Pattern.compile("[A-Z][A-Z0-9_]{0,63}");
    private static final int MAX_TEXT = 200;

    private final String domain;
    private final String step;
    private final String part;
    private final ObjectKind objectKind;
    private final UUID objectId;
    private final String objectName;

    private StepKey(String domain, String step, String part, ObjectKind objectKind, UUID objectId,
            String objectName) {
        this.domain = domain;
        this.step = step;
        this.part = part;
        this.objectKind = objectKind;
        this.objectId = objectId;
        this.objectName = objectName;
    }

    public static StepKey of(String domain, String step) {
        return new StepKey(code(domain, "domain"), code(step, "step"), null, null, null, null);
    }

    /** The same key with this part; null removes the part. */
    public StepKey part(String part) {
        return new StepKey(domain, step, part == null ? null : text(part, "part"), objectKind, objectId,
                objectName);
    }

    /** The same key attributed to one object; the name may be null. */
    public StepKey object(ObjectKind kind, UUID id, String name) {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(id, "id");
        return new StepKey(domain, step, part, kind, id, name == null ? null : text(name, "object name"));
    }

    /** The same key without its object. */
    public StepKey withoutObject() {
        return objectId == null ? this : new StepKey(domain, step, part, null, null, null);
    }

    public String domain() {
        return domain;
    }

    public String step() {
        return step;
    }

    public String part() {
        return part;
    }

    public ObjectKind objectKind() {
        return objectKind;
    }

    public UUID objectId() {
        return objectId;
    }

    public String objectName() {
        return objectName;
    }

    static String code(String value, String what) {
        if (value == null || !CODE.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid " + what + " code");
        }
        return value;
    }

    private static String text(String value, String what) {
        if (value.isBlank() || value.length() > MAX_TEXT || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Invalid " + what);
        }
        return value;
    }

    /** The name does not take part: an object is identified by its kind and ID. */
    @Override
    public boolean equals(Object other) {
        return other instanceof StepKey k && domain.equals(k.domain) && step.equals(k.step)
                && Objects.equals(part, k.part) && objectKind == k.objectKind
                && Objects.equals(objectId, k.objectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domain, step, part, objectKind, objectId);
    }

    @Override
    public String toString() {
        return domain + "/" + step + (part == null ? "" : "/" + part)
                + (objectId == null ? "" : " " + objectKind + ":" + objectId);
    }
}
