/*
 * Stand-in for the viewer service API that the program calls (not the BIRT viewer jar):
 * what a report service call hands back besides its result, by name.
 */
package org.eclipse.birt.report.service.api;

public class OutputOptions extends InputOptions
{
}
