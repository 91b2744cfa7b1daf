package com.obvivio.da.datatype;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A computed measure analysed into the bindings it needs: its own binding, the bindings of its
 * parameters, the bindings of the cube measures it refers to, and the user properties kept on
 * the measure.
 */
public class DACalculationInfo
{

	private final DABoundDataColumn directRefBinding;
	private final List<DABoundDataColumn> paramBindings = new ArrayList<DABoundDataColumn>( );
	private final List<DABoundDataColumn> refCubeMeasureBindings;
	private final Map<String, String> userProperties;

	public DACalculationInfo( DABoundDataColumn directRefBinding,
			List<DABoundDataColumn> refCubeMeasureBindings,
			Map<String, String> userProperties )
	{
		this.directRefBinding = directRefBinding;
		this.refCubeMeasureBindings = refCubeMeasureBindings;
		this.userProperties = userProperties;
	}

	public DABoundDataColumn getDirectRefBinding( )
	{
		return directRefBinding;
	}

	public List<DABoundDataColumn> getParamBindings( )
	{
		return paramBindings;
	}

	public List<DABoundDataColumn> getRefCubeMeasureBindings( )
	{
		return refCubeMeasureBindings;
	}

	public Map<String, String> getUserProperties( )
	{
		return userProperties;
	}
}
