package com.obvivio.reportcast.upload;

import com.obvivio.reportcast.dstruct.ErrorObject;
import com.obvivio.reportcast.exceptions.HttpException;
import com.obvivio.reportcast.utils.DefaultSoapHandler;
import com.obvivio.reportcast.utils.HttpResponse;
import com.obvivio.reportcast.utils.SinglePart;
import com.obvivio.reportcast.utils.SoapParser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * This class parses an HttpResponse to extract the generated
 * File ID.
 * 
 */
public class FileUploadResponseParser 
	extends DefaultSoapHandler
{
	/**
	 * Server-assigned file ID taken from the character data of the 
	 * server response.
	 */
	private String sFileId = null;
	
	/**
	 * Parse a HttpResponse and stores the extracted data
	 * 
	 * @param httpResponse the Response to process
	 * @throws SAXException
	 * @throws HttpException
	 * @throws IOException
	 */
	public void processResponse(HttpResponse httpResponse)
		throws SAXException, HttpException, IOException
	{
		// save the error in getError()
		// save the fileid in getFileId()
		// the file id is contained in the first multipart section of 
		// the response.
		SinglePart sp = null;
		int iSPCount = 0;
		// Only the first part is parsed. The loop still walks every part before the socket is
		// closed.
		try
		{
			while((sp = httpResponse.getNextPart()) != null)
			{
				iSPCount++;
				// we're searching for the soap portion
				if (iSPCount == 1)				
					parseSoapBlock(sp);
			}
		}
		finally
		{
			// The socket is closed after getNextPart returns null, or when parsing throws, so the
			// parts must not be read after this method returns.
			httpResponse.closeSocket();
		}
	}
	
	/**
	 * Parses the contents of the first SinglePart of the 
	 * HttpResponse. This <code>SinglePart</code> should 
	 * contain the soap response with the file id.
	 * 
	 * @param sp The SinglePart containing the server FileID assignment.
	 */
	private void parseSoapBlock(InputStream sp)
		throws SAXException, HttpException, IOException
	{
		// parse the stream
		SoapParser parser = new SoapParser(this);
		parser.parse(sp);
	}
		
	/**
	 * @return the currently set file id, or null.
	 */
	public final String getFileId()
	{
		return sFileId;
	}
	
	/**
	 * @return the error object, or null.
	 */
	public final ErrorObject getError()
	{
		// eo is the error object inherited from DefaultSoapHandler.
		return eo;
	}

	/**
	 * Mandatory override.
	 */
	public void bodyCharacters(char[] chars,int start,int length) 
		throws SAXException
	{
		// the body character data is taken as the file id.
		sFileId = new String(chars,start,length);
	}

}
