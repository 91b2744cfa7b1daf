package com.obvivio.da.datatype;

import com.obvivio.da.model.cube.IDACube;
import com.obvivio.da.model.cube.impl.DACube;
import com.obvivio.schemas.CrosstabMemberValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.MemberValueHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.olap.LevelHandle;
import org.eclipse.birt.report.model.api.util.CubeUtil;

/**
 * A member of a crosstab dimension: a value of a level, with the members below it on deeper
 * levels. A member with a condition filters the view (its condition is a boolean expression on
 * the dimension); one without is a drill marker.
 */
public class DAMemberValue
{

	private final IDACube cube;
	private final String levelName;
	private final String value;
	private final String condition;
	private final List<DAMemberValue> members = new ArrayList<DAMemberValue>( );

	public DAMemberValue( CrosstabMemberValue member, IDACube cube )
	{
		this.cube = cube;
		this.levelName = member.getLevelName( );
		this.value = member.getValue( );
		this.condition = member.getCondition( );
		if ( member.getMembers( ) != null && member.getMembers( ).getMember( ) != null )
		{
			for ( CrosstabMemberValue child : member.getMembers( ).getMember( ) )
			{
				members.add( new DAMemberValue( child, cube ) );
			}
		}
	}

	public DAMemberValue( MemberValueHandle handle, DACube cube )
	{
		this.cube = cube;
		LevelHandle level = handle.getLevel( );
		this.levelName = level != null ? level.getFullName( ) : handle.getCubeLevelName( );
		this.value = handle.getValue( );
		Iterator<FilterConditionHandle> filters = handle.filtersIterator( );
		this.condition = filters.hasNext( ) ? filters.next( ).getExpr( ) : null;
		for ( Object child : handle.getContents( MemberValueHandle.MEMBER_VALUES_PROP ) )
		{
			members.add( new DAMemberValue( (MemberValueHandle) child, cube ) );
		}
	}

	/**
	 * Full name ("dimension/level") of the member's level.
	 */
	public String getLevelName( )
	{
		return levelName;
	}

	public String getValue( )
	{
		return value;
	}

	public String getCondition( )
	{
		return condition;
	}

	public List<DAMemberValue> getMembers( )
	{
		return members;
	}

	/**
	 * A new member value element (not yet added to the design) for this member and those below.
	 */
	public MemberValueHandle createMemberValueHandle( ElementFactory factory )
			throws SemanticException
	{
		MemberValueHandle handle = factory.newMemberValue( );
		String level = levelName;
		if ( level == null && condition != null )
		{
			// a condition alone is on the (first) level it refers to
			try
			{
				for ( IDimLevel ref : ExpressionUtil.getReferencedDimLevel( condition ) )
				{
					level = CubeUtil.getFullLevelName( ref.getDimensionName( ), ref.getLevelName( ) );
					break;
				}
			}
			catch ( BirtException e )
			{
				// no level: the member stays without one
			}
		}
		if ( level != null )
		{
			String[] names = CubeUtil.splitLevelName( level );
			handle.setLevel( cube.findLevel( names[0], names[1] ) );
		}
		handle.setValue( value );
		if ( condition != null )
		{
			FilterCondition filter = new FilterCondition( );
			filter.setExpr( condition );
			filter.setOperator( "is-true" ); //$NON-NLS-1$
			handle.getPropertyHandle( MemberValueHandle.FILTER_PROP ).addItem( filter );
		}
		for ( DAMemberValue member : members )
		{
			handle.add( MemberValueHandle.MEMBER_VALUES_PROP,
					member.createMemberValueHandle( factory ) );
		}
		return handle;
	}
}
