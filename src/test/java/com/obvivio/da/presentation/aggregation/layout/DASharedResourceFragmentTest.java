/*
 * Checks that the shared-resource fragment renders its dialog containers in a fixed order. Each
 * div whose id ends in _container must directly wrap a div carrying the id before that suffix.
 * Fifteen such pairs are expected: the exception dialog first, the error dialog second, the
 * selected-compare dialog tenth and the confirmation dialog last. Each expected id is taken from a
 * new instance of that dialog's fragment. A second rendering of the same fragment must match the
 * first exactly.
 */
package com.obvivio.da.presentation.aggregation.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obvivio.da.presentation.aggregation.dialog.DAConfirmationDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAErrorDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DAExceptionDialogFragment;
import com.obvivio.da.presentation.aggregation.dialog.DASelectedCompareDialogFragment;

public class DASharedResourceFragmentTest
{
	@Test
	public void rendersOneContainerPerDialogInOrder( ) throws Exception
	{
		DASharedResourceFragment fragment = new DASharedResourceFragment( );
		StringWriter out = new StringWriter( );
		fragment.render( out );
		String page = out.toString( );

		// Group 1 is the container id without _container and group 2 the inner div's id, so the
		// loop asserts each pair matches.
		Matcher containers = Pattern.compile( "<div id=\"([^\"]+)_container\"[^>]*><div id=\"([^\"]+)\"" ).matcher( page );
		int count = 0;
		String first = null, second = null, tenth = null, last = null;
		while ( containers.find( ) )
		{
			assertEquals( containers.group( 1 ), containers.group( 2 ) );
			count++;
			if ( count == 1 ) first = containers.group( 2 );
			if ( count == 2 ) second = containers.group( 2 );
			if ( count == 10 ) tenth = containers.group( 2 );
			last = containers.group( 2 );
		}
		assertEquals( 15, count );
		assertEquals( new DAExceptionDialogFragment( ).getClientId( ), first );
		assertEquals( new DAErrorDialogFragment( ).getClientId( ), second );
		assertEquals( new DASelectedCompareDialogFragment( ).getClientId( ), tenth );
		assertEquals( new DAConfirmationDialogFragment( ).getClientId( ), last );

		// built once: a second rendering gives the same page
		StringWriter again = new StringWriter( );
		fragment.render( again );
		assertEquals( page, again.toString( ) );
		assertTrue( first.length( ) > 0 );
	}
}
