/*
 * Handles a JWS in compact form: header, payload and signature as base64url parts joined by dots.
 * For checking, parse splits and decodes an incoming string, keeping the encoded header.payload
 * text, and verify then checks the signature over exactly those bytes with a key taken from a Jwk,
 * a certificate or a PublicKey. For producing one, the caller fills protectedHeader and payload
 * and calls getToBeSigned to get the bytes to sign. The caller then passes the result to
 * setSignature and reads the output from getSignedData. For ES256 and ES512 the stored signature
 * is the raw r||s form, converted to and from DER where the Java Signature API needs it.
 */
package at.lanrotia.mobsig.library.jws;

import at.lanrotia.mobsig.library.util.EcdsaUtil;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwsSignature {
	private static final Logger LOGGER = LoggerFactory.getLogger(JwsSignature.class);

	public JoseHeader protectedHeader = null;

	public String payload = null;

	private String signature = null;

	/**
	 * Holds the encoded header.payload text that the signature covers; parse sets it from the
	 * input and getToBeSigned rebuilds it.
	 */
	private String tbs = null;

	public JwsSignature()
	{
		protectedHeader = new JoseHeader();
	}

	public boolean parse(final String detachedJws)
	{
		try
		{
			if (detachedJws == null || detachedJws.isEmpty()) {
                return false;
            }

			// String.split drops trailing empty parts, so an input ending in "." such as "a.b."
			// gives two items and is rejected.
			final String[] items = detachedJws.split("\\.");
			
			if (3 != items.length) {
                return false;
            }
			
			signature = items[2];
			
			// The original encoded text is kept so that verification covers the exact bytes
			// received, not a re-serialized header.
			tbs = items[0] + "." + items[1]; 

			protectedHeader = JoseHeader.fromJSON(JwHelper.base64UrlDecodeToString(items[0]));
			if (protectedHeader == null) {
                return false;
            }

			payload = JwHelper.base64UrlDecodeToString(items[1]);
			return payload != null;
		}
		catch(Exception ex){
			LOGGER.error("exception in JwsSignature.parse()", ex);
		}
		return false;
	}
	
	public boolean verify(final Jwk jwk)
	{
		// A key that getPublicKey cannot build comes back as null and is passed on to
		// verify(PublicKey) unchanged.
		if (jwk == null) {
            return false;
        }
		return verify(jwk.getPublicKey());
	}

	public boolean verify(final X509Certificate x509Certificate)
	{
		if (x509Certificate == null) {
            return false;
        }
		return verify(x509Certificate.getPublicKey());
	}

	public boolean verify(final PublicKey pubKey)
	{
		if (protectedHeader == null) {
            return false;
        }

		if (payload == null) {
            return false;
        }

		if (signature == null) {
            return false;
        }

		if (tbs == null) {
            return false;
        }

		try
		{
			String sigAlg = null;
			
			boolean doSignatureFormatConversion = false;
				
			// The switch maps the header's alg to a JCA algorithm name; a null alg throws here and
			// ends in the catch, so it returns false.
			switch(protectedHeader.alg)
			{
			case RS256: sigAlg = "SHA256WITHRSA"; break;
			case RS512: sigAlg = "SHA512WITHRSA"; break;
			case ES256: sigAlg = "SHA256withECDSA"; doSignatureFormatConversion = true; break;
			case ES512: sigAlg = "SHA512withECDSA"; doSignatureFormatConversion = true; break;
			case PS256: sigAlg = "SHA256WITHRSAANDMGF1"; break;
			case PS512: sigAlg = "SHA512WITHRSAANDMGF1"; break;
			default:
				LOGGER.error("invalid value for alg");
				break;
			}
			
			if (sigAlg == null) {
				LOGGER.error("unknown algorithm");
				return false;
			}

			byte[] sign = JwHelper.base64UrlDecode(signature);
			
			// JWS carries ECDSA signatures as raw r||s, while the JCA ECDSA verifier expects DER,
			// so the bytes are converted first.
			if (doSignatureFormatConversion) {
                sign = EcdsaUtil.DEREncodeSignature(sign);
            }
			
			final byte[] tbsBytes = tbs.getBytes(StandardCharsets.UTF_8);
			
			// Each verification creates its own Bouncy Castle provider instance for this Signature
			// object.
			final Signature signature = Signature.getInstance(sigAlg, new BouncyCastleProvider());
			signature.initVerify(pubKey);
			signature.update(tbsBytes);
			return signature.verify(sign);

		}
		catch (Exception ex) {
			LOGGER.error("exception in JwsSignature verify", ex);
		}
		return false;
	}
	
	public byte[] getToBeSigned()
	{
		if (payload == null) {
            return null;
        }
		
		if (protectedHeader == null) {
            return null;
        }
		
		// This overwrites any tbs from parse, so signedData and verification afterwards use the
		// re-serialized header.
		tbs = JwHelper.base64UrlEncode(protectedHeader.toString()) + "." + JwHelper.base64UrlEncode(payload);
		
		return tbs.getBytes(StandardCharsets.UTF_8);
	}

	public void setSignature(byte[] sig)
	{
		if (sig == null) {
            return;
        }
		
		// For ES256 a raw r||s signature is 64 bytes (2 × 32), for ES512 132 bytes (2 × 66). Any
		// other length is taken as DER and converted to raw form before encoding.
		if (isEcdaSignature() && sig.length != (JoseAlg.ES512 == protectedHeader.alg ? 132 : 64)) {
            sig = EcdsaUtil.DERDecodeSignature(sig);
        }

		signature = JwHelper.base64UrlEncode(sig);
	}

	private boolean isEcdaSignature()
	{
		if (JoseAlg.ES256 == protectedHeader.alg) {
            return true;
        }

		if (JoseAlg.ES512 == protectedHeader.alg) {
            return true;
        }

		return false;
	}

	public void setSignature(final String sig)
	{
		if (sig == null) {
            return;
        }

		if (isEcdaSignature())
		{
			// 86 chars is unpadded base64url of 64 bytes (ceil(64 × 4 / 3) = 86), 176 chars of the
			// 132 bytes of ES512. Longer text is taken as DER and converted to raw r||s.
			if (sig.length() > (JoseAlg.ES512 == protectedHeader.alg ? 176 : 86)) {
                signature = JwHelper.base64UrlEncode(EcdsaUtil.DERDecodeSignature(JwHelper
                        .base64UrlDecode(sig)));
            } else {
                signature = sig;
            }
		} else {
            signature = sig;
        }
	}

	/**
	 * Gives header.payload.signature; it needs tbs from parse or getToBeSigned and a signature set
	 * before it is called.
	 */
	public String getSignedData()
	{
		return tbs + "." + signature;
	}
	
	public String getSignature()
	{
		return signature;
	}
}
