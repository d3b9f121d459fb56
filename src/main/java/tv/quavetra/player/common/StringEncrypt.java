package tv.quavetra.player.common;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StringEncrypt {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * AES/ECB/PKCS5Padding of the UTF-8 text with the UTF-8 bytes of the key (16 bytes for
	 * AES-128), then URL-safe Base64 ('-' and '_', no padding, no line breaks), so the result can
	 * stand in a URL as it is. Throws when the key is not 16, 24 or 32 bytes long.
	 */
	public static String encryptAES(String text, String key) throws Exception {
		SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(UTF8), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
		return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
