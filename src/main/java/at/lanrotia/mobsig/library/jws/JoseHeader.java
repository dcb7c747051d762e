/*
 * Holds the fields of a JOSE header shared by JWS and JWE, read from header JSON in fromJSON and
 * written back as JSON in toString. Algorithm and encoding tokens are matched case-insensitively
 * to the JoseAlg and JoseEnc enums on input and mapped back to their hyphenated token spellings on
 * output. The JSON text is cached in m_as_string. fromJSON stores the received text there before
 * parsing, so toString() returns exactly the bytes that arrived rather than a re-serialization,
 * which matters where the header text is used as authenticated data.
 */
package at.lanrotia.mobsig.library.jws;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  @brief   representation if a Jose header
 */
public class JoseHeader {

    private static final Logger LOGGER = LoggerFactory.getLogger(JoseHeader.class);
    /**
     * Cached JSON text, set by fromJSON to the raw input and by toString(boolean) after each
     * successful serialization; toString() keeps returning it until toString(true) rebuilds it, so
     * changing public fields afterwards does not change the cached text.
     */
    private String m_as_string = null;
    public JoseAlg alg = JoseAlg.unknown;
    /**
     * Stays null when the header has no enc or an enc token none of the branches below match;
     * toString(boolean) then leaves enc out.
     */
    public JoseEnc enc = null;
    public String x5t_S256;
    public String kid;
    public String apu;
    public String apv;
    public Jwk epk = null; // ephemeral key

    /**
     * @brief                                       create a header object from json string
     * @param header_text                           the json data
     * @return                                      the filled object on success, null otherwise
     */
    public static JoseHeader fromJSON(String header_text) {
        if ((null == header_text) || (header_text.isEmpty()))
            return null;
        try {
            JoseHeader result = new JoseHeader();
            // The raw text is stored before any member is read, but any failure below returns
            // null, so the half-filled object is dropped.
            result.m_as_string = header_text;
            JSONObject data = new JSONObject(header_text);
            if (!data.has("alg"))
                return null; // but that is mandatory, so no alg, no party
            // An alg string that matches none of the branches leaves alg as unknown and still
            // yields a header; toString(true) on such a header returns the empty object.
            String tmp = data.getString("alg");
            if (tmp.equalsIgnoreCase("RSA-OAEP"))
                result.alg = JoseAlg.RSA_OAEP;
            else if (tmp.equalsIgnoreCase("RSA-OAEP-256"))
                result.alg = JoseAlg.RSA_OAEP_256;
            else if (tmp.equalsIgnoreCase("ECDH-ES"))
                result.alg = JoseAlg.ECDH_ES;
            else if (tmp.equalsIgnoreCase("RSA1_5"))
                result.alg = JoseAlg.RSA1_5;
            else if (tmp.equalsIgnoreCase("ES256"))
                result.alg = JoseAlg.ES256;
            else if (tmp.equalsIgnoreCase("ES512"))
                result.alg = JoseAlg.ES512;
            else if (tmp.equalsIgnoreCase("RS256"))
                result.alg = JoseAlg.RS256;
            else if (tmp.equalsIgnoreCase("RS512"))
                result.alg = JoseAlg.RS512;
            else if (tmp.equalsIgnoreCase("PS256"))
                result.alg = JoseAlg.PS256;
            else if (tmp.equalsIgnoreCase("PS512"))
                result.alg = JoseAlg.PS512;
            // enc is optional
            if (data.has("enc")) {
                tmp = data.getString("enc");
                if (tmp.equalsIgnoreCase("A128GCM"))
                    result.enc = JoseEnc.A128GCM;
                else if (tmp.equalsIgnoreCase("A256GCM"))
                    result.enc = JoseEnc.A256GCM;
                else if (tmp.equalsIgnoreCase("A128CBC-HS256"))
                    result.enc = JoseEnc.A128CBC_HS256;
                else if (tmp.equalsIgnoreCase("A256CBC-HS512"))
                    result.enc = JoseEnc.A256CBC_HS512;
            }
            // optional items
            if (data.has("x5t#S256"))
                result.x5t_S256 = data.getString("x5t#S256");
            // Empty strings are kept as read here; on output, toString(boolean) skips empty kid,
            // x5t#S256, apu and apv just like null ones.
            if (data.has("kid"))
                result.kid = data.getString("kid");

            // jwe epk, apu and apv
            if (data.has("epk"))
                result.epk = Jwk.fromJSON(data.getJSONObject("epk"));
            if (data.has("apu"))
                result.apu = data.getString("apu");
            if (data.has("apv"))
                result.apv = data.getString("apv");
            return result;
        } catch (Exception ex) {
            // Invalid JSON, or a member read with getString that is not a string, ends here, so a
            // malformed header yields null rather than a partial object.
            LOGGER.error("Exception fromJSON", ex);
            return null;
        }
    }

    /**
     * @brief                                       convert to json string
     * @return                                      the string
     */
    @Override
    public String toString() {
        // Uses the cache when present, so a parsed header keeps its original spelling, member
        // order and whitespace.
        return toString(false);
    }

    /**
     * @brief                                       convert to json string
     * @param bCreateNew                            set to true to create a new string
     * @return                                      the string
     */
    public String toString(boolean bCreateNew) {
        // check new generation or reuse old one
        if (!bCreateNew && (null != this.m_as_string))
            return this.m_as_string;

        try {
            JSONObject result = new JSONObject();
            boolean doError = false;
            // Each enum value maps back to the token fromJSON accepts; unknown falls to default
            // and marks the header invalid.
            switch (this.alg) {
                case RSA1_5:
                    result.put("alg", "RSA1_5");
                    break;
                case ECDH_ES:
                    result.put("alg", "ECDH-ES");
                    break;
                case RSA_OAEP:
                    result.put("alg", "RSA-OAEP");
                    break;
                case RSA_OAEP_256:
                    result.put("alg", "RSA-OAEP-256");
                    break;
                case ES256:
                    result.put("alg", "ES256");
                    break;
                case ES512:
                    result.put("alg", "ES512");
                    break;
                case RS256:
                    result.put("alg", "RS256");
                    break;
                case RS512:
                    result.put("alg", "RS512");
                    break;
                case PS256:
                    result.put("alg", "PS256");
                    break;
                case PS512:
                    result.put("alg", "PS512");
                    break;
                default:
                    LOGGER.error("invalid value for alg");
                    doError = true;
                    break;
            }
            // A null enc is allowed, as in a signature header, and simply omits the enc member.
            if (null != this.enc) {
                switch (this.enc) {
                    case A128GCM:
                        result.put("enc", "A128GCM");
                        break;
                    case A256GCM:
                        result.put("enc", "A256GCM");
                        break;
                    case A128CBC_HS256:
                        result.put("enc", "A128CBC-HS256");
                        break;
                    case A256CBC_HS512:
                        result.put("enc", "A256CBC-HS512");
                        break;
                    default:
                        LOGGER.error("invalid value for enc");
                        doError = true;
                        break;
                }
            }
            if ((null != this.x5t_S256) && (!this.x5t_S256.isEmpty()))
                result.put("x5t#S256", this.x5t_S256);

            if ((null != this.kid) && !this.kid.isEmpty())
                result.put("kid", this.kid);

            if (null != this.epk)
                result.put("epk", this.epk.toObject());

            if ((null != this.apu) && !this.apu.isEmpty())
                result.put("apu", this.apu);

            if ((null != this.apv) && !this.apv.isEmpty())
                result.put("apv", this.apv);

            // On an invalid alg or enc the empty object is returned without writing the cache, so
            // any earlier m_as_string stays in place.
            if (doError)
                return "{}"; // empty json

            // Cached even when bCreateNew was true, so later calls to toString() return this new
            // text.
            this.m_as_string = result.toString();

            return this.m_as_string;
        } catch (Exception ex) {
            LOGGER.error("exception in JoseHeader.toString()", ex);
            return "{}"; // empty json
        }
    }
}
