/*
 * Declares what the analysis can do with one crosstab cell. It can reach the cell's container and
 * data items and read its key item type. It can also read a hidden text item and that item's
 * binding. It can change styles, alignment, font, format, format rules, width and height, and add
 * or clear empty-cell value rules.
 */
package com.obvivio.da.model.crosstab;

import com.obvivio.da.datatype.DAFormatRule;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.model.IDADataItem;
import com.obvivio.da.model.crosstab.impl.DACrosstabCell;
import com.obvivio.schemas.Font;
import com.obvivio.schemas.Format;

import java.util.List;
import java.util.Set;

import org.eclipse.birt.report.model.api.TextItemHandle;

/**
 * A cell of a crosstab.
 */
public interface IDACrosstabCell extends IDACrosstabItem
{

	IDACrosstabItem getContainer( ) throws DAExecutionException;

	IDADataItem getDataItem( );

	List<IDADataItem> getAllDataItems( );

	int getKeyItemType( );

	TextItemHandle getHiddenTextItemHandle( );

	String getHiddenTextColumnBinding( );

	void copyStylesFrom( DACrosstabCell cell ) throws DAExecutionException;

	void setAlignment( String alignment ) throws DAExecutionException;

	Font getFont( ) throws DAExecutionException;

	void setFont( Font font, List<Long> ids ) throws DAExecutionException;

	Format getFormat( ) throws DAExecutionException;

	void setFormat( Format format ) throws DAExecutionException;

	void setFormatRules( List<DAFormatRule> formatRules )
			throws DAExecutionException;

	void removeFormatRules( String columnName ) throws DAExecutionException;

	void setWidth( double width, String unit ) throws DAExecutionException;

	void setHeight( double height, String unit ) throws DAExecutionException;

	/**
	 * Adds names to a set the caller supplies instead of returning a new one, so several cells can
	 * fill one set and repeated names are kept once.
	 */
	void loadColumnBindingNames( Set<String> names ) throws DAExecutionException;

	void loadNonRequiredColumnBindingNames( Set<String> names )
			throws DAExecutionException;

	void applyEmptyCellValueMapRules( String emptyCellValue )
			throws DAExecutionException;

	void clearEmptyCellValueMapRules( ) throws DAExecutionException;
}
