/*
 * Packs encrypted data into a command string through CommandGenerator, adding a signature when the
 * signing key has already been sent to the server.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;

import at.lanrotia.mobsig.library.constants.Library;
import at.lanrotia.mobsig.library.preferences.PreferenceData;

import org.bouncycastle.util.encoders.Base64;

public class OuterMessage {

	private final static String TAG_ENC_DATA = "EncData";
	private final static String TAG_IV = "IV";
	private final static String TAG_SIGNATURE = "Signature";

	/**
	 * enc_data is added as given and must be Base64 when signing, because the signature is
	 * computed over its decoded bytes with the MessageSigningKey alias. The IV is Base64-encoded
	 * here. Any failure is rethrown as an unchecked RuntimeException.
	 */
	public static String generateEncDataCommand(String apiKey, Context context, String enc_data, byte[] iv) {
		try {
			CommandGenerator command = new CommandGenerator(context, apiKey, CommandGenerator.CommandType.COMMAND);
			command.addUrlEncodedTag(TAG_ENC_DATA, enc_data);
			command.addUrlEncodedTag(TAG_IV, Base64.toBase64String(iv));
			if (PreferenceData.hasMessageSigningKeySendToServer(context)) {
				byte[] sig = KeystoreUtil.signWithKey("MessageSigningKey",
						Base64.decode(enc_data));
				command.addUrlEncodedTag(TAG_SIGNATURE, Base64.toBase64String(sig));
			}
			command.addUrlEncodedTag("ApiKey", apiKey);
			command.addUrlEncodedTag("VersKey", Library.getVersionKey(context));
			return command.generate();

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
