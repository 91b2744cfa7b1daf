package com.obvivio.da.presentation.aggregation;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A piece of the DA page: builds its children once, then renders them in the order they were
 * added.
 */
public abstract class DABaseFragment
{
	private final List<DABaseFragment> children = new ArrayList<DABaseFragment>( );

	private boolean built = false;

	/**
	 * Adds the child fragments; called once, before the first rendering.
	 */
	protected void build( )
	{
	}

	protected void addChild( DABaseFragment child )
	{
		children.add( child );
	}

	public void render( Writer out ) throws IOException
	{
		if ( !built )
		{
			built = true;
			build( );
		}
		for ( DABaseFragment child : children )
		{
			child.render( out );
		}
	}
}
