/*
 * Reads a server XML envelope that holds a Base64 payload and a Base64 signature. parse stores the
 * text of both elements. getInnerMessage then decodes the payload as UTF-8, and isMessageValid
 * checks the signature against a given server key through EcdsaUtil. Both depend on the state left
 * by the most recent parse call.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.util.EcdsaUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public final class ServerMessageParser {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ServerMessageParser.class);

    private String b64response = null;
    private String b64Signature = null;

    public ServerMessageParser() {
    }

    public boolean parse(String serverMessage) {

        Document xmlDocument;

        try {
            xmlDocument = XMLUtil.getDocument(serverMessage);
            b64response = XMLUtil.getFirstElement(xmlDocument, "b64Response");
            b64Signature = XMLUtil.getFirstElement(xmlDocument, "b64Signature");
        } catch (ParserConfigurationException | IOException | SAXException e) {
            LOGGER.error("exception parsing response ", e);
            return false;
        }

        // A missing or empty payload is only logged and parse still returns true, so callers find
        // out through getInnerMessage returning null.
        if(!b64ResponseOk()) {
            LOGGER.error("error parsing server message: "+serverMessage);
        }

        return true;
    }

    private boolean b64ResponseOk() {
        return (b64response != null && b64response.length() > 0);
    }

    public String getInnerMessage() {

        if(!b64ResponseOk()) return null;

        byte[] decodedResponse = Base64.decode(b64response);
        return new String(decodedResponse, StandardCharsets.UTF_8);
    }

    /**
     * Hands the payload to EcdsaUtil in its Base64 form, exactly as parse stored it.
     */
    public boolean isMessageValid(String serverKey) {
        return EcdsaUtil.isValidSignature(
                serverKey,
                b64response,
                b64Signature
        );
    }
}
