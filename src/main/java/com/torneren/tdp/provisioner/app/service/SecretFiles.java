package com.torneren.tdp.provisioner.app.service;

import com.torneren.tdp.jdbc.PasswordSeal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

/**
 * Checks and reads secret file references and sealed passwords.
 * Typed passwords are stored sealed; this class opens or reads them only when asked.
 */
public final class SecretFiles {

    /** References above this length are rejected before path parsing rather than normalised or echoed. */
    static final int MAX_REFERENCE = 1_000;

    private final Path directory;
    private final PasswordSeal seal;

    public SecretFiles(String directory) {
        this(directory, null);
    }

    public SecretFiles(String directory, PasswordSeal seal) {
        // A null or blank directory is kept as null, and check then refuses every file reference
        // with a message naming the missing setting.
        this.directory = directory == null || directory.isBlank() ? null : Path.of(directory.strip());
        this.seal = seal;
    }

    /**
     * Seals a typed password for storage.
     */
    public String seal(String password) {
        if (seal == null) {
            throw new ProvisionerException("PASSWORD_KEY_MISSING",
                    "Typed passwords need the password key tdp.secrets.password-key; use a secret file reference instead");
        }
        try {
            return seal.seal(password);
        } catch (IllegalArgumentException e) {
            throw new ProvisionerException("INVALID_PASSWORD", e.getMessage());
        }
    }

    /** Validates both file references and sealed passwords before storing a connection. */
    public void checkStored(String reference) {
        // Sealed values are never treated as paths; opening one here proves the configured key can
        // read it before the connection is stored.
        if (PasswordSeal.isSealed(reference)) {
            open(reference);
        } else {
            check(reference);
        }
    }

    private String open(String sealed) {
        if (seal == null) {
            throw new ProvisionerException("PASSWORD_KEY_MISSING",
                    "The stored connection password needs the password key tdp.secrets.password-key");
        }
        try {
            return seal.open(sealed);
        } catch (IllegalArgumentException e) {
            throw new ProvisionerException("SECRET_UNREADABLE", e.getMessage());
        }
    }

    /** Checks that a reference is a bounded absolute file path inside the secret directory. */
    public Path check(String reference) {
        // The length bound runs before Path.of, so an oversized reference is never parsed. The
        // prefix test is case-sensitive.
        if (reference == null || !reference.startsWith("file:") || reference.length() > MAX_REFERENCE) {
            throw invalid();
        }
        if (directory == null) {
            throw new ProvisionerException("INVALID_SECRET_REF", "Set tdp.secrets.directory to use secret references");
        }
        final Path file;
        try {
            // Dropping the five characters of "file:" turns "file:/run/secrets/db" into
            // "/run/secrets/db".
            file = Path.of(reference.substring(5));
            if (!file.isAbsolute()) {
                throw invalid();
            }
            // Symbolic links cannot make a lexically inside file read elsewhere
            final Path root = directory.toRealPath();
            Path real;
            try {
                real = file.toRealPath();
            } catch (NoSuchFileException missing) {
                // A missing file is checked through its real parent directory, so parent escapes still fail
                final Path normal = file.normalize();
                // A path such as "/" has no parent after normalising and is rejected.
                if (normal.getParent() == null) {
                    throw invalid();
                }
                // For "/secrets/sub/../db" the parent "/secrets" is resolved through its links and
                // "db" is appended, giving the real location a new file would have.
                real = normal.getParent().toRealPath().resolve(normal.getFileName());
            }
            // Path.startsWith compares whole elements, so "/secrets2/x" is outside "/secrets". The
            // directory itself is refused; only entries beneath it pass.
            if (!real.startsWith(root) || real.equals(root)) {
                throw invalid();
            }
            // Callers get the resolved path, so reading follows the checked location rather than
            // the reference text.
            return real;
        } catch (InvalidPathException | IOException e) {
            throw invalid();
        }
    }

    /** Reads the password at time of use. */
    public String read(String reference) {
        if (PasswordSeal.isSealed(reference)) {
            return open(reference);
        }
        var file = check(reference);
        try {
            // Stripping removes a trailing newline; a file of only whitespace counts as empty.
            // SECRET_EMPTY is unchecked and passes through the IOException handler.
            var value = Files.readString(file).strip();
            if (value.isEmpty()) {
                throw new ProvisionerException("SECRET_EMPTY", "A secret file is empty");
            }
            return value;
        } catch (IOException e) {
            // File names and content are operational details; the caller learns only that it failed
            throw new ProvisionerException("SECRET_UNREADABLE", "A secret file cannot be read");
        }
    }

    private static ProvisionerException invalid() {
        return new ProvisionerException("INVALID_SECRET_REF",
                "A secret reference is file: and an absolute path inside the secret directory, at most 1000 characters");
    }
}
