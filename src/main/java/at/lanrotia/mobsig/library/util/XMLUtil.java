/*
 * Turns server response XML strings into the library's data objects and plain values. Most parse
 * methods build a fresh DOM through getDocument, read values by tag name through getFirstElement
 * or getElement, check the fields they require, and return a filled object. When a field is
 * missing or an exception is caught, they log it and return a fallback instead: null, an empty
 * string, false, or an object whose status marks the failure. parseData2 also decrypts an
 * AES-encrypted inner block with a key the caller supplies and parses the decrypted text as a
 * second document. parseBaseResponse hands the outer envelope to InnerMessageParser instead of the
 * DOM. The class holds no mutable state, only constants and the logger.
 */
package at.lanrotia.mobsig.library.util;

import at.lanrotia.mobsig.library.constants.Status;
import at.lanrotia.mobsig.library.constants.TANResponseStatus;
import at.lanrotia.mobsig.library.dataClasses.ActivationCodeResponse;
import at.lanrotia.mobsig.library.dataClasses.AppInfoResponse;
import at.lanrotia.mobsig.library.dataClasses.AppTokenInfo;
import at.lanrotia.mobsig.library.dataClasses.EidStatusResponse;
import at.lanrotia.mobsig.library.dataClasses.EncryptedServerResponse;
import at.lanrotia.mobsig.library.dataClasses.InitialRegistrationData;
import at.lanrotia.mobsig.library.dataClasses.InnerMessageParser;
import at.lanrotia.mobsig.library.dataClasses.PinError;
import at.lanrotia.mobsig.library.dataClasses.PreRegistrationResponse;
import at.lanrotia.mobsig.library.dataClasses.RegStatusData;
import at.lanrotia.mobsig.library.dataClasses.SignatorData;
import at.lanrotia.mobsig.library.dataClasses.Step2Data;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.dataClasses.TANResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is used to parse the server responses into dataClasses.
 * Only the inner message of the server response is passed to the xml parser and not the whole response.
 */
public class XMLUtil {
    /**
     * Most parse methods report failures through this logger and do not rethrow, so a null or
     * empty result is often the only sign to the caller that something failed.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(XMLUtil.class);

    // various tags
    public static final String TAG_SESSION_ID = "sessionid";
    public static final String TAG_APP_TOKEN = "apptoken";
    public static final String TAG_ENC_INIT_DATA_B = "EncInitDataB";
    public static final String TAG_G = "G";
    public static final String TAG_P = "P";
    public static final String TAG_PUB_KEY_A = "PubKeyA";
    public static final String TAG_ENC_DATA = "EncData";
    public static final String TAG_IV = "IV";
    public static final String TAG_KEY = "Key";
    public static final String TAG_NEW_AES = "NewAES";
    public static final String TAG_TAN = "TAN";
    public static final String TAG_NUM_DOCS = "NumDocs";
    public static final String TAG_IDENTIFICATION_URL = "IdentificationUrl";
    public static final String TAG_SMS_TEXT = "SMSText";
    public static final String TAG_VALID_TO = "ValidTo";
    public static final String TAG_WEB_DATA_URL = "WebDataUrl";
    public static final String TAG_REFERENCE_VALUE = "ReferenceValue";
    public static final String TAG_ACTIVATION_CODE = "ActivationCode";
    public static final String TAG_VALID_SEC = "ValidToSec";
    public static final String TAG_INNER_TAN_OBJECT = "InnerTanObject";
    public static final String TAG_AUTH_CODE = "AuthCode";
    public static final String TAG_USE_AUTH_CODE = "UseAuthCode";
    public static final String TAG_NONCE = "nonce";
    public static final String TAG_NONCE_TO_SIGN = "NonceToSign";
    /**
     * getElementsByTagName matches case-sensitively, so this constant is separate from
     * TAG_SESSION_ID. The lowercase form is read by parseData1; the camel-case form is read by the
     * TAN, app info and parseSessionId paths.
     */
    public static final String TAG_SESSION_ID_CAMEL_CASE = "SessionId";
    public static final String TAG_SECONDS_LOCKED = "SecondsLocked";
    public static final String TAG_ATTEMPTS_REMAINING = "AttemptsRemaining";
    public static final String TAG_B64_SIGNATURE = "b64Signature";
    public static final String TAG_B64_RESPONSE = "b64Response";

    /**
     * The root element's code attribute is compared to this value as a string, so a value such as
     * "00" does not count as success.
     */
    private static final String VALUE_CODE_OK = "0";
    private static final String VALUE_USE_QR = "1";
    /**
     * Read from the document's root element by parseData1 and parseData2 to decide whether the
     * response body is parsed at all.
     */
    public static final String ATTRIBUTE_CODE = "code";

    /**
     * getDocument uses this charset name to turn the response string into bytes before parsing.
     */
    public static final String UTF_8 = "UTF-8";

    private XMLUtil() {
        //the constructor is private for all utility classes
    }

    /**
     * Parses the values needed in pre-registration step 1
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    public static InitialRegistrationData parseData1(String xml) {
        // A null return covers both a non-zero code and a parse exception; the caller can tell
        // them apart only from the log.
        InitialRegistrationData data = null;
        try {
            Document doc = getDocument(xml);
            Element element = doc.getDocumentElement();
            // getAttribute returns an empty string when the attribute is absent, so a response
            // without a code takes the else branch rather than failing.
            String statusCode = element.getAttribute(ATTRIBUTE_CODE);
            if (statusCode.equals(VALUE_CODE_OK)) {
                // Only the code attribute is checked. Missing tags come back as empty strings, so
                // InitialRegistrationData can be built with empty fields.
                String sessionId = getFirstElement(doc, TAG_SESSION_ID);
                String appToken = getFirstElement(doc, TAG_APP_TOKEN);
                String g = getFirstElement(doc, TAG_G);
                String p = getFirstElement(doc, TAG_P);
                String pubKeyA = getFirstElement(doc, TAG_PUB_KEY_A);

                data = new InitialRegistrationData(sessionId, appToken, g, p, pubKeyA);
            } else {
                LOGGER.error("code should be '0' instead it is " + statusCode);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return data;
    }

    /**
     * Parses the values needed in pre-registration step 2
     *
     * @param xml   data initial server response
     * @param aesHW user AES as byte array
     * @return the parsed values
     */
    public static String parseData2(String xml, byte[] aesHW) {

        LOGGER.debug("parsing xml " + xml);

        String key = null;
        try {
            Document doc = getDocument(xml);
            Element element = doc.getDocumentElement();
            String statusCode = element.getAttribute(ATTRIBUTE_CODE);
            if (statusCode.equals(VALUE_CODE_OK)) {
                String ivS = getFirstElement(doc, TAG_IV);
                // This is read directly rather than through getFirstElement. A missing
                // EncInitDataB therefore makes item(0) null, and the exception it causes is caught
                // below, leaving key null.
                String encInitB = doc.getElementsByTagName(TAG_ENC_INIT_DATA_B).item(0).getTextContent();

                // The IV and the ciphertext both arrive Base64-encoded and are decoded before
                // being passed with aesHW to AESUtil.decryptAES.
                byte[] iv = Base64.decode(ivS);
                byte[] innerData = Base64.decode(encInitB);
                byte[] decryptedInnerData = AESUtil.decryptAES(innerData, aesHW, iv);
                // The decrypted bytes are read as UTF-8 and trimmed. trim removes leading and
                // trailing characters up to U+0020, such as whitespace or NUL padding, which the
                // XML parser would reject before a declaration or after the root element.
                Document additionalData = getDocument(new String(decryptedInnerData, StandardCharsets.UTF_8).trim());
                // Key is looked up in the decrypted inner document, not the outer one. If it is
                // absent, the result is an empty string rather than null.
                key = getFirstElement(additionalData, TAG_KEY);

            } else {
                LOGGER.error("code should be '0' instead it is " + statusCode);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return key;
    }

    /**
     * Parses the values needed in pre-registration step 3b
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    public static Step2Data parseData3b(String xml) {
        Step2Data data = null;
        try {
            Document doc = getDocument(xml);
            // Unlike steps 1 and 2, no code attribute is checked here; completeness is judged only
            // by the fields below.
            String aes = getFirstElement(doc, TAG_NEW_AES);
            String activationCode = getFirstElement(doc, TAG_ACTIVATION_CODE);
            String validToSeconds = getFirstElement(doc, TAG_VALID_SEC);
            // NewAES and ActivationCode are required. ValidToSec may be empty and is still passed
            // on.
            if (!aes.isEmpty() && !activationCode.isEmpty()) {
                data = new Step2Data(aes, activationCode, validToSeconds);
            } else {
                LOGGER.error("Activation message incomplete");
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return data;
    }

    /**
     * Parses the values needed in pre-registration step 3a
     *
     * @param sessionId sessionid from initial registration
     * @param xml       the xml answer of the server
     * @return the parsed values
     */
    public static PreRegistrationResponse parsePreRegResponse(String sessionId, String xml) {

        PreRegistrationResponse regResponse = null;
        try {
            Document doc = getDocument(xml);
            String newAES = getFirstElement(doc, TAG_NEW_AES);
            // sessionId is passed through from the caller rather than parsed from this response.
            // NewAES may be empty; the last two constructor arguments are fixed at "" and -1.
            regResponse = new PreRegistrationResponse(sessionId, newAES, "", -1);
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return regResponse;
    }

    /**
     * Parses the values needed to obtain a TAN initialization
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    public static TANResponse parseTanDataResponse(String xml) {

        LOGGER.debug("parseTanDataResponse");

        // Created before the try block, so the method returns a non-null response; its status
        // field (OK or OTHER) tells the caller whether parsing succeeded.
        TANResponse tanResponse = new TANResponse();
        try {
            Document doc = getDocument(xml);
            String aes = getFirstElement(doc, TAG_NEW_AES);
            String sessionID = getFirstElement(doc, TAG_SESSION_ID_CAMEL_CASE);
            // An absent UseAuthCode becomes 0. A non-numeric value throws NumberFormatException
            // instead, which the catch block turns into status OTHER.
            Integer authCodeType = getAuthCodeType(doc);
            if (authCodeType == null) {
                authCodeType = 0;
            }

            // The per-TAN list is parsed before the required fields are checked. The global
            // authCodeType is its fallback for entries without a usable AuthCode of their own.
            List<TANData> tanData = getTANData(doc, authCodeType);
            // When either required value is empty, only the status is set; newAES, sessionId and
            // the TAN list stay unset.
            if (aes.isEmpty() || sessionID.isEmpty()) {
                LOGGER.error("parseTanDataResponse is missing aes or session id");
                tanResponse.setStatus(TANResponseStatus.OTHER);
            } else {
                tanResponse.newAES = aes;
                tanResponse.sessionId = sessionID;
                tanResponse.authCodeType = authCodeType;
                tanResponse.setTanData(tanData);
                tanResponse.setStatus(TANResponseStatus.OK);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            tanResponse.setStatus(TANResponseStatus.OTHER);
        }
        LOGGER.debug("parseTanDataResponse successful");
        return tanResponse;
    }

    /**
     * Returns true only when NeedKey parses to the integer 1. For example, "1" and "01" give true,
     * "0" gives false, and "yes" throws inside parseInt and is logged, leaving false.
     */
    public static boolean hasNeedKeyFlag(String xml) {
        final String NEED_KEY = "NeedKey";
        LOGGER.debug("hasNeedKeyFlag");
        boolean result = false;
        try {
            Document doc = getDocument(xml);
            String needKeyAsSring = getFirstElement(doc, NEED_KEY);
            // getFirstElement yields an empty string for a missing tag, so the empty check is what
            // treats an absent flag as false.
            if (needKeyAsSring != null && !needKeyAsSring.isEmpty()) {
                int needKey = Integer.parseInt(needKeyAsSring);
                if (needKey == 1) {
                    result = true;
                }
            }

        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        LOGGER.debug("hasNeedKeyFlag successful");
        return result;
    }


    /**
     * Returns null rather than 0 when the tag is missing, so parseUseAuthCode can report absence;
     * parseTanDataResponse maps that null to 0 itself.
     */
    private static Integer getAuthCodeType(Document doc) {
        Integer authCodeType;
        NodeList nodes = doc.getElementsByTagName(TAG_USE_AUTH_CODE);

        if (nodes != null && nodes.getLength() > 0) {
            // A non-numeric value throws NumberFormatException out of this method; each caller's
            // own catch block handles it.
            authCodeType = Integer.parseInt(nodes.item(0).getTextContent());
        } else {
            authCodeType = null;
            LOGGER.debug("No UseAuthCode set in message, using 0 as default!");
        }
        return authCodeType;
    }

    /**
     * Parses the values  whether an re-initialization is required
     *
     * @param xml the xml answer of the server
     * @return true if there a retry is supposed to be done
     */
    public static boolean retryPossible(String xml) {

        boolean result = false;
        try {
            Document doc = getDocument(xml);
            // The lowercase tag "retry" is searched anywhere in the document, and only its first
            // occurrence counts.
            NodeList nodes = doc.getElementsByTagName("retry");
            if (nodes.getLength() > 0) {
                String retry = nodes.item(0).getTextContent();
                // String.equals is case-sensitive and does not trim, so "TRUE" or " true" leaves
                // the result false.
                if (retry.equals("true")) {
                    result = true;
                }
            }
        } catch (Exception e) {

            LOGGER.error("exception parsing response ", e);
        }

        return result;
    }

    /**
     * Parses the new AES key
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    public static String parseAesKey(String xml) {

        LOGGER.debug("parseAesKey");

        // Starts as an empty string, so both a missing NewAES and an exception yield "" here,
        // whereas parseQrDataResponse returns null in the same cases.
        String aes = "";
        try {
            Document doc = getDocument(xml);
            aes = getFirstElement(doc, TAG_NEW_AES);
            if (aes.isEmpty()) {
                LOGGER.error("no new AES key");
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return aes;
    }

    /**
     * Parses the UseAuthCode value
     *
     * @param xml the xml answer of the server
     * @return the parsed value or null if missing
     */
    public static Integer parseUseAuthCode(String xml) {

        LOGGER.debug("parseUseAuthCode");

        // Stays null when UseAuthCode is absent, non-numeric, or the XML cannot be parsed.
        Integer authCodeType = null;
        try {
            Document doc = getDocument(xml);
            authCodeType = getAuthCodeType(doc);
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return authCodeType;
    }

    /**
     * Parses the registration status values
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    static RegStatusData parseRegStatusData(String xml) {
        RegStatusData data = null;
        try {
            Document doc = getDocument(xml);
            String aes = getFirstElement(doc, TAG_NEW_AES);
            String content = getFirstElement(doc, "Content");
            if (aes.isEmpty()) {
                LOGGER.error("Activation message incomplete");
            } else {
                data = new RegStatusData(aes, content);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return data;
    }

    /**
     * Parses the values from the EID status
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    public static EidStatusResponse parseEidStatusResponse(String xml) {
        EidStatusResponse eidStatus = null;
        try {
            Document doc = getDocument(xml);
            String aes = getFirstElement(doc, TAG_NEW_AES);
            String statusS = getFirstElement(doc, "EidStatus");
            // EidStatus must be an integer. When it is absent, the empty string makes parseInt
            // throw, and the method returns null after logging.
            int status = Integer.parseInt(statusS);
            String techIdS = getFirstElement(doc, "TechId");
            String pollingId = getFirstElement(doc, "pollingId");
            if (aes.isEmpty()) {
                LOGGER.error("Activation message incomplete");
            } else {
                eidStatus = new EidStatusResponse(aes, status, techIdS, pollingId);
            }
            // Content is set only when present and non-empty, so otherwise EidStatusResponse keeps
            // whatever content it starts with.
            String content = getFirstElement(doc, "Content");
            if (!content.isEmpty()) {
                eidStatus.setContent(content);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return eidStatus;
    }

    /**
     * Parses the values from the Onlinechecker Activation Code
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    public static ActivationCodeResponse parseActivationCodeResponse(String xml) {
        ActivationCodeResponse activationCodeResponse = null;
        try {
            Document doc = getDocument(xml);
            String aes = getFirstElement(doc, TAG_NEW_AES);
            String activationCode = getFirstElement(doc, TAG_ACTIVATION_CODE);
            String validTo = getFirstElement(doc, TAG_VALID_SEC);
            // Same completeness rule as parseData3b: NewAES and ActivationCode are required, while
            // ValidToSec may be empty.
            if (aes.isEmpty() || activationCode.isEmpty()) {
                LOGGER.error("Activation message incomplete");
            } else {
                activationCodeResponse = new ActivationCodeResponse(aes, activationCode, validTo);
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return activationCodeResponse;
    }

    /**
     * Parses the values from the QR-code
     *
     * @param xml the xml answer of the server
     * @return the parsed values
     */
    public static String parseQrDataResponse(String xml) {
        LOGGER.debug("parseQrDataResponse");

        String newAesKey = null;
        try {
            Document doc = getDocument(xml);
            String aes = getFirstElement(doc, TAG_NEW_AES);
            // An empty NewAES is mapped to null here, unlike parseAesKey, which returns the empty
            // string.
            if (!aes.isEmpty()) {
                newAesKey = aes;
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return newAesKey;
    }

    public static String parseSessionId(String xml) {
        LOGGER.debug("parseSessionId");

        String sessionId = null;
        try {
            Document doc = getDocument(xml);
            // Reads the camel-case SessionId tag, not the lowercase sessionid that parseData1
            // reads.
            String sessId = getFirstElement(doc, TAG_SESSION_ID_CAMEL_CASE);
            if (!sessId.isEmpty()) {
                sessionId = sessId;
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response for parseSessionId ", e);
        }
        return sessionId;
    }

    public static String parsePollingId(String xml) {
        LOGGER.debug("parsePollingId");

        String pollingId = null;
        try {
            Document doc = getDocument(xml);
            String polId = getFirstElement(doc, "pollingId");
            if (!polId.isEmpty()) {
                pollingId = polId;
            }
        } catch (Exception e) {
            LOGGER.error("exception arsePollingId", e);
        }
        return pollingId;
    }

    public static SignatorData parseSignatorData(String xml) {
        LOGGER.debug("parsePollingId");
        SignatorData signatorData = null;

        try {
            // The pattern has no zone designator, so the GMT time zone set below decides how the
            // timestamps are read. A new formatter per call keeps the non-thread-safe
            // SimpleDateFormat confined to this call.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            Document doc = getDocument(xml);
            // The object exists before any field is parsed. An exception partway through, such as
            // a non-numeric status or an unparseable validfrom, therefore returns a partly filled
            // object rather than null.
            signatorData = new SignatorData();
            signatorData.firstfactorId = getFirstElement(doc, "firstfactorId");
            signatorData.cin = getFirstElement(doc, "cin");
            signatorData.csn = getFirstElement(doc, "csn");
            signatorData.givenname = getFirstElement(doc, "givenname");
            signatorData.surname = getFirstElement(doc, "surname");
            // status, validfrom and validto are required. A missing value gives an empty string,
            // which makes parseInt or parse throw.
            signatorData.status = Integer.parseInt(getFirstElement(doc, "status"));
            signatorData.statustxt = getFirstElement(doc, "statustxt");
            signatorData.validfrom = simpleDateFormat.parse(getFirstElement(doc, "validfrom"));
            signatorData.validto = simpleDateFormat.parse(getFirstElement(doc, "validto"));
            signatorData.certificate = getFirstElement(doc, "certificate");
            signatorData.serialnr = getFirstElement(doc, "serialnr");

            // ContractType is optional; when absent or empty the field keeps its default.
            String contractType = getFirstElement(doc, "ContractType");
            if (contractType != null && contractType.length() > 0) {
                signatorData.contractType = Integer.parseInt(contractType);
            }

            // Each boolean flag starts as false and becomes true only for the exact lowercase text
            // "true"; any other value, such as "1", leaves it false.
            signatorData.hasPhoneNumber = false;
            String hasPhoneNumber = getFirstElement(doc, "HasSmsNumber");
            if (hasPhoneNumber != null && hasPhoneNumber.length() > 0) {
                signatorData.hasPhoneNumber = hasPhoneNumber.equals("true");
            }

            signatorData.canUpgradeToIDAustriaFull = false;
            String canUpgradeToIDAustriaFull = getFirstElement(doc, "CanUpgradeToIDAustriaFull");
            if (canUpgradeToIDAustriaFull != null && canUpgradeToIDAustriaFull.length() > 0) {
                signatorData.canUpgradeToIDAustriaFull = canUpgradeToIDAustriaFull.equals("true");
            }

            signatorData.renewable = false;
            String renewalAllowed = getFirstElement(doc, "RenewalAllowed");
            if (renewalAllowed != null && renewalAllowed.length() > 0) {
                signatorData.renewable = renewalAllowed.equals("true");
            }
        } catch (Exception e) {
            LOGGER.error("exception parseSignatorData ", e);
        }
        return signatorData;
    }

    public static String parseRedirectUrl(String xml) {
        LOGGER.debug("parsePollingId");

        String redirectUrl = null;
        try {
            Document doc = getDocument(xml);
            // The URL text is returned as-is; an empty or missing RedirectUrl becomes null.
            String url = getFirstElement(doc, "RedirectUrl");
            if (!url.isEmpty()) {
                redirectUrl = url;
            }
        } catch (Exception e) {
            LOGGER.error("exception parseRedirectUrl ", e);
        }
        return redirectUrl;
    }

    public static String parseNonce(String xml) {
        LOGGER.debug("parsePollingId");

        String nonce = null;
        try {
            Document doc = getDocument(xml);
            // The literal "NonceToSign" matches TAG_NONCE_TO_SIGN. As in parseTan and
            // parseReferenceValue below, only the first match anywhere in the document is
            // returned, and empty becomes null.
            String none = getFirstElement(doc, "NonceToSign");
            if (!none.isEmpty()) {
                nonce = none;
            }
        } catch (Exception e) {
            LOGGER.error("exception parseNonce ", e);
        }
        return nonce;
    }

    public static String parseTan(String xml) {
        LOGGER.debug("parsePollingId");

        String tan = null;
        try {
            Document doc = getDocument(xml);
            String none = getFirstElement(doc, "TAN");
            if (!none.isEmpty()) {
                tan = none;
            }
        } catch (Exception e) {
            LOGGER.error("exception parseTan ", e);
        }
        return tan;
    }

    public static String parseReferenceValue(String xml) {
        LOGGER.debug("parsePollingId");

        String refVal = null;
        try {
            Document doc = getDocument(xml);
            String none = getFirstElement(doc, "ReferenceValue");
            if (!none.isEmpty()) {
                refVal = none;
            }
        } catch (Exception e) {
            LOGGER.error("exception parseReferenceValue ", e);
        }
        return refVal;
    }

    public static Integer parseCommandType(String xml) {
        LOGGER.debug("parseCommandType");

        Integer commandType = null;
        try {
            Document doc = getDocument(xml);
            // Reads the type attribute of the first RespData element. A missing element or
            // attribute raises an exception that is caught below, so the result stays null, as it
            // does for a non-integer value.
            String type = doc.getElementsByTagName("RespData").item(0).getAttributes().getNamedItem("type").getTextContent();
            commandType = Integer.parseInt(type);

        } catch (Exception e) {
            LOGGER.error("exception parsing response for parseCommandType ", e);
        }
        return commandType;
    }

    public static boolean parseResultBool(String element, String xml) {
        LOGGER.debug("parseBool");

        boolean success = false;
        try {
            Document doc = getDocument(xml);
            // The element parameter names an attribute of the first Result element, not a child
            // element. Boolean.parseBoolean gives true only for "true" in any letter case, so
            // "yes" or "1" yield false.
            String successElem = doc.getElementsByTagName("Result").item(0).getAttributes().getNamedItem(element).getTextContent();
            success = Boolean.parseBoolean(successElem);
        } catch (Exception e) {
            LOGGER.error("exception parsing response for parseBool", e);
        }
        return success;
    }

    /**
     * Each InnerTanObject becomes one TANData. Fields are looked up only among that object's
     * direct children through getElement(NodeList), so values from different objects are not
     * mixed.
     */
    private static List<TANData> getTANData(Document doc, int globalAuthCodeType) {
        List<TANData> parsedData = new ArrayList<>();
        NodeList innerTanObjects = doc.getElementsByTagName(TAG_INNER_TAN_OBJECT);
        int count = 0;
        if (innerTanObjects != null && innerTanObjects.getLength() >= 0) {
            count = innerTanObjects.getLength();
        }

        for (int idx = 0; idx < count; idx++) {
            Node node = innerTanObjects.item(idx);
            LOGGER.debug("Item " + node.getNodeValue());
            NodeList nodes = node.getChildNodes();

            TANData data = new TANData();

            // These fields are expected in every object. A missing one is logged as an error, and
            // its setter receives null rather than an empty string.
            data.setTan(getElement(nodes, TAG_TAN));
            data.setIdentificationURL(getElement(nodes, TAG_IDENTIFICATION_URL));
            data.setSmsText(getElement(nodes, TAG_SMS_TEXT));
            data.setValidTo(getElement(nodes, TAG_VALID_TO));
            data.setWebDataUrl(getElement(nodes, TAG_WEB_DATA_URL));
            data.setReferenceValue(getElement(nodes, TAG_REFERENCE_VALUE));
            data.setNumDocs(getElement(nodes, TAG_NUM_DOCS));

            // A per-object AuthCode overrides the global value. For example, with global 0, an
            // AuthCode of "2" gives 2, while a missing AuthCode or one reading "x" gives 0.
            String authCodeString = getElement(nodes, TAG_AUTH_CODE);

            if (authCodeString == null) {
                data.setAuthCodeType(globalAuthCodeType);
            } else {
                try {
                    int authCodeType = Integer.parseInt(authCodeString);
                    data.setAuthCodeType(authCodeType);
                } catch (Exception e) {
                    data.setAuthCodeType(globalAuthCodeType);
                }
            }
            //optional
            data.setNonceToSign(getElement(nodes, TAG_NONCE_TO_SIGN, false));

            //optional, only a value of 0 turns it off
            String showReferenceValueString = getElement(nodes, "ShowReferenceValue");
            // A non-numeric ShowReferenceValue is logged and skipped, leaving TANData's own
            // default in place.
            if (showReferenceValueString != null && !showReferenceValueString.isEmpty()) {
                try {
                    int showReferenceValue = Integer.valueOf(showReferenceValueString);
                    if (showReferenceValue == 0) {
                        data.setShowReferenceValue(false);
                    }
                } catch (Exception e) {
                    LOGGER.error("exception parsing showReferenceValue ", e);
                }
            }
            parsedData.add(data);
        }
        return parsedData;
    }

    /**
     * Parses the base response information
     *
     * @param xml the xml answer of the server
     * @return the parserdata from the xml i.e. IV,EncData,code
     */
    public static EncryptedServerResponse parseBaseResponse(String xml) {
        // The outer envelope is read by InnerMessageParser, not by getDocument. If that parse
        // fails, an empty EncryptedServerResponse is returned without a code.
        InnerMessageParser innerMessageParser = new InnerMessageParser();
        boolean ok = innerMessageParser.parse(xml);
        if (!ok) {
            LOGGER.error("error parsing response");
            return new EncryptedServerResponse();
        }
        EncryptedServerResponse response = new EncryptedServerResponse();
        try {
            // EncData and IV are copied only when the parser reports both present, so the response
            // never carries one without the other.
            boolean hasEncData= innerMessageParser.hasEncDataAndIV();
            if(hasEncData) {
                response.setEncData(innerMessageParser.getEncData());
                response.setIvB64(innerMessageParser.getTagIV());
            }
            Integer code=innerMessageParser.getCode();
            if (code != 0) {
                if(hasEncData) {
                    LOGGER.error("code should be '0' instead it is " + innerMessageParser.getCode() + ", but encData is included");
                }else{
                    LOGGER.error("code should be '0' instead it is " + innerMessageParser.getCode() + ", no encData received");
                }
                // Only code 107 copies the server's error message into the response; other
                // non-zero codes are logged only.
                if( 107 == code){
                    response.setErrorMessage(innerMessageParser.getErrorMessage());
                }
            }
            // The code is stored whether or not it is zero; the caller decides how to act on it.
            response.setCode(code);
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
        }
        return response;
    }

    public static PinError parsePinError(String xml) {
        PinError pinError = null;
        try {
            Document doc = getDocument(xml);
            String secondsLocked = getFirstElement(doc, TAG_SECONDS_LOCKED);
            String attemptsRemaining = getFirstElement(doc, TAG_ATTEMPTS_REMAINING);
            // Both values are passed on as raw strings; a missing tag becomes an empty string, and
            // converting them is left to PinError.
            pinError = new PinError(secondsLocked, attemptsRemaining);
        } catch (Exception e) {
            LOGGER.error("exception parsing PinError ", e);
        }
        return pinError;
    }

    /**
     * getElementsByTagName searches the whole document in document order, so a tag nested anywhere
     * counts, and the first occurrence wins.
     */
    public static String getFirstElement(Document doc, String tag) {
        return getElement(doc, tag, 0);
    }

    /**
     * Returns an empty string, not null, when the tag is absent. idx is zero-based and must be
     * below the number of matches; with three AppToken elements, idx 2 selects the third.
     */
    public static String getElement(Document doc, String tag, int idx) {
        String result = "";
        NodeList nodes = doc.getElementsByTagName(tag);
        if (nodes != null && nodes.getLength() > 0) {
            result = nodes.item(idx).getTextContent();
        } else {
            LOGGER.debug("Element " + tag + " not in document");
        }
        return result;
    }

    /**
     * A new factory and parser are built on every call, so parsing holds no state between calls.
     */
    public static Document getDocument(String xml) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // server responses must not pull in external entities
        disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
        // Parameter entities are disabled as well as general ones, so DTD-level entity references
        // are not resolved from outside either.
        disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
        DocumentBuilder parser = factory.newDocumentBuilder();
        // The string is turned into UTF-8 bytes; the parser then works out the encoding from those
        // bytes and any XML declaration they carry.
        return parser.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(UTF_8))));
    }

    /**
     * A parser that does not recognise a feature throws ParserConfigurationException. That is
     * logged at debug level, and the factory is used with its remaining settings.
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            LOGGER.debug("XML feature " + feature + " not supported");
        }
    }

    public static AppInfoResponse parseAppInfoResponse(String xml) {
        LOGGER.debug("parseAppInfoResponse");

        // As with parseTanDataResponse, a non-null object is returned; its status is FAILURE when
        // NewAES or SessionId is missing or parsing throws.
        AppInfoResponse appInfoResponse = new AppInfoResponse();
        try {
            Document doc = getDocument(xml);
            String aes = getFirstElement(doc, TAG_NEW_AES);
            String sessionID = getFirstElement(doc, TAG_SESSION_ID_CAMEL_CASE);

            List<AppTokenInfo> appInfo = getAppInfoData(doc);
            if (aes.isEmpty() || sessionID.isEmpty()) {
                LOGGER.error("parseTanDataResponse is missing aes or session id");
                appInfoResponse.status = Status.FAILURE;
            } else {
                appInfoResponse.newAES = aes;
                appInfoResponse.sessionId = sessionID;
                appInfoResponse.setAppTokenData(appInfo);
                appInfoResponse.status = Status.OK;
            }
        } catch (Exception e) {
            LOGGER.error("exception parsing response ", e);
            appInfoResponse.status = Status.FAILURE;
        }
        LOGGER.debug("parseAppInfoResponse successful");
        return appInfoResponse;
    }

    /**
     * Produces one entry per app element, but each value is read by index from the whole document.
     * The n-th AppToken, AuthCode and so on are paired with the n-th app, which assumes every app
     * carries each child tag exactly once, in the same order.
     */
    private static List<AppTokenInfo> getAppInfoData(Document doc) {
        List<AppTokenInfo> parsedData = new ArrayList<>();

        NodeList apps = doc.getElementsByTagName("app");
        int count = 0;
        if (apps != null && apps.getLength() >= 0) {
            count = apps.getLength();
        }

        for (int idx = 0; idx < count; idx++) {
            AppTokenInfo appTokenInfo = new AppTokenInfo();
            appTokenInfo.appToken = XMLUtil.getElement(doc, "AppToken", idx);
            appTokenInfo.authCode = XMLUtil.getElement(doc, "AuthCode", idx);
            appTokenInfo.clientVersion = XMLUtil.getElement(doc, "ClientVersion", idx);
            appTokenInfo.pushId = XMLUtil.getElement(doc, "PushId", idx);
            appTokenInfo.smartphoneOS = XMLUtil.getElement(doc, "SmartphoneOS", idx);
            appTokenInfo.smartphoneOSVersion = XMLUtil.getElement(doc, "SmartphoneOSVersion", idx);
            appTokenInfo.tanAppType = XMLUtil.getElement(doc, "TanAppType", idx);
            appTokenInfo.deviceFriendlyName = XMLUtil.getElement(doc, "DeviceFriendlyName", idx);
            appTokenInfo.activated = XMLUtil.getElement(doc, "Activated", idx);
            appTokenInfo.lastUsed = XMLUtil.getElement(doc, "LastUsed", idx);
            parsedData.add(appTokenInfo);
        }
        return parsedData;
    }

    /**
     * Returns null both when the key is absent and when its text is empty, so callers need only a
     * null check.
     */
    public static String parseFirstValue(String xml, String key) {
        LOGGER.debug("parseFirstValue of " + key);
        String result = null;
        try {
            Document doc = getDocument(xml);
            if (doc != null) {
                String val = getFirstElement(doc, key);
                if (val != null && !val.isEmpty()) {
                    result = val;
                }
            }
        } catch (Exception e) {
            LOGGER.error("exception parseFirstValue for key " + key, e);
        }
        return result;
    }

    /**
     * pos is the zero-based index among all elements with that tag in the document; an empty value
     * becomes null.
     */
    public static String parseValue(String xml, String key, int pos) {
        LOGGER.debug("parseValue of " + key + " id " + pos);
        String result = null;
        try {
            Document doc = getDocument(xml);
            if (doc != null) {
                String val = getElement(doc, key, pos);
                if (val != null && !val.isEmpty()) {
                    result = val;
                }
            }
        } catch (Exception e) {
            LOGGER.error("exception parseValue for key " + key, e);
        }
        return result;
    }

    /**
     * Reads the first errmsg element through parseFirstValue, so a missing or empty message gives
     * null.
     */
    public static String parseErrorMessage(String xml) {
        return parseFirstValue(xml, "errmsg");
    }

    public static String getElement(NodeList nodes, String sCase) {
        return getElement(nodes, sCase, true);
    }

    /**
     * Only the given list's own element nodes are checked: text and comment nodes are skipped and
     * descendants are not searched. The first matching tag wins, and a missing tag returns null
     * rather than the empty string the document-wide getElement returns.
     */
    public static String getElement(NodeList nodes, String sCase, boolean logErrorIfNotFound) {
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = ((Element) node);
                if (sCase != null && sCase.equals(element.getTagName())) {
                    return element.getTextContent();
                }
            }
        }
        if (logErrorIfNotFound) {
            LOGGER.error("xml-tag " + sCase + " not found");
        } else {
            LOGGER.warn("xml-tag " + sCase + " not found");
        }
        return null;
    }

    public static Map<Integer, Integer> parseStatisticData(String xml) {
        LOGGER.debug("parseStatisticData");

        Map<Integer, Integer> parsedData = new HashMap<>();
        try {
            Document doc = getDocument(xml);
            NodeList nodes = doc.getElementsByTagName("GenericCommand");
            // Only the direct children of the first GenericCommand are examined. Whitespace text
            // nodes among them are named "#text", so the SigCount prefix check skips them.
            if (nodes.getLength() > 0) {
                Element rootElement = ((Element) nodes.item(0));
                nodes = rootElement.getChildNodes();
                int count = 0;

                if (nodes != null && nodes.getLength() >= 0) {
                    count = nodes.getLength();
                }
                for (int i = 0; i < count; i++) {
                    Node node = nodes.item(i);
                    String key = node.getNodeName();
                    if (key.startsWith("SigCount")) {
                        // Removes the 8-character "SigCount" prefix. For example,
                        // <SigCount3>17</SigCount3> stores 3 mapped to 17, and a repeated suffix
                        // overwrites the earlier entry.
                        key = key.substring(8);
                        Integer month = Integer.parseInt(key);
                        // A non-numeric suffix or value throws and ends the loop; entries added
                        // before it remain in the returned map.
                        Integer value = Integer.parseInt(node.getTextContent());
                        parsedData.put(month, value);
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("exception parseStatisticData ", e);
        }
        return parsedData;
    }


}
