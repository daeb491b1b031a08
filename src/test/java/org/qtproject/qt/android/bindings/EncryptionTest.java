/*
 * Round-trips messages through TDA's doEncryption and doDecryption, with the in-memory
 * AndroidKeyStore provider installed first. It checks that the output is unpadded Base64, that two
 * encryptions of one message differ, and that damaged or too-short input decrypts to an empty
 * array rather than throwing.
 */
package org.qtproject.qt.android.bindings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Arrays;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;

public class EncryptionTest extends LaunchedApp
{
    @Before
    public void installDeviceKeyStore()
    {
        // Security.addProvider does nothing if a provider of that name is already installed, so
        // adding it before each test is harmless; the stub's key map is static and persists across
        // tests.
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Test
    public void encryptsToBase64AndDecryptsBack()
    {
        for (String message : new String[] {"hello", "a longer second message"}) {
            byte[] plain = message.getBytes(StandardCharsets.UTF_8);
            byte[] cipher = tda.doEncryption(plain);
            assertTrue(new String(cipher, StandardCharsets.US_ASCII).matches("[A-Za-z0-9+/]+"));
            assertArrayEquals(plain, tda.doDecryption(cipher));
        }
        byte[] cipher = tda.doEncryption("hello".getBytes(StandardCharsets.UTF_8));
        // 44 unpadded Base64 characters carry 33 bytes for the 5 bytes of "hello".
        assertEquals(44, cipher.length);
        assertFalse(Arrays.equals(cipher, tda.doEncryption("hello".getBytes(StandardCharsets.UTF_8))));

        // Changes one character in the middle to a different valid Base64 character, so decryption
        // fails on the content itself rather than on the encoding.
        cipher[20] = (byte) (cipher[20] == 'A' ? 'B' : 'A');
        assertEquals(0, tda.doDecryption(cipher).length);
        assertEquals(0, tda.doDecryption("AAAA".getBytes(StandardCharsets.US_ASCII)).length);
    }
}
