/*
 * Runs the /wr servlet in-process on the engine service. Class setup copies the shipped repository
 * folder into a temporary volume. It then builds a ServletContext as a dynamic proxy whose
 * resource and repository init parameters point at that volume, starts the startup listener on it
 * and initialises the servlet. Each test goes through call, which proxies a request and a response
 * around a query string and an optional body, invokes service, and collects the status, content
 * type and bytes in an Answer. Every call reuses one session backed by a single attribute map, so
 * anything the servlet keeps in the session carries across tests.
 */
package com.obvivio.erni.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The /wr servlet on the engine service, started by its listener on a copy of the shipped
 * repository folder.
 */
public class ERNIReportServletTest
{
	/**
	 * A relative path, so the tests must run with the project root as the working directory.
	 */
	private static final File webapp = new File( "src/main/webapp" );
	/**
	 * The scratch repository; savesDesignAsNewVersion writes its new version into it.
	 */
	private static File volume;
	private static ServletContext context;
	/**
	 * The listener and the servlet are created when the class loads and are shared by every test.
	 */
	private static ERNIStartupListener listener = new ERNIStartupListener( );
	private static ERNIReportServlet servlet = new ERNIReportServlet( );
	private static HttpSession session;

	/** What a call answered. */
	static class Answer
	{
		/**
		 * Stays 200 unless the servlet calls sendError, the only response method here that changes
		 * it.
		 */
		int status = HttpServletResponse.SC_OK;
		String contentType;
		/**
		 * getOutputStream and getWriter both write into this one buffer.
		 */
		ByteArrayOutputStream body = new ByteArrayOutputStream( );

		String text( ) throws IOException
		{
			return body.toString( "UTF-8" );
		}
	}

	@SuppressWarnings( "unchecked" )
	static <T> T proxy( Class<T> type, final Map<String, Object> answers )
	{
		return (T) Proxy.newProxyInstance( type.getClassLoader( ), new Class[]{type}, new InvocationHandler( ) {

			public Object invoke( Object proxy, Method method, Object[] args )
			{
				// A call with exactly one String argument is first looked up as name:argument, so
				// getInitParameter("ERNI_REPOSITORY_PATH") finds the key
				// "getInitParameter:ERNI_REPOSITORY_PATH". Otherwise, or when that key is absent,
				// the bare method name is used.
				String key = method.getName( ) + ( args != null && args.length == 1 && args[0] instanceof String ? ":" + args[0] : "" );
				Object value = answers.containsKey( key ) ? answers.get( key ) : answers.get( method.getName( ) );
				// An InvocationHandler value computes the answer from the call's arguments instead
				// of being returned itself. Anything it throws is wrapped in a RuntimeException,
				// because this invoke declares no checked exceptions.
				if ( value instanceof InvocationHandler )
				{
					try
					{
						return ( (InvocationHandler) value ).invoke( proxy, method, args );
					}
					catch ( Throwable e )
					{
						throw new RuntimeException( e );
					}
				}
				// Unmapped methods give null, but null cannot be returned for a primitive type, so
				// boolean methods give false and other non-void primitives give 0.
				if ( value == null && method.getReturnType( ) == boolean.class )
					return false;
				if ( value == null && method.getReturnType( ).isPrimitive( ) && method.getReturnType( ) != void.class )
					return 0;
				return value;
			}
		} );
	}

	@BeforeClass
	public static void start( ) throws Exception
	{
		volume = Files.createTempDirectory( "erni-volume" ).toFile( );
		// Copies the top-level entries of the shipped repository, so the servlet reads from and
		// saves into the scratch volume.
		for ( File f : new File( webapp, "WEB-INF/repository" ).listFiles( ) )
			Files.copy( f.toPath( ), new File( volume, f.getName( ) ).toPath( ) );
		Map<String, Object> c = new HashMap<String, Object>( );
		c.put( "getInitParameter:BIRT_RESOURCE_PATH", volume.getPath( ) );
		c.put( "getInitParameter:ERNI_REPOSITORY_PATH", volume.getPath( ) );
		c.put( "getInitParameter:ERNI_USE_ENGINE_MANAGER", "true" );
		// The container's temporary directory is the volume as well.
		c.put( "getAttribute:javax.servlet.context.tempdir", volume );
		// Every getMimeType call answers image/png, whatever the file name.
		c.put( "getMimeType", "image/png" );
		// getRealPath maps a web path onto src/main/webapp.
		c.put( "getRealPath", new InvocationHandler( ) {

			public Object invoke( Object p, Method m, Object[] a )
			{
				return new File( webapp, (String) a[0] ).getPath( );
			}
		} );
		context = proxy( ServletContext.class, c );
		// The listener is started on the context before the servlet is initialised, in the order a
		// container uses.
		listener.contextInitialized( new ServletContextEvent( context ) );
		// The servlet config answers only getServletContext.
		servlet.init( proxy( ServletConfig.class, Collections.<String, Object> singletonMap( "getServletContext", context ) ) );
		// Lives for the whole class, so attributes set by one call are visible to every later call
		// through the shared session.
		final Map<String, Object> attributes = new HashMap<String, Object>( );
		Map<String, Object> s = new HashMap<String, Object>( );
		s.put( "getAttribute", new InvocationHandler( ) {

			public Object invoke( Object p, Method m, Object[] a )
			{
				return attributes.get( a[0] );
			}
		} );
		s.put( "setAttribute", new InvocationHandler( ) {

			public Object invoke( Object p, Method m, Object[] a )
			{
				return attributes.put( (String) a[0], a[1] );
			}
		} );
		session = proxy( HttpSession.class, s );
	}

	@AfterClass
	public static void stop( )
	{
		listener.contextDestroyed( new ServletContextEvent( context ) );
	}

	/** Calls the servlet with a query ("a=1&b=2") and, for a POST, a body. */
	static Answer call( String method, String query, byte[] body ) throws Exception
	{
		final Map<String, String[]> params = new LinkedHashMap<String, String[]>( );
		// Every pair needs an "=", or kv[1] fails. Values are URL-decoded, so %23,%23%230.00
		// arrives as #,##0.00, while getQueryString returns the query undecoded.
		for ( String pair : query.split( "&" ) )
		{
			String[] kv = pair.split( "=", 2 );
			// Only one value is kept per name, and a repeated name replaces the earlier one.
			params.put( kv[0], new String[]{java.net.URLDecoder.decode( kv[1], "UTF-8" )} );
		}
		// A GET passes null and gets an empty stream.
		final ByteArrayInputStream in = new ByteArrayInputStream( body == null ? new byte[0] : body );
		Map<String, Object> r = new HashMap<String, Object>( );
		r.put( "getMethod", method );
		r.put( "getQueryString", query );
		r.put( "getParameterMap", params );
		r.put( "getParameter", new InvocationHandler( ) {

			public Object invoke( Object p, Method m, Object[] a )
			{
				String[] v = params.get( a[0] );
				return v == null ? null : v[0];
			}
		} );
		r.put( "getSession", session );
		r.put( "getLocale", Locale.US );
		r.put( "getScheme", "http" );
		r.put( "getServerName", "127.0.0.1" );
		r.put( "getServerPort", 80 );
		r.put( "getContextPath", "" );
		r.put( "getProtocol", "HTTP/1.1" );
		// Only the single-byte read is implemented, so bulk reads fall back to InputStream's
		// default, which calls it one byte at a time.
		r.put( "getInputStream", new ServletInputStream( ) {

			public int read( )
			{
				return in.read( );
			}
		} );
		final Answer answer = new Answer( );
		Map<String, Object> w = new HashMap<String, Object>( );
		w.put( "getOutputStream", new ServletOutputStream( ) {

			public void write( int b )
			{
				answer.body.write( b );
			}
		} );
		// Autoflush acts only on println, so the explicit flush after service makes sure printed
		// text reaches the body before the answer is returned.
		final PrintWriter writer = new PrintWriter( answer.body, true );
		w.put( "getWriter", writer );
		w.put( "setContentType", new InvocationHandler( ) {

			public Object invoke( Object p, Method m, Object[] a )
			{
				return answer.contentType = (String) a[0];
			}
		} );
		w.put( "sendError", new InvocationHandler( ) {

			public Object invoke( Object p, Method m, Object[] a )
			{
				// Records the status only; any message is ignored and nothing is written to the
				// body.
				answer.status = (Integer) a[0];
				return null;
			}
		} );
		servlet.service( proxy( HttpServletRequest.class, r ), proxy( HttpServletResponse.class, w ) );
		writer.flush( );
		return answer;
	}

	static String get( String query ) throws Exception
	{
		Answer answer = call( "GET", query, null );
		// The body text is the assertion message, so a failing call shows what the servlet
		// answered.
		assertEquals( answer.text( ), HttpServletResponse.SC_OK, answer.status );
		return answer.text( );
	}

	@Test
	public void rendersHtmlWithItsImage( ) throws Exception
	{
		// Region=West filters the rows: West's 875.35 must appear and the 1250.5 row must not.
		String html = get( "__report=/sample.rptdesign&Region=West" );
		assertTrue( html, html.contains( "Gizmo" ) && html.contains( "875.35" ) && !html.contains( "1250.5" ) );
		// The __imageID value, up to the next quote or ampersand, is fed back to the servlet in a
		// second call.
		Matcher image = Pattern.compile( "__imageID=([^\"&]+)" ).matcher( html );
		assertTrue( html, image.find( ) );
		Answer png = call( "GET", "__report=/sample.rptdesign&__imageID=" + image.group( 1 ), null );
		// A PNG file starts with one non-ASCII byte followed by the letters PNG, so bytes 1 to 3
		// are compared.
		assertEquals( "PNG", new String( png.body.toByteArray( ), 1, 3, "ISO-8859-1" ) );
	}

	@Test
	public void rendersPdf( ) throws Exception
	{
		Answer pdf = call( "GET", "__report=/sample.rptdesign&__format=pdf", null );
		assertEquals( "application/pdf", pdf.contentType );
		// Only the leading %PDF marker of the body is checked.
		assertTrue( pdf.text( ).startsWith( "%PDF" ) );
	}

	@Test
	public void listsParameterChoices( ) throws Exception
	{
		// The default and the choices come back as JSON, with the choices in the order East, West,
		// North, South.
		assertEquals( "{\"default\":\"East\",\"choices\":[{\"label\":\"East\",\"value\":\"East\"},{\"label\":\"West\",\"value\":\"West\"},"
				+ "{\"label\":\"North\",\"value\":\"North\"},{\"label\":\"South\",\"value\":\"South\"}]}", get( "__report=/sample.rptdesign&__parameter=Region" ) );
	}

	@Test
	public void savesDesignAsNewVersion( ) throws Exception
	{
		byte[] design = Files.readAllBytes( new File( volume, "sample.rptdesign" ).toPath( ) );
		// The design's own bytes are posted back as a new version. The servlet stores it as
		// sample.rptdesign;2 in the volume, and that versioned name can then be run.
		Answer saved = call( "POST", "__report=/sample.rptdesign&__versionName=second", design );
		assertEquals( "saved /sample.rptdesign;2\n", saved.text( ) );
		assertTrue( new File( volume, "sample.rptdesign;2" ).isFile( ) );
		assertTrue( get( "__report=/sample.rptdesign;2" ).contains( "Widget" ) );
	}

	@Test
	public void columnValuesAreDistinctAndSortedByType( ) throws Exception
	{
		String values = "__report=/sample.rptdesign&__dataSet=Sales&__column=";
		// String values come wrapped in single quotes. Quantities sort numerically, so 10 follows
		// 9 rather than coming after 1.
		assertEquals( "[\"'East'\",\"'North'\",\"'South'\",\"'West'\"]", get( values + "REGION" ) );
		assertEquals( "[\"3\",\"4\",\"5\",\"6\",\"7\",\"9\",\"10\",\"12\"]", get( values + "QUANTITY" ) );
		// The pattern is the URL-encoded #,##0.00. Amounts sort by value, so 1,125.45 follows
		// 980.00 although it would come earlier as text.
		assertEquals( "[\"588.00\",\"800.00\",\"875.35\",\"980.00\",\"1,125.45\",\"1,200.00\",\"1,250.50\",\"2,400.00\"]",
				get( values + "AMOUNT&__numberPattern=%23,%23%230.00" ) );
		// Dates are formatted for the request's US locale and sorted chronologically, so 1/15/2024
		// follows 1/9/2024.
		assertEquals( "[\"1/9/2024\",\"1/15/2024\",\"1/20/2024\",\"2/3/2024\",\"2/28/2024\",\"3/2/2024\",\"3/11/2024\",\"3/19/2024\"]",
				get( values + "ORDER_DATE" ) );
	}

	@Test
	public void columnValuesKeepPrefixAndRowLimit( ) throws Exception
	{
		String values = "__report=/sample.rptdesign&__dataSet=Sales&__column=";
		// __filter=g keeps the products whose value starts with g, matching Gadget and Gizmo
		// although they are capitalised.
		assertEquals( "[\"'Gadget'\",\"'Gizmo'\"]", get( values + "PRODUCT&__filter=g" ) );
		// __maxRows=2 gives East and West, which are not the first two entries of the full sorted
		// list (East, North).
		assertEquals( "[\"'East'\",\"'West'\"]", get( values + "REGION&__maxRows=2" ) );
	}
}
