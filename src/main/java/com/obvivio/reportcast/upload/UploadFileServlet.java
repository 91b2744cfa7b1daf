/*
 * Runs two SOAP calls on separate connections. UploadFile is sent as a multipart/related message
 * whose root part is the envelope and whose second part holds the file bytes.
 * GetParameterDefinitions then uses the file id from the first answer. Every outcome, including
 * exceptions, ends up in one UploadFileResult, so doPost always forwards to the page instead of
 * sending an error status.
 */
package com.obvivio.reportcast.upload;

import com.obvivio.reportcast.dstruct.ErrorObject;
import com.obvivio.reportcast.utils.HttpResponse;
import com.obvivio.reportcast.utils.beans.message.MessageItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uploads a report file: reads the browser's multipart/form-data request,
 * sends its file to the report server (UploadFile, the file as an
 * attachment), asks for the new file's parameter definitions and shows the
 * outcome, the request attribute <code>uploadFileResult</code>, with
 * /WEB-INF/jsp/upload.jsp. GET shows the form. The server is the
 * context-param <code>reportServerURL</code>, resolved against this URL.
 */
public class UploadFileServlet extends HttpServlet
{
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes, checked by MultipartParser against the declared length
	 * of the whole request body.
	 */
	static final int MAX_SIZE = 10 * 1024 * 1024;
	static final String PAGE = "/WEB-INF/jsp/upload.jsp";

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		req.getRequestDispatcher(PAGE).forward(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		UploadFileResult result = new UploadFileResult();
		try
		{
			upload(req, result);
		}
		catch (Exception e)
		{
			// The exception's simple class name becomes the code, so a request over MAX_SIZE shows
			// the code "IOException".
			result.setErrorMessageItem(new ErrorObject(e.getClass().getSimpleName(), e.getMessage()));
		}
		req.setAttribute("uploadFileResult", result);
		req.getRequestDispatcher(PAGE).forward(req, resp);
	}

	private void upload(HttpServletRequest req, UploadFileResult result)
		throws Exception
	{
		MultipartParser parser = new MultipartParser(req, MAX_SIZE);
		FilePart file = null;
		byte[] content = null;
		// Reads every part to the end, but keeps only the first file part that has a non-empty
		// file name.
		for (Part part; (part = parser.readNextPart()) != null; )
			if (file == null && part.isFile() && ((FilePart) part).getFileName() != null)
			{
				file = (FilePart) part;
				// Must be read now, because the next readNextPart call drains an unread file part.
				content = file.read();
			}
		if (file == null)
		{
			MessageItem item = new MessageItem("upload.noFile");
			item.setMessage("No file was chosen for the upload.");
			result.setErrorMessageItem(item);
			return;
		}
		URL server = new URL(new URL(req.getRequestURL().toString()), getServletContext().getInitParameter("reportServerURL"));

		// A random boundary makes it unlikely that the file bytes contain the delimiter.
		String boundary = "uploadFile" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-ID: <soap>\r\n\r\n"
			+ envelope("<UploadFile><NewFile><Name>" + escape(file.getFileName()) + "</Name></NewFile>"
				+ "<Content><ContentId>file</ContentId></Content></UploadFile>")
			+ "\r\n--" + boundary + "\r\nContent-Type: " + file.getContentType() + "\r\nContent-ID: <file>\r\n\r\n")
			.getBytes("UTF-8"));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		FileUploadResponseParser uploaded = new FileUploadResponseParser();
		uploaded.processResponse(HttpResponse.post(server,
			"multipart/related; type=\"text/xml\"; start=\"<soap>\"; boundary=\"" + boundary + "\"", body.toByteArray()));
		if (uploaded.getError() != null)
		{
			result.setErrorMessageItem(uploaded.getError());
			return;
		}
		result.setCurrentFile(uploaded.getFileId());

		// A second connection is needed because post asks the server to close the first one after
		// its response.
		HttpResponse response = HttpResponse.post(server, "text/xml; charset=utf-8", envelope(
			"<GetParameterDefinitions><FileId>" + escape(uploaded.getFileId()) + "</FileId></GetParameterDefinitions>")
			.getBytes("UTF-8"));
		ExtractParametersParser parameters = new ExtractParametersParser();
		try
		{
			parameters.processResponse(response);
		}
		finally
		{
			response.closeSocket();
		}
		if (parameters.getError() != null)
			result.setErrorMessageItem(parameters.getError());
		else
			result.setReportParameter(parameters.getParameters());
	}

	private static String envelope(String operation)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soap:Body>" + operation + "</soap:Body></soap:Envelope>";
	}

	private static String escape(String text)
	{
		// Only & and < are escaped, which is enough for element text; a null name gives an empty
		// Name element.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;");
	}
}
