/*
 * Builds the form-encoded request bodies the library posts to its server, as strings shaped
 * AppToken=...&Command=..., often followed by CommandType and sid. Most public methods follow one
 * path. They draw a fresh random IV and have CommandGenerator build an inner XML command with a
 * numeric type code, encrypted under the Base64-decoded session key. The ciphertext and that same
 * IV then go to OuterMessage.generateEncDataCommand for the outer wrapper. Registration steps
 * instead serialize XML directly with XmlSerializer, one of them AES-encrypting a system-info
 * document under the shared key from DHData. The class keeps no mutable state of its own; the only
 * shared state it touches is the preference flag that records whether the message-signing CSR was
 * already attached.
 */
package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import at.lanrotia.mobsig.library.MobSigLibraryInfo;
import at.lanrotia.mobsig.library.dataClasses.DHData;
import at.lanrotia.mobsig.library.dataClasses.TANData;
import at.lanrotia.mobsig.library.preferences.PreferenceData;
import at.lanrotia.mobsig.library.util.CommandGenerator.CommandType;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.List;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlSerializer;

public class MessageUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageUtil.class);

    /**
     * Passed as the version argument to every CommandGenerator built here, so changing it changes
     * all encrypted inner commands at once.
     */
    public static final String PROTOCOL_VERSION = "1";

    /**
     * Element names for the outer commands written directly with XmlSerializer; inner commands
     * built through CommandGenerator pass their element names as literals instead.
     */
    private static final String TAG_COMMAND = "Command";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_TYPE = "Type";
    private static final String TAG_DEVICE_FRIENDLY_NAME = "FriendlyName";
    private static final String TAG_HOST_APP_ID = "HostAppId";
    private static final String TAG_ENC_DATA = "EncData";
    private static final String TAG_IV = "IV";

    /**
     * Written as the Version element of the hand-built outer commands (registration start, the
     * type 1 request and generateStep2Data); it is separate from PROTOCOL_VERSION, which goes to
     * CommandGenerator.
     */
    public static final String COMMAND_VERSION = "0";

    /**
     * Empty namespace argument given to every XmlSerializer tag call, so elements are written
     * without a namespace.
     */
    public static final String NO_NAMESPACE = "";

    /**
     * Charset name handed to URLEncoder.encode throughout; encode throws
     * UnsupportedEncodingException if the name is not recognised, which the surrounding catch
     * blocks absorb.
     */
    public static final String UTF_8 = "utf-8";

    /**
     * Serializes an app element holding the app version, OS type, SDK level and an optional push
     * id into bytes that getPostDataX encrypts. Serializer failures are rethrown unchecked, and
     * because getPostDataX calls this before its own try block, such an exception reaches that
     * method's caller rather than becoming null.
     */
    private static byte[] getSystemInfoXML(String pushId) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        // Format version of this app document, written as the version attribute of the root; it is
        // independent of PROTOCOL_VERSION and COMMAND_VERSION.
        final String systemVersion = "1";
        try {
            serializer.setOutput(writer);
            // Declares UTF-8 and standalone=yes in the XML prolog; the bytes produced at the end
            // must match that declared encoding.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(NO_NAMESPACE, "app");
            serializer.attribute(NO_NAMESPACE, "version", systemVersion);
            addTag(serializer, "AppVersion", MobSigLibraryInfo.getVersionName());
            addTag(serializer, "OS", SystemInfo.getOsType());
            addTag(serializer, "OSVersion", String.valueOf(Build.VERSION.SDK_INT));
            // A null push id leaves the PushId element out entirely; an empty string is still
            // written as an empty element.
            if(pushId != null) {
                addTag(serializer, "PushId", pushId);
            }
            serializer.endTag(NO_NAMESPACE, "app");
            serializer.endDocument();

            String result = writer.toString();
            // String.getBytes() uses the platform default charset, which on Android is UTF-8,
            // matching the encoding declared in the prolog.
            return result.getBytes();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Builds the first, unencrypted registration request: a Command with Version, type 0, the
     * friendly name, the host app id and whatever DeviceData.addDeviceDataTag appends. Unlike the
     * later steps, the whole XML is URL-encoded as one value under a lowercase command key, and no
     * AppToken is sent. Failures surface as RuntimeException instead of null.
     */
    public static String getRegStartPostData(Context context, String friendlyName, String hostAppId) {
        String result;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
            addTag(serializer, TAG_VERSION, COMMAND_VERSION);
            addTag(serializer, TAG_TYPE, "0");

            addTag(serializer, TAG_DEVICE_FRIENDLY_NAME, friendlyName);
            addTag(serializer, TAG_HOST_APP_ID, hostAppId);

            // DeviceData writes its content while the Command element is still open; calling it
            // after endTag would put that content outside the root.
            DeviceData.addDeviceDataTag(context, serializer);

            serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
            serializer.endDocument();

            result = writer.toString();

            // Encoding the entire document makes the markup form-safe as a single field; for
            // example <Command> becomes %3CCommand%3E.
            result = "command=" + URLEncoder.encode(result, "utf-8");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return result;
    }

    /**
     * Builds the type 1 request. The system-info XML is AES-encrypted under the shared key from
     * data with a fresh IV, Base64-encoded, and sent with data's public key and the IV. IV
     * creation, encryption and Base64 run before the try block, so a null data or a failing cipher
     * throws to the caller. Only serialization errors inside the try are logged and give null.
     */
    public static String getPostDataX(Context context, String appToken, DHData data, String pushId) {

        // The same IV must go both to encryptAES and to the IV element, since AES decryption of
        // EncInitDataA needs the IV that produced it.
        byte[] iv = CryptoUtil.getRandomIV();
        byte[] encryptedSystemData = AESUtil.encryptAES(getSystemInfoXML(pushId), data.getSharedKey().getKey(), iv);
        String systemDataStr = Base64.toBase64String(encryptedSystemData);

        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
            addTag(serializer, TAG_VERSION, COMMAND_VERSION);
            addTag(serializer, TAG_TYPE, "1");

            // Each payload value is URL-encoded before it goes into its element, because Base64
            // text holds +, / and =, which a form body would otherwise read as a space or as
            // separators; for example ab+/= becomes ab%2B%2F%3D.
            addUrlEncodedTag(serializer, "PubKeyB", data.getPublicKey());
            addUrlEncodedTag(serializer, "EncInitDataA", systemDataStr);
            addUrlEncodedTag(serializer, TAG_IV, Base64.toBase64String(iv));

            DeviceData.addDeviceDataTag(context, serializer);

            serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
            serializer.endDocument();
            String commandStr = writer.toString();

            // Only AppToken is URL-encoded as a whole here; the Command value is the serialized
            // XML appended as it stands, with addUrlEncodedTag having already escaped the element
            // contents.
            return "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + commandStr;

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
    }

    /**
     * Builds the type 2 request inside a hand-written outer Command. generateTypeXCommand produces
     * the encrypted inner command, which sets UseAuthCode, adds sid as PushId and adds the
     * second-factor CSR when one is stored. That inner command is sent as EncData next to the IV
     * and the device data. Unlike generateStep2Data2, this method assembles the outer wrapper
     * itself instead of calling OuterMessage.
     */
    public static String generateStep2Data(String AppID, Context context, String appToken, String sessionKey, String sid) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            // sid is passed in the pushId position, so it becomes a PushId element of the inner
            // command, and only when it is non-empty; qrCode is null, so no QrCode element is
            // written.
            String cmd = generateTypeXCommand(AppID, context, sessionKey, iv, 2, true, null, sid, true);

            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
            addTag(serializer, TAG_VERSION, COMMAND_VERSION);
            addTag(serializer, TAG_TYPE, "2");
            // The inner ciphertext and its IV travel as URL-encoded EncData and IV elements; the
            // IV here is the one that encrypted cmd above.
            addUrlEncodedTag(serializer, TAG_ENC_DATA, cmd);
            addUrlEncodedTag(serializer, TAG_IV, Base64.toBase64String(iv));

            DeviceData.addDeviceDataTag(context, serializer);

            serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
            serializer.endDocument();
            String commandStr = writer.toString();

            // The Command value is the raw serialized XML, as in getPostDataX; only the token is
            // URL-encoded.
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr;

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Variant of step 2 that picks the inner type from type and wraps the result through
     * OuterMessage. A non-empty type selects code 9 and is sent as QrCode; otherwise code 2 is
     * used. For example, type abc gives type 9 with QrCode abc, and type null gives type 2 with no
     * QrCode. An empty type gives type 2 with an empty QrCode element, because
     * generateTypeXCommand only tests qrCode for null.
     */
    public static String generateStep2Data2(String AppID, Context context, String appToken, String sessionKey, String sid, String type) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {

            String cmd;
            if (type != null && !type.isEmpty()) {
                cmd = generateTypeXCommand(AppID, context, sessionKey, iv, 9, true, type, sid, true);
            } else {
                cmd = generateTypeXCommand(AppID, context, sessionKey, iv, 2, true, type, sid, true);
            }
            // The outer wrapper must receive the same iv that encrypted cmd; drawing a new IV here
            // would pair the ciphertext with the wrong IV.
            String commandStr = OuterMessage.generateEncDataCommand(AppID, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr;

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 16 without UseAuthCode, QrCode or PushId. It still attaches VerifyKeyCSR when one
     * is pending and SecondFactorCSR when one is stored, because generateTypeXCommand checks for
     * both.
     */
    public static String generateRegStatus(String AppID, Context context, String appToken, String sessionKey) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateTypeXCommand(AppID, context, sessionKey, iv, 16, false, null, null, true);
            String commandStr = OuterMessage.generateEncDataCommand(AppID, context, cmd, iv);

            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr;

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * provideOTPasPlainText selects inner type 15, otherwise 14; both branches set UseAuthCode and
     * attach the stored second-factor CSR. sid is passed in the qrCode slot and data in the pushId
     * slot. As a result, sid becomes a QrCode element whenever it is non-null, and data becomes
     * PushId only when it is non-empty.
     */
    public static String generateStep15Data(String AppID, Context context, String appToken, String sessionKey, String sid, boolean provideOTPasPlainText, String data) {

        String result;
        byte[] iv = CryptoUtil.getRandomIV();
        try {

            String cmd;
            if(provideOTPasPlainText) {
                cmd = generateTypeXCommand(AppID, context, sessionKey, iv, 15, true, sid, data, true);
            } else {
                cmd = generateTypeXCommand(AppID, context, sessionKey, iv, 14, true, sid, data, true);
            }
            String commandStr = OuterMessage.generateEncDataCommand(AppID, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr;

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Sends inner type 5 with UseAuthCode set to authCode, tagged CommandType=conf; for example
     * authCode 2 is written as the text 2. appToken is appended without URL encoding, so the
     * caller's value must already be form-safe.
     */
    public static String generateChangeSigningMethod(String appId, Context context, String appToken, String sessionKey, int authCode) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            // The int is boxed to an Integer, so this path always writes UseAuthCode;
            // generateQuerySigningMethod is the caller that passes null.
            String cmd = generateType5Command(context, appId, sessionKey, iv, authCode);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + appToken
                    + "&Command=" + commandStr + "&CommandType=conf";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Same type 5 conf request as generateChangeSigningMethod, except that authCode is null, so
     * the inner command carries no UseAuthCode element.
     */
    public static String generateQuerySigningMethod(String appId, Context context, String appToken, String sessionKey) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateType5Command(context, appId, sessionKey, iv, null);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + appToken
                    + "&Command=" + commandStr + "&CommandType=conf";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }

        return result;
    }


    /**
     * Inner type 5 carrying PushId, wrapped without a CommandType. Its inner content matches that
     * of generateSetPushIdMessage, which adds CommandType=conf to the outer body.
     */
    public static String generateUpdatePush(String appId, Context context, String appToken, String sessionKey, String push) {
        String result;
        
        byte[] iv = CryptoUtil.getRandomIV();
 
        try {
            String cmd = generateType5CommandPush(context, appId, sessionKey, iv, push);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + appToken
                    + "&Command=" + commandStr;
   
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Builds inner type 17 with a MessageKeys element holding SigningKey and EncryptionKey and
     * sends it as CommandType=setMessageKeys. A VerifyKeyCSR element comes first when a
     * message-signing key exists that has not yet been reported.
     */
    public static String generateSetMessageKeys(String appId, Context context,
    											String appToken,
    									        String sessionKey,
    									        String encodedVerifyKeyCSR,
    									        String encodedEncKeyCSR) {
        String result;
        
        byte[] iv = CryptoUtil.getRandomIV();
 
        try {
        	
        	// The session key arrives Base64-encoded; decoding happens inside the try block, so a
        	// decoding failure is logged and yields null.
        	byte[] decodedSessionKey = Base64.decode(sessionKey);        	
        	
        	CommandGenerator cmdGen = new CommandGenerator(context, appId,
        			CommandType.CMD_DATA, PROTOCOL_VERSION, "17");
        	        	
        	// The pending CSR is attached once: the stored flag is set when the tag is added, at
        	// build time, so any message built afterwards skips it. If getCsrAsPem returns null,
        	// the flag stays unset.
        	if (PreferenceData.hasMessageSigningKey(context) && !PreferenceData.hasMessageSigningKeySendToServer(context)) {
        		String csrAsPem = KeystoreUtil.getCsrAsPem("MessageSigningKey");
        	
        		if (csrAsPem != null) {
        			cmdGen.addTag("VerifyKeyCSR", csrAsPem);
        			PreferenceData.setHasMessageSigningKeySendToServer(context, true);
        		}
        	}
        	
        	// The two keys are nested inside MessageKeys by the start and end pair, and they
        	// follow any VerifyKeyCSR added above.
        	cmdGen.startTag("MessageKeys");
        	cmdGen.addTag("SigningKey", encodedVerifyKeyCSR);
        	cmdGen.addTag("EncryptionKey", encodedEncKeyCSR);
        	cmdGen.endTag("MessageKeys");
        	
            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);
            
            LOGGER.debug("enc auth data:" + encAuthData);        	
                    
            // The iv that encrypted the inner command is reused for the outer wrapper, as on every
            // encrypted path here.
            String outerCommand = OuterMessage.generateEncDataCommand(appId, context, encAuthData, iv);

            // appToken is appended without URL encoding, as in the other conf-style builders.
            result = "AppToken=" + appToken +
            		 "&Command=" + outerCommand + 
                     "&CommandType=setMessageKeys";                 
        
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        
        return result;        

    }

    /**
     * Inner type 3 with no UseAuthCode and no second-factor CSR, since the last argument is false.
     * sid goes in the pushId slot and is written as PushId when it is non-empty. A pending
     * VerifyKeyCSR is still attached.
     */
    public static String generateGetTanData(String appId, Context context, String appToken, String sessionKey, String sid) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateTypeXCommand(appId, context, sessionKey, iv, 3, false, null, sid, false);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + appToken
                    + "&Command=" + commandStr;

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 4 carrying Tan and AuthCode, tagged CommandType=qr; the token is URL-encoded
     * here.
     */
    public static String generateQrData(String appId, Context context, String appToken, String sessionKey, String tan, String authCode) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateType4Command(context, appId, sessionKey, iv, tan, authCode);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr + "&CommandType=qr";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 7 without UseAuthCode, tagged CommandType=ac. It carries sid as PushId when sid
     * is non-empty and the second-factor CSR when one is stored.
     */
    public static String generateActivationCodeMessage(String appId, Context context, String appToken, String sessionKey, String sid) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateTypeXCommand(appId, context, sessionKey, iv, 7, false, null, sid, true);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + appToken
                    + "&Command=" + commandStr + "&CommandType=ac";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 10 carrying AuthenticationSignature, filled from authCode, and Tan, tagged
     * CommandType=finger. The element order is the reverse of generateQrData: the signature comes
     * first, then Tan.
     */
    public static String generateSignatureMessage(String appId, Context context, String appToken, String sessionKey, String tan, String authCode) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateType10Command(context, appId, sessionKey, iv, tan, authCode);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr + "&CommandType=finger";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 12 with no elements of its own, tagged CommandType=appinfo and sent with the
     * URL-encoded token.
     */
    public static String generateListTokenMessage(String appId, Context context, String appToken, String sessionKey) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateListTokenCommand(context, appId, sessionKey, iv, appToken);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr + "&CommandType=appinfo";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 11 naming the same appToken as AppTokenToRemove, so the token to remove is the
     * one the request is sent with; tagged CommandType=unlinkapp.
     */
    public static String generateDeleteTokenMessage(String appId, Context context, String appToken, String sessionKey) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateDeleteTokenCommand(context, appId, sessionKey, iv, appToken);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr + "&CommandType=unlinkapp";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 5 with PushId, tagged CommandType=conf; appToken is appended unencoded.
     */
    public static String generateSetPushIdMessage(String appId, Context context, String appToken, String sessionKey, String pushId) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateSetPushIdCommand(context, appId, sessionKey, iv, pushId);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + appToken
                    + "&Command=" + commandStr + "&CommandType=conf";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 11 carrying PushIdActive, written as 1 for true and 0 for false, tagged
     * CommandType=conf.
     */
    public static String generateEnablePushIdMessage(String appId, Context context, String appToken, String sessionKey, boolean pushActive) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            String cmd = generateEnablePushIdCommand(context, appId, sessionKey, iv, pushActive);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + appToken
                    + "&Command=" + commandStr + "&CommandType=conf";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }
    
    /**
     * A non-empty qrcode selects inner type 50 with a QrCode element; a null or empty qrcode
     * selects type 53 with no elements. For example, qrcode equal to the empty string gives type
     * 53 and no QrCode.
     */
    public static String generateGetEidInfoCommand(String appId, Context context, String appToken, String sessionKey, String qrcode) {
    	    String result;

    	    byte[] iv = CryptoUtil.getRandomIV();

    	    try {

    	    	    String cmd;
                if (qrcode != null && !qrcode.isEmpty()) {
                    cmd = generateTypeY(context, appId, sessionKey, iv, "50", qrcode);
                } else {
                    cmd = generateTypeY(context, appId, sessionKey, iv, "53", qrcode);
                }

                String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
                result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                        + "&Command=" + commandStr;

    	    } catch (Exception e) {
    	        LOGGER.error("exception", e);
    	        return null;
    	    }
    	    return result;
    }

    /**
     * withoutTechId selects type 52 and ignores techId; otherwise type 51 carries TechID. No
     * CommandType is appended.
     */
    public static String generateGetEidTanCommand(String appId, Context context, String appToken, String sessionKey, String techId, boolean withoutTechId) {
	    String result;
	
	    byte[] iv = CryptoUtil.getRandomIV();
	
	    try {
	    	    String cmd = generateType51(context, appId, sessionKey, iv, techId, withoutTechId);
	        String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr;
	
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
	    return result;
    }

    /**
     * Sends a generic command (inner type 13, GenericCommandType 7) carrying the answer and the
     * selected checkbox indices. sid is appended as a plain query parameter without URL encoding,
     * as in every generic-command builder here that sends it.
     */
    public static String generatEidUpdateResponse(String appId, Context context, String appToken, String sessionKey, String sid, boolean ok, List<Boolean> currentFailureSelection) {
	    String result;
	
	    byte[] iv = CryptoUtil.getRandomIV();
	
	    try {
	    	    String cmd = generatEidUpdateMessage(context, appId, sessionKey, iv, ok, currentFailureSelection);
	            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
	            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                    + "&Command=" + commandStr
	                    + "&CommandType=genericcommand"
	                    + "&sid=" + sid;
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
	    return result;
    }

    /**
     * Generic command subtype 14 built by generatEidFullMigrationMessage, sent as
     * CommandType=genericcommand together with sid.
     */
    public static String generatEidFullMigration(String appId, Context context, String appToken, String sessionKey, String sid, boolean upgrade, String documentNumber) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
                String cmd = generatEidFullMigrationMessage(context, appId, sessionKey, iv, upgrade, documentNumber);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr
                    + "&CommandType=genericcommand"
                    + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * upgrade maps to yes or no. A document number, when present, is sent together with a doctype
     * derived through IdChecks, and tagX is always yes. Exceptions are rethrown unchecked, and the
     * caller turns them into null.
     */
    private static String generatEidFullMigrationMessage(Context context, String appId, String sessionKey, byte[] iv, boolean upgrade, String documentNumber) {
        String authData;
        
        try {
        	CommandGenerator cmdGen = new CommandGenerator(context, appId,
        			CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
        	cmdGen.startTag("GenericCommand");
            cmdGen.addTag("GenericCommandType", "14");
            if (upgrade) {
                cmdGen.addTag("upgrade", "yes");
            } else {
                cmdGen.addTag("upgrade", "no");
            }
            // A null or empty documentNumber leaves out both doctype and docnumber, so the two
            // elements are either both present or both absent.
            if (documentNumber!=null && documentNumber.length()>0) {
                // "pers" only for identity card numbers that are not passport numbers
                cmdGen.addTag("doctype", !IdChecks.IsReis(documentNumber) && IdChecks.IsPers(documentNumber) ? "pers" : "reis");
                cmdGen.addTag("docnumber", documentNumber);
            }
            cmdGen.addTag("tagX", "yes");
            cmdGen.endTag("GenericCommand");
	
	        authData = cmdGen.generateAndEncrypt(Base64.decode(sessionKey),	iv);
        } catch (Exception ex) {
        	throw new RuntimeException(ex);
        }
        
        return authData;
    }

    /**
     * Generic command subtype 12 carrying only tagX=yes. generatEidUpdateResponse, by contrast,
     * sends subtype 7 with an answer and checkboxes.
     */
    public static String generatEidUpdateResponseNew(String appId, Context context, String appToken, String sessionKey, String sid) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
                String cmd = generatEidUpdateMessageNew(context, appId, sessionKey, iv);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr
                    + "&CommandType=genericcommand"
                    + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Builds an inner command of the given type code and adds QrCode only when qrcode is
     * non-empty. Both branches construct the same generator, so that element is the only
     * difference. The caller already chose the code using the same test.
     */
    private static String generateTypeY(Context context, String appID, String sessionKey, byte[] iv, String type, String qrcode) {
	    String authData;

	    try {
            CommandGenerator cmdGen;
            if (qrcode != null && !qrcode.isEmpty()) {
                cmdGen = new CommandGenerator(context, appID,
                        CommandType.CMD_DATA, PROTOCOL_VERSION, type);
                cmdGen.addTag("QrCode", qrcode);
            } else {
                cmdGen = new CommandGenerator(context, appID,
                        CommandType.CMD_DATA, PROTOCOL_VERSION, type);
            }

            authData = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	    } catch (Exception ex) {
	    		throw new RuntimeException(ex);
	    }
	    
	    return authData;
    }

    /**
     * Chooses code 52 without TechID, or code 51 with it; on the 51 path techId goes to addTag
     * without a null check.
     */
    private static String generateType51(Context context, String appId, String sessionKey, byte[] iv, String techId, boolean withoutTechId) {
	    String authData;
	
	    try {

	    		 CommandGenerator cmdGen;
		        if (withoutTechId) {
		        		cmdGen = new CommandGenerator(context, appId,
			                    CommandType.CMD_DATA, PROTOCOL_VERSION, "52");
		        } else {
		        	cmdGen = new CommandGenerator(context, appId,
			                    CommandType.CMD_DATA, PROTOCOL_VERSION, "51");
		            cmdGen.addTag("TechID", techId);
		        }
		        
	        authData = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	
	    } catch (Exception ex) {
	    		throw new RuntimeException(ex);
	    }
	    
	    return authData;
    }

    /**
     * Puts GenericCommandType 12 and tagX inside a GenericCommand element under inner type 13,
     * with no other fields.
     */
    private static String generatEidUpdateMessageNew(Context context, String appId, String sessionKey, byte[] iv) {
        String authData;

        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
            cmdGen.startTag("GenericCommand");

            cmdGen.addTag("GenericCommandType", "12");

            cmdGen.addTag("tagX", "yes");

            cmdGen.endTag("GenericCommand");

            authData = cmdGen.generateAndEncrypt(Base64.decode(sessionKey),	iv);


        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return authData;
    }

    /**
     * Answer is 1 for ok and 0 otherwise. currentFailureSelection lists checkbox states by
     * position, and each true entry adds a Checkbox element holding its zero-based index.
     */
    private static String generatEidUpdateMessage(Context context, String appId, String sessionKey, byte[] iv, boolean ok, List<Boolean> currentFailureSelection) {
	    String authData;

	    try {
	    	CommandGenerator cmdGen = new CommandGenerator(context, appId,
	    			CommandType.CMD_DATA, PROTOCOL_VERSION, "13");	    	
	        cmdGen.startTag("GenericCommand");

            cmdGen.addTag("GenericCommandType", "7");
            if (ok) {
                cmdGen.addTag("Answer", "1");
            } else {
                cmdGen.addTag("Answer", "0");
            }

            // For example, [false, true, true] adds Checkbox 1 and Checkbox 2, while a null or
            // empty list adds none. A null entry fails when unboxed in the loop and surfaces
            // through the catch as a RuntimeException.
            if (currentFailureSelection != null) {
                int i = 0;
                for (boolean b : currentFailureSelection) {
                    if (b) {
                        cmdGen.addTag("Checkbox", String.valueOf(i));
                    }
                    i++;
                }
            }

            cmdGen.endTag("GenericCommand");

	        authData = cmdGen.generateAndEncrypt(Base64.decode(sessionKey),	iv);
	
	    } catch (Exception ex) {
	    		throw new RuntimeException(ex);
	    }
	    
	    return authData;
    }
    
	/**
	 * Generic command subtype 15 with BindingCert as a decimal string, for example 1 becomes the
	 * text 1; sent without sid. Building and wrapping sit in separate try blocks, and each one
	 * logs and returns null on failure.
	 */
	public static String generatPwdGetStatus(String appId, Context context, String appToken,
			String sessionKey, int bindingCert) {	
	
		String result;
		byte[] iv = CryptoUtil.getRandomIV();
		
		String cmd;
		try {
			// Generic commands share inner type 13 and carry their subtype as GenericCommandType
			// inside a GenericCommand element; this method and the password-reset builders below
			// follow that layout.
			CommandGenerator cmdGen = new CommandGenerator(context, appId,
	    				CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
			
			cmdGen.startTag("GenericCommand");
	        cmdGen.addTag("GenericCommandType", "15");
	        cmdGen.addTag("BindingCert", String.valueOf(bindingCert));
	        cmdGen.endTag("GenericCommand");
	        
	        cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	       
        } catch (Exception ex) {
        		LOGGER.error("exception", ex);
        		return null;
        }

		// Wrapping runs only after the inner command was built; its failures are handled the same
		// way, so callers see null from either stage.
		try {
			String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);			
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr
	                + "&CommandType=genericcommand";
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
		return result;
	}
	
	/**
	 * Generic subtype 21 with ElectronicDelivery written as the literal text true or false, plus
	 * sid.
	 */
	public static String generatwdResetSendPostTanResponse(String appId, Context context, String appToken,
			String sessionKey, String sid, boolean electronicDelivery) {
		
		String result;
		byte[] iv = CryptoUtil.getRandomIV();
		
		String cmd;
		try {
			CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
			
			cmdGen.startTag("GenericCommand");
	        cmdGen.addTag("GenericCommandType", "21");
	        if (electronicDelivery) {
	        	cmdGen.addTag("ElectronicDelivery", "true");
	        } else {
	        	cmdGen.addTag("ElectronicDelivery", "false");
	        }
	        cmdGen.endTag("GenericCommand");
	        
	        cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	       
        } catch (Exception ex) {
        		LOGGER.error("exception", ex);
        		return null;
        }

		try {
			String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);			
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr
	                + "&CommandType=genericcommand"
	                + "&sid=" + sid;
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
		
		return result;		
	}
	
	/**
	 * Generic subtype 19 with no fields beyond the type; sid is appended to the outer body.
	 */
	public static String generatPwdResetPostFinishSig(String appId, Context context, String appToken,
			String sessionKey, String sid) {
		
		String result;
		byte[] iv = CryptoUtil.getRandomIV();
		
		String cmd;
		try {
			CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
			
			cmdGen.startTag("GenericCommand");
	        cmdGen.addTag("GenericCommandType", "19");
	        cmdGen.endTag("GenericCommand");
	        
	        cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	       
        } catch (Exception ex) {
    		LOGGER.error("exception", ex);
    		return null;
        }

		try {
			String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);			
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr
	                + "&CommandType=genericcommand"
	                + "&sid=" + sid;
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
		
		return result;		
	}
	
	/**
	 * Generic subtype 17 with no fields, plus sid.
	 */
	public static String generatPwdResetStart(String appId, Context context, String appToken,
			String sessionKey, String sid) {
		
		String result;
		byte[] iv = CryptoUtil.getRandomIV();
		
		String cmd;
		try {
			CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
			
			cmdGen.startTag("GenericCommand");
	        cmdGen.addTag("GenericCommandType", "17");
	        cmdGen.endTag("GenericCommand");
	        
	        cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	       
        } catch (Exception ex) {
        		LOGGER.error("exception", ex);
        		return null;
        }

		try {
			String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);			
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr
	                + "&CommandType=genericcommand"
	                + "&sid=" + sid;
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
		
		return result;		
	}
	
	/**
	 * Generic subtype 25 carrying otp and then pwd inside the encrypted inner command; only the
	 * encrypted form is placed in the returned body.
	 */
	public static String generatPwdResetChangePwd(String appId, Context context, 
			String appToken, String sessionKey, String sid, String pwd, String otp) {
		
		String result;
		byte[] iv = CryptoUtil.getRandomIV();
		
		String cmd;
		try {
			CommandGenerator cmdGen = new CommandGenerator(context, appId,
	    			CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
			
			cmdGen.startTag("GenericCommand");
	        cmdGen.addTag("GenericCommandType", "25");
	        
	        cmdGen.addTag("otp", otp);
	        cmdGen.addTag("pwd", pwd);
	        cmdGen.endTag("GenericCommand");
	        
	        cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	       
        } catch (Exception ex) {
        		LOGGER.error("exception", ex);
        		return null;
        }

		try {
			String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);			
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr
	                + "&CommandType=genericcommand"
	                + "&sid=" + sid;
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
		
		return result;		
	}
	
	/**
	 * Generic subtype 27 with no fields, plus sid.
	 */
	public static String generatPwdResetFinished(String appId, Context context, String appToken,
			String sessionKey, String sid) {
		
		String result;
		byte[] iv = CryptoUtil.getRandomIV();
		
		String cmd;
		try {
			CommandGenerator cmdGen = new CommandGenerator(context, appId,
	    			CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
			
			cmdGen.startTag("GenericCommand");
	        cmdGen.addTag("GenericCommandType", "27");
	        
	        cmdGen.endTag("GenericCommand");
	        
	        cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	       
        } catch (Exception ex) {
        		LOGGER.error("exception", ex);
        		return null;
        }

		try {
			String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);			
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr
	                + "&CommandType=genericcommand"
	                + "&sid=" + sid;
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
		
		return result;		
	}
	
	/**
	 * Generic subtype 23 carrying otp, plus sid.
	 */
	public static String generatPwdResetEnterOtp(String appId, Context context, String appToken,
			String sessionKey, String sid, String otp) {
		
		String result;
		byte[] iv = CryptoUtil.getRandomIV();
		
		String cmd;
		try {
			CommandGenerator cmdGen = new CommandGenerator(context, appId,
	    			CommandType.CMD_DATA, PROTOCOL_VERSION, "13");
			
			cmdGen.startTag("GenericCommand");
	        cmdGen.addTag("GenericCommandType", "23");
	        
	        cmdGen.addTag("otp", otp);
	        cmdGen.endTag("GenericCommand");
	        
	        cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
	       
        } catch (Exception ex) {
        		LOGGER.error("exception", ex);
        		return null;
        }

		try {
			String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);			
	        result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
	                + "&Command=" + commandStr
	                + "&CommandType=genericcommand"
	                + "&sid=" + sid;
	    } catch (Exception e) {
	        LOGGER.error("exception", e);
	        return null;
	    }
		
		return result;		
	}	

    /**
     * Shared builder for numbered inner commands. It creates the generator for type, then appends
     * optional elements in a fixed order: VerifyKeyCSR, UseAuthCode, QrCode, PushId,
     * SecondFactorCSR. It then encrypts with the decoded session key and iv. Callers reuse the
     * qrCode and pushId slots for other values such as sid. Any failure becomes a
     * RuntimeException, which every public caller here catches and turns into null.
     */
    private static String generateTypeXCommand(String appId, Context context, String sessionKey, byte[] iv, int type, boolean setAuthCode, String qrCode, String pushId, Boolean sendSecondFactorCSR) {

        String authData;

        try {

            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, String.valueOf(type));

            // The pending message-signing CSR is added at most once.
            // hasMessageSigningKeySendToServer is set right after adding it, so the next call
            // skips this block. If getCsrAsPem returns null, the flag stays unset and a later call
            // tries again.
            if (PreferenceData.hasMessageSigningKey(context) && !PreferenceData.hasMessageSigningKeySendToServer(context)) {
                String csrAsPem = KeystoreUtil.getCsrAsPem("MessageSigningKey");
                if (csrAsPem != null) {
                    cmdGen.addTag("VerifyKeyCSR", csrAsPem);
                    PreferenceData.setHasMessageSigningKeySendToServer(context, true);
                }
            }

            if (setAuthCode) {
                // Code 2 requires both the biometrics check, called with true, and an existing
                // second-factor key; if either is missing the code falls back to 1.
                if(DeviceSecurityUtil.hasBiometrics(context, true) && SecondFactorKey.hasKey()) {
                    LOGGER.info("Set UseAuthCode=2");
                    cmdGen.addTag("UseAuthCode", "2");
                } else {
                    LOGGER.info("Set UseAuthCode=1");
                    cmdGen.addTag("UseAuthCode", "1");
                }
            }

            // Only null is tested here, so an empty qrCode still produces an empty QrCode element,
            // whereas pushId below must be non-empty.
            if (qrCode != null) {
                cmdGen.addTag("QrCode", qrCode);
            }

            if (pushId != null && !pushId.isEmpty()) {
                cmdGen.addTag("PushId", pushId);
            }

            // The parameter is boxed, so null counts as false; the stored CSR is attached only
            // when preferences hold one.
            if (sendSecondFactorCSR != null && sendSecondFactorCSR) {
                LOGGER.debug("sendSecondFactorKey");
                String secondFactorCSR = PreferenceData.getSecondFactorSigningKeyCSR(context);
                LOGGER.debug("CSR = " + secondFactorCSR);
                if (secondFactorCSR != null) {
                    cmdGen.addTag("SecondFactorCSR", secondFactorCSR);
                }
            }

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            LOGGER.debug("enc auth data:" + encAuthData);

            authData = encAuthData;

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return authData;
    }

    /**
     * Type 5 with UseAuthCode only when authCode is non-null; null produces a type 5 command with
     * no added elements.
     */
    private static String generateType5Command(Context context, String appId, String sessionKey, byte[] iv, Integer authCode) {
        String authData;

        try {
            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "5");

            if (authCode != null) {
                cmdGen.addTag("UseAuthCode", String.valueOf(authCode));
            }

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            authData = encAuthData;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return authData;
    }

    /**
     * Type 5 plus PushId, the same inner content as generateSetPushIdCommand; pushId is added
     * without a null or empty check.
     */
    private static String generateType5CommandPush(Context context, String appId, String sessionKey, byte[] iv, String pushId) {
    	String authData;
    	
        try {
        	byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
            		CommandType.CMD_DATA, PROTOCOL_VERSION, "5");    
                        
            cmdGen.addTag("PushId", pushId);
            
            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);
                       
            authData = encAuthData;
            
        } catch (Exception ex) {
        	   throw new RuntimeException(ex);
        }
        return authData;
    
    }

    /**
     * Type 4 with Tan and then AuthCode; neither value is checked before it is added.
     */
    private static String generateType4Command(Context context, String appId, String sessionKey, byte[] iv, String tan, String authCode) {

        String authData;

        try {
            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "4");

            cmdGen.addTag("Tan", tan);
            cmdGen.addTag("AuthCode", authCode);

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            authData = encAuthData;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return authData;
    }

    /**
     * Type 10; the authCode argument is written under AuthenticationSignature, ahead of Tan.
     */
    private static String generateType10Command(Context context, String appId, String sessionKey, byte[] iv, String tan, String authCode) {

        String authData;

        try {
            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "10");
            cmdGen.addTag("AuthenticationSignature", authCode);
            cmdGen.addTag("Tan", tan);

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            authData = encAuthData;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return authData;
    }

    /**
     * Type 12 with no added elements.
     */
    private static String generateListTokenCommand(Context context, String appId, String sessionKey, byte[] iv, String appToken) {

        String authData;

        try {
            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "12");

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            authData = encAuthData;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return authData;
    }

    /**
     * Type 11 with AppTokenToRemove set to the given token.
     */
    private static String generateDeleteTokenCommand(Context context, String appId, String sessionKey, byte[] iv, String appToken) {

        String authData;

        try {
            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "11");

            cmdGen.addTag("AppTokenToRemove", appToken);

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            authData = encAuthData;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return authData;
    }

    /**
     * Type 5 carrying PushId.
     */
    private static String generateSetPushIdCommand(Context context, String appId, String sessionKey, byte[] iv, String pushId) {

        String authData;

        try {
            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "5");

            cmdGen.addTag("PushId", pushId);

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            authData = encAuthData;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return authData;
    }

    /**
     * Type 11 carrying PushIdActive, where true becomes 1 and false becomes 0. It shares its type
     * code with generateDeleteTokenCommand and differs in the element it adds.
     */
    private static String generateEnablePushIdCommand(Context context, String appId, String sessionKey, byte[] iv, boolean pushActive) {

        String authData;

        try {
            byte[] decodedSessionKey = Base64.decode(sessionKey);

            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "11");

            cmdGen.addTag("PushIdActive", pushActive ? "1" : "0");

            String encAuthData = cmdGen.generateAndEncrypt(decodedSessionKey, iv);

            authData = encAuthData;

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return authData;
    }

    /**
     * Inner type 54 with no added elements, tagged CommandType=acceptContract. Unlike most public
     * builders here, failures are rethrown as RuntimeException instead of returning null.
     */
    public static String generateAcceptContractResponse(String appId, Context context, String appToken, String sessionKey) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "54");

            String cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);

            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + commandStr + "&CommandType=acceptContract";

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Writes one namespace-less element with text content. The serializer escapes XML-special
     * characters in the value, so this suits plain values, while addUrlEncodedTag is for values
     * that must also survive form encoding.
     */
    public static void addTag(XmlSerializer serializer, String name, String value) throws IOException {
        serializer.startTag(NO_NAMESPACE, name);
        serializer.text(value);
        serializer.endTag(NO_NAMESPACE, name);
    }

    /**
     * URL-encodes the value first, so spaces become + and the characters +, / and = become %2B,
     * %2F and %3D. The resulting text contains no XML-special characters, and a null value throws
     * from URLEncoder.
     */
    private static void addUrlEncodedTag(XmlSerializer serializer, String name, String value) throws IOException {
        String encodedVal = URLEncoder.encode(value, MessageUtil.UTF_8);
        serializer.startTag(NO_NAMESPACE, name);
        serializer.text(encodedVal);
        serializer.endTag(NO_NAMESPACE, name);
    }

    /**
     * Generic subtype 29 with no fields, plus sid.
     */
    public static String generatUpgradeFromQR(Context context, String appId, String appToken, String sessionKey, String sid) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        String cmd;
        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "13");

            cmdGen.startTag("GenericCommand");
            cmdGen.addTag("GenericCommandType", "29");
            cmdGen.endTag("GenericCommand");

            cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);

        } catch (Exception ex) {
            LOGGER.error("exception", ex);
            return null;
        }

        try {
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr
                    + "&CommandType=genericcommand"
                    + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;

    }

    /**
     * Inner type 100 with no added elements, tagged migrateStart with sid; endMigration uses type
     * 101.
     */
    public static String startMigration(Context context, String appId, String appToken, String sessionKey, String sid) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        String cmd;
        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "100");

            cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);

        } catch (Exception ex) {
            LOGGER.error("exception", ex);
            return null;
        }

        try {
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr
                    + "&CommandType=migrateStart"
                    + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Type 101 carrying Tan and the publicKey argument, tagged migrateEnd with sid.
     */
    public static String endMigration(Context context, String appId, String appToken, String sessionKey, String sid, String publicKey, String tan) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        String cmd;
        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId,
                    CommandType.CMD_DATA, PROTOCOL_VERSION, "101");

            cmdGen.addTag("Tan", tan);
            // publicKey is sent in the SecondFactorCSR element, the same element
            // generateTypeXCommand fills from preferences.
            cmdGen.addTag("SecondFactorCSR", publicKey);

            cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);

        } catch (Exception ex) {
            LOGGER.error("exception", ex);
            return null;
        }

        try {
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr
                    + "&CommandType=migrateEnd"
                    + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Generic subtype 31 with no fields, plus sid; it is separate from the typed 102 and 103
     * commands built by startChangeSecondFactor and endChangeSecondFactor.
     */
    public static String changeSecondFactorKey(Context context, String appId, String appToken, String sessionKey, String sid) {
        String result;
        byte[] iv = CryptoUtil.getRandomIV();

        String cmd;
        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "13");

            cmdGen.startTag("GenericCommand");
            cmdGen.addTag("GenericCommandType", "31");
            cmdGen.endTag("GenericCommand");

            cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);

        } catch (Exception ex) {
            LOGGER.error("exception", ex);
            return null;
        }

        try {
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr
                    + "&CommandType=genericcommand"
                    + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Inner type 102 with no added elements, tagged change2FKStart with sid.
     */
    public static String startChangeSecondFactor(Context context, String appId, String appToken, String sessionKey, String sid) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        String cmd;
        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "102");

            cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);

        } catch (Exception ex) {
            LOGGER.error("exception", ex);
            return null;
        }

        try {
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + commandStr + "&CommandType=change2FKStart" + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Type 103 with the Tan from tanData, AuthenticationSignature and SecondFactorCSR. A null
     * tanData throws inside the first try block and yields null.
     */
    public static String endChangeSecondFactor(Context context, String appId, String appToken, String sessionKey, String sid, TANData tanData, String publicKey, String signature) {
        String result;
        byte[] iv = CryptoUtil.getRandomIV();

        String cmd;
        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "103");

            cmdGen.addTag("Tan", tanData.getTan());
            cmdGen.addTag("AuthenticationSignature", signature);
            cmdGen.addTag("SecondFactorCSR", publicKey);

            cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);

        } catch (Exception ex) {
            LOGGER.error("exception", ex);
            return null;
        }

        try {
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8) + "&Command=" + commandStr + "&CommandType=change2FKEnd" + "&sid=" + sid;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }

    /**
     * Generic subtype 33 with no fields and no sid, sent as CommandType=genericcommand.
     */
    public static String loadStatisticData(Context context, String appId, String appToken, String sessionKey) {
        String result;

        byte[] iv = CryptoUtil.getRandomIV();

        String cmd;
        try {
            CommandGenerator cmdGen = new CommandGenerator(context, appId, CommandType.CMD_DATA, PROTOCOL_VERSION, "13");

            cmdGen.startTag("GenericCommand");
            cmdGen.addTag("GenericCommandType", "33");
            cmdGen.endTag("GenericCommand");

            cmd = cmdGen.generateAndEncrypt(Base64.decode(sessionKey), iv);

        } catch (Exception ex) {
            LOGGER.error("exception", ex);
            return null;
        }

        try {
            String commandStr = OuterMessage.generateEncDataCommand(appId, context, cmd, iv);
            result = "AppToken=" + URLEncoder.encode(appToken, UTF_8)
                    + "&Command=" + commandStr
                    + "&CommandType=genericcommand";

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }
        return result;
    }
}
