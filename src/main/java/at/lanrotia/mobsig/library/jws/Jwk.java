/*
 * Models a JSON Web Key for RSA or EC keys: it reads one from JSON text or a JSONObject, writes it
 * back as JSON, and turns its public parts into a Java PublicKey. Parsing fills only the
 * key-material fields that match the key type, after stripping whitespace from every string it
 * reads. toObject and toString serialize the same fields back, and getPublicKey decodes the
 * base64url numbers into a key for the matching KeyFactory. Parse errors and conversion errors are
 * logged and reported as null rather than thrown.
 */
package at.lanrotia.mobsig.library.jws;

import at.lanrotia.mobsig.library.util.KeyType;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Jwk {
	private static final Logger LOGGER = LoggerFactory.getLogger(Jwk.class);

	/**
	 * Stays null when the JSON has no "kty"; then no RSA or EC fields are read, and both toObject
	 * and getPublicKey return null.
	 */
	public KeyType kty = null;

	public String alg = null;
	public String kid = null;

	public String x5u = null;

	public String rsa_n = null;
	public String rsa_e = null;
	public String rsa_d = null;

	public String ec_crv = null;
	public String ec_x = null;
	public String ec_y = null;
	public String ec_d = null;


    /**
     * Removes every run of whitespace, so "ab c\n" becomes "abc", which lets line-wrapped
     * base64url values decode.
     */
    private static String clean(final String s) {
        return s.replaceAll("\\s+","");
    }

	/**
	 * Returns null for null or empty text, or for text that is not a JSON object; otherwise the
	 * result is the same as the JSONObject overload.
	 */
	public static Jwk fromJSON(final String szJwk)
	{
		if (szJwk == null || szJwk.isEmpty()) return null;

		try {
			final JSONObject jwk = new JSONObject(szJwk);

			return fromJSON(jwk);
		}
		catch(Exception ex) {
			LOGGER.error("Exception fromJSON", ex);
			return null;
		}
	}

	public static Jwk fromJSON(final JSONObject jwk)
	{
		try {
			final Jwk _jwk = new Jwk();

			// An unknown "kty" such as "oct" rejects the whole key, while a missing "kty" still
			// yields an object holding only alg, kid and x5u.
			if (jwk.has("kty"))
			{
				final String v = jwk.getString("kty");

				if (v.equalsIgnoreCase("RSA"))
					_jwk.kty = KeyType.RSA;
				else if (v.equalsIgnoreCase("EC"))
					_jwk.kty = KeyType.EC;
				else {
					LOGGER.error("unknown keytype " + v);
					return null;
				}
			}

			if (jwk.has("alg")) {
                _jwk.alg = clean(jwk.getString("alg"));
            }
			if (jwk.has("kid")) {
                _jwk.kid = clean(jwk.getString("kid"));
            }

			if (jwk.has("x5u")) {
                _jwk.x5u = clean(jwk.getString("x5u"));
            }

			// The JSON member "d" goes into rsa_d or ec_d depending on the key type, and members
			// of the other type's set are ignored.
			if (KeyType.RSA == _jwk.kty)
			{
				if (jwk.has("n")) {
                    _jwk.rsa_n = clean(jwk.getString("n"));
                }
				if (jwk.has("d")) {
                    _jwk.rsa_d = clean(jwk.getString("d"));
                }
				if (jwk.has("e")) {
                    _jwk.rsa_e = clean(jwk.getString("e"));
                }
			}
			else if (KeyType.EC == _jwk.kty) {
				if (jwk.has("crv")) {
                    _jwk.ec_crv = clean(jwk.getString("crv"));
                }
				if (jwk.has("x")) {
                    _jwk.ec_x = clean(jwk.getString("x"));
                }
				if (jwk.has("y")) {
                    _jwk.ec_y = clean(jwk.getString("y"));
                }
				if (jwk.has("d")) {
                    _jwk.ec_d = clean(jwk.getString("d"));
                }
			}

			return _jwk;
		}
		catch(Exception ex) {
			LOGGER.error("Exception fromJSON", ex);
			return null;
		}
	}

	public JSONObject toObject() {
		try
		{
			final JSONObject jwkObj = new JSONObject();

			// A key without a type cannot be written, so null is returned before any other member
			// is added.
			if (KeyType.RSA == kty) {
				jwkObj.put("kty", "RSA");
			} else if (KeyType.EC == kty) {
				jwkObj.put("kty", "EC");
			}
			else {
				LOGGER.error("no keytype");
				return null;
			}

			// kid, alg and x5u are left out when empty, but the key fields below are written
			// whenever they are non-null, including the private "d".
			if (kid != null && !kid.isEmpty()) {
				jwkObj.put("kid", kid);
			}

			if (alg != null && !alg.isEmpty()) {
				jwkObj.put("alg", alg);
			}

			if (x5u != null && !x5u.isEmpty()) {
				jwkObj.put("x5u", x5u);
			}

			if (KeyType.RSA == kty) {
				if (rsa_n != null) {
                    jwkObj.put("n", rsa_n);
                }
				if (rsa_d != null) {
                    jwkObj.put("d", rsa_d);
                }
				if (rsa_e != null) {
                    jwkObj.put("e", rsa_e);
                }
			}
			else if (KeyType.EC == kty) {
				if (ec_crv != null) {
                    jwkObj.put("crv", ec_crv);
                }
				if (ec_x != null) {
                    jwkObj.put("x", ec_x);
                }
				if (ec_y != null) {
                    jwkObj.put("y", ec_y);
                }
				if (ec_d != null) {
                    jwkObj.put("d", ec_d);
                }
			}

			return jwkObj;
		}
		catch (Exception ex) {
			LOGGER.error("exception in Jwk.toObject()", ex);
		}
		return null;
	}

	@Override
	public String toString()
	{
		try
		{
			final JSONObject jwkObj = toObject();
			if (jwkObj != null) {
                return jwkObj.toString();
            }
		}
		catch(Exception ex) {
			LOGGER.error("exception in Jwk.toString()", ex);
		}
		// Returns "{}" whenever toObject yields null, so a caller cannot tell an empty key from a
		// failed one by this text.
		return "{}";
	}

    public PublicKey getPublicKey()
    {
        if (KeyType.EC == kty)
        {
            try
            {
                X9ECParameters x9Curve;
                // The curve is looked up in the NIST table by the "crv" text, for example "P-256".
                x9Curve = NISTNamedCurves.getByName(ec_crv);

                // The signum 1 reads the decoded bytes as an unsigned big-endian number, so a
                // leading byte such as 0x80 does not turn the coordinate negative.
                final BigInteger x = new BigInteger(1, JwHelper.base64UrlDecode(ec_x));
                final BigInteger y = new BigInteger(1, JwHelper.base64UrlDecode(ec_y));

                final ECDomainParameters ecParam = new ECDomainParameters(x9Curve.getCurve(),
                        x9Curve.getG(), x9Curve.getN(), x9Curve.getH());

                ECPublicKeyParameters pubKeyParams = new ECPublicKeyParameters(
                        x9Curve.getCurve().createPoint(x, y), ecParam);

                // The Bouncy Castle domain parameters and point are converted into java.security
                // spec types so that the standard "EC" KeyFactory can build the key.
                final ECParameterSpec ecParameterSpec = EC5Util.convertToSpec(ecParam);
                final ECPoint ecPoint = EC5Util.convertPoint(pubKeyParams.getQ());

                final ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(
                        ecPoint, ecParameterSpec);

                return KeyFactory.getInstance("EC").generatePublic(ecPublicKeySpec);
            }
            catch(Exception ex) {
                LOGGER.error("error convert jwk to ec public key", ex);
            }
        }
        else if (KeyType.RSA == kty)
        {
            try
            {
                // Only n and e are used; a private exponent in rsa_d has no effect on the public
                // key.
                final BigInteger modulus = new BigInteger(1, JwHelper.base64UrlDecode(rsa_n));
                final BigInteger exponent  = new BigInteger(1, JwHelper.base64UrlDecode(rsa_e));

                final RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);

                return KeyFactory.getInstance("RSA").generatePublic(spec);
            }
            catch (Exception ex) {
                LOGGER.error("error convert jwk to rsa public key", ex);
            }
        }
        return null;
    }
}
