package com.garvetro.D15.inappbilling.googleplay;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Holds the app's base64 RSA public key and checks a purchase's data against the signature
 * that Google Play gave it.
 */
public class Security
{
	private static final String TAG = "IABUtil/Security";
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static String sPublicKey;

	public static void setPublicKey(String base64PublicKey)
	{
		sPublicKey = base64PublicKey;
	}

	public static String getPublicKey()
	{
		return sPublicKey;
	}

	/** True only when the signature is the key's signature of the signed data. */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
	{
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature))
		{
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}

		try
		{
			PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			// A malformed key or signature fails the check.
			Log.e(TAG, "Purchase verification failed.", e);
			return false;
		}
	}
}
