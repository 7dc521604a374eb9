/*
 * Checks that DecryptTor.decrypt opens a message made by Cp31DecryptUtil.encrypt under the same
 * password, and rejects a wrong password with the same AEAD tag failure.
 */
package com.lantelor.cp31.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

import org.junit.Test;

public class DecryptTorTest {
    @Test
    public void decryptsTheCallersMessageUnderTheCallersPassword() throws Exception {
        final String message = Cp31DecryptUtil.encrypt("hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("hello", DecryptTor.decrypt(message, "<PASSWORD>"));
        assertThrows(AEADBadTagException.class, () -> DecryptTor.decrypt(message, "wrong"));
    }
}
