package com.obvivio.da.model.impl;

import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

/**
 * The report design of an analysis.
 */
public class DADesign
{

	private final ReportDesignHandle designHandle;

	public DADesign( ReportDesignHandle designHandle )
	{
		this.designHandle = designHandle;
	}

	/**
	 * The cube of that name in the design or its libraries, null if there is none.
	 */
	public CubeHandle findCubeHandle( String cubeName )
	{
		return designHandle.findCube( cubeName );
	}
}
