package com.obvivio.da.model;

import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.crosstab.impl.DACrosstab;
import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.utility.DAExpressionUtil;

import java.util.List;

import org.eclipse.birt.report.model.api.ExpressionHandle;

/**
 * A column binding of a report item.
 */
public interface IDAColumnBinding
{

	String getName( );

	String getDisplayName( );

	ExpressionHandle getExpression( );

	String getAggregateFunction( );

	String getAggregateOn( );

	String getDataType( IDACube cube );

	/**
	 * Names of the bindings this binding's expression refers to.
	 */
	List<String> getRefDataBindingNames( DACrosstab crosstab, boolean deep )
			throws DAExecutionException;

	/**
	 * The binding's expression in JavaScript.
	 */
	default String getJsExpression( IBirtExpressionParser.BindingType bindingType )
			throws DAExecutionException
	{
		return DAExpressionUtil.getJsExpression( getExpression( ), bindingType );
	}
}
