package com.obvivio.erni.service;

import org.eclipse.birt.report.engine.api.HTMLActionHandler;

/**
 * The hyperlink, bookmark and drill-through URLs of the ERNI viewer's HTML output (BIRT's own
 * forms).
 */
public class ERNIHTMLActionHandler extends HTMLActionHandler
{
}
