package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.provisioner.app.store.Actor;
import com.torneren.tdp.provisioner.app.store.MaskingKeyEntity;
import com.torneren.tdp.provisioner.app.store.Repositories;
import com.torneren.tdp.provisioner.app.store.RevisionActor;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Masking keys live in immutable versions. A key file contains Base64 bytes; only their
 * SHA-256 fingerprint is stored. The installation default can create version 1 of a name
 * that has no version yet. A version whose material no longer matches its fingerprint fails to resolve.
 */
@Service
public class MaskingKeyService {

    /**
     * This is the minimum decoded key length. generate writes exactly this many random bytes, so a
     * generated file always passes the length check in material.
     */
    static final int MIN_BYTES = 32;
    public static final String DEFAULT_REFERENCE = "suite-default";
    /**
     * A name starts with a letter or digit, followed by up to 199 more characters. For example
     * "orders.v2" matches, but "-x" and a 201-character name do not.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9_.:-]{0,199}");

    private final Repositories.MaskingKeys keys;
    private final SecretFiles secrets;
    private final TransactionTemplate tx;
    private final Clock clock;
    private final String defaultSecret;
    private final TransactionTemplate ownTransaction;


    public MaskingKeyService(
            Repositories.MaskingKeys keys,
            TransactionTemplate tx,
            Clock clock,
            @Value("${tdp.masking.default-key:}") String defaultSecret,
            SecretFiles secrets) {
        this.keys = keys;
        this.secrets = secrets;
        this.tx = tx;
        this.clock = clock;
        // The value is stripped so that a blank or whitespace-only property counts as no default
        // secret.
        this.defaultSecret = defaultSecret.strip();
        // This separate REQUIRES_NEW template is used only by createDefault, so its insert commits
        // or fails independently of the caller's transaction.
        this.ownTransaction = new TransactionTemplate(tx.getTransactionManager());
        this.ownTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /** Whether an installation default secret is configured. */
    public boolean defaultAvailable() {
        return !defaultSecret.isEmpty();
    }

    /** Adds version 1 or the next version and supersedes the active row in one transaction. */
    public MaskingKeyEntity add(String name, String secretRef, Actor actor) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw ProvisionerException.invalid(
                    "A key name has 1 to 200 letters, digits, '.', '_', ':' or '-'");
        }
        secrets.check(secretRef);
        // Validate Base64 and length before persisting the reference.
        var material = material(secretRef, name);
        // The fingerprint is computed before the transaction starts, and only this hash is stored
        // with the reference, never the material itself.
        var fingerprint = fingerprint(material);
        return RevisionActor.as(actor, () -> tx.execute(status -> {
            keys.findByNameAndStatus(name, "ACTIVE").ifPresent(current -> {
                current.supersede();
                keys.saveAndFlush(current); // release the active-name constraint
            });
            // The new version is the highest stored version of the name plus one.
            return keys.save(new MaskingKeyEntity(
                    UUID.randomUUID(), name, keys.maxVersion(name) + 1,
                    secretRef, fingerprint, clock.instant()));
        }));
    }

    /** Retires a version; add never reuses its version number. */
    public MaskingKeyEntity retire(UUID id, Actor actor) {
        return RevisionActor.as(actor, () -> tx.execute(status -> {
            var key = keys.findById(id)
                    .orElseThrow(() -> ProvisionerException.notFound("Masking key"));
            key.retire();
            return keys.save(key);
        }));
    }

    public List<MaskingKeyEntity> list() {
        return keys.findAllByOrderByNameAscVersionDesc();
    }

    /** Resolves the active version of a name, creating the default version for a name that has none. */
    public MaskingKey active(String name) {
        var key = keys.findByNameAndStatus(name, "ACTIVE").orElse(null);
        // With no active row, createDefault may return null, and resolve then returns null too.
        if (key == null) {
            key = createDefault(name);
        }
        return resolve(key);
    }

    /** Replay reads the exact version; a retired version resolves to null. */
    public MaskingKey pinned(String name, int version) {
        // Version 0 looks up version 1, because a default key is always created as version 1.
        var key = keys.findByNameAndVersion(name, Math.max(1, version)).orElse(null);
        if (version == 0) {
            // Version 0 stands for the default key of the name.
            if (key == null) {
                key = createDefault(name);
            }
            // A stale default pin must not migrate to a key added under the same name later.
            if (key == null || !DEFAULT_REFERENCE.equals(key.getSecretRef())) {
                return null;
            }
        }
        if (key == null || "RETIRED".equals(key.getStatus())) {
            return null;
        }
        return resolve(key);
    }

    /**
     * A null entity passes through, so an unavailable default resolves to null instead of failing.
     */
    private MaskingKey resolve(MaskingKeyEntity key) {
        if (key == null) {
            return null;
        }
        var material = DEFAULT_REFERENCE.equals(key.getSecretRef())
                ? defaultMaterial(key.getName())
                : material(key.getSecretRef(), key.getName());
        // This catches a key file that was edited, or a default secret that was changed, after the
        // version was created. For example, changing tdp.masking.default-key makes every default
        // version fail here.
        if (!fingerprint(material).equals(key.getMaterialSha256())) {
            throw new ProvisionerException(
                    "MASKING_KEY_MATERIAL_CHANGED",
                    "The material of masking key " + key.getName() + " does not match its version");
        }
        return new MaskingKey(key.getId(), key.getName(), key.getVersion(), material);
    }

    /** Creates the built-in version once. A concurrent first use falls back to the winner. */
    private MaskingKeyEntity createDefault(String name) {
        // A default is created only for a name with no versions at all. Retired rows still count,
        // so a name whose versions are all retired gets no new default.
        if (!defaultAvailable() || !NAME.matcher(name).matches() || keys.maxVersion(name) > 0) {
            return null;
        }
        try {
            // Use an independent transaction; the caught constraint violation must not mark the job transaction rollback-only.
            return RevisionActor.as(
                    Actor.internal("system:default-masking-key"),
                    () -> ownTransaction.execute(status -> keys.save(new MaskingKeyEntity(
                            UUID.randomUUID(), name, 1, DEFAULT_REFERENCE,
                            fingerprint(defaultMaterial(name)), clock.instant()))));
        } catch (DataIntegrityViolationException another) {
            // Another request may have created v1 first.
            return keys.findByNameAndStatus(name, "ACTIVE").orElse(null);
        }
    }

    /**
     * Returns lowercase hex, 64 characters for SHA-256. It is compared as text with the stored
     * fingerprint.
     */
    private static String fingerprint(byte[] key) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(key));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private byte[] defaultMaterial(String name) {
        if (!defaultAvailable()) {
            throw new ProvisionerException(
                    "MASKING_KEY_INVALID", "The default masking key is not available");
        }
        try {
            // The HMAC is deterministic, so the same secret and name always give the same 32
            // bytes. That equals MIN_BYTES, and the stored fingerprint matches on every resolve.
            var mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(
                    defaultSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Derives separate material for each key name from the default secret.
            return mac.doFinal(("torneren/default-masking-key/" + name)
                    .getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA-256 is not available", e);
        }
    }

    private byte[] material(String secretRef, String name) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(secrets.read(secretRef));
        } catch (IllegalArgumentException e) {
            throw new ProvisionerException(
                    "MASKING_KEY_INVALID", "The file of masking key " + name + " is not Base64");
        }
        // The limit applies to the decoded bytes. For example, 44 Base64 characters with padding
        // decode to 32 bytes.
        if (bytes.length < MIN_BYTES) {
            throw new ProvisionerException(
                    "MASKING_KEY_INVALID",
                    "Masking key " + name + " has fewer than " + MIN_BYTES + " bytes");
        }
        return bytes;
    }

    /** Writes a new 0600 key file of random Base64 bytes; existing files are not overwritten. */
    public static void generate(Path file) {
        var bytes = new byte[MIN_BYTES];
        new SecureRandom().nextBytes(bytes);
        try {
            // createFile fails if the file already exists, so an existing key file is never
            // replaced.
            Files.createFile(file, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")));
            Files.writeString(file, Base64.getEncoder().encodeToString(bytes) + "\n");
        } catch (IOException e) {
            throw new ProvisionerException("KEY_FILE_FAILED", "The key file cannot be created");
        }
    }
}
