/*
 * Tests BufferedServletInputStream over an underlying stream that returns at most a fixed number
 * of bytes per bulk read. This forces several refills within one line or one read. Lines are
 * decoded as ISO-8859-1, so each byte maps to exactly one character.
 */
package com.obvivio.reportcast.upload;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletInputStream;

import org.junit.Test;

public class BufferedServletInputStreamTest
{
	/** An underlying stream that hands out at most chunk bytes a read. */
	private static BufferedServletInputStream over( byte[] data, final int chunk )
	{
		final ByteArrayInputStream in = new ByteArrayInputStream( data );
		return new BufferedServletInputStream( new ServletInputStream( ) {

			public int read( )
			{
				return in.read( );
			}

			public int read( byte[] b, int off, int len )
			{
				// Caps each bulk read at chunk bytes; the single-byte read is not capped.
				return in.read( b, off, Math.min( len, chunk ) );
			}
		} );
	}

	private static String line( BufferedServletInputStream in, int max ) throws IOException
	{
		byte[] b = new byte[max];
		int n = in.readLine( b, 0, max );
		// A negative count means end of stream and is reported as null.
		return n < 0 ? null : new String( b, 0, n, "ISO-8859-1" );
	}

	@Test
	public void readLineAcrossRefillsAndAtEnd( ) throws IOException
	{
		// With 4-byte chunks, cdef\n spans two refills. The last line has no newline and is
		// returned at end of stream, after which readLine and read both report the end.
		BufferedServletInputStream in = over( "ab\ncdef\ngh".getBytes( "ISO-8859-1" ), 4 );
		assertEquals( "ab\n", line( in, 100 ) );
		assertEquals( "cdef\n", line( in, 100 ) );
		assertEquals( "gh", line( in, 100 ) );
		assertEquals( null, line( in, 100 ) );
		assertEquals( -1, in.read( ) );
	}

	@Test
	public void lineLongerThanTheBufferComesInPieces( ) throws IOException
	{
		// 70001 bytes with the newline last. With 65536-byte chunks the line needs two underlying
		// reads, yet one readLine with enough room returns all of it, newline included.
		byte[] data = new byte[70000 + 1];
		Arrays.fill( data, (byte) 'x' );
		data[70000] = '\n';
		BufferedServletInputStream in = over( data, 65536 );
		byte[] b = new byte[100000];
		assertEquals( 70001, in.readLine( b, 0, b.length ) );
		assertEquals( '\n', b[70000] );
		in = over( data, 65536 );
		// With room for only 10 bytes, readLine stops at 10 before reaching the newline.
		assertEquals( 10, in.readLine( b, 0, 10 ) );
	}

	@Test
	public void readFillsUntilLenOrEnd( ) throws IOException
	{
		// With 2-byte chunks, a read of 4 still fills all 4 across two refills, the next read gets
		// the one byte left, and then comes -1. 0xFF is read as 255, so it is not mistaken for the
		// end.
		BufferedServletInputStream in = over( new byte[]{ 1, 2, (byte) 0xFF, 4, 5 }, 2 );
		byte[] b = new byte[4];
		assertEquals( 4, in.read( b, 0, 4 ) );
		assertEquals( 255, b[2] & 0xff );
		assertEquals( 1, in.read( b, 0, 4 ) );
		assertEquals( -1, in.read( b, 0, 4 ) );
		in = over( new byte[]{ (byte) 0xFF }, 1 );
		// The single-byte read also returns 0xFF as 255, not as -1.
		assertEquals( 255, in.read( ) );
	}
}
