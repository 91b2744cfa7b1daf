package com.obvivio.da.presentation.aggregation.dialog;

import java.io.IOException;
import java.io.Writer;

import com.obvivio.da.presentation.aggregation.DABaseFragment;

/**
 * A dialog of the DA page: an element whose id is the dialog's client id, filled by the client.
 */
public abstract class DABaseDialogFragment extends DABaseFragment
{
	public abstract String getClientId( );

	@Override
	public void render( Writer out ) throws IOException
	{
		out.write( "<div id=\"" + getClientId( ) + "\" class=\"daDialog\">" );
		super.render( out );
		out.write( "</div>\n" );
	}
}
