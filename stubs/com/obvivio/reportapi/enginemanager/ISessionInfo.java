/*
 * Stand-in for the report platform's engine manager API: the session a volume is used under.
 */
package com.obvivio.reportapi.enginemanager;

public interface ISessionInfo
{
}
