/*
 * Maps a java.sql.Types code to the type name a report parameter uses, for example so a column's
 * SQL type can choose its parameter type.
 */
package com.obvivio.erni.utility;

import java.sql.Types;

public class DataTypeMappingUtil
{
	/** The report parameter data type ("integer", "decimal", ...) of a java.sql.Types code. */
	public static String sqlTypeCode2ParDataType( int sqlType )
	{
		switch ( sqlType )
		{
			case Types.BIT :
			case Types.BOOLEAN :
				return "boolean";
			case Types.TINYINT :
			case Types.SMALLINT :
			case Types.INTEGER :
			case Types.BIGINT :
				return "integer";
			case Types.NUMERIC :
			case Types.DECIMAL :
				return "decimal";
			case Types.FLOAT :
			case Types.REAL :
			case Types.DOUBLE :
				return "float";
			case Types.CHAR :
			case Types.VARCHAR :
			case Types.LONGVARCHAR :
				return "string";
			case Types.DATE :
				return "date";
			case Types.TIME :
				return "time";
			case Types.TIMESTAMP :
				return "dateTime";
			// Any other code, such as NCHAR, CLOB or BLOB, becomes "any", which ERNIValueValidator
			// shows unformatted.
			default :
				return "any";
		}
	}
}
