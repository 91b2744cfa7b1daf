package com.obvivio.reportcast.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletInputStream;

/**
 * This class defines a part that represents a servlet request parameter.
 */
public class ParamPart extends Part
{
    private byte[] value;

    /**
     * Creates a new part that represents a servlet request parameter.
     *
     * @param name         the name of the parameter.
     * @param stream       the input stream.
     * @param boundary     the boundary used to separate the parts.
     *
     * @throws  IOException if an I/O error occurs.
     */
    ParamPart(String name, ServletInputStream stream, String boundary)
        throws IOException
    {
        super(name);
        PartInputStream in = null;
        ByteArrayOutputStream bout = null;
        try
        {
            in = new PartInputStream(stream, boundary);
            // The buffer grows as needed. 512 and 128 only set the starting capacity and the read
            // chunk, not a size limit.
            bout = new ByteArrayOutputStream(512);
            byte[] buf = new byte[128];
            int count;
            while ((count = in.read(buf)) != -1) bout.write(buf, 0, count);
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            if (in != null) in.close();
            if (bout != null) bout.close();
        }
        // Read after the finally block because closing a ByteArrayOutputStream has no effect, so
        // its bytes stay available.
        value = bout.toByteArray();
    }

    
    /**
     * Returns parameter's value.
     */
    public final byte[] getValue() {
        // Returns the stored array itself, so changes by a caller alter this part's value.
        return value;
    }

    
    /**
     * Returns parameter's value.
     * The default encoding ISO-8859-1 is used.
     */
    public String getStringValue()
        throws UnsupportedEncodingException
    {
        // ISO-8859-1 maps each byte to one char, so any value decodes without loss; byte 0xE9
        // becomes 'é'.
        return getStringValue("ISO-8859-1");
    }
    
    
    /**
     * Returns parameter's value in the specified encoding.
     */
    public String getStringValue(String encoding)
        throws UnsupportedEncodingException
    {
        return new String(value, encoding);
    }
    

    /**
     * @return  <code>true</code>.
     */
    public boolean isParam() {
        return true;
    }
}
