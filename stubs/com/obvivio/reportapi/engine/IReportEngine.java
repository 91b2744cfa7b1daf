/*
 * Stand-in for the report platform's engine API: an engine the engine manager holds (the concrete
 * class offers the wrapped engine through getReportEngine( )).
 */
package com.obvivio.reportapi.engine;

public interface IReportEngine
{
}
