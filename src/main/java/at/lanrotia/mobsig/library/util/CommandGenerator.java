package at.lanrotia.mobsig.library.util;

import android.content.Context;
import android.util.Xml;

import at.lanrotia.mobsig.library.constants.Library;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;

import org.bouncycastle.util.encoders.Base64;
import org.xmlpull.v1.XmlSerializer;

/**
 * This class is used to generate xml commands and command data.
 */
public class CommandGenerator {

    public static final String TAG_CMD_DATA = "CmdData";
    public static final String TAG_COMMAND = "Command";
    public static final String NO_NAMESPACE = "";
    public static final String UTF_8 = "utf-8";

    private XmlSerializer serializer;
    private StringWriter writer;
    private CommandType type;
    private String apiKey;

    /**
     * The command generator can generate commands and command data.
     */
    public enum CommandType {
        COMMAND,
        CMD_DATA
    }


    /**
     * Create a command generator instance to assemble the xml command.
     *
     * @param context Application context
     * @param apiKey  Api key for the client app
     * @param type    Specifies whether it is one of the CommandData or Command blocks to be created
     * @throws IOException sporadic a write error can occur
     */
    public CommandGenerator(Context context, String apiKey, CommandType type) throws IOException {
        this.apiKey = apiKey;
        this.type = type;

        // Each instance writes one document into its own StringWriter, so an instance builds
        // exactly one command.
        serializer = Xml.newSerializer();
        writer = new StringWriter();
        serializer.setOutput(writer);
        // The root element is opened immediately; callers add their tags inside it and must call
        // generate to close it.
        startCommand(context);
    }


    /**
     * Create a command generator instance to assemble the xml command.
     *
     * @param context Application context
     * @param apiKey  Api key for the client app
     * @param type    Specifies whether it is one of the CommandData or Command blocks to be created
     * @param version command data version
     * @param dataType command data type
     * @throws IOException a write error can occur
     */
    public CommandGenerator(Context context, String apiKey, CommandType type, String version, String dataType) throws IOException {
        this.apiKey = apiKey;
        this.type = type;

        serializer = Xml.newSerializer();
        writer = new StringWriter();
        serializer.setOutput(writer);
        // Same as the other constructor, but the CmdData root also carries version and type
        // attributes, which must be written before any child tag.
        startCommand(context, version, dataType);
    }

    /**
     * Add xml element to command (with text).
     *
     * @param element Element name
     * @param text    Text value
     * @throws IOException sporadic a write error can occur
     */
    public void addTag(String element, String text) throws IOException {
        serializer.startTag(NO_NAMESPACE, element);
        serializer.text(text);
        serializer.endTag(NO_NAMESPACE, element);
    }

    /**
     * Add xml element to command (with url encoded text).
     *
     * @param element Element name
     * @param text    Text value
     * @throws IOException sporadic a write error can occur
     */
    public void addUrlEncodedTag(String element, String text) throws IOException {
        // The text is URL encoded as UTF-8 before the serializer applies its own XML escaping.
        String encodedText = URLEncoder.encode(text, UTF_8);
        serializer.startTag(NO_NAMESPACE, element);
        serializer.text(encodedText);
        serializer.endTag(NO_NAMESPACE, element);
    }

    /**
     * Start a new xml element.
     *
     * @param element Element name
     * @throws IOException sporadic a write error can occur
     */
    public void startTag(String element) throws IOException {
        serializer.startTag(NO_NAMESPACE, element);
    }

    /**
     * End a xml element.
     *
     * @param element Element name
     * @throws IOException sporadic a write error can occur
     */
    public void endTag(String element) throws IOException {
        serializer.endTag(NO_NAMESPACE, element);
    }

    /**
     * Add attribute to a xml element.
     *
     * @param name    name of attribute
     * @param content content of attribute
     * @throws IOException sporadic a write error can occur
     */
    public void addAttribute(String name, String content) throws IOException {
        serializer.attribute(NO_NAMESPACE, name, content);
    }

    /**
     * Complete the xml command.
     *
     * @return assembled command
     * @throws IOException sporadic a write error can occur
     */
    public String generate() throws IOException {
        // Closes the root element before ending the document; calling generate twice would try to
        // close an already closed root.
        endCommand();
        serializer.endDocument();

        return writer.toString();
    }

    /**
     * @throws IOException sporadic a write error can occur
     */
    public String generateAndEncrypt(byte[] key, byte[] iv) throws IOException {
        // The generated XML is encrypted with the given key and IV and returned as Base64; the
        // string is turned into bytes with the platform default charset.
        return Base64.toBase64String(AESUtil.encryptAES(generate().getBytes(), key, iv));
    }

    private void startCommand(Context context) throws IOException {
        if (type == CommandType.COMMAND) {
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
        } else if (type == CommandType.CMD_DATA) {
            serializer.startTag(NO_NAMESPACE, TAG_CMD_DATA);
            // For CmdData the authentication time, device data, API key and version key always
            // come first, in this order, ahead of any caller tags.
            addTag("AuthTime", DateUtil.getUtcTime());
            DeviceData.addDeviceDataTag(context, serializer);
            addTag("ApiKey", apiKey);
            addTag("VersKey", Library.getVersionKey(context));
        } else {
            // Only reachable when type is null, since the enum has just two values.
            throw new IOException("Wrong command type");
        }
    }

    private void startCommand(Context context, String version, String dataType) throws IOException {
        if (type == CommandType.COMMAND) {
            serializer.startTag(NO_NAMESPACE, TAG_COMMAND);
        } else if (type == CommandType.CMD_DATA) {
            serializer.startTag(NO_NAMESPACE, TAG_CMD_DATA);
            serializer.attribute(NO_NAMESPACE, "version", version);
            serializer.attribute(NO_NAMESPACE, "type", dataType);
            addTag("AuthTime", DateUtil.getUtcTime());
            DeviceData.addDeviceDataTag(context, serializer);
            addTag("ApiKey", apiKey);
            addTag("VersKey", Library.getVersionKey(context));
        } else {
            throw new IOException("Wrong command type");
        }
    }

    private void endCommand() throws IOException {
        if (type == CommandType.COMMAND) {
            serializer.endTag(NO_NAMESPACE, TAG_COMMAND);
        } else if (type == CommandType.CMD_DATA) {
            serializer.endTag(NO_NAMESPACE, TAG_CMD_DATA);
        } else {
            throw new IOException("Wrong command type");
        }
    }
}
