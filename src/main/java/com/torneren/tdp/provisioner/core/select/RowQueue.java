/*
 * Holds a FIFO queue of rows, keeping up to 1024 copies in memory and then moving everything to a
 * temporary file as AES-GCM records under a random per-queue key. add decides between memory and
 * file, write frames one encrypted record, and batches replays either the in-memory list or the
 * decrypted file in insertion order. close deletes the file and zeroes the key.
 */
package com.torneren.tdp.provisioner.core.select;

import com.torneren.tdp.provisioner.core.masking.swap.SwapValues;
import com.torneren.tdp.provisioner.core.run.RunException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/// FIFO frontier of selected rows with encrypted temporary spill.
///
/// Values use the swap storage codec; only decrypted batches are exposed.
public final class RowQueue implements AutoCloseable {
/**
 * AES-256 key filled once in the constructor and used for every record; close zeroes it.
 */
private final byte[] key = new byte[32];
private final SecureRandom random = new SecureRandom();
private final Path file;
private DataOutputStream out;
private final List<Object[]> memory = new ArrayList<>();
/**
 * Once true, every later row goes to the file and the memory list stays empty.
 */
private boolean spilled;
/**
 * Counts every added row whether held in memory or spilled, so isEmpty covers both.
 */
private long count;

public boolean isEmpty() { return count == 0; }

/// Creates an encrypted temporary frontier file.
public RowQueue() {
    random.nextBytes(key);
    try {
        file = Files.createTempFile(SelectionStorage.directory(), "tdp-frontier-", ".bin");
    } catch (IOException exception) {
        throw new RunException("SELECTION_STORAGE_FAILED",
                "Temporary selection storage failed; check the temporary directory and available disk space");
    }
}

/// Queues a copied row, spilling once the in-memory window fills.
public void add(Object[] row) {
    count++;
    // With 1024 rows buffered, the 1025th add opens the file, writes the buffered rows first and
    // then this row, keeping FIFO order.
    if (spilled || memory.size() >= 1024) {
        try {
            if (!spilled) {
                out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)));
                spilled = true;
                for (var value : memory) {
                    write(value);
                }
                memory.clear();
            }
            write(row);
        } catch (IOException | GeneralSecurityException exception) {
            throw new RunException("SELECTION_STORAGE_FAILED",
                    "Temporary selection storage failed; check the temporary directory and available disk space");
        }
    } else {
        // The clone copies only the array, so later changes to the caller's array do not alter the
        // queued row.
        memory.add(row.clone());
    }
}

/// Encrypts and appends one row record.
private void write(Object[] row) throws IOException, GeneralSecurityException {
    // A fresh random nonce per record avoids reusing a GCM nonce under the same key.
    var nonce = new byte[12];
    random.nextBytes(nonce);
    var cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    var encrypted = cipher.doFinal(SwapValues.encode(new byte[0], row));
    // Record layout: 4-byte big-endian ciphertext length (tag included), 12-byte nonce, then
    // ciphertext.
    out.writeInt(encrypted.length);
    out.write(nonce);
    out.write(encrypted);
}

/// Passes decrypted rows to the consumer in FIFO order, in batches of at most size rows.
public void batches(int size, Consumer<List<Object[]>> consumer) {
    if (!spilled) {
        // Batches are subList views; 1000 rows with size 300 give 300, 300, 300 and 100.
        for (var i = 0; i < memory.size(); i += size) {
            consumer.accept(memory.subList(i, Math.min(memory.size(), i + size)));
        }
        return;
    }
    try {
        // Closing flushes buffered output so the reader sees every record.
        if (out != null) {
            out.close();
            out = null;
        }
        try (var input = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            var rows = new ArrayList<Object[]>(size);
            int first;
            // Reading the first length byte alone separates a clean end of file (-1) from a
            // truncated length, which readUnsignedByte reports as EOFException.
            while ((first = input.read()) != -1) {
                var length = (first << 24) | (input.readUnsignedByte() << 16)
                        | (input.readUnsignedByte() << 8) | input.readUnsignedByte();
                // The GCM tag alone is 16 bytes, so shorter records are invalid; the 64 MiB cap
                // bounds allocation.
                if (length < 16 || length > 64 << 20) {
                    throw new IOException("Invalid selection record");
                }
                var nonce = input.readNBytes(12);
                var encrypted = input.readNBytes(length);
                if (nonce.length != 12 || encrypted.length != length) {
                    throw new EOFException();
                }
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new GCMParameterSpec(128, nonce));
                // doFinal checks the tag, so an altered record throws a GeneralSecurityException
                // that becomes the RunException below.
                rows.add(SwapValues.decode(cipher.doFinal(encrypted)).values());
                if (rows.size() == size) {
                    consumer.accept(rows);
                    // A new list is started because the consumer may keep the one it received.
                    rows = new ArrayList<>(size);
                }
            }
            if (!rows.isEmpty()) {
                consumer.accept(rows);
            }
        }
    } catch (IOException | GeneralSecurityException exception) {
        throw new RunException("SELECTION_STORAGE_FAILED",
                "Temporary selection storage failed; check the temporary directory and available disk space");
    }
}

/// Closes and removes spill storage and wipes its session key.
@Override
public void close() {
    try {
        if (out != null) {
            out.close();
        }
        Files.deleteIfExists(file);
    } catch (IOException exception) {
        throw new IllegalStateException("Temporary selection cleanup failed", exception);
    } finally {
        // Runs even when deletion fails, so the key is always wiped and buffered rows dropped.
        Arrays.fill(key, (byte) 0);
        memory.clear();
    }
}
}
