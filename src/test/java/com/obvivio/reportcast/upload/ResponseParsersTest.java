/*
 * Feeds FileUploadResponseParser and ExtractParametersParser with HttpResponse objects read from a
 * throwaway loopback server that sends one fixed HTTP answer. Each test then checks the file id,
 * parameters and error the parser extracted. processResponse is called once per parser and answer,
 * and the getters are read after it. The SOAP bodies are wrapped in ENV and END, a SOAP 1.1
 * envelope.
 */
package com.obvivio.reportcast.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvivio.reportcast.dstruct.Parameter;
import com.obvivio.reportcast.utils.HttpResponse;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import org.junit.Test;

/** FileUploadResponseParser and ExtractParametersParser on report server answers from a loopback socket. */
public class ResponseParsersTest
{
	private static final String ENV = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
	private static final String END = "</s:Body></s:Envelope>";

	/** A response whose bytes come from a one-shot loopback server. */
	private static HttpResponse answer(int iStatus, String sType, String sBody) throws Exception
	{
		// Port 0 takes a free port, and the backlog of 1 lets the client connect before accept
		// runs.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Content-Length counts the UTF-8 bytes of the body, not its characters.
		final byte[] raw = ("HTTP/1.1 " + iStatus + " X\r\nContent-Type: " + sType + "\r\nContent-Length: "
			+ sBody.getBytes("UTF-8").length + "\r\n\r\n" + sBody).getBytes("UTF-8");
		new Thread(() -> {
			// Listing the server socket as a resource closes it too, so each server answers
			// exactly one connection.
			try (ServerSocket ss = server; Socket s = ss.accept(); OutputStream out = s.getOutputStream())
			{
				out.write(raw);
			}
			catch (Exception e)
			{
				// the test fails on the client side
			}
		}).start();
		return new HttpResponse(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
	}

	@Test
	public void theFileIdComesFromTheFirstPartOfAMultipartAnswer() throws Exception
	{
		FileUploadResponseParser parser = new FileUploadResponseParser();
		// The second part also carries a FileId, 99. Only the first part may supply the id, and
		// the whitespace around 17 must not reach it.
		parser.processResponse(answer(200, "multipart/related; boundary=m", "--m\r\nContent-Type: text/xml\r\n\r\n"
			+ ENV + "<UploadFileResponse>\n <FileId>17</FileId>\n</UploadFileResponse>" + END
			+ "\r\n--m\r\n\r\n<FileId>99</FileId>\r\n--m--\r\n"));
		assertEquals("17", parser.getFileId());
		assertNull(parser.getError());
	}

	@Test
	public void aFaultIsTheErrorAndGivesNoFileIdNorParameters() throws Exception
	{
		String sFault = ENV + "<s:Fault><faultcode>s:Client</faultcode><faultstring>No file with the id 9</faultstring>"
			+ "<detail><ErrorCode>UnknownFile</ErrorCode></detail></s:Fault>" + END;
		FileUploadResponseParser upload = new FileUploadResponseParser();
		// Each parser needs its own answer because each server serves only one connection.
		upload.processResponse(answer(500, "text/xml", sFault));
		assertNull(upload.getFileId());
		// The error code comes from detail/ErrorCode, while the message below comes from
		// faultstring.
		assertEquals("UnknownFile", upload.getError().getErrorCode());
		ExtractParametersParser parameters = new ExtractParametersParser();
		parameters.processResponse(answer(500, "text/xml", sFault));
		assertEquals("No file with the id 9", parameters.getError().getMessage());
		// After a fault the parameters are an empty list, not null.
		assertEquals(0, parameters.getParameters().size());
	}

	@Test
	public void parametersKeepTheirOwnChoicesAndEmptyDefinitionsAreDropped() throws Exception
	{
		ExtractParametersParser parser = new ExtractParametersParser();
		// The Note outside ParameterList must be skipped, and the empty ParameterDefinition must
		// give no parameter.
		parser.processResponse(answer(200, "text/xml", ENV + "<GetParameterDefinitionsResponse><Note>skip</Note><ParameterList>"
			+ "<ParameterDefinition><Name>Region</Name><DataType>String</DataType>"
			+ "<SelectValueList><String>East</String><String>West &amp; more</String></SelectValueList></ParameterDefinition>"
			+ "<ParameterDefinition></ParameterDefinition>"
			+ "<ParameterDefinition><Name>Customer</Name><DefaultValue>Acme</DefaultValue></ParameterDefinition>"
			+ "</ParameterList></GetParameterDefinitionsResponse>" + END));
		assertNull(parser.getError());
		LinkedList<?> list = parser.getParameters();
		assertEquals(2, list.size());
		Parameter region = (Parameter) list.get(0), customer = (Parameter) list.get(1);
		// The toString order follows the document order of the child elements. SelectValueList
		// stays out of the properties, and the choices below must have &amp; decoded.
		assertEquals("{Name=Region, DataType=String}", region.getProperties().toString());
		assertArrayEquals(new String[] {"East", "West & more"}, region.getSelectValueList());
		assertEquals("{Name=Customer, DefaultValue=Acme}", customer.getProperties().toString());
		// Without SelectValueList the choices are null, not an empty array.
		assertNull(customer.getSelectValueList());
	}
}
