/*
 * Opens a TCP socket to an analysis server, authenticates over it with a three-message SSPI
 * exchange carried in DIME records, then sends XML requests and reads XML replies. connect(domain,
 * user, password) must run first, because it creates the streams and the sspi handler that
 * sendMessage relies on for encryption. When an instance name is given, the first connection goes
 * to the browser port, asks for the instance list, and reconnects to the reported port. Replies
 * are gathered record by record, decrypted, size-capped, optionally decompressed with an
 * LZ77-style scheme and decoded as UTF-8.
 */
package com.lorvotor.reportplus.datalayer.providers.ssas;

import com.lorvotor.reportplus.datalayer.NativeDataLayerLocalizeUtil;
import com.lorvotor.reportplus.datalayer.util.RPLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SSAS protocol over TCP. 
 */
public class SSASTcpClient implements ISSASProtocolClient {
    
    /**
     * Port used for the first connection when an instance name still has to be resolved.
     */
    private static final int SSAS_SQLBROWSER_PORT = 2382;
    
    /**
     * Largest number of request bytes per DIME record, so a 20000-byte request goes out as 7200,
     * 7200 and 5600.
     */
    private static final int SEND_CHUNK_SIZE = 7200;

    /**
     * Cap on the summed size of decompressed blocks, checked block by block in
     * decompressDataArray.
     */
    private static final int MAX_RESULT_DECOMPRESSED_SIZE = 50000000;
    
    /**
     * Cap on the summed reply bytes after decryption and before decompression.
     */
    private static final int MAX_RESULT_COMPRESSED_SIZE = 30000000;
    
    private String host;
    
    private int port;
    
    private InputStream readStream;
    
    private OutputStream writeStream;
    
    private SSPIHandler sspi;
    
    /**
     * Set by cancelConnection; read by sendData's return value and by isDisconnected.
     */
    private boolean cancelled;
    
    /**
     * When false, records carry the plain request bytes and reply data is used without decryption.
     */
    private boolean encryptionEnabled;
    
    /**
     * Asks the server for compressed replies; sendMessage then runs decompressDataArray on the
     * gathered reply.
     */
    private boolean requireCompression = true;
    
    private String instanceName;
    
    /**
     * True until discoverInstanceAndReconnect finds the port; connect checks it after
     * authenticating.
     */
    private boolean needsInstanceResolution;
    
    public SSASTcpClient( String host, int port ) {
        this( host, null, port );
    }
    
    public SSASTcpClient( String host, String instanceName, int port ) {
        this.host = host;
        this.port = port;
        
        this.instanceName = instanceName;
        
        // A non-empty instance name replaces the given port, so ("srv", "SALES", 2383) first
        // connects to 2382 and learns the real port later.
        if (instanceName != null && instanceName.length() > 0)
        {
	        // If it's an instance connection, we use the browser port to
	        // try to resolve the instance name into a port.
	        this.port = SSAS_SQLBROWSER_PORT;
	        needsInstanceResolution = true;
        }
        else
        {
        	this.port = port;
        }
        
        // encryption is enabled by default
        encryptionEnabled = true;
    }
    
    @Override
    public void connect( String domain, String user, String password )
    throws IOException, SSASAuthenticationFailedException
    {
        // Opens the socket before any credential check; the handshake records below travel over
        // these streams.
        connect();
        
        sspi = new SSPIHandler();
        
        // A null, empty or whitespace-only user or password is rejected before any handshake bytes
        // are written.
        if( isEmpty( user ) || isEmpty( password ) ){
        	throw new SSASAuthenticationFailedException( NativeDataLayerLocalizeUtil.localize( "SSAS_REQUIRED_LOGIN" ) );
        }
        
        // The handler builds the opening handshake record from the credentials.
        DIMERecord negotiateRecord = sspi.start( domain, user, password );

        // The negotiation response is requested uncompressed.
        negotiateRecord.setOptionsResponseCompressed( false );
        
        sendData( negotiateRecord );
        
        // read the response
        DIMERecord serverResponseRecord = new DIMERecord();
        // Blocks until the server's challenge record has been read from the socket.
        serverResponseRecord.loadFromStream( readStream );

        // send the message
        DIMERecord type3Message = sspi.processServerResponse( serverResponseRecord );
        sendData( type3Message );
        
        // If we don't get any response data, then authentication failed.
        serverResponseRecord = new DIMERecord();
        // A read failure at this point, such as the server dropping the socket, is reported as a
        // failed login with host, domain and user filled into the localized message.
        try{
        	serverResponseRecord.loadFromStream( readStream );
        }catch( IOException exc ){
           	throw new SSASAuthenticationFailedException( 
        			MessageFormat.format( NativeDataLayerLocalizeUtil.localizeWithContext( this, "SSAS_AUTHENTICATION_FAILED" ),
        					this.host, domain, user ) );
        }

        // Finally check the response to see if we're authenticated.
    	sspi.processServerResponse( serverResponseRecord );

        // Only after the handler reports success is the connection usable by sendMessage.
        if( !sspi.isAuthenticated() ){
         	throw new SSASAuthenticationFailedException( 
        			MessageFormat.format( NativeDataLayerLocalizeUtil.localizeWithContext( this, "SSAS_AUTHENTICATION_FAILED" ),
        					this.host, domain, user ) );
        }
        
        // The authenticated browser-port connection is used once for discovery; the connect call
        // made there finds the flag already cleared, so this branch runs only one level deep.
        if( needsInstanceResolution ){
        	discoverInstanceAndReconnect( domain, user, password );
        }
    }
    
	/**
	 * Encodes the request as UTF-8, sends it in records of at most SEND_CHUNK_SIZE bytes, then
	 * reads records until one is marked last and returns the joined text. It needs a completed
	 * connect, since sspi and the streams are set there.
	 */
	@Override
	public String sendMessage( String message ) throws IOException 
	{
		byte[] data;
		try{
			data = message.getBytes( "UTF-8" );
		}catch( UnsupportedEncodingException exc ){
			throw new IOException( exc );
		}
		int dataPos = 0; // position in array of original data that we're copying from
		int remainingData = data.length;
		do {
			byte[] xmlaData;
			int toSend;
		
			// The do-while runs at least once, so an empty message still sends one record; exactly
			// 7200 bytes gives one full chunk and leaves nothing remaining.
			if( remainingData >= SEND_CHUNK_SIZE ){
				toSend = SEND_CHUNK_SIZE;
				remainingData -= SEND_CHUNK_SIZE;
			}else{
				toSend = remainingData;
				remainingData = 0;
			}
			
			if( encryptionEnabled ){
				// Only the slice starting at dataPos with length toSend is encrypted into this
				// record.
				xmlaData = sspi.encryptData( data, dataPos, toSend );
			}else{
				xmlaData = data;
			}
			
			DIMERecord record = new DIMERecord();
			record.setData( xmlaData );
	        // For a 20000-byte request the first record has dataPos 0, the third is last, and all
	        // three carry the split flag because 20000 > 7200.
	        record.setIsFirstRecord( dataPos == 0 );
	        record.setIsLastRecord( remainingData == 0 );
	        record.setIsSplitInMultipleRecords( data.length > SEND_CHUNK_SIZE );
	        
	        // The request is not compressed, but a compressed response is requested.
	        record.setOptionsRequestCompressed( false );
	        // Response compression follows requireCompression, and the reply loop decompresses
	        // under the same flag.
	        record.setOptionsResponseCompressed( requireCompression );
	        // This flag indicates that the settings should be committed and take effect.
	        record.setOptionsNegotiationComplete( true );
	        
	        sendData( record );
	        
	        dataPos += toSend;
		} while( remainingData > 0 );
		
		// receive the reply, making sure to decompress it if necessary.
		int totalDataLen = 0;
		// Reply chunks are kept in arrival order, and totalDataLen tracks their summed length.
		List<byte[]> dataArray = new ArrayList<byte[]>();
		while( true ){
			
	        DIMERecord serverResponseRecord = new DIMERecord();
	        serverResponseRecord.loadFromStream( readStream );
	        
	        // A record with no data ends the loop, and the method then returns null.
	        if( serverResponseRecord.getData() == null ){
	        	System.out.println( "NO DATA IN RESPONSE" );
	        	break;
	        }
	        
			byte[] responseData;
			if( encryptionEnabled ){
				// Each record is decrypted on its own before it counts toward the size limit.
				responseData = sspi.decryptData( serverResponseRecord.getData() );
			}else{
				responseData = serverResponseRecord.getData();
			}
			
	        totalDataLen += responseData.length;
	        // The limit is checked after every record, so a reply is rejected as soon as it passes
	        // 30,000,000 bytes, before any later records are read.
	        if( totalDataLen > MAX_RESULT_COMPRESSED_SIZE ){
	        	throw new IOException( NativeDataLayerLocalizeUtil.localize( "RESULT_EXCEEDS_MAXIMUM" ) );
	        }
			
			dataArray.add( responseData );
			if( serverResponseRecord.isLastRecord() ){
				
				if( requireCompression ){
					// After decompression the list holds the decompressed blocks, so the total is
					// recomputed from them before the final copy.
					dataArray = decompressDataArray( dataArray, totalDataLen );
					totalDataLen = 0;
					for( byte[] chunk : dataArray ){
						totalDataLen += chunk.length;
					}
				}
				
				// combine all of the buffers into a single byte[]
				byte[] completeData = new byte[ totalDataLen ];
				dataPos = 0;
				for( byte[] chunk : dataArray ){
					System.arraycopy( chunk, 0, completeData, dataPos, chunk.length );
					dataPos += chunk.length;
				}
				
				// The joined bytes are decoded as UTF-8, matching how the request was encoded.
				String xml = new String( completeData, "UTF-8" );
				
				return xml;
			}
		}
		
		// Reached only through the no-data break above.
		return null;
	}
	
	@Override
	public void close()
	{
		// Each stream is set to null after closing, so a repeated call skips it; an IOException is
		// logged rather than thrown.
		try{
			if (readStream != null)
			{
				readStream.close();
				readStream = null;
			}
			if (writeStream != null)
			{
				writeStream.close();
				writeStream = null;
			}
		}catch( IOException exc ){
			RPLogger.error("Exception closing SSAS TCP connection: " + exc, exc );
		}
	}
	
	public boolean isDisconnected()
	{
		// Also true before connect has run, since both streams start out null.
		return cancelled || readStream == null || writeStream == null;
	}
	
	/**
	 * Joins the chunks, then walks blocks that each have an 8-byte header and compressedSize
	 * payload bytes, returning the same list refilled with one array per block. For example,
	 * header bytes 00 10 00 00 20 03 00 00 give origSize 4096 and compressedSize 800, so the block
	 * spans 808 bytes.
	 */
	private List<byte[]> decompressDataArray( List<byte[]> dataArray, int totalDataLen )
	throws IOException
	{
		// combine all of the buffers into a single byte[]
		byte[] compressedBuffer = new byte[ totalDataLen ];
		int dataPos = 0;
		for( byte[] chunk : dataArray ){
			System.arraycopy( chunk, 0, compressedBuffer, dataPos, chunk.length );
			dataPos += chunk.length;
		}
		// The list is cleared so it can be reused to hold the output blocks.
		dataArray.clear();
		
		// now start reading through them, and decompress
		int compressedBufferPos = 0;
		int decompressedSize = 0;
		while( compressedBufferPos < totalDataLen ){
			
			// Fewer than 8 remaining bytes cannot hold a header.
			if( totalDataLen - compressedBufferPos < 8 ){
				throw new IOException( "Invalid compressed response data" );
			}
			
			// read off 8-byte header
			// bytes 0-3 indicate the original non-compressed size
			// bytes 4-7 indicate the compressed size
			int origSize = compressedBuffer[ compressedBufferPos + 3 ] & 0xFF;
			origSize = (origSize << 8) | (compressedBuffer[ compressedBufferPos + 2 ] & 0xFF);
			origSize = (origSize << 8) | (compressedBuffer[ compressedBufferPos + 1 ] & 0xFF);
			origSize = (origSize << 8) | (compressedBuffer[ compressedBufferPos + 0 ] & 0xFF);
			int compressedSize = compressedBuffer[ compressedBufferPos + 7 ] & 0xFF;
			compressedSize = (compressedSize << 8) | (compressedBuffer[ compressedBufferPos + 6 ] & 0xFF);
			compressedSize = (compressedSize << 8) | (compressedBuffer[ compressedBufferPos + 5 ] & 0xFF);
			compressedSize = (compressedSize << 8) | (compressedBuffer[ compressedBufferPos + 4 ] & 0xFF);
			
			// Keeping compressedSize within the bytes after the header stops a block from reaching
			// past the joined buffer.
			if( origSize < 0 || compressedSize < 0 || compressedSize > totalDataLen - compressedBufferPos - 8 ){
				throw new IOException( "Invalid compressed response data" );
			}
			
            // We count the decompressed size against the total
            // buffer size of what we are willing to accept.
			if( origSize > MAX_RESULT_DECOMPRESSED_SIZE - decompressedSize ){
				throw new IOException( NativeDataLayerLocalizeUtil.localize( "RESULT_EXCEEDS_MAXIMUM" ) );
			}
			
			// now decompress the next message in the buffer
			byte[] decompressedBuffer = new byte[ origSize ];
			// Equal sizes mark a stored block, which is copied without decoding.
			if( compressedSize == origSize ){
				// not compressed. just copy the data
				System.arraycopy( compressedBuffer, compressedBufferPos + 8, decompressedBuffer, 0, origSize );
			}else{
				try{
					decompressBuffer( compressedBuffer, compressedBufferPos + 8, compressedSize,
							decompressedBuffer, origSize );
				}catch( IllegalArgumentException | IndexOutOfBoundsException exc ){
					throw new IOException( "Invalid compressed response data", exc );
				}
			}
			dataArray.add( decompressedBuffer );
			// Skips the header and payload to reach the next block's header.
			compressedBufferPos += compressedSize + 8;
			
			decompressedSize += decompressedBuffer.length;
		}
		
		return dataArray;
	}
	
	/**
	 * Decodes until outputSize bytes are written, reading 32-bit little-endian flag words whose
	 * bits are used from bit 31 down. A 0 bit copies one literal byte; a 1 bit reads a 2-byte
	 * token whose upper 13 bits are an offset and whose lower 3 bits are a length. The end of the
	 * input is not checked here, so the caller catches any overrun.
	 */
	private static void decompressBuffer( byte[] inputBuffer, int inputPos, int inputSize, 
			byte[] outputBuffer, int outputSize )
	{
		// LZ77-style decompression: 32-bit flag words select, bit by bit,
		// either a literal byte or a back-reference into the output.
		int kind = 0;
		int kindBit = 0;
		boolean haveNibble = false;
		int nibbleValue = 0;
		int outputBufferIndex = 0;
		int inputBufferIndex = inputPos;
		while ( outputBufferIndex < outputSize ) {
			if (kindBit == 0) {
				// A new flag word is read only when all 32 bits of the previous one are used.
				kind = (inputBuffer[inputBufferIndex] & 0xFF) + ((inputBuffer[inputBufferIndex+1] & 0xFF) << 8)
						+ ((inputBuffer[inputBufferIndex+2] & 0xFF) << 16)
						+ ((inputBuffer[inputBufferIndex+3] & 0xFF) << 24) ;
				inputBufferIndex = inputBufferIndex + 4;
				kindBit = 32;
			}
			kindBit--;
			if ((kind & (1 << kindBit)) == 0) { // copy plain data
				outputBuffer[outputBufferIndex] = inputBuffer[inputBufferIndex];
				inputBufferIndex++;
				outputBufferIndex++;
			} else { // back-reference
				int length  = (inputBuffer[inputBufferIndex] & 0xFF) + ((inputBuffer[inputBufferIndex+1] & 0xFF)  << 8);
				inputBufferIndex = inputBufferIndex + 2;
				// offset back into the output
				int offset = length >> 3;
				// Token 0x0012 gives offset 2 and length 2, which becomes 5 after the final +3,
				// copying from 3 bytes back, so "abc" becomes "abcabcab".
				length = length & 7;
				// A length of 7 is extended. One nibble byte serves two extended tokens, low
				// nibble first and high nibble second, and a nibble of 15 reads another byte. A
				// byte of 255 reads a 16-bit value: 300 gives 300-22+15+7+3 = 303.
				if (length == 7) {
					if ( !haveNibble ) {
						haveNibble = true;
						nibbleValue = (inputBuffer[inputBufferIndex] & 0xFF);
						length =      inputBuffer[inputBufferIndex] & 0xFF & 0xF;
						inputBufferIndex++;
					} else {
						length = nibbleValue >> 4 ;
						haveNibble = false;
					}
					if (length == 15) {
						length = inputBuffer[inputBufferIndex] & 0xFF;
						inputBufferIndex++;
						if (length == 255) {
							length = (inputBuffer[inputBufferIndex] & 0xFF) + 
									((inputBuffer[inputBufferIndex+1]& 0xFF) << 8);
							inputBufferIndex = inputBufferIndex + 2;
							length -= 22;
						}
						length += 15;
					}
					length += 7;
				}
				length += 3;
				// The source position must lie inside what has already been written, and the copy
				// must fit in the remaining output.
				if ( offset >= outputBufferIndex || length > outputSize - outputBufferIndex ) {
					throw new IllegalArgumentException( "Invalid back-reference in compressed data" );
				}
				// Copying one byte at a time lets a reference overlap its own output, which
				// repeats a short run.
				for ( ;length != 0; length-- )	{
					outputBuffer[outputBufferIndex] = outputBuffer[outputBufferIndex - offset - 1];
					outputBufferIndex++;
				}
			}
		}
	}

    
    /**
     * Connects to the server. This method is called by connect().
     */
    private void connect() throws IOException {
        // Uses the current host and port; after discovery the same call reaches the found port,
        // and the new streams replace the old ones.
        Socket socket = new Socket( host, port );
        readStream = socket.getInputStream();
        writeStream = socket.getOutputStream();
    }
    
    private boolean sendData( DIMERecord record ) throws IOException {
        // Serialization happens outside the lock; only the write and flush are serialized.
        byte[] data = record.serialize();
        
        // Synchronize this, so we don't have multiple overlapping messages.
        synchronized( this ){
	        writeStream.write( data );
	        writeStream.flush();
        }
        
        // Reports false once cancelConnection has been called; the write still happens.
        return !cancelled;
    }
    
    public void closeConnection()
    {
    	// Takes the same lock as sendData, so a close cannot interleave with a record being
    	// written; the write stream is closed first.
    	synchronized(this)
    	{
			try {
				if (writeStream != null)
				{
					writeStream.close();
					writeStream = null;
				}
				if (readStream != null)
				{
					readStream.close();
					readStream = null;
				}
			} catch (IOException exc) {
				RPLogger.error(exc.getMessage(), exc);
			}
    	}
    }
    
    /**
     * Sends a discovery request for the escaped instance name over the authenticated browser
     * connection, then scans every row element for a case-insensitive name match and reads its
     * port. A row with INSTANCE_NAME "sales" and INSTANCE_PORT_NUMBER "2383" matches "SALES" and
     * yields 2383.
     */
    private void discoverInstanceAndReconnect( String domain, String user, String pass )
    throws IOException
    {
    	String prefix = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
    	        "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + 
    	        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + 
    	        "xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
    	          "<soap:Body>" +
    	            "<Discover xmlns=\"urn:schemas-microsoft-com:xml-analysis\">" +
    	              "<RequestType>DISCOVER_INSTANCES</RequestType>" +
    	              "<Restrictions>" +
    	                "<RestrictionList>" +
    	                  "<INSTANCE_NAME>";
    	String suffix = "</INSTANCE_NAME>" +
		                "</RestrictionList>" +
		              "</Restrictions>" +
		             "<Properties>" +
		               "<PropertyList>" +
		                "<Content>Data</Content>" +
		                "</PropertyList>" +
		              "</Properties>" +
		           "</Discover>" +
		          "</soap:Body>" +
		        "</soap:Envelope>";

    	// Escaping keeps a name such as "A&B" from breaking the request; it is sent as "A&amp;B".
    	String discoverInstances = prefix + escapeXml( instanceName ) + suffix;

        String response = sendMessage( discoverInstances );

        int foundPort = -1;
        
        try{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // do not resolve DTDs or external entities from the server response
            try{
            	// Parsers that do not support this feature throw, and that is ignored, leaving
            	// only the setting on the next line.
            	factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
            }catch( Exception exc ){}
            factory.setExpandEntityReferences( false );
            Document dom = factory.newDocumentBuilder()
        		.parse( new InputSource( new StringReader( response ) ) );
            NodeList rowList = dom.getElementsByTagName( "row" );
    		int rowCount = rowList.getLength();
    		for( int r = 0; r < rowCount; r++ ){
    			Node n = rowList.item( r );
    			if( !( n instanceof Element ) ){
    				continue;
    			}
    			Element row = (Element)n;
                Element instanceNameElement = SSASDomUtils.getFirstElementByTagName( row, "INSTANCE_NAME" );
            	Element instancePortNumberElement = SSASDomUtils.getFirstElementByTagName( row, "INSTANCE_PORT_NUMBER" );
    			if( instanceNameElement == null || instancePortNumberElement == null ){
    				continue;
    			}
    			
    			String instanceName = instanceNameElement.getTextContent();
    	    	if( this.instanceName.equalsIgnoreCase( instanceName ) ){
    	    		// A port text that does not parse is skipped and the scan continues with the
    	    		// next row.
    	    		try{
    	    			foundPort = Integer.parseInt( instancePortNumberElement.getTextContent() );
    	    			break;
    	    		}catch( Exception exc ){}
    	    	}
            }
        }catch( Exception e ){
            // Parse and DOM errors are all reported as IOException.
            throw new IOException(e);
        }
        
        // No matching row with a parsable port leads to a localized error that names the instance.
        if( foundPort < 0 ){
			throw new IOException( NativeDataLayerLocalizeUtil.localize( "UNABLE_DISCOVER_INSTANCE", this.instanceName ) );
        }
        
        // The port and flag are set before reconnecting, so the nested connect goes to the found
        // port and does not run discovery again; closeConnection first drops the browser socket.
        this.port = foundPort;
        this.needsInstanceResolution = false;
		closeConnection();
		connect( domain, user, pass );
    }
    
    /**
     * Escapes XML special characters for use in element text.
     */
    private static String escapeXml( String s )
    {
    	// Null stays null; here it is only reached with a non-empty instance name.
    	if( s == null ){
    		return null;
    	}
    	StringBuilder sb = new StringBuilder( s.length() );
    	for( char ch : s.toCharArray() ){
    		switch( ch ){
    			case '<': sb.append( "&lt;" ); break;
    			case '>': sb.append( "&gt;" ); break;
    			case '&': sb.append( "&amp;" ); break;
    			case '"': sb.append( "&quot;" ); break;
    			case '\'': sb.append( "&apos;" ); break;
    			default: sb.append( ch );
    		}
    	}
    	return sb.toString();
    }
    
    public void cancelConnection()
    {
    	// Only sets the flag and closes no stream; sendData and isDisconnected report it.
    	cancelled = true;
    }
    
    private static boolean isEmpty( String s )
    {
    	// A whitespace-only string counts as empty.
    	return s == null || s.trim().length() == 0;
    }
}
