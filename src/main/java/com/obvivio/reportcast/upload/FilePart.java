package com.obvivio.reportcast.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * This class represents a file part derived from a multipart request 
 * body.
 * 
 */
public class FilePart extends Part
{
	private String fileName;
	private String filePath;
	private String contentType;
	private PartInputStream partInput;
	
	FilePart(String name, ServletInputStream in, String boundary, String contentType, String fileName, String filePath)
		throws IOException
	{
		super(name);
		this.fileName = fileName;
		this.filePath = filePath;
		this.contentType = contentType;
		// The part stream is created here, and getInputStream and read both use this same
		// instance.
		partInput = new PartInputStream(in, boundary);		
	}
	
	/**
	 * Returns the filename specified in the part or null.  
	 * 
	 * @return the filename specified in the part or null.
	 */
	public final String getFileName()
	{
		return fileName;
	}

	/**
	 * Returns the upper-case file extension of the filename.
	 * 
	 * @return the file extension of the filename, upper-cased.
	 */
	public String getFileExtension()
	{
		// fileName must not be null. Only the text after the last dot is returned; for example,
		// "a.tar.gz" gives "GZ", and a name with no dot is returned whole, upper-cased.
		return fileName.substring(fileName.lastIndexOf(".")+1).toUpperCase();
	}
	
	/**
	 * Returns the full filesystem path specified in the part or null. 
	 * 
	 * @return the full filesystem path specified in the part or null. 
	 */
	public final String getFilePath()
	{
		return filePath;
	}
	
	/**
	 * Returns the content type of the part or null.
	 * 
	 * @return the content type of the part or null.
	 */
	public final String getContentType()
	{
		return contentType;
	}
	
	/**
	 * Returns an input stream to read this part's body. Use this method 
	 * when you want to save the uploaded file to a particular location
	 * using arbitrary I/O code.
	 * 
	 * @return an input stream to read this part's body.
	 */
	public final InputStream getInputStream()
	{		
		// This is the same stream that read() consumes and closes, so the body can be read only
		// once, by one of the two.
		return partInput;
	}
	
	/**
	 * Reads and returns the file part that was uploaded as an array of bytes. 
	 * 
	 * @return the file part that was uploaded.
	 * @throws IOException if a problem occurs during reading
	 */
	public byte[] read()
		throws IOException
	{
		// The body is read in 8 KB chunks, and the output buffer starts at 16 KB and grows as
		// needed.
		byte[] bytes = new byte[8192];

		ByteArrayOutputStream baos = null;
		int i = 0;
		try 
		{
			baos = new ByteArrayOutputStream(bytes.length*2);
			// Read bytes from the file and write them to the ByteArrayOutputStream
			while ((i = partInput.read(bytes)) != -1) 
			{
				baos.write(bytes,0,i);
			}
			return baos.toByteArray();
		} 
		catch (IOException e)
		{
			// The IOException is passed on unchanged. The finally block still closes the part
			// stream.
			throw e;
		}
		finally 
		{
			partInput.close();
			baos.close();
		}
	}

	/**
	 * Returns true if the part is a file part, false otherwise.
	 * 
	 * @return true.
	 * 
	 */
	public boolean isFile()
	{
		// Every FilePart is a file, so this always returns true.
		return true;
	}
}
