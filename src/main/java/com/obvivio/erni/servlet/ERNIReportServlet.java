/*
 * Serves each request on the caller's thread in one of two ways. doGet sends a rendered image
 * straight from the image folder, and passes any other GET to serve. doPost first buffers the
 * whole body and then passes it to serve. serve builds a context and a thread-local
 * ERNISessionInfo from the request. It then saves the posted design, or opens the named design and
 * answers with parameter JSON, column values or the rendered report. The session info is cleared
 * again in every case, because the engine service reads it through static getters.
 */
package com.obvivio.erni.servlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.report.data.adapter.api.DataAdapterUtil;
import org.eclipse.birt.report.engine.api.IReportRunnable;
import org.eclipse.birt.report.model.api.DataSetHandle;
import org.eclipse.birt.report.model.api.DefaultResourceLocator;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.ResultSetColumnHandle;
import org.eclipse.birt.report.service.api.IViewerReportDesignHandle;
import org.eclipse.birt.report.service.api.ParameterSelectionChoice;

import com.obvivio.common.repository.RepositoryProxy;
import com.obvivio.erni.context.ERNIContext;
import com.obvivio.erni.context.ERNIContextParameterAccessor;
import com.obvivio.erni.context.ERNISessionInfo;
import com.obvivio.erni.controller.datatype.NumberPatternUtil;
import com.obvivio.erni.service.ERNIReportEngineService;
import com.obvivio.reportservice.VolumeManager;

/**
 * The engine service on the web ("/wr"), for a repository design __report:
 * <ul>
 * <li>GET: the report as HTML or PDF (__format); report parameters by name;</li>
 * <li>GET __imageID: an image the HTML names;</li>
 * <li>GET __parameter: a parameter's default and selection list (JSON);</li>
 * <li>GET __dataSet and __column: the column's distinct values (JSON), filtered by the prefix
 * __filter, at most __maxRows (default 100), numbers formatted by __numberPattern;</li>
 * <li>POST: the design in the body is saved as __report (a new version when it exists, unless
 * __versioned=false; __versionName describes it).</li>
 * </ul>
 */
public class ERNIReportServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		String imageID = request.getParameter( "__imageID" );
		if ( imageID != null )
		{
			// Only the last name part of the id is kept, so the file is always looked up directly
			// inside the image folder.
			File image = new File( ERNIContextParameterAccessor.getInstance( ).getImageFolder( ), new File( imageID ).getName( ) );
			if ( !image.isFile( ) )
			{
				response.sendError( HttpServletResponse.SC_NOT_FOUND );
				return;
			}
			response.setContentType( getServletContext( ).getMimeType( image.getName( ) ) );
			InputStream in = new FileInputStream( image );
			try
			{
				copy( in, response.getOutputStream( ) );
			}
			finally
			{
				// The stream is closed even when writing to the client fails.
				in.close( );
			}
			return;
		}
		serve( request, response, null );
	}

	protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// the body is read before any parameter, so that a form content type cannot consume it
		ByteArrayOutputStream design = new ByteArrayOutputStream( );
		copy( request.getInputStream( ), design );
		serve( request, response, new ByteArrayInputStream( design.toByteArray( ) ) );
	}

	private void serve( HttpServletRequest request, HttpServletResponse response, InputStream design ) throws IOException
	{
		String report = request.getParameter( "__report" );
		if ( report == null )
		{
			response.sendError( HttpServletResponse.SC_BAD_REQUEST, "__report is missing" );
			return;
		}
		// One proxy is kept per HTTP session under its class name; getSession() creates the
		// session when there is none, so the proxy is made once and reused.
		RepositoryProxy proxy = (RepositoryProxy) request.getSession( ).getAttribute( RepositoryProxy.class.getName( ) );
		if ( proxy == null )
		{
			proxy = new RepositoryProxy( );
			request.getSession( ).setAttribute( RepositoryProxy.class.getName( ), proxy );
		}
		ERNIContext context = new ERNIContext( report, VolumeManager.getInstance( ), proxy.getiPortalSession( ) );
		Locale locale = request.getLocale( );
		String serverUrl = request.getScheme( ) + "://" + request.getServerName( ) + ":" + request.getServerPort( ) + request.getContextPath( );
		// The user name is null when the container did not authenticate the request. The cache row
		// count is given as 0.
		ERNISessionInfo.set( new ERNISessionInfo( proxy, new DefaultResourceLocator( ), context, serverUrl, VolumeManager.getInstance( )
				.getVolumeFolder( ).getName( ), locale, request.getRemoteUser( ), 0 ) );
		try
		{
			ERNIReportEngineService service = ERNIReportEngineService.getInstance( );
			if ( design != null )
			{
				IReportRunnable runnable = service.openReportDesign( design );
				// Versioning is turned off only by the exact text "false"; "FALSE", a missing
				// parameter or anything else keeps versioning on.
				service.saveDesign( (ReportDesignHandle) runnable.getDesignHandle( ), report, !"false".equals( request.getParameter( "__versioned" ) ),
						request.getParameter( "__versionName" ) );
				response.setContentType( "text/plain" );
				response.getWriter( ).println( "saved " + context.getReportPath( ) );
				return;
			}
			IViewerReportDesignHandle handle = service.openReportDesign( report );
			IReportRunnable runnable = (IReportRunnable) handle.getDesignObject( );
			// From here on the context's report path is the file name of the opened design, not
			// the text of __report.
			context.getDesignInfo( ).setReportPath( handle.getFileName( ) );
			// Must come after set(..) above, because setReportRunnable writes into the current
			// thread's session info.
			ERNISessionInfo.setReportRunnable( runnable );
			String parameter = request.getParameter( "__parameter" );
			String column = request.getParameter( "__column" );
			if ( parameter != null )
			{
				JSONArray choices = new JSONArray( );
				Collection<ParameterSelectionChoice> list = service.getParameterSelectionList( parameter );
				for ( ParameterSelectionChoice choice : list )
				{
					JSONObject json = new JSONObject( );
					// Without a label the value's text is shown, and a null value gives the text
					// "null".
					json.put( "label", choice.getLabel( ) != null ? choice.getLabel( ) : String.valueOf( choice.getValue( ) ) );
					json.put( "value", String.valueOf( choice.getValue( ) ) );
					choices.add( json );
				}
				JSONObject json = new JSONObject( );
				json.put( "default", String.valueOf( service.getParameterDefaultValue( parameter, null ) ) );
				json.put( "choices", choices );
				writeJson( response, json.toString( ) );
			} else if ( column != null )
			{
				writeJson( response, JSONArray.fromObject( columnValues( service, request, runnable, column, locale ) ).toString( ) );
			} else
			{
				Map<String, Object> parameters = new HashMap<String, Object>( );
				for ( Iterator<?> it = request.getParameterMap( ).keySet( ).iterator( ); it.hasNext( ); )
				{
					String name = (String) it.next( );
					// Names starting with "__" control the servlet and are not passed to the
					// report. For a repeated name only its first value is used.
					if ( !name.startsWith( "__" ) )
					{
						parameters.put( name, request.getParameter( name ) );
					}
				}
				String format = request.getParameter( "__format" );
				// The content type is PDF only for "pdf" in any case. Any other format, or none,
				// is labelled HTML, whatever the service renders.
				boolean pdf = "pdf".equalsIgnoreCase( format );
				byte[] output = service.runAndRenderReport( request, runnable, locale, parameters, true, format, null ).toByteArray( );
				response.setContentType( pdf ? "application/pdf" : "text/html; charset=UTF-8" );
				response.getOutputStream( ).write( output );
			}
		}
		catch ( Exception e )
		{
			log( "Cannot serve " + report, e );
			// Any failure, including a malformed __maxRows, becomes a 500 response. A failure
			// without a message sends the text "null".
			response.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( e.getMessage( ) ) );
		}
		finally
		{
			// Clearing in finally keeps a pooled thread from carrying this request's session info
			// into the next one.
			ERNISessionInfo.clear( );
		}
	}

	private List columnValues( ERNIReportEngineService service, HttpServletRequest request, IReportRunnable runnable, String column,
			Locale locale ) throws Exception
	{
		// A missing __dataSet parameter or an unknown name ends up in the exception below and so
		// in a 500 response.
		DataSetHandle dataSet = ( (ReportDesignHandle) runnable.getDesignHandle( ) ).findDataSet( request.getParameter( "__dataSet" ) );
		if ( dataSet == null )
		{
			throw new IllegalArgumentException( "No data set " + request.getParameter( "__dataSet" ) );
		}
		// The column stays VARCHAR unless a result-set hint of the same name gives it a non-string
		// type.
		int sqlType = java.sql.Types.VARCHAR;
		for ( Iterator<?> it = dataSet.resultSetIterator( ); it.hasNext( ); )
		{
			ResultSetColumnHandle hint = (ResultSetColumnHandle) it.next( );
			int type = DataAdapterUtil.adaptModelDataType( hint.getDataType( ) );
			// Each matching non-string hint overwrites sqlType, so when the column is listed twice
			// the last such hint wins.
			if ( column.equals( hint.getColumnName( ) ) && type != DataType.STRING_TYPE )
			{
				// The model type is mapped to a core data type, then to its Java class, then to an
				// ODA type code.
				sqlType = DataTypeUtil.toOdaDataType( DataType.getClass( type ) );
			}
		}
		String filter = request.getParameter( "__filter" );
		String pattern = request.getParameter( "__numberPattern" );
		String maxRows = request.getParameter( "__maxRows" );
		// Filtering is on only for a non-empty __filter, and number formatting only when
		// __numberPattern is given. An empty __filter therefore returns values unfiltered.
		return service.getColumnValueSet( column, dataSet, maxRows == null ? 100 : Integer.parseInt( maxRows ), filter != null && filter.length( ) > 0,
				pattern != null, pattern == null ? null : new NumberPatternUtil( pattern, locale ), sqlType, filter, locale, true );
	}

	private static void writeJson( HttpServletResponse response, String json ) throws IOException
	{
		response.setContentType( "application/json; charset=UTF-8" );
		response.getOutputStream( ).write( json.getBytes( "UTF-8" ) );
	}

	private static void copy( InputStream in, OutputStream out ) throws IOException
	{
		byte[] buffer = new byte[8192];
		// The loop ends when read returns -1 at the end of the stream. Each pass writes only the n
		// bytes actually read.
		for ( int n; ( n = in.read( buffer ) ) > 0; )
		{
			out.write( buffer, 0, n );
		}
	}
}
