/*
 * Reads zipped dashboard archives into a DashboardModel plus an optional thumbnail, and reports
 * the outcome through success and error callbacks rather than exceptions. The file, stream and
 * byte-array entry points schedule the private synchronous reader on TaskExecutionService, while
 * the public synchronous overload runs it on the caller's thread and turns a reported error into a
 * DataLayerException. The reader walks the zip entries and sends each dashboard XML, dashboard
 * JSON or thumbnail entry to its parser. Unnamespaced legacy XML is first rewritten by an XSL
 * migration that is compiled once at class initialisation and shared between threads under a lock.
 */
package com.lorvotor.reportplus.dashboardmodel.xml;

import com.lorvotor.reportplus.dashboardmodel.BaseDataSource;
import com.lorvotor.reportplus.dashboardmodel.DashboardLayoutDescription;
import com.lorvotor.reportplus.dashboardmodel.DashboardModel;
import com.lorvotor.reportplus.datalayer.DataLayerAsyncBlock;
import com.lorvotor.reportplus.datalayer.DataLayerErrorBlock;
import com.lorvotor.reportplus.datalayer.DataLayerException;
import com.lorvotor.reportplus.datalayer.NativeDataLayerUtility;
import com.lorvotor.reportplus.datalayer.ReportPlusError;
import com.lorvotor.reportplus.datalayer.engine.TaskExecutionService;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

public class NativeDashboardDeserializer
{
    /**
     * Entry name of the XML dashboard inside the archive; the JSON entry name comes from
     * NativeDashboardSerializer so the writer and reader agree on it.
     */
    public static final String DashboardXmlFileName = "SerializedDashboard.xml";
    public static final String ThumbnailXmlFileName = "thumbnail.xml";

    private static final String NS_URI = "http://www.lorvotor.com/2015/ReportPlus";
    private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Built when the class is first initialised; if the XSL resource is missing, loadTransformer
     * throws, class initialisation fails and no method of this class can then be used.
     */
    private static  Transformer transform = loadTransformer();

    /**
     * Same as the four-argument overload with no attached-files location, so the resulting
     * contents report null for it.
     */
    public static void deserializeDashboardFile(String path, DataLayerDashboardContentsSuccessBlock handler, DataLayerErrorBlock errorHandler)
    {
        deserializeDashboardFile(path, null, handler, errorHandler);
    }

    /**
     * The file is opened inside the background task, so a missing or unreadable path is reported
     * through errorHandler instead of being thrown to the caller.
     */
    public static void deserializeDashboardFile(
            final String path,
            final String attachedFilesTargetLocation,
            final DataLayerDashboardContentsSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        TaskExecutionService.getInstance().executeAsync(
                new DataLayerAsyncBlock() {
                    public void invoke()
                    {
                        try
                        {
                            InputStream inputStream = new FileInputStream(path);
                            deserializeDashboardSync(
                                    inputStream, attachedFilesTargetLocation, handler, errorHandler);
                            inputStream.close();
                        }
                        catch (Exception exc)
                        {
                            // The synchronous reader reports its own parse failures, so exceptions
                            // caught here come from opening or closing the file or from the
                            // callbacks themselves.
                            errorHandler.invoke(ReportPlusError.createError(exc));
                        }
                    }
                }, errorHandler);
    }

    /**
     * Reads a stream the caller supplies; once every entry has been read, closing the zip reader
     * also closes this stream, so it cannot be reused afterwards.
     */
    public static void deserializeDashboardStream(
            final InputStream inputStream,
            final String attachedFilesTargetLocation,
            final DataLayerDashboardContentsSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        TaskExecutionService.getInstance().executeAsync(
                new DataLayerAsyncBlock() {
                    public void invoke()
                    {
                        deserializeDashboardSync(
                                inputStream, attachedFilesTargetLocation, handler, errorHandler);
                    }
                }, errorHandler);
    }

    /**
     * byteArray must be a byte[], because anything else fails the cast inside the task; no
     * attached-files location is recorded.
     */
    public static void deserializeDashboardBytes(
            final Object byteArray,
            final DataLayerDashboardContentsSuccessBlock handler,
            final DataLayerErrorBlock errorHandler)
    {
        TaskExecutionService.getInstance().executeAsync(
                new DataLayerAsyncBlock() {
                    public void invoke()
                    {
                        InputStream inputStream = new ByteArrayInputStream((byte[])byteArray);
                        deserializeDashboardSync(
                                inputStream, null, handler, errorHandler);
                    }
                }, errorHandler);
    }

    /**
     * Blocks the caller: the private reader runs on this thread, so any callback has already fired
     * by the time it returns. The one-element arrays let the anonymous callbacks store values that
     * this method can read afterwards.
     */
    public static DashboardModel deserializeDashboardSync(InputStream inputStream) throws DataLayerException
    {
        final DashboardModel[] result = new DashboardModel[1];
        final ReportPlusError[] error = new ReportPlusError[1];
        deserializeDashboardSync(inputStream, null,
                new DataLayerDashboardContentsSuccessBlock()
                {
                    public void invoke(DashboardFileContents contents)
                    {
                        result[0] = contents.getDashboard();
                    }
                },
                new DataLayerErrorBlock()
                {
                    public void invoke(ReportPlusError e)
                    {
                        error[0] = e;
                    }
                });
        // A reported error takes precedence and is rethrown as a checked DataLayerException;
        // otherwise the collected dashboard is returned.
        if (error[0] != null)
            throw new DataLayerException(error[0]);
        return result[0];
    }

    /**
     * Scans every zip entry in order and skips names it does not recognise. If an archive holds
     * both an XML and a JSON dashboard, whichever entry comes later replaces the earlier one; a
     * repeated thumbnail works the same way.
     */
    private static void deserializeDashboardSync(
            InputStream inputStream,
            String attachedFilesTargetLocation,
            DataLayerDashboardContentsSuccessBlock handler,
            DataLayerErrorBlock errorHandler)
    {
        DashboardModel dashboard = null;
        DashboardLayoutDescription thumbnail = null;
        try
        {
            ZipInputStream zipInput = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            while ((zipEntry = zipInput.getNextEntry()) != null)
            {
                if (zipEntry.getName().equals(DashboardXmlFileName))
                {
                    // The parser reads only to the end of the current entry, because
                    // ZipInputStream signals end of stream at each entry boundary. A null result
                    // means the parser has already called errorHandler, so returning here avoids a
                    // second report and skips the success callback.
                    dashboard = deserializeDashboardXml(zipInput, errorHandler);
                    if (dashboard == null)
                        return;
                }
                else if (zipEntry.getName().equals(NativeDashboardSerializer.DashboardJsonFileName))
                {
                    dashboard = deserializeDashboardJson(zipInput, false, errorHandler);
                    if (dashboard == null)
                        return;
                }
                else if (zipEntry.getName().equals(ThumbnailXmlFileName))
                {
                    // A thumbnail that fails to parse ends the whole read, even when the dashboard
                    // entry itself parsed.
                    thumbnail = NativeThumbnailDeserializer.deserializeThumbnailXml(
                            zipInput, errorHandler);
                    if (thumbnail == null)
                        return;
                }
            }
            zipInput.close();
        }
        catch (Exception exc)
        {
            errorHandler.invoke(ReportPlusError.createError(exc));
            return;
        }
        // Reaching this point without a dashboard means no recognised dashboard entry was found,
        // for example in an empty zip or one that holds only a thumbnail.
        if (dashboard == null)
        {
            errorHandler.invoke(new ReportPlusError("Dashboard file not found"));
            return;
        }
        DashboardFileContents contents = new DashboardFileContents();
        contents.setDashboard(dashboard);
        contents.setAttachedFilesLocation(attachedFilesTargetLocation);
        contents.setThumbnail(thumbnail);
        handler.invoke(contents);
    }

    /**
     * Reads the whole entry into a UTF-8 string before parsing, because the legacy path needs the
     * original text a second time for the XSL migration.
     */
    public static DashboardModel deserializeDashboardXml(InputStream inputStream, DataLayerErrorBlock errorHandler)
    {
        String contents;
        try
        {
            contents = getStringContents(inputStream);
        }
        catch (Exception e)
        {
            errorHandler.invoke(ReportPlusError.createError(e));
            return null;
        }

        return deserializeDashboardXmlFromString(contents, errorHandler);
    }

    /**
     * closeStream is passed on to the JSON reader; the zip loop passes false so the archive stream
     * stays open for the entries that follow.
     */
    public static DashboardModel deserializeDashboardJson(
            InputStream inputStream, boolean closeStream, DataLayerErrorBlock errorHandler)
    {
        HashMap json = NativeDataLayerUtility.deserializeFromJsonStream(
                inputStream, closeStream, errorHandler);
        // A null map means no model can be built, so null is returned before the DashboardModel
        // constructor is reached.
        if (json == null)
            return null;

        return new DashboardModel(json);
    }

    public static BaseDataSource deserializeDataSourceXml(InputStream stream, DataLayerErrorBlock errorHandler)
    {
        return null;
    }

    /**
     * Accepts only a root element whose local name is Dashboard. A root with no namespace marks a
     * legacy document, which is migrated and parsed again, while any namespace other than NS_URI
     * is rejected. Every failure goes to errorHandler and the method returns null.
     */
    public static DashboardModel deserializeDashboardXmlFromString(String contents, DataLayerErrorBlock errorHandler)
    {
        try
        {
            InputSource source = new InputSource(new StringReader(contents));
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for getLocalName and getNamespaceURI to return
            // values; without it the root-name check below would always fail.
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
            if (!"Dashboard".equals(rootElement.getLocalName()))
                throw new RuntimeException("Invalid XML, expected root element Dashboard, found: " + rootElement.getLocalName());
            // getNamespaceURI is null only when the root element sits in no namespace, with no
            // default namespace and no prefix.
            boolean isLegacyDashboard = (rootElement.getNamespaceURI() == null);
            if (isLegacyDashboard)
            {
                // Legacy dashboards have no namespace; migrate them through the XSL transform
                StringWriter writer = new StringWriter();
                Result transformResult = new StreamResult(writer);
                // A Transformer is not thread-safe and this one is shared static state, so
                // concurrent migrations are serialised on the class lock.
                synchronized (NativeDashboardDeserializer.class)
                {
                    // The transform reads the original text rather than the parsed DOM; the first
                    // DOM is then discarded.
                    transform.transform(new SAXSource(new InputSource(new StringReader(contents))), transformResult);
                }
                writer.close();
                contents = writer.toString();
                // The migrated output is parsed with the same factory settings, so the model
                // reader receives the migrated root element.
                doc = docBuilderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(contents)));
                rootElement = doc.getDocumentElement();
            }
            else if(!NS_URI.equals(rootElement.getNamespaceURI()))
            {
                throw new RuntimeException("Invalid XML, wrong namespace found: " + rootElement.getNamespaceURI());
            }

            return DashboardModelDeserialization.readDashboardModelType(rootElement, null);
        }
        catch (Exception exc)
        {
            errorHandler.invoke(ReportPlusError.createError(exc));
            return null;
        }
    }

    public static BaseDataSource deserializeDataSourceXmlFromString(String data, DataLayerErrorBlock errorHandler)
    {
        return null;
    }

    /**
     * Decodes the stream as UTF-8 in 1024-character chunks until read returns -1; for example,
     * 2500 characters arrive as 1024, 1024 and 452 before -1 ends the loop. The stream is not
     * closed, so a single zip entry can be read this way.
     */
    public static String getStringContents(InputStream inputStream) throws IOException
    {
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];
        int read;
        do
        {
            read = reader.read(buffer);
            if (read > 0)
                builder.append(buffer, 0, read);
        }
        while (read > 0);

        return builder.toString();
    }

    /**
     * Loads the migration stylesheet from the classpath root and compiles it once. Any failure is
     * rethrown unchecked, which fails class initialisation, and the resource stream is closed in
     * finally whether or not compilation succeeded.
     */
    private static Transformer loadTransformer()
    {
        InputStream transformInput = NativeDashboardDeserializer.class.getResourceAsStream("/DashboardMigration.xsl");
        if (transformInput == null)
            throw new RuntimeException("DashboardMigration.xsl file not found");

        try
        {
            Reader legacyTransformReader = new InputStreamReader(transformInput, "UTF-8");
            StreamSource xslSource = new StreamSource(legacyTransformReader);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transform = transformerFactory.newTransformer(xslSource);
            transform.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent amount is set through the Apache-specific output property key.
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
