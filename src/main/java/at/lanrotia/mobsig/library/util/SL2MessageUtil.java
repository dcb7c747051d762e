package at.lanrotia.mobsig.library.util;

import android.content.Context;

import java.net.URLEncoder;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility class generates the request messages for a specified command type.
 */
public class SL2MessageUtil extends MessageUtil {

    /**
     * Application logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SL2MessageUtil.class);

    /**
     * Builds the SL2VerifyCommand from the given data wrapped with possible SL2 command and return Url payload, package name and certificate fingerprint
     *
     * @param keyName        name of the key stored on the phone
     * @param context        Context for getting and setting the new aes key in the preferences.
     * @param appToken       App token from initial enableApp
     * @param aesKey         the "aes"-keystring from the login successful response
     * @param command        SL2 command
     * @param slIPCReturnUrl Return URL for communication between calling application and QSCD, used for handling
     *                       "out of QSCD" errors
     * @param packageName    Calling package Fully Qualified Name (FQN)
     * @param packagePubKey  The public key of the signing certificate of the APK with the calling package FQN
     * @return the generated request message, or null on error
     */
    public static String generateSl2VerifyCommand(String keyName,
                                                  Context context,
                                                  String appToken,
                                                  String aesKey,
                                                  String command,
                                                  String slIPCReturnUrl,
                                                  String packageName,
                                                  String packagePubKey) {
        // A fresh IV per request is used by both the inner encryption and the outer wrapper, so
        // the two layers must get the same array.
        byte[] iv = CryptoUtil.getRandomIV();

        String jsonString = "";
        try {

            String payload = generateType20Command(context, keyName, aesKey, iv,
                    command, slIPCReturnUrl, packageName, packagePubKey);
            String outerPayload = OuterMessage.generateEncDataCommand(keyName, context, payload, iv);

            // Form encoded body: only the app token is URL encoded here; the command and session
            // ID are appended as they are.
            jsonString = "AppToken=";
            jsonString = jsonString + URLEncoder.encode(appToken, "utf-8");
            jsonString = jsonString + "&Command=" + outerPayload;
            jsonString = jsonString + "&CommandType=sl2verifycommand";
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }

        return jsonString;
    }

    /**
     * Builds the User/Password Request handling for given data
     *
     * @param keyName          name of the key stored on the phone
     * @param context          Context for getting and setting the new aes key in the preferences.
     * @param appToken         App token from initial enableApp
     * @param aesKey           the "aes"-keystring from the login successful response
     * @param number           the user's phone number
     * @param password         the user's password to authenticate with the server
     * @param sessionId        the session id, only appended when longer than 2 characters
     * @param supportedFeature the supported feature (SL1,SL2)
     * @return the generated request message, or null on error
     */
    public static String generateSl2FirstFactor(String keyName,
                                                Context context,
                                                String appToken,
                                                String aesKey,
                                                String number,
                                                String password,
                                                String sessionId,
                                                boolean supportedFeature) {
        byte[] iv = CryptoUtil.getRandomIV();

        String jsonString = "";
        try {

            String payload = generateType21Command(context, keyName, aesKey, iv, number, password);
            String outerPayload = OuterMessage.generateEncDataCommand(keyName, context, payload, iv);

            jsonString = "AppToken=";
            jsonString = jsonString + URLEncoder.encode(appToken, "utf-8");
            jsonString = jsonString + "&Command=" + outerPayload;
            // The session ID is only appended when it has more than 2 characters, so null, empty
            // or very short values are left out.
            if (null != sessionId && sessionId.length() > 2) {
                jsonString += "&sid=" + sessionId;
            }
            // The command type chooses the SL2 flow or the plain first factor flow; the encrypted
            // payload is the same for both.
            if (supportedFeature) {
                jsonString += "&CommandType=sl2firstfactor";
            } else {
                jsonString += "&CommandType=firstfactor";
            }
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }

        return jsonString;
    }


    /**
     * Builds the SignatureRequest Handling for SL2GetNextCommandRequest with given data
     *
     * @param keyName   name of the key stored on the phone
     * @param context   Context for getting and setting the new aes key in the preferences.
     * @param appToken  App token from initial enableApp
     * @param aesKey    the "aes"-keystring from the login successful response
     * @param sessionId the session id
     * @return the generated request message, or null on error
     */
    public static String generateSl2GetNextCommand(String keyName, Context context,
                                                   String appToken, String aesKey, String sessionId) {

        byte[] iv = CryptoUtil.getRandomIV();

        String jsonString = "";
        try {
            // CommandType Type22
            String payload = generateEmptyCommand(context, keyName, aesKey, iv, 22);
            String outerPayload = OuterMessage.generateEncDataCommand(keyName, context, payload, iv);

            jsonString = "AppToken=";
            jsonString = jsonString + URLEncoder.encode(appToken, "utf-8");
            jsonString = jsonString + "&Command=" + outerPayload;
            jsonString = jsonString + "&CommandType=sl2requestaction";
            // The session ID is always appended here, so a null session ID becomes the text
            // "null".
            jsonString = jsonString + "&sid=" + sessionId;
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }

        return jsonString;
    }

    /**
     * Builds the SignatureRequest Handling for SL2SignatureRequest with given signature data and tan received per sms
     *
     * @param keyName                 name of the key stored on the phone
     * @param context                 Context for getting and setting the new aes key in the preferences.
     * @param appToken                App token from initial enableApp
     * @param aesKey                  the "aes"-keystring from the login successful response
     * @param sessionId               the session id
     * @param authenticationSignature the SL2 Signed second factor key
     * @param pinSms                  the pin sent to the user per sms
     * @return the generated request message, or null on error
     */
    public static String generateSl2sl2secondfactor(String keyName, Context context,
                                                    String appToken, String aesKey, String sessionId, String authenticationSignature, String pinSms) {

        byte[] iv = CryptoUtil.getRandomIV();

        String jsonString = "";
        try {
            // CommandType Type23
            String payload = generateType23Command(context, keyName, aesKey, iv, authenticationSignature, pinSms);
            String outerPayload = OuterMessage.generateEncDataCommand(keyName, context, payload, iv);

            jsonString = "AppToken=";
            jsonString = jsonString + URLEncoder.encode(appToken, "utf-8");
            jsonString = jsonString + "&Command=" + outerPayload;
            jsonString = jsonString + "&CommandType=sl2secondfactor";
            jsonString = jsonString + "&sid=" + sessionId;

        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }

        return jsonString;
    }

    /**
     * Builds the SignerInfoRequest with command type 8
     *
     * @param keyName   name of the key stored on the phone
     * @param context   Context for getting and setting the new aes key in the preferences.
     * @param appToken  App token from initial enableApp
     * @param aesKey    the "aes"-keystring from the login successful response
     * @return the generated request message, or null on error
     */
    public static String generateSl2SignerInfo(String keyName, Context context, String appToken, String aesKey) {

        byte[] iv = CryptoUtil.getRandomIV();

        String jsonString = "";
        try {
            // CommandType Type8
            String payload = generateEmptyCommand(context, keyName, aesKey, iv, 8);
            String outerPayload = OuterMessage.generateEncDataCommand(keyName, context, payload, iv);

            jsonString = "AppToken=";
            jsonString = jsonString + URLEncoder.encode(appToken, "utf-8");
            jsonString = jsonString + "&Command=" + outerPayload;
            jsonString = jsonString + "&CommandType=signatorinfo";
        } catch (Exception e) {
            LOGGER.error("exception", e);
            return null;
        }

        return jsonString;
    }

    /**
     * Generates a CMD type 20.
     *
     * @param context        Context for getting and setting the new aes key in the preferences.
     * @param keyName        alias of the keystore entry of QR2DDS key or Seccom key
     * @param aesKey         the "aes"-keystring from the login successful response
     * @param iv             the initialization vector for the encryption
     * @param command        SL2 command.
     * @param slIPCReturnUrl SL2 return URL for communication between calling application and QSCD
     * @param packageName    Calling package Fully Qualified Name (FQN)
     * @param packagePubKey  The public key of the signing certificate of the APK with the calling package FQN
     * @return the generated SL2 verify command
     */
    private static String generateType20Command(Context context, String keyName, String aesKey, byte[] iv, String command, String slIPCReturnUrl,
                                                String packageName, String packagePubKey) {

        try {
            // The session key is stored as Base64 and must be decoded to raw bytes before
            // encryption.
            byte[] aesKeyArray = Base64.decode(aesKey);

            CommandGenerator.CommandType type = CommandGenerator.CommandType.CMD_DATA;
            // The "1" and the command ID are passed as strings; the ID matches the command type
            // named in the method.
            CommandGenerator commandGenerator = new CommandGenerator(context, keyName, type, "1", "20");
            commandGenerator.addTag("sl2command", command);
            // The return URL tag is optional and left out when null; the other tags are always
            // added.
            if (null != slIPCReturnUrl) {
                commandGenerator.addTag("slIPCReturnUrl", slIPCReturnUrl);
            }
            commandGenerator.addTag("PackageName", packageName);
            commandGenerator.addTag("PackagePubKey", packagePubKey);

            return commandGenerator.generateAndEncrypt(aesKeyArray, iv);
        } catch (Exception e) {
            // Checked exceptions are wrapped so the calling generate method catches them and
            // returns null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates a CMD type 21.
     *
     * @param context    Context for getting and setting the new aes key in the preferences.
     * @param keyName    alias of the keystore entry of QR2DDS key or Seccom key
     * @param aesKey     the "aes"-keystring from the login successful response
     * @param iv         the initialization vector for the encryption
     * @param number     the user's phone number
     * @param password   the user's password to authenticate with the server
     * @return the generated user/password Request command
     */
    private static String generateType21Command(Context context, String keyName, String aesKey,
                                                byte[] iv, String number, String password) {
        try {
            byte[] aesKeyArray = Base64.decode(aesKey);

            CommandGenerator.CommandType type = CommandGenerator.CommandType.CMD_DATA;
            CommandGenerator commandGenerator = new CommandGenerator(context, keyName, type, "1", "21");
            commandGenerator.addTag("mobilephonenumber", number);
            commandGenerator.addTag("signaturepassword", password);

            return commandGenerator.generateAndEncrypt(aesKeyArray, iv);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Generates a CMD type 23.
     *
     * @param context    Context for getting and setting the new aes key in the preferences.
     * @param keyName    alias of the keystore entry of QR2DDS key or Seccom key
     * @param aesKey     the "aes"-keystring from the login successful response
     * @param iv         the initialization vector for the encryption
     * @param authenticationSignatureData the signed SL2 second factor key
     * @param tandata the pin received per sms
     * @return the generated signature Request command
     */
    private static String generateType23Command(Context context, String keyName, String aesKey,
                                                byte[] iv, String authenticationSignatureData, String tandata) {
        try {
            byte[] aesKeyArray = Base64.decode(aesKey);

            CommandGenerator.CommandType type = CommandGenerator.CommandType.CMD_DATA;
            CommandGenerator commandGenerator = new CommandGenerator(context, keyName, type, "1", "23");
            commandGenerator.addTag("AuthenticationSignature", authenticationSignatureData);
            commandGenerator.addTag("Tan", tandata);

            return commandGenerator.generateAndEncrypt(aesKeyArray, iv);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Generates a CMD type 22 or 8 (empty command).
     *
     * @param context Context for getting and setting the new aes key in the preferences.
     * @param keyName alias of the keystore entry of QR2DDS key or Seccom key
     * @param aesKey  the "aes"-keystring from the login successful response
     * @param iv      the initialization vector for the encryption
     * @param commandId   8 or 22
     * @return the generated empty command
     */
    private static String generateEmptyCommand(Context context, String keyName, String aesKey,
                                               byte[] iv, int commandId) {
        try {
            byte[] aesKeyArray = Base64.decode(aesKey);
            CommandGenerator.CommandType type = CommandGenerator.CommandType.CMD_DATA;
            CommandGenerator commandGenerator = new CommandGenerator(context, keyName, type, "1", String.valueOf(commandId));
            return commandGenerator.generateAndEncrypt(aesKeyArray, iv);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
