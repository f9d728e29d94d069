/*
 * Stores each row's identity and values, encrypted, in a temporary directory, and then gives every
 * row a donor row whose values replace its own. `add` appends an AES-GCM encrypted record to a
 * values file and writes a 56-byte index record to a buffered stream; the index record holds the
 * identity HMAC, the record's location and a donor pointer. `finish` sorts the index by hash and
 * then identity, rejects duplicate identities, and rewires the donor pointers. `donor`
 * binary-searches the sorted index. Calls must run as `add` several times, `finish` once, `donor`
 * as needed, then `close`, which zeroes the key and deletes the directory.
 */
package com.torneren.tdp.provisioner.core.masking.swap;

import com.torneren.tdp.provisioner.core.encoding.CanonicalEncoding;
import com.torneren.tdp.provisioner.core.masking.KeyDerivation;
import com.torneren.tdp.provisioner.core.masking.MaskingKey;
import com.torneren.tdp.provisioner.core.masking.algorithms.Swap;
import com.torneren.tdp.provisioner.core.run.RunException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PopulationSwap implements AutoCloseable {

	/**
	 * Index record: `offset` and `length` locate this row's own encrypted record. `donor` and
	 * `donorLength` locate the record whose values it receives. `withDonor` keeps this row's hash
	 * and location and takes only the other entry's donor pointer.
	 */
	private record Entry(byte[] hash, long offset, int length, long donor, int donorLength) {
		Entry withDonor(Entry other) {
			return new Entry(hash, offset, length, other.donor, other.donorLength);
		}
	}

	/**
	 * 32 hash bytes + 8 offset + 4 length + 8 donor + 4 donorLength = 56.
	 */
	private static final int RECORD_BYTES = 56;
	/**
	 * Rows per in-memory sort chunk, and the interval between checkpoint calls.
	 */
	private static final int SORT_ROWS = 8_192;

	private final Swap.Kind kind;
	private final Swap.Options options;
	private final Path directory;
	private Path indexPath;
	private final FileChannel values;
	private FileChannel index;
	private DataOutputStream pending;
	/**
	 * Filled with fresh random bytes for each instance and zeroed in close, so the values file can
	 * only be read while this instance is open.
	 */
	private final byte[] encryptionKey = new byte[32];
	/**
	 * Keyed from the masking key, the algorithm code and the domain, so the hash order, and with
	 * it the donor assignment, is the same whenever these match.
	 */
	private final Mac identityMac;
	private final Runnable checkpoint;
	private final int sortRows;

	private long count;
	private boolean ready;
	private boolean closed;

	public PopulationSwap(
			Swap algorithm,
			Swap.Options options,
			MaskingKey key,
			String domain,
			Path base,
			Runnable checkpoint) {
		this(algorithm, options, key, domain, base, checkpoint, SORT_ROWS);
	}

	PopulationSwap(
			Swap algorithm,
			Swap.Options options,
			MaskingKey key,
			String domain,
			Path base,
			Runnable checkpoint,
			int sortRows) {
		this.kind = algorithm.kind();
		this.options = options;
		this.checkpoint = checkpoint;
		if (sortRows < 2) {
			throw new IllegalArgumentException("Sort chunk must hold at least two rows");
		}
		this.sortRows = sortRows;
		this.identityMac = KeyDerivation.hmac(key, algorithm.code() + "/v1/" + domain);
		new SecureRandom().nextBytes(encryptionKey);
		Path createdDirectory = null;
		FileChannel createdValues = null;
		try {
			createdDirectory = Files.createTempDirectory(base, "tdp-swap-");
			directory = createdDirectory;
			indexPath = directory.resolve("index");
			createdValues = FileChannel.open(
					directory.resolve("values"),
					StandardOpenOption.CREATE_NEW,
					StandardOpenOption.READ,
					StandardOpenOption.WRITE);
			values = createdValues;
			pending = output(indexPath);
		} catch (IOException exception) {
			if (createdValues != null) {
				try {
					createdValues.close();
				} catch (IOException ignored) {
				}
			}
			if (createdDirectory != null) {
				delete(createdDirectory);
			}
			throw storage();
		}
	}

	public void add(Object[] identity, Object[] rowValues) {
		if (ready || closed) {
			throw new IllegalStateException("Swap preparation is closed");
		}
		if (identity.length == 0 || Arrays.stream(identity).anyMatch(value -> value == null)) {
			throw new RunException("SWAP_IDENTITY", "Swapping needs a non-null row key");
		}
		try {
			var canonical = CanonicalEncoding.encode(identity);
			// The current end of the file becomes this record's location and also its GCM nonce.
			var offset = values.size();
			var encrypted = crypt(Cipher.ENCRYPT_MODE, offset, SwapValues.encode(canonical, rowValues));
			write(values, ByteBuffer.wrap(encrypted), offset);
			// The donor pointer starts at the row itself. A row keeps it when `finish` rewires
			// nothing, which happens for one row or for a kind other than the two handled there.
			entry(pending, new Entry(hash(canonical), offset, encrypted.length, offset, encrypted.length));
			count++;
			if (count % sortRows == 0) {
				checkpoint.run();
			}
		} catch (IOException exception) {
			throw storage();
		}
	}

	public long size() {
		return count;
	}

	public void finish() {
		if (ready || closed) {
			throw new IllegalStateException("Swap preparation is closed");
		}
		try {
			// Closing flushes the buffered index so that `sort` reads every record.
			pending.close();
			pending = null;
			sort();
			index = FileChannel.open(indexPath, StandardOpenOption.READ, StandardOpenOption.WRITE);
			Entry previous = null;
			// After sorting, equal identities sit next to each other, so comparing neighbours
			// finds any duplicate.
			for (long row = 0; row < count; row++) {
				if (row % sortRows == 0) {
					checkpoint.run();
				}
				var current = entry(row);
				if (previous != null && compare(previous, current) == 0) {
					throw new RunException("SWAP_IDENTITY_NOT_UNIQUE", "Swapping needs a unique row key");
				}
				previous = current;
			}
			if (count == 1 && options.singleton() == Swap.Singleton.FAIL) {
				throw new RunException("SWAP_SINGLETON", "Only one row takes part, so no other row can give a value");
			}
			if (kind == Swap.Kind.HASH_CIRCLE && count > 1) {
				// Each row takes its donor from the next row in hash order, the last from the first.
				var first = entry(0);
				for (long row = 0; row < count; row++) {
					if (row % sortRows == 0) {
						checkpoint.run();
					}
					var current = entry(row);
					// With rows A, B, C in hash order, A gets B's values, B gets C's and C gets
					// A's.
					var donor = row + 1 == count ? first : entry(row + 1);
					put(row, new Entry(
							current.hash,
							current.offset,
							current.length,
							donor.offset,
							donor.length));
				}
			} else if (kind == Swap.Kind.RANDOM_SWAP) {
				// Seeded Fisher-Yates shuffle over the donor pointers.
				var seed = ByteBuffer.wrap(hash(CanonicalEncoding.encode("random-seed", options.seed())))
						.getLong();
				// Seeded from the first 8 bytes of the HMAC of the encoded option seed, so the
				// same key, domain, seed and population give the same shuffle.
				var random = new Random(seed);
				for (long row = count - 1; row > 0; row--) {
					if (row % sortRows == 0) {
						checkpoint.run();
					}
					// `selected` lies in [0, row) and is never the row itself. This yields a
					// single cycle, so with more than one row no row keeps its own pointer.
					var selected = below(random, row);
					var current = entry(row);
					var selectedEntry = entry(selected);
					// Only the donor pointers are exchanged; hashes and locations stay put, so the
					// index remains sorted for lookup.
					put(row, current.withDonor(selectedEntry));
					put(selected, selectedEntry.withDonor(current));
				}
			}
			ready = true;
		} catch (IOException exception) {
			throw storage();
		}
	}

	public Object[] donor(Object[] identity) {
		if (!ready || closed) {
			throw new IllegalStateException("Swap donors are not available");
		}
		var canonical = CanonicalEncoding.encode(identity);
		var wanted = hash(canonical);
		long low = 0;
		long high = count - 1;
		try {
			while (low <= high) {
				long middle = low + (high - low) / 2;
				var candidate = entry(middle);
				int comparison = Arrays.compareUnsigned(candidate.hash, wanted);
				if (comparison == 0) {
					// Decrypts the candidate's identity only when the hashes tie.
					comparison = Arrays.compareUnsigned(row(candidate.offset, candidate.length).identity(), canonical);
				}
				if (comparison < 0) {
					low = middle + 1;
				} else if (comparison > 0) {
					high = middle - 1;
				} else if (count == 1 && options.singleton() == Swap.Singleton.NULL) {
					return new Object[row(candidate.offset, candidate.length).values().length];
				} else {
					return row(candidate.donor, candidate.donorLength).values();
				}
			}
		} catch (IOException exception) {
			throw storage();
		}
		throw new RunException("SWAP_IDENTITY_MISSING", "A selected row has no prepared swap donor");
	}

	private byte[] hash(byte[] identity) {
		try {
			// A clone is used so the keyed prototype is never left mid-computation.
			return ((Mac) identityMac.clone()).doFinal(identity);
		} catch (CloneNotSupportedException exception) {
			throw new IllegalStateException("HMAC cannot be cloned", exception);
		}
	}

	private byte[] crypt(int mode, long offset, byte[] bytes) {
		try {
			var cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The file offset is unique per record, so it serves as the nonce.
			var nonce = ByteBuffer.allocate(12).putInt(0).putLong(offset).array();
			cipher.init(mode, new SecretKeySpec(encryptionKey, "AES"), new GCMParameterSpec(128, nonce));
			// Encryption appends a 16-byte tag, so a stored length is the plaintext length + 16.
			// Altered bytes make decryption throw, which is reported as a storage error.
			return cipher.doFinal(bytes);
		} catch (GeneralSecurityException exception) {
			throw storage();
		}
	}

	/**
	 * Decrypts with the same offset nonce that was used when the record was written.
	 */
	private SwapValues.Row row(long offset, int length) throws IOException {
		var encrypted = ByteBuffer.allocate(length);
		read(values, encrypted, offset);
		return SwapValues.decode(crypt(Cipher.DECRYPT_MODE, offset, encrypted.array()));
	}

	/**
	 * Orders by unsigned hash first, then by identity bytes; both records are decrypted only on a
	 * hash tie.
	 */
	private int compare(Entry left, Entry right) {
		int compared = Arrays.compareUnsigned(left.hash, right.hash);
		if (compared != 0) {
			return compared;
		}
		try {
			return Arrays.compareUnsigned(
					row(left.offset, left.length).identity(),
					row(right.offset, right.length).identity());
		} catch (IOException exception) {
			throw storage();
		}
	}

	// External merge sort: sorts chunks in memory, then merges runs of doubling width between two files.
	private void sort() throws IOException {
		// First phase: sorts chunks of `sortRows` entries in memory and writes them as consecutive
		// sorted runs.
		var sorted = directory.resolve("sort-a");
		try (var input = input(indexPath, 0); var output = output(sorted)) {
			for (long start = 0; start < count; start += sortRows) {
				checkpoint.run();
				var chunk = new Entry[(int) Math.min(sortRows, count - start)];
				for (int row = 0; row < chunk.length; row++) {
					chunk[row] = entry(input);
				}
				Arrays.sort(chunk, this::compare);
				for (var row : chunk) {
					entry(output, row);
				}
			}
		}
		Files.delete(indexPath);
		indexPath = sorted;
		// Each pass merges pairs of runs into runs twice as long, alternating between sort-a and
		// sort-b. For example, 20000 rows with 8192 per chunk give runs of 8192, 8192 and 3616.
		// Width 8192 merges the first two runs and copies the third, width 16384 merges what
		// remains, and width 32768 is at least the count, so the passes stop.
		for (long width = sortRows; width < count; width = Math.multiplyExact(width, 2)) {
			var target = directory.resolve(indexPath.getFileName().toString().equals("sort-a") ? "sort-b" : "sort-a");
			try (var output = output(target)) {
				for (long start = 0; start < count; start += width * 2) {
					long middle = Math.min(count, start + width);
					long end = Math.min(count, middle + width);
					// Two streams over the same file start at the left run and at the right run.
					try (var left = input(indexPath, start); var right = input(indexPath, middle)) {
						long leftRow = start;
						long rightRow = middle;
						var leftEntry = leftRow < middle ? entry(left) : null;
						var rightEntry = rightRow < end ? entry(right) : null;
						while (leftEntry != null || rightEntry != null) {
							if ((leftRow + rightRow) % sortRows == 0) {
								checkpoint.run();
							}
							// Ties go to the left run.
							boolean takeRight = rightEntry != null
									&& (leftEntry == null || compare(leftEntry, rightEntry) > 0);
							if (takeRight) {
								entry(output, rightEntry);
								rightEntry = ++rightRow < end ? entry(right) : null;
							} else {
								entry(output, leftEntry);
								leftEntry = ++leftRow < middle ? entry(left) : null;
							}
						}
					}
				}
			}
			// The previous file is deleted once the merged file is complete.
			Files.delete(indexPath);
			indexPath = target;
		}
	}

	// Uniform value in [0, bound) without modulo bias.
	private static long below(Random random, long bound) {
		long bits;
		long value;
		do {
			// Dropping the top bit leaves a non-negative 63-bit value.
			bits = random.nextLong() >>> 1;
			value = bits % bound;
		} while (bits - value + (bound - 1) < 0);
		return value;
	}

	private Entry entry(long row) throws IOException {
		var buffer = ByteBuffer.allocate(RECORD_BYTES);
		// Row n starts at byte n × 56 of the index.
		read(index, buffer, row * RECORD_BYTES);
		// Rewinds the filled buffer so the fields are read from the start.
		buffer.flip();
		var hash = new byte[32];
		buffer.get(hash);
		return new Entry(hash, buffer.getLong(), buffer.getInt(), buffer.getLong(), buffer.getInt());
	}

	private void put(long row, Entry entry) throws IOException {
		var buffer = ByteBuffer.allocate(RECORD_BYTES);
		buffer.put(entry.hash)
				.putLong(entry.offset)
				.putInt(entry.length)
				.putLong(entry.donor)
				.putInt(entry.donorLength)
				.flip();
		write(index, buffer, row * RECORD_BYTES);
	}

	private static Entry entry(DataInputStream input) throws IOException {
		var hash = new byte[32];
		input.readFully(hash);
		return new Entry(hash, input.readLong(), input.readInt(), input.readLong(), input.readInt());
	}

	private static void entry(DataOutputStream output, Entry entry) throws IOException {
		output.write(entry.hash);
		output.writeLong(entry.offset);
		output.writeInt(entry.length);
		output.writeLong(entry.donor);
		output.writeInt(entry.donorLength);
	}

	private static DataInputStream input(Path path, long row) throws IOException {
		var file = FileChannel.open(path, StandardOpenOption.READ);
		file.position(row * RECORD_BYTES);
		return new DataInputStream(new BufferedInputStream(Channels.newInputStream(file)));
	}

	private static DataOutputStream output(Path path) throws IOException {
		return new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)));
	}

	private static void read(FileChannel channel, ByteBuffer buffer, long offset) throws IOException {
		while (buffer.hasRemaining()) {
			int count = channel.read(buffer, offset);
			// A negative count means the file ended before the buffer was full.
			if (count < 0) {
				throw new IOException("Incomplete swap file");
			}
			offset += count;
		}
	}

	private static void write(FileChannel channel, ByteBuffer buffer, long offset) throws IOException {
		while (buffer.hasRemaining()) {
			// Loops because a positional write may write only part of the buffer.
			offset += channel.write(buffer, offset);
		}
	}

	private static RunException storage() {
		return new RunException("SWAP_STORAGE", "Cannot read or write temporary swap storage");
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Tries every resource even after a failure, then zeroes the key and deletes the directory
		// before reporting any error.
		boolean failed = false;
		try {
			if (pending != null) {
				pending.close();
			}
		} catch (IOException exception) {
			failed = true;
		}
		try {
			if (index != null) {
				index.close();
			}
		} catch (IOException exception) {
			failed = true;
		}
		try {
			values.close();
		} catch (IOException exception) {
			failed = true;
		}
		Arrays.fill(encryptionKey, (byte) 0);
		if (!delete(directory) || failed) {
			throw storage();
		}
	}

	private static boolean delete(Path directory) {
		try (Stream<Path> files = Files.walk(directory)) {
			// Reverse path order deletes files before the directory that holds them.
			for (var file : files.sorted(Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(file);
			}
			return true;
		} catch (IOException exception) {
			return false;
		}
	}
}
