package com.obvivio.da.utility;

import com.obvivio.activeportal.actions.AcLoginAction;
import com.obvivio.activeportal.beans.UserInfoBean;
import com.obvivio.schemas.Oprand;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reads and writes the parameters of DA requests: the operands of an
 * operation, and the HTML ids of client objects.
 */
public class DAParameterAccessor
{

	/** The value of the named operand, null if there is none. */
	public static String getSoapOperand( Oprand[] operands, String name )
	{
		Oprand operand = findOperand( operands, name );
		return operand == null ? null : operand.getValue( );
	}

	/** Sets the value of the named operand; null clears it. */
	public static void setSoapOperand( Oprand[] operands, String name,
			Object value )
	{
		Oprand operand = findOperand( operands, name );
		if ( operand != null )
			operand.setValue( value == null ? null : value.toString( ) );
	}

	private static Oprand findOperand( Oprand[] operands, String name )
	{
		if ( operands != null )
		{
			for ( Oprand operand : operands )
			{
				if ( operand != null && name.equals( operand.getName( ) ) )
					return operand;
			}
		}
		return null;
	}

	/** The HTML id of a client object, from its dotted script name. */
	public static String getHtmlId( String jsName )
	{
		return jsName.replace( '.', '_' );
	}

	/** The signed-in user of a request, null if there is none. */
	public static UserInfoBean getUserInfoBean( Object request )
	{
		HttpSession session = request instanceof HttpServletRequest
				? ( (HttpServletRequest) request ).getSession( false )
				: null;
		return session == null ? null
				: (UserInfoBean) session.getAttribute( AcLoginAction.USER_INFO );
	}
}
