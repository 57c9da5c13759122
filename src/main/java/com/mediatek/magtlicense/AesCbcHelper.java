/*
 * Helpers for the license payload: AES in CBC mode with PKCS5 padding, and packing an int into
 * four bytes.
 */
package com.mediatek.magtlicense;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class AesCbcHelper {
  public static byte[] encryptAesCbc(SecretKey secretKey, byte[] iv, byte[] plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    // Mode 1 is Cipher.ENCRYPT_MODE; for AES the IV has to be 16 bytes.
    cipher.init(1, secretKey, ivParameterSpec);
    System.out.println("AES_CBC_PKCS5PADDING IV:" + Arrays.toString(cipher.getIV()));
    System.out.println("AES_CBC_PKCS5PADDING Algoritm:" + cipher.getAlgorithm());
    // Padding always adds at least one byte, up to a multiple of 16. So 20 bytes of input give 32,
    // and 32 give 48.
    return cipher.doFinal(plaintext);
  }

  // Little-endian byte order
  public static byte[] intToBytes(int n) {
    // For example, 0x01020304 becomes the bytes 4, 3, 2, 1.
    return new byte[] { (byte)(n & 255), (byte)(n >> 8 & 255), (byte)(n >> 16 & 255), (byte)(n >> 24 & 255) };
  }
}
