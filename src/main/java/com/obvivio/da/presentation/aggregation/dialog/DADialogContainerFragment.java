/*
 * Wraps one dialog in a hidden outer element whose id is the dialog's client id followed by
 * "_container". The dialog is registered as the only child in the constructor, so the base render
 * writes it inside this wrapper.
 */
package com.obvivio.da.presentation.aggregation.dialog;

import java.io.IOException;
import java.io.Writer;

import com.obvivio.da.presentation.aggregation.DABaseFragment;

/**
 * Holds one dialog, hidden until the client shows it.
 */
public class DADialogContainerFragment extends DABaseFragment
{
	private final DABaseDialogFragment dialog;

	public DADialogContainerFragment( DABaseDialogFragment dialog )
	{
		this.dialog = dialog;
		addChild( dialog );
	}

	@Override
	public void render( Writer out ) throws IOException
	{
		out.write( "<div id=\"" + dialog.getClientId( ) + "_container\" class=\"daDialogContainer\" style=\"display:none\">" );
		super.render( out );
		out.write( "</div>\n" );
	}
}
