package com.telvetor;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class InvsDes3 {

	/**
	 * 3DES CBC 加密 encrypt
	 * 
	 * @param key  16 bytes (K1K2, used as K1K2K1) or 24 bytes
	 * @param iv   8 bytes, null for zeros
	 * @param data plain data
	 * @return encrypted data, PKCS5 padded
	 */
	public byte[] des3EncodeCBC(byte[] key, byte[] iv, byte[] data) throws Exception {
		// The first 16 key bytes go first; the last eight repeat bytes 0..7 for a 16-byte key,
		// else take 16..23. Keys under 16 bytes or of 17 to 23 throw.
		byte[] k = new byte[24];
		System.arraycopy(key, 0, k, 0, 16);
		System.arraycopy(key, key.length == 16 ? 0 : 16, k, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// A null iv means eight zero bytes.
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(k)),
				new IvParameterSpec(iv == null ? new byte[8] : iv));
		return cipher.doFinal(data);
	}
}
