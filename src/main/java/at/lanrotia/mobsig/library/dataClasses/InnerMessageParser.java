/*
 * Parses a decrypted XML message and answers questions about it. parse must run first: it stores
 * the DOM document, the nonce text and the root element's code attribute. The other methods read
 * from that stored state. Before parse, or after a failed parse, the document-based getters return
 * null or false.
 */
package at.lanrotia.mobsig.library.dataClasses;

import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class InnerMessageParser
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InnerMessageParser.class);

    private Document doc = null;
    private String messageNonce = null;
    private Integer code = null;
    
    /**
     * doc is assigned before the nonce and code. A failure after that point leaves a new doc
     * together with the old nonce and code. Only parser and IO exceptions are caught, so a missing
     * or non-numeric code attribute raises NumberFormatException to the caller.
     */
    public boolean parse(String decryptedData)
    {
        try
        {
            doc = XMLUtil.getDocument(decryptedData);
            messageNonce =  XMLUtil.getFirstElement(doc, "nonce");

            String codeString = doc.getDocumentElement().getAttribute("code");
            code = Integer.parseInt(codeString);

            return true;
        }
        catch (ParserConfigurationException | IOException | SAXException e)
        {
            LOGGER.error("exception parsing inner message ", e);
            return false;
        }
    }

    /**
     * Null-safe comparison: a missing nonce matches only a null input, and otherwise the texts
     * must be equal.
     */
    public boolean isNonceValid(String inputNonce)
    {
        if (messageNonce == null)
        {
            return inputNonce == null;
        }
        else
        {
            return messageNonce.equals(inputNonce);
        }
    }
    
    /**
     * Returns true only when at least one EncData element and at least one IV element exist.
     * Callers should check this before calling getEncData or getTagIV.
     */
    public boolean hasEncDataAndIV()
    {
        if (doc == null)
        {
            return false;
        }
        
        NodeList encDataNodes = doc.getElementsByTagName("EncData");
        if (encDataNodes != null && encDataNodes.getLength() > 0)
        {
            encDataNodes = doc.getElementsByTagName("IV");
            if (encDataNodes != null && encDataNodes.getLength() > 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public String getEncData() {
        if (doc == null)
        {
            return null;
        }
        // item(0) is null when no EncData element exists, so this line throws NullPointerException
        // in that case.
        return doc.getElementsByTagName("EncData").item(0).getTextContent();
    }

    public String getTagIV()
    {
        if (doc == null)
        {
            return null;
        }
        // Like getEncData, this throws NullPointerException when no IV element is present.
        return doc.getElementsByTagName("IV").item(0).getTextContent();
    }

    /**
     * Returns the first errmsg text, or null when the document or the element is missing.
     */
    public String getErrorMessage()
    {
        if (doc == null)
        {
            return null;
        }
        NodeList errmsgNodes = doc.getElementsByTagName("errmsg");
        if (errmsgNodes != null && errmsgNodes.getLength() > 0)
        {
            return errmsgNodes.item(0).getTextContent();
        }
        else
        {
            return null;
        }
    }

    public Integer getCode() {
        return code;
    }
}
