package com.obvivio.schemas;

/**
 * Schema bean: the chart view's properties sent by the client (the chart view reads them).
 */
public class ChartProperties {
}
