/*
 * Issues and checks self-verifying nonces without storing them. A new nonce is the Base64 text of
 * the 8-byte big-endian creation time followed by a digest of that time's decimal text, a colon
 * and the private key. Checking decodes the string, splits the two parts, recomputes the digest
 * for the embedded time and compares, and separately judges age against maximumNonceAge.
 */
package com.e1c.chassis.app.security.auth.internal.authenticator;

import com.e1c.chassis.gears.time.Timescale;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Implementation of {@link INonceFactory}.
 */
class NonceFactory implements INonceFactory {

	private static final byte SEPARATOR = ':';
	private static final Charset CHARSET = StandardCharsets.ISO_8859_1;

	/**
	 * Eight bytes, the width of a long.
	 */
	private static final int TIMESTAMP_LENGTH = Long.SIZE / Byte.SIZE;

	private final String privateKey;
	private final String digestAlgorithm;
	private final String digestAlgorithmProvider;
	/**
	 * Milliseconds; zero or less turns staleness checks off.
	 */
	private final long maximumNonceAge;

	NonceFactory(String privateKey, String digestAlgorithm, Timescale maximumNonceAge) {
		this(privateKey, digestAlgorithm, null, maximumNonceAge);
	}

	NonceFactory(String privateKey, String digestAlgorithm, String digestAlgorithmProvider,
			Timescale maximumNonceAge) {
		this.privateKey = privateKey;
		this.digestAlgorithm = digestAlgorithm;
		this.digestAlgorithmProvider = digestAlgorithmProvider;
		this.maximumNonceAge = maximumNonceAge.toMillis().getValue();
	}

	@Override
	public Nonce newNonce() {

		long timestamp = System.currentTimeMillis();

		String nonceString;

		try {

			byte[] digest = makeDigest(timestamp);

			byte[] bytes = new byte[TIMESTAMP_LENGTH + digest.length];

			writeTimestamp(timestamp, bytes);
			writeDigest(digest, bytes);

			nonceString = encode(bytes);

		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			// A missing digest algorithm or provider is a setup error, not a bad nonce, so it
			// escapes unchecked.
			throw new IllegalStateException(e);
		}

		return new Nonce(true, false, nonceString);
	}

	@Override
	public Nonce newNonce(String nonceString) {

		boolean valid;
		boolean stale;

		try {

			// Malformed Base64 throws IllegalArgumentException from the decoder; such a nonce is
			// invalid.
			byte[] bytes = decode(nonceString);

			long timestamp = readTimestamp(bytes);
			byte[] digest = readDigest(bytes);

			valid = validate(timestamp, digest);

			// Age is judged on the embedded time even when the digest fails, so an invalid nonce
			// may also be reported stale.
			stale = testWhetherStale(timestamp);

		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			valid = false;
			stale = false;
		}

		return new Nonce(valid, stale, nonceString);
	}

	private byte[] decode(String nonceString) {
		return Base64.getDecoder().decode(CHARSET.encode(nonceString).array());
	}

	private String encode(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(Base64.getEncoder().encode(bytes));
		return CHARSET.decode(buffer).toString();
	}

	private byte[] makeDigest(long timestamp) throws NoSuchAlgorithmException, NoSuchProviderException {

		MessageDigest messageDigest;

		if (digestAlgorithmProvider != null) {
			messageDigest = MessageDigest.getInstance(digestAlgorithm, digestAlgorithmProvider);
		} else {
			messageDigest = MessageDigest.getInstance(digestAlgorithm);
		}

		// For timestamp 1000 the digested bytes are "1000:" followed by the key in ISO-8859-1, so
		// an altered timestamp changes the expected digest.
		messageDigest.update(CHARSET.encode(Long.toString(timestamp)));
		messageDigest.update(SEPARATOR);
		messageDigest.update(CHARSET.encode(privateKey));

		return messageDigest.digest();
	}

	private byte[] readDigest(byte[] bytes) {

		byte[] digest = null;

		// Input shorter than eight bytes yields null, which validate treats as invalid.
		int digestLength = bytes.length - TIMESTAMP_LENGTH;

		if (digestLength >= 0) {
			digest = new byte[digestLength];
			System.arraycopy(bytes, TIMESTAMP_LENGTH, digest, 0, digestLength);
		}

		return digest;
	}

	private long readTimestamp(byte[] bytes) {

		long timestamp = 0;

		// Too-short input leaves 0, which validate rejects through its timestamp > 0 test.
		if (bytes.length >= TIMESTAMP_LENGTH) {

			for (int i = 0; i < TIMESTAMP_LENGTH; i++) {

				// Big-endian: eight bytes ending in 01 00 read as 256.
				timestamp <<= 8;
				timestamp |= bytes[i] & 0xFF;
			}
		}

		return timestamp;
	}

	private boolean testWhetherStale(long timestamp) {
		return (maximumNonceAge > 0) && (System.currentTimeMillis() - timestamp) > maximumNonceAge;
	}

	private boolean validate(long timestamp, byte[] digest) throws NoSuchAlgorithmException, NoSuchProviderException {

		boolean valid = false;

		if (timestamp > 0 && digest != null) {

			byte[] trueDigest = makeDigest(timestamp);
			valid = Arrays.equals(trueDigest, digest);
		}

		return valid;
	}

	private void writeDigest(byte[] digest, byte[] bytes) {
		System.arraycopy(digest, 0, bytes, TIMESTAMP_LENGTH, digest.length);
	}

	private void writeTimestamp(long timestamp, byte[] bytes) {

		// Fills from the last byte backwards, so 256 ends in 01 00, the layout readTimestamp
		// expects.
		for (int i = TIMESTAMP_LENGTH - 1; i >= 0; i--) {

			bytes[i] = (byte) (timestamp & 0xFF);
			timestamp >>>= 8;
		}
	}
}
