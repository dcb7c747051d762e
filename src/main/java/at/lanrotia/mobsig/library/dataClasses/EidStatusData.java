/*
 * Holds the eID status values: a tech id, several URLs and an optional validUntil date. parse
 * fills these fields from an XML string with XMLUtil, and toXmlString writes them back under an
 * EidStatusData root with Android's XmlSerializer. The getters only read the fields. Each parse
 * overwrites values set by an earlier parse.
 */
package at.lanrotia.mobsig.library.dataClasses;

import android.util.Xml;

import at.lanrotia.mobsig.library.util.DateUtil;
import at.lanrotia.mobsig.library.util.MessageUtil;
import at.lanrotia.mobsig.library.util.XMLUtil;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xmlpull.v1.XmlSerializer;

public class EidStatusData {
	private static final Logger LOGGER = LoggerFactory.getLogger(EidStatusData.class);
    private String techId = null;
    private String dataUrl = null;
    private String agbUrl = null;
    private String privacyPolicyUrl = null;
    private String eIDASInfoUrl = null;
    private String sigContractUrl = null;
    private Date validUntil = null;
	
	/**
	 * Takes the first element with each tag name and returns true on success. On any exception it
	 * logs the error and returns false. Fields assigned before the failure keep their new values.
	 * validUntil is replaced only when ValidUntil text is present and non-empty, so a missing tag
	 * leaves the earlier date in place.
	 */
	public boolean parse(String statusDataXml)
	{
		try {
			Document doc = XMLUtil.getDocument(statusDataXml);
			dataUrl = XMLUtil.getFirstElement(doc, "DataUrl");
			techId = XMLUtil.getFirstElement(doc, "TechId");
			agbUrl = XMLUtil.getFirstElement(doc, "AgbUrl");
			privacyPolicyUrl = XMLUtil.getFirstElement(doc, "PrivacyPolicyUrl");
			eIDASInfoUrl = XMLUtil.getFirstElement(doc, "EIDASInfoUrl");
			sigContractUrl = XMLUtil.getFirstElement(doc, "SigContractUrl");

			String dateString = XMLUtil.getFirstElement(doc, "ValidUntil");
			if (dateString != null && !dateString.isEmpty())
			{
				validUntil = DateUtil.parse(dateString);
			}
			return true;
		}
		catch (Exception e) {
            LOGGER.error("exception parsing EidStatusData ", e);
            return false;
		}
	}

	/**
	 * 
	 * @return String representation in XML format of this object.
	 * @throws RuntimeException
	 */
	public String toXmlString()
	{
		// Writes the tags in the same order parse reads them. Any serializer failure is wrapped in
		// a RuntimeException instead of being returned as null.
		XmlSerializer ser = Xml.newSerializer();
		StringWriter stringWriter = new StringWriter();
		try {
			ser.setOutput(stringWriter);
			ser.startTag("", "EidStatusData");
			
			MessageUtil.addTag(ser, "DataUrl", dataUrl);
            MessageUtil.addTag(ser, "TechId", techId);
            MessageUtil.addTag(ser, "AgbUrl", agbUrl);
            MessageUtil.addTag(ser, "PrivacyPolicyUrl", privacyPolicyUrl);
            MessageUtil.addTag(ser, "EIDASInfoUrl", eIDASInfoUrl);
            MessageUtil.addTag(ser, "SigContractUrl", sigContractUrl);
            // ValidUntil is left out entirely when no date is set, and hasValidUntil reports that
            // same case.
            if (validUntil != null)
            {
                // The Z pattern writes the zone offset as a sign and four digits without a colon,
                // after milliseconds.
                final String sdfText ="yyyy-MM-dd'T'HH:mm:ss.SSSZ";
                SimpleDateFormat sdf = new SimpleDateFormat(sdfText, Locale.GERMAN);
                MessageUtil.addTag(ser, "ValidUntil", sdf.format(validUntil));
            }
            
            ser.endTag("", "EidStatusData");
			// startDocument is never called, so the output has no XML declaration and begins
			// directly with the root tag.
			ser.endDocument();
			return stringWriter.toString();			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String getAgbUrl()
	{
		return agbUrl;
	}

    public String getDataUrl() {
        return dataUrl;
    }

	public String getEIDASInfoUrl()
	{
		return eIDASInfoUrl;
	}

	public String getPrivacyPolicyUrl()
	{
		return privacyPolicyUrl;
	}
	
	public String getSigContractUrl()
	{
		return sigContractUrl;
	}

    public String getTechId() {
        return techId;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public boolean hasValidUntil() {
        return (validUntil != null);
    }
}
