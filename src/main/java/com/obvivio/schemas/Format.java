/*
 * Holds a formatting request as four strings (type, category, pattern and locale), stored without
 * checks; applying them is left to whoever reads the bean.
 */
package com.obvivio.schemas;

/**
 * Schema bean: Format exchanged with the client.
 */
public class Format {
	private String type;
	private String category;
	private String pattern;
	private String locale;

	public String getType( ) {
		return type;
	}

	public void setType( String type ) {
		this.type = type;
	}

	public String getCategory( ) {
		return category;
	}

	public void setCategory( String category ) {
		this.category = category;
	}

	public String getPattern( ) {
		return pattern;
	}

	public void setPattern( String pattern ) {
		this.pattern = pattern;
	}

	public String getLocale( ) {
		return locale;
	}

	public void setLocale( String locale ) {
		this.locale = locale;
	}
}
