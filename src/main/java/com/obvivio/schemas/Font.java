/*
 * Holds the text style of a crosstab element as eight strings: family, size, weight, style, text
 * color, background color, and the underline and line-through settings. Every value is stored
 * exactly as given, with no parsing, unit handling or range check. Any value not set stays null.
 */
package com.obvivio.schemas;

/**
 * Schema bean: Font exchanged with the client.
 */
public class Font {
	private String fontFamily;
	/**
	 * Size is text, not a number, so no numeric conversion happens here.
	 */
	private String size;
	private String weight;
	private String style;
	private String color;
	private String backgroundColor;
	/**
	 * The underline and line-through settings are strings, not booleans, and are passed on
	 * unchanged.
	 */
	private String textUnderline;
	private String textLineThrough;

	public String getFontFamily( ) {
		return fontFamily;
	}

	public void setFontFamily( String fontFamily ) {
		this.fontFamily = fontFamily;
	}

	public String getSize( ) {
		return size;
	}

	public void setSize( String size ) {
		this.size = size;
	}

	public String getWeight( ) {
		return weight;
	}

	public void setWeight( String weight ) {
		this.weight = weight;
	}

	public String getStyle( ) {
		return style;
	}

	public void setStyle( String style ) {
		this.style = style;
	}

	public String getColor( ) {
		return color;
	}

	public void setColor( String color ) {
		this.color = color;
	}

	public String getBackgroundColor( ) {
		return backgroundColor;
	}

	public void setBackgroundColor( String backgroundColor ) {
		this.backgroundColor = backgroundColor;
	}

	public String getTextUnderline( ) {
		return textUnderline;
	}

	public void setTextUnderline( String textUnderline ) {
		this.textUnderline = textUnderline;
	}

	public String getTextLineThrough( ) {
		return textLineThrough;
	}

	public void setTextLineThrough( String textLineThrough ) {
		this.textLineThrough = textLineThrough;
	}
}
