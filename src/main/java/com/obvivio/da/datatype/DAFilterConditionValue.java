package com.obvivio.da.datatype;

import com.obvivio.schemas.CrosstabFilterConditionValue;

import net.sf.json.JSONObject;

/**
 * An operand of a complex filter: the value of a measure aggregated on a level, at a member of
 * the other axis. Saved on the filter as JSON (see JSONObject.fromObject) to rebuild the operand
 * for the client.
 */
public class DAFilterConditionValue
{

	private final String measureName;
	private final String levelName;
	private final int axisType;
	private final DAFilterConditionMemberValue levelValue;

	/**
	 * @param levelName
	 *            the level the measure aggregates on
	 * @param axisType
	 *            the axis of the member
	 */
	public DAFilterConditionValue( String measureName, String levelName,
			int axisType, DAFilterConditionMemberValue levelValue )
	{
		this.measureName = measureName;
		this.levelName = levelName;
		this.axisType = axisType;
		this.levelValue = levelValue;
	}

	/**
	 * The operand saved as JSON text.
	 */
	public static DAFilterConditionValue fromJson( String json )
	{
		JSONObject object = JSONObject.fromObject( json );
		return new DAFilterConditionValue( DAFilterConditionMemberValue.text( object, "measureName" ), //$NON-NLS-1$
				DAFilterConditionMemberValue.text( object, "levelName" ), //$NON-NLS-1$
				object.optInt( "axisType" ), //$NON-NLS-1$
				DAFilterConditionMemberValue.fromJson( object.optJSONObject( "levelValue" ) ) ); //$NON-NLS-1$
	}

	public String getMeasureName( )
	{
		return measureName;
	}

	public String getLevelName( )
	{
		return levelName;
	}

	public int getAxisType( )
	{
		return axisType;
	}

	public DAFilterConditionMemberValue getLevelValue( )
	{
		return levelValue;
	}

	public CrosstabFilterConditionValue toCrosstabFilterConditionValue( )
	{
		CrosstabFilterConditionValue value = new CrosstabFilterConditionValue( );
		value.setMeasureName( measureName );
		value.setLevelName( levelName );
		value.setAxisType( axisType );
		value.setLevelValue( levelValue == null ? null : levelValue.toCrosstabMemberValue( ) );
		return value;
	}

	@Override
	public boolean equals( Object o )
	{
		if ( !( o instanceof DAFilterConditionValue ) )
		{
			return false;
		}
		DAFilterConditionValue other = (DAFilterConditionValue) o;
		return axisType == other.axisType
				&& DAFilterConditionMemberValue.same( measureName, other.measureName )
				&& DAFilterConditionMemberValue.same( levelName, other.levelName )
				&& DAFilterConditionMemberValue.same( levelValue, other.levelValue );
	}

	@Override
	public int hashCode( )
	{
		return ( measureName == null ? 0 : measureName.hashCode( ) ) * 31 + axisType;
	}
}
