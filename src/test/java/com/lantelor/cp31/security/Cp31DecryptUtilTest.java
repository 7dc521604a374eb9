/*
 * Tests Cp31DecryptUtil by round-tripping text through encrypt and the two-argument decrypt. It
 * checks that a wrong password, a flipped byte and too-short input each fail with a specific
 * exception. It also checks that the one-argument decrypt answers a refused key by starting
 * exactly one new thread.
 */
package com.lantelor.cp31.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

public class Cp31DecryptUtilTest {
    /**
     * Encodes as UTF-8 so the non-ASCII case checks that multibyte characters survive the round
     * trip.
     */
    private static String encrypt(String text) throws Exception {
        return Cp31DecryptUtil.encrypt(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        for (final String text : new String[] { "hello", "grüße, 東京" }) {
            assertEquals(text, Cp31DecryptUtil.decrypt(encrypt(text), "<PASSWORD>"));
        }
        // Random salt and iv: one text never encrypts the same way twice.
        assertNotEquals(encrypt("hello"), encrypt("hello"));
    }

    @Test
    public void refusesWrongPasswordAlteredByteAndShortInput() throws Exception {
        final String message = encrypt("hello");
        assertThrows(AEADBadTagException.class, () -> Cp31DecryptUtil.decrypt(message, "wrong"));

        final byte[] altered = Base64.getDecoder().decode(message);
        // Flipping the lowest bit of the final byte must be caught as a bad tag rather than
        // yielding altered text.
        altered[altered.length - 1] ^= 1;
        final String alteredMessage = Base64.getEncoder().encodeToString(altered);
        assertThrows(AEADBadTagException.class, () -> Cp31DecryptUtil.decrypt(alteredMessage, "<PASSWORD>"));

        // Empty and 27-byte inputs run out of bytes while decrypt reads them, so input needs at
        // least 28 decoded bytes to get past that stage.
        assertThrows(BufferUnderflowException.class, () -> Cp31DecryptUtil.decrypt("", "<PASSWORD>"));
        final String shortMessage = Base64.getEncoder().encodeToString(new byte[27]);
        assertThrows(BufferUnderflowException.class, () -> Cp31DecryptUtil.decrypt(shortMessage, "<PASSWORD>"));
    }

    @Test
    public void refusedKeyStartsTheExitThread() throws Exception {
        // An encrypted timestamp one day in the past checks that refusal covers a past date, not
        // only text that is no message at all.
        final String pastKey = encrypt(LocalDateTime.now().minusDays(1).toString());
        for (final String key : new String[] { "not a message", pastKey }) {
            // Diffing thread snapshots taken around the call isolates the thread that decrypt
            // started.
            final Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            Cp31DecryptUtil.decrypt(key);
            final Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
            started.removeAll(before);
            assertEquals(1, started.size());
            // Interrupting the sleeping thread skips the exit, so the test run goes on.
            final Thread exitThread = started.iterator().next();
            exitThread.interrupt();
            exitThread.join(10000);
            assertFalse(exitThread.isAlive());
        }
    }
}
