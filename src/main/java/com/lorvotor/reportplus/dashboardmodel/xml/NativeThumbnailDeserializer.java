/*
 * Parses a dashboard thumbnail layout from XML into a DashboardLayoutDescription, reporting any
 * failure to the error handler and returning null. It follows the dashboard XML path: the text is
 * read whole and parsed with namespaces. A root without a namespace is treated as legacy,
 * rewritten by an XSL migration stylesheet compiled at class initialisation, and parsed again. The
 * archive reader in NativeDashboardDeserializer calls it for each thumbnail entry.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.DashboardLayoutDescription;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.ReportPlusError;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class NativeThumbnailDeserializer
{
    private static final String NS_URI = "http://www.lorvotor.com/2015/ReportPlusThumbnail";
    private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("GMT-0");

    /**
     * Created during class initialisation; a missing stylesheet makes that initialisation fail, so
     * no thumbnail can be read at all.
     */
    private static Transformer transform = loadTransformer();

    /**
     * The stream is read to its end but left open, so a caller can pass a zip stream positioned at
     * one entry.
     */
    public static DashboardLayoutDescription deserializeThumbnailXml(InputStream inputStream, DataLayerErrorBlock errorHandler)
    {
        try
        {
            String contents = NativeDashboardDeserializer.getStringContents(inputStream);
            InputSource source = new InputSource(new StringReader(contents));
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getLocalName would return null and the root-name check
            // would always fail.
            docBuilderFactory.setNamespaceAware(true);
            try
            {
                // Reject DOCTYPE declarations so no external entities are resolved
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException ignored)
            {
            }
            Document doc = docBuilderFactory.newDocumentBuilder().parse(source);
            Element rootElement = doc.getDocumentElement();
            // Both capitalisations of the root name are accepted; a namespaced root must also
            // match NS_URI below.
            if (!"dashboardLayoutDescription".equals(rootElement.getLocalName()) && !"DashboardLayoutDescription".equals(rootElement.getLocalName()))
                throw new RuntimeException("Invalid XML, expected root element dashboardLayoutDescription or DashboardLayoutDescription, found: " + rootElement.getLocalName());
            // A null namespace means the root declares none, which marks the legacy format.
            boolean isLegacyDashboardLayout = (rootElement.getNamespaceURI() == null);
            if (isLegacyDashboardLayout)
            {
                // Legacy thumbnails have no namespace; migrate them through the XSL transform
                StringWriter writer = new StringWriter();
                Result transformResult = new StreamResult(writer);
                // The shared Transformer is not thread-safe, so its use is serialised by locking
                // on the transformer object itself.
                synchronized (transform)
                {
                    // Migration reads the original text again, and the first DOM is discarded.
                    transform.transform(new SAXSource(new InputSource(new StringReader(contents))), transformResult);
                }
                writer.close();
                contents = writer.toString();
                doc = docBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(contents)));
                rootElement = doc.getDocumentElement();
            }
            else if(!NS_URI.equals(rootElement.getNamespaceURI()))
            {
                throw new RuntimeException("Invalid XML, wrong namespace found: " + rootElement.getNamespaceURI());
            }

            return ThumbnailDeserialization.readDashboardLayoutDescriptionType(rootElement, null);
        }
        catch (Exception exc)
        {
            errorHandler.invoke(ReportPlusError.createError(exc));
            return null;
        }
    }

    /**
     * Compiles the thumbnail migration stylesheet. Because the name has a leading slash, it
     * resolves from the classpath root whichever class is used to look it up. Failures become
     * unchecked exceptions, and the resource stream is closed in finally.
     */
    private static Transformer loadTransformer()
    {
        InputStream transformInput = NativeDashboardDeserializer.class.getResourceAsStream("/ThumbnailMigration.xsl");
        if (transformInput == null)
            throw new RuntimeException("ThumbnailMigration.xsl file not found");

        try
        {
            Reader legacyTransformReader = new InputStreamReader(transformInput, "UTF-8");
            StreamSource xslSource = new StreamSource(legacyTransformReader);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transform = transformerFactory.newTransformer(xslSource);
            transform.setOutputProperty(OutputKeys.INDENT, "yes");
            transform.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            return transform;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                transformInput.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
