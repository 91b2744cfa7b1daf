package com.obvivio.da.model.crosstab.impl;

import com.obvivio.birt.report.model.api.LinkedDataModelCubeHandle;
import com.obvivio.common.breparser.api.BirtExpressionParserFactory;
import com.obvivio.common.breparser.api.IBirtExpressionParser;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.impl.AggregationMethodNode;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.da.IDAConstants;
import com.obvivio.da.context.DAThreadLocal;
import com.obvivio.da.context.IDAContext;
import com.obvivio.da.datatype.DAFilter;
import com.obvivio.da.exception.DAExecutionException;
import com.obvivio.da.helper.DADataExtractionHelper;
import com.obvivio.da.model.crosstab.IDACrosstab;
import com.obvivio.da.model.crosstab.IDACrosstabCell;
import com.obvivio.da.model.crosstab.IDADimensionView;
import com.obvivio.da.model.crosstab.helper.DACalculationHelper;
import com.obvivio.da.model.crosstab.helper.DAFilterHelper;
import com.obvivio.da.model.crosstab.impl.util.DACrosstabUtil;
import com.obvivio.da.model.impl.DAColumnBinding;
import com.obvivio.da.resource.DAMessages;
import com.obvivio.da.utility.DAExpressionUtil;
import com.obvivio.reportapi.engine.SortCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabCellHandle;
import org.eclipse.birt.report.item.crosstab.core.de.CrosstabReportItemHandle;
import org.eclipse.birt.report.item.crosstab.core.de.DimensionViewHandle;
import org.eclipse.birt.report.item.crosstab.core.de.MeasureViewHandle;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ReportItemHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.metadata.PropertyValueException;
import org.eclipse.birt.report.model.api.olap.CubeHandle;

public final class DACrosstab extends DACrosstabItem implements IDACrosstab, IDAConstants
{
	@Deprecated
	private CrosstabReportItemHandle crosstabHandle = null;
	private BirtExpressionParserFactory birtExpressionParserFactory = null;
    private List<ExtendedItemHandle> charts = null;
    
    /**
     * If aggFunction is null, use expression type as measure view type
     * @param columnName
     * @param exp
     * @param aggFunction - no null if measure view expression
     * @param ignoreDataType
     * @param allowCube
     * @throws DAExecutionException, BirtExpressionParseException
     */
    private void validateBRDExpression(String columnName, String exp, String aggFunction,
    		boolean ignoreDataType, boolean allowCube) throws DAExecutionException, BirtExpressionParseException
	{
		// Checks run in a fixed order and the first failure throws: emptiness, cube measure use,
		// syntax and security, aggregation functions, data type, then references.
		if (exp == null || exp.trim().length() <= 0)
		{
            String msg = DAMessages.getString("ParserException.ExpressionEmpty");
            throw new BirtExpressionParseException(msg);		
        }
		
		exp = DAExpressionUtil.cleanBlank(exp);

		if (!allowCube)
		{
			// The match ignores case, so "[measure]." is rejected as well.
			if (exp.toUpperCase().indexOf("[MEASURE].") >= 0)
			{
				String msg = DAMessages.getString("ParserException.ExpressionUseCubeMeasure"); 
				throw new BirtExpressionParseException(msg);
			}
		}
		
		List<DAColumnBinding> availCBs = getAvailableBindings();
		IBirtExpressionParser parser = getBirtExpressionParser(availCBs);

		boolean valid;
		if (!isLinkedDataModel())
		{
			// for cube search on measures.
			valid = parser.isValidBreWithSecurityOnCrossTab(exp);
		}
		else
		{
			valid = parser.isValidBreWithSecurity(exp);
		}

		if (!valid)
		{
            String msg = DAMessages.getString("ParserException.invalidExpression");
            throw new BirtExpressionParseException(msg);
        }

		// Any aggregation function inside the expression is rejected. All of them are listed in
		// the message, joined with ", ": nodes A and B give "A, B".
		List<AggregationMethodNode> ags = parser.getAggregationMethodsList(exp);
		if (!ags.isEmpty())
		{
			StringBuffer sb = new StringBuffer();
			for (AggregationMethodNode node : ags)
			{
				if (sb.length() > 0)
				{
					sb.append(", ");
				}
				sb = sb.append(node.getNodeValue());
			}

            String msg = DAMessages.getString("ParserException.invalidAggregationFunctions", new Object[]
			{
                sb.toString()
            });
            throw new BirtExpressionParseException(msg);
        }
		
		if (!ignoreDataType)
		{
            // For count functions the integer type is used without inspecting exp.
            String exprType = getDataTypeFromAggFunction(aggFunction);
            
            if(exprType == null)
            {
    			exprType = computeExpressionType(parser, exp);
            }
            
    		// When the type is checked, columnName must name a measure view.
    		DAMeasureView mv = getRequiredMeasureView(columnName);
            String diTypeStr = mv.getCell().getDataItem().getColumnBinding().getDataType(getCube());

            if (!isChangeExpressionTypeOK(diTypeStr, exprType))
            {
                String msg = DAMessages.getString("ComputedMeasureDialog.CannotEditExpressionType",
                        new Object[] { diTypeStr, exprType });
                throw new BirtExpressionParseException(msg);
            } 
		}

		// Every referenced column must exist and must not lead back to columnName; a
		// self-reference is the direct case.
		List allColumns = parser.getAllColumnNames(exp);

		Set<String> visitedBindingNames = new HashSet<String>();
		String colName;
		int count;
		for (count = 0; count < allColumns.size(); count++)
		{
			//  check binding exists
			colName = (String) allColumns.get(count);
			if (!isBindingExist(availCBs, colName))
			{
                String msg = DAMessages.getString("ParserException.ExpressionBindingNameNotExist",
						new Object[] { colName });
                throw new BirtExpressionParseException(msg);
            }
			// check circular reference
            if (colName.equals(columnName) || isReachable(availCBs, parser, columnName, colName, visitedBindingNames))
            {
                String msg = DAMessages.getString("ParserException.ExpressionCircularDependecy",
						new Object[] { colName, columnName });
                throw new BirtExpressionParseException(msg);
            }

            // The visited set is shared across all referenced columns, so a binding already shown
            // not to lead back to columnName is not walked again.
            visitedBindingNames.add(colName);
        }
    }

    /**
     * A null name never matches.
     */
    private boolean isBindingExist(List<DAColumnBinding> columnBindings, String name)
    {
        if (name != null)
        {
            Iterator<DAColumnBinding> iter = columnBindings.iterator();
            while (iter.hasNext())
            {
                DAColumnBinding binding = iter.next();
                if (name.equals(binding.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

	private boolean isReachable(List<DAColumnBinding> columnBindings, IBirtExpressionParser parser,
			String from, String to, Set<String> visitedBindingNames) throws DAExecutionException
	{
		// Depth-first walk over the bindings that `to` refers to; true means `from` can be
		// reached, so referencing `to` from `from` would close a cycle. A name is added to the
		// visited set only after its subtree is found not to reach `from`, so later walks skip it.
		List<String> foundBindings = getColumnBinding(columnBindings, to).getRefDataBindingNames(this, false);
		
		for (String string : foundBindings)
		{
			if (!visitedBindingNames.contains(string))
			{
				if (string.equals(from) || isReachable(columnBindings, parser, from, string, visitedBindingNames))
				{
					return true;
				}

				visitedBindingNames.add(string);
			}
		}

		return false;
	}

	/**
	 * The match is exact and case-sensitive; null means no binding has that name.
	 */
	private DAColumnBinding getColumnBinding(List<DAColumnBinding> bindings, String name)
	{
		for (DAColumnBinding dab : bindings)
		{
			if (dab.getName().equals(name))
			{
				return dab;
			}
		}
		return null;
	}

	/**
	 * Null or blank types always pass. Otherwise the types must match ignoring case, except that
	 * integer and float are accepted in either direction: "integer" vs "FLOAT" passes, "string" vs
	 * "integer" fails.
	 */
	private boolean isChangeExpressionTypeOK(String diType, String exprType)
	{
		// diType should not be null
		if (diType == null)
		{
			return true;
		}
		if (exprType == null || exprType.trim().length() == 0)
		{
			return true;
		}
		if (diType.equalsIgnoreCase(exprType) || (diType.equalsIgnoreCase("integer") && exprType.equalsIgnoreCase("float"))
				|| (diType.equalsIgnoreCase("float") && exprType.equalsIgnoreCase("integer")))
		{
			return true;
		}

		return false;
	}

    /**
     * Count functions always yield integer whatever their argument type; null tells the caller to
     * infer the type from the expression. The match ignores case.
     */
    private String getDataTypeFromAggFunction(String aggFunction)
    {
        if("COUNT".equalsIgnoreCase(aggFunction)
         || "COUNTDISTINCT".equalsIgnoreCase(aggFunction))
        {
            return "integer";
        }
        return null;
    }
	
	private String computeExpressionType(IBirtExpressionParser parser, String expr) 
		throws DAExecutionException, BirtExpressionParseException
	{
        String exprType;
        // expressions with an IF function fall back to string when the type cannot be computed.
        if(DACalculationHelper.isContainsIFFunction(BreParser.parse(expr)))
        {
        	try
        	{
        		exprType = DAExpressionUtil.getDataTypeFromBRE(parser, expr);
        	}
        	catch(Exception e)
        	{
        		exprType = "string";
        	}
        }
        else
        {
        	exprType = DAExpressionUtil.getDataTypeFromBRE(parser, expr);
        }
		return exprType;
	}
	
	/**
	 * @param type
	 * @return List<IDADimensionView>
	 */
	@Override
	public List<IDADimensionView> getDimensionViews(int type)
	{
		List<IDADimensionView> result = new ArrayList<IDADimensionView>();
		for (int i = 0, dimensionsCount = crosstabHandle.getDimensionCount(type); i < dimensionsCount; i++)
		{
			IDADimensionView dimensionView = getDimensionView(type, i);
			if(dimensionView != null)
			{
				result.add(dimensionView);
			}
		}
		return result;
	}
	/**
	 * @param type
	 * @param index
	 */
	public DADimensionView getDimensionView(int type, int index)
	{
		// A null handle yields null, and getDimensionViews leaves it out.
		DimensionViewHandle dvh = crosstabHandle.getDimension(type, index);
		if (dvh != null) // may return null
		{
			return new DADimensionView(designHandle, dvh); 
		}
		return null;
	}
	
	/**
	 * Verify that ColumnBindings setting are correct.
	 */
	private boolean verifyRefColumnBinding(String cbName, List<String> curColumnLevelIdentifiers, Set<String> verifyedCB) throws DAExecutionException
	{
		// Returns false only when cbName is not a known binding. A referenced level missing from
		// the crosstab throws 101, and an unknown referenced binding throws 73. A binding joins
		// verifyedCB only after all its references pass, and names already in it are not checked
		// again.
		boolean verified = false;
		List<String> columnLevelIdentifiers = curColumnLevelIdentifiers;
		
		// Must run before the lookup below; its return value is not needed.
		getAvailableBindings(); // Generate available column bindings.
		DAColumnBinding cb = getColumnBinding(cbName);
		if(cb != null) // if exists
		{
			Iterator itrrefLevels = null;
			boolean hasLevelName = false;
			Set<String> refLevelNames = cb.getRefLevelViewNames(this.isLinkedDataModel());
			if(refLevelNames.size() > 0)
			{
				// Level names are computed on the first binding that references levels and are
				// passed down to the recursive calls.
				if (columnLevelIdentifiers == null)
				{
					columnLevelIdentifiers = DACrosstabUtil.getAllLevelNames(this.crosstabHandle);
				}
				
				if (!columnLevelIdentifiers.containsAll(refLevelNames))
				{		
					for (itrrefLevels = refLevelNames.iterator(); itrrefLevels.hasNext();)
					{
						String refLevel = (String) itrrefLevels.next();
						
						for (Iterator itrLevels = columnLevelIdentifiers.iterator(); itrLevels.hasNext();)
						{
							String lName = (String) itrLevels.next();
							// A null level reference counts as found.
							if(refLevel != null)
							{
								hasLevelName = refLevel.equals(lName);
							}
							else
							{
								hasLevelName = true;
							}
							if (hasLevelName)
							{
								break;
							}
						}
						if (!hasLevelName)
						{
							throw new DAExecutionException(101, new Object[]{ refLevel, cbName}); 
						}
					}
				}
			}
			List<String> refCBNames = cb.getRefDataBindingNames(this, false);
			for (String refcbName : refCBNames)
			{
				if (!verifyedCB.contains(refcbName))
				{
					if (!verifyRefColumnBinding(refcbName, columnLevelIdentifiers, verifyedCB))
					{
						throw new DAExecutionException(73, new Object[]{ refcbName, cbName});
					}
				}
			}
			verified = true;
			verifyedCB.add(cbName);
		}
		
		return verified;
	}

	/**
	 * The factory is created once per instance with the locale of the thread context at first use.
	 * The parser is rebuilt on every call from a name-to-type map; for duplicate names the last
	 * binding wins.
	 */
	private IBirtExpressionParser getBirtExpressionParser(List<DAColumnBinding> bindings) throws DAExecutionException
	{
        if (birtExpressionParserFactory == null)
        {
            this.birtExpressionParserFactory = BirtExpressionParserFactory.getFactoryInstance(DAThreadLocal.getContext().getLocale());
        }

        Map map = new HashMap();

		for(DAColumnBinding dab : bindings)
		{
			map.put(dab.getName(), dab.getDataType(this.getCube()));
		}
		return this.birtExpressionParserFactory.getParserInstance(map);
	}

	/**
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#verifyColumnBindings()
	 */
	@Override
	public void verifyColumnBindings() throws DAExecutionException
	{
		// remove unused bindings!
		// we need do two operation:
		// 1. find all usedBinding names
		// 2. determine unusedBinding by all bindings and usedBinding 

		Set<String> refCBNames = new HashSet<String>();
		loadColumnBindingNames(refCBNames);
		
		// 1. find all usedBinding names
		Set<String> usedNames = new HashSet<String>();

		// Only names that verify end up in usedNames, and that set decides which bindings survive
		// the removal below.
		if (!refCBNames.isEmpty())
		{
			List<String> columnLevelIdentifiers = null; 

			for (String bindingName : refCBNames)
			{
				verifyRefColumnBinding(bindingName, columnLevelIdentifiers, usedNames);
			}
		}
		// 2. determine unusedBinding by all bindings and usedBinding 
		removeUnusedColumnBindings(usedNames);

		// NOTE: we need clean available bindings maybe add / remove new binding.
		DAThreadLocal.getContext().resetCachedMap();
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#verifySorts()
	 */
	@Override
	public void verifySorts() throws DAExecutionException
	{
		// Level names from both axes are gathered before any check, so each level's sort check
		// sees every level of the crosstab.
		List<DALevelView> dlvList = getLevelViews(0);
		dlvList.addAll(getLevelViews(1));
  
		Set<String> allLevels = new HashSet<String>();
		for (DALevelView levelView : dlvList)
		{
			allLevels.add(levelView.getFullLevelName());
		}
		
		for (DALevelView levelView : dlvList)
		{
			// The level view needs its crosstab set before it can verify its sorts.
			levelView.setCrosstab(this);
			levelView.verifySorts(allLevels);
		}
	}

	private void checkCharts()
	{
		if (this.charts == null)
		{
			this.charts = DACrosstabUtil.findCharts(this.crosstabHandle);
		}
	}
	
	/**
	 * Collects hidden-text bindings from the level view cells of both axes; level views without a
	 * cell are skipped.
	 */
	private Set<String> getHiddenTextUsedColumnBindings()
	{
		Set<String> bindingNames = new HashSet<String>();
		
		List<DALevelView> levelViews  = getLevelViews(0);
		levelViews.addAll(getLevelViews(1));
		
		for(DALevelView levelViewer : levelViews)
		{
			IDACrosstabCell cell = levelViewer.getCell();
			if(cell == null)
			{
				continue;
			}
			
			String columnBindingName = cell.getHiddenTextColumnBinding();
			if (columnBindingName != null)
			{
				bindingNames.add(columnBindingName);
			}
		}
		
		return bindingNames;
	}

	/**
	 * remove un-used bindings
	 * 
	 */
	private void removeUnusedColumnBindings(Set<String> usedBindings) throws DAExecutionException
	{
        // reset charts so they are looked up again.
        this.charts = null;
        // The charts must be current before the usage check below; checkCharts only fills the
        // cache when it is null.
        this.checkCharts();

        // get all non-required bindings, user might modify one of them to make them useful.
        // so make sure those bindings are not dropped.
        Set<String> nonRequiredCBNames = new HashSet<String>();
        loadNonRequiredColumnBindingNames(nonRequiredCBNames);

        // get all hiddenText bindings, user might modify one of them to make them useful.
        // so make sure those bindings are not dropped.
        Set<String> hiddenTextUsedCBNames = getHiddenTextUsedColumnBindings();
        
        // Drops happen after the loop, so the binding list is not changed while its iterator is in
        // use.
        List<ComputedColumnHandle> removedList = new ArrayList<ComputedColumnHandle>();
        Iterator itr = getElementHandle().columnBindingsIterator();
		while (itr.hasNext())
		{
			ComputedColumnHandle cch = (ComputedColumnHandle) itr.next();
			String bindingName = cch.getName();
			// A binding becomes a drop candidate only if it is not in usedBindings, is not
			// referenced by the crosstab or its charts, and is not a hidden-text binding.
			if (!usedBindings.contains(bindingName))
			{
				List<String> bindinglist = new ArrayList<String>();
				bindinglist.add(bindingName);
				if (!DACrosstabUtil.checkBindingsUsed(this.crosstabHandle, this.charts, bindinglist))
				{
					if (!hiddenTextUsedCBNames.contains(bindingName))
					{
						removedList.add(cch);
					}
				}
			}
		}


        // non-required bindings are kept unless they are dimension expressions.
        boolean isLinkedDesignTime = isLinkedDataModel();
        for (ComputedColumnHandle cch : removedList)
        {
            // Non-required candidates survive unless they are dimension expressions.
            if (nonRequiredCBNames.contains(cch.getName()) && !DAExpressionUtil.isDimensionExpr(cch, isLinkedDesignTime))
            {
                continue;
            }
            try
            {
                cch.drop();
            }
            catch (PropertyValueException e)
            {
                throw new DAExecutionException(e);
            }
        }
    }

	/**
	 * load column binding names which are used but not required as output column.
	 * 
	 * @param cbnameSet
	 * @throws DAExecutionException 
	 */
	@Override
	public void loadNonRequiredColumnBindingNames(Set<String> cbnameSet) throws DAExecutionException
	{
		super.loadNonRequiredColumnBindingNames(cbnameSet);

		loadHeaderColumnBindingNames(cbnameSet, true);
		loadDimensionViewColumnBindingNames(0, cbnameSet, true);
		loadDimensionViewColumnBindingNames(1, cbnameSet, true);
		loadGrandTotalColumnBindingNames(0, cbnameSet, true);
		loadGrandTotalColumnBindingNames(1, cbnameSet, true);
		
		int measuresCount = crosstabHandle.getMeasureCount();
		for (int i = 0; i < measuresCount; i++)
		{
			getMeasureView(i).loadNonRequiredColumnBindingNames(cbnameSet);
		}
	}
	
	/**
	 * collect referenced column bindings used in crosstab.
	 * 
	 * @param cbnameSet
	 * @throws DAExecutionException 
	 */
	@Override
	public void loadColumnBindingNames(Set<String> cbnameSet) throws DAExecutionException
	{
		super.loadColumnBindingNames(cbnameSet);
		
		loadHeaderColumnBindingNames(cbnameSet, false);
		loadDimensionViewColumnBindingNames(0, cbnameSet, false);
		loadDimensionViewColumnBindingNames(1, cbnameSet, false);
		loadGrandTotalColumnBindingNames(0, cbnameSet, false);
		loadGrandTotalColumnBindingNames(1, cbnameSet, false);
		// Comparison bindings are collected only in this pass, not in the non-required one.
		loadComparisonBindingNames(0, cbnameSet);
		loadComparisonBindingNames(1, cbnameSet);

		int measuresCount = crosstabHandle.getMeasureCount();
		for (int i = 0; i < measuresCount; i++)
		{
			getMeasureView(i).loadColumnBindingNames(cbnameSet);
		}

		// collect referenced column bindings used in crosstab charts.
		DACrosstabChartView chartView = getChartView(false);
		if (chartView != null)
		{
			chartView.loadColumnBindingNames(cbnameSet);
		}
	}
	

	/**
	 * @param axisType
	 * @param cbnameSet
	 * @param isNonRequired
	 * @throws DAExecutionException 
	 */
	private void loadGrandTotalColumnBindingNames(int axisType, Set<String> cbnameSet, boolean isNonRequired) throws DAExecutionException
	{
		DACrosstabCell cell = getGrandTotalHeaderCell(axisType);
		if (cell != null)
		{
			if(isNonRequired)
			{
				cell.loadNonRequiredColumnBindingNames(cbnameSet);
			}
			else
			{
				cell.loadColumnBindingNames(cbnameSet);
			}
		}
	}

	/**
	 * @param axisType
	 * @param cbnameSet
	 * @throws DAExecutionException 
	 */
	private void loadComparisonBindingNames(int axisType, Set<String> cbnameSet) throws DAExecutionException
	{
		// A one-row grid is read across its cells, and a taller grid down the first cell of each
		// row. For a data item, an expression like "[A] - [B]" is split on "-" and the outer
		// brackets stripped, giving "A" and "B".
		List<MeasureViewHandle> measureViewList = getMeasureViewHandleList();

		if (measureViewList != null && measureViewList.size() > 0)
		{
			for (MeasureViewHandle mvh : measureViewList)
			{
				DAAggregationCell aggregationCell = getGrandTotalCell(axisType, mvh);
				if (aggregationCell != null)
				{
					List subComponents = aggregationCell.getReportItem().getContents();
					Map mappingColmnBinding = getCrosstab().getAvailableBindingMap();
					
					if(subComponents == null)
					{
						return;
					}
					
					for (Object obj : subComponents)
					{
						if (obj instanceof GridHandle)
						{
							GridHandle grid = (GridHandle) obj;
							int rowCount = grid.getRows().getCount();
							if (rowCount == 1)
							{
								RowHandle rowHandle = (RowHandle) grid.getRows().get(0);
								int colCount = rowHandle.getCells().getCount();
								for (int i = 0; i < colCount; i++)
								{
									// The first item in each cell's first slot is treated as a
									// data item, and its result set column is mapped back to its
									// binding.
									String columnName = ((DataItemHandle) (rowHandle.getCells().get(i).getSlot(0).get(0)))
											.getResultSetColumn();
									cbnameSet.add( ( (DAColumnBinding) mappingColmnBinding.get(columnName)).getName());
								}
							}
							else
							{
								for (int i = 0; i < rowCount; i++)
								{
									CellHandle cellHandle = (CellHandle) ((RowHandle) grid.getRows().get(i)).getCells().get(0);
									String columnName = ((DataItemHandle) (cellHandle.getSlot(0).get(0))).getResultSetColumn();
									cbnameSet.add( ( (DAColumnBinding) mappingColmnBinding.get(columnName)).getName());
								}
							}
						}
						else if (obj instanceof DataItemHandle)
						{
							String strExp = aggregationCell.getColumnBinding().getExpression().getStringExpression();
							if(strExp.contains("-"))
							{
								String[] columns = strExp.split("-");
								for(String column : columns)
								{
									column = column.trim();
									String columnName = column.trim().substring(1, column.length() - 1);								
									cbnameSet.add( ( (DAColumnBinding) mappingColmnBinding.get(columnName)).getName());
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * collect header cell binding.
	 * 
	 * @param cbnameSet
	 * @param isNonRequired
	 * @throws DAExecutionException 
	 */
	private void loadHeaderColumnBindingNames(Set<String> cbnameSet, boolean isNonRequired) throws DAExecutionException
	{
		CrosstabCellHandle csh = crosstabHandle.getHeader();
		// A fresh wrapper is built for the header cell on each call.
		DACrosstabCell dhc = (DACrosstabCell) createItem(this.designHandle, csh);
		if(isNonRequired)
		{
			dhc.loadNonRequiredColumnBindingNames(cbnameSet);
		}
		else
		{
			dhc.loadColumnBindingNames(cbnameSet);
		}
	}

	/**
	 * collect dimension view binding.
	 * 
	 * @param axisType
	 * @param cbnameSet
	 * @param isNonRequired
	 * @throws DAExecutionException 
	 */
	private void loadDimensionViewColumnBindingNames(int axisType, Set<String> cbnameSet, boolean isNonRequired) throws DAExecutionException
	{
		int dimensionViewCount = crosstabHandle.getDimensionCount(axisType);
		for (int n = 0; n < dimensionViewCount; n++)
		{
			if(isNonRequired)
			{
				getDimensionView(axisType, n).loadNonRequiredColumnBindingNames(cbnameSet);
			}
			else
			{
				getDimensionView(axisType, n).loadColumnBindingNames(cbnameSet);
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obvivio.da.model.crosstab.IDACrosstab#getCrosstabFilterList()
	 */
	@Override
	public List<DAFilter> getCrosstabFilterList() throws DAExecutionException
	{
		List<DAFilter> filters = new ArrayList<DAFilter>();
		
		int measureCount = this.crosstabHandle.getMeasureCount();
		
		for (int i = 0; i < measureCount; i++)
		{
			DAMeasureView mv = (DAMeasureView) getMeasureView(i);
			filters.addAll(DAFilterHelper.getFilters(mv));
		}
		filters.addAll(DAFilterHelper.getFilters(this));
		
		List<DAColumnBinding> availableBindings = getAvailableBindings();
	
		List<DALevelView> cDlvList = getLevelViews(0);
		for (DALevelView dlv : cDlvList)
		{
			filters.addAll(DAFilterHelper.getFilters(dlv, availableBindings));
		}

		List<DALevelView> rDlvList = getLevelViews(1);
		for (DALevelView dlv : rDlvList)
		{
			filters.addAll(DAFilterHelper.getFilters(dlv, availableBindings));
		}

		// Sorting by id makes the order independent of the collection order above. Ids compare as
		// strings, so "10" sorts before "9".
		Collections.sort(filters, new Comparator()
		{
			@Override
			public int compare(Object o1, Object o2)
			{
				String id_1 = ((DAFilter) o1).getId();
				String id_2 = ((DAFilter) o2).getId();
				return id_1.compareTo(id_2);
			}
		});
		
		return filters;
	}
	
	@Override
	public List<DAFilter> getCrosstabFiltersForCubeExtract(int axis) throws DAExecutionException
	{
		List<DAFilter> filters = new ArrayList<DAFilter>();
		
		List<DAColumnBinding> availableBindings = this.getAvailableBindings();
		int measureCount = this.crosstabHandle.getMeasureCount();
		
		for (int i = 0; i < measureCount; i++)
		{
			DAMeasureView mv = getMeasureView(i);
			filters.addAll(DAFilterHelper.getFilters(mv, null, false));
		}
		
		// Measure filters are always included, but level filters only for the requested axis; any
		// axis other than 0 or 1 yields measure filters alone.
		if (0 == axis)
		{
			List<DALevelView> rDlvs = getLevelViews(0);
			for (DALevelView rDlv : rDlvs)
			{
				filters.addAll(DAFilterHelper.getFilters(rDlv, availableBindings, false));
			}
		}
		else if (1 == axis)
		{
			List<DALevelView> cDlvs = getLevelViews(1);
			for (DALevelView cDlv : cDlvs)
			{
				filters.addAll(DAFilterHelper.getFilters(cDlv, availableBindings, false));
			}
		}
		
		return filters;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obvivio.da.model.crosstab.IDACrosstab#modifyFiltersTarget(java.lang.String, boolean)
	 */
	@Override
	public void modifyFiltersTarget(String columnName, boolean isRemove) throws DAExecutionException
	{
		DAFilterHelper.modifyFiltersTarget(this, columnName, isRemove);
		
		int measureCount = this.crosstabHandle.getMeasureCount();
		for (int i = 0; i < measureCount; i++)
		{
			DAFilterHelper.modifyFiltersTarget(getMeasureView(i), columnName, isRemove);
		}

		List<DALevelView> cDlvList = getLevelViews(0);
		for (DALevelView dlv : cDlvList)
		{
			DAFilterHelper.modifyFiltersTarget(dlv, columnName, isRemove);
		}

		List<DALevelView> rDlvList = getLevelViews(1);
		for (DALevelView dlv : rDlvList)
		{
			DAFilterHelper.modifyFiltersTarget(dlv, columnName, isRemove);
		}
	}

	@Override
	public void setCube(CubeHandle ch) throws DAExecutionException
	{
		try
		{
			// A linked data model cube is attached through the report item's linked data model
			// instead of setCube.
			if (ch instanceof LinkedDataModelCubeHandle)
			{
				ReportItemHandle crosstab = (ReportItemHandle) this.crosstabHandle.getCrosstabHandle();
				crosstab.setLinkedDataModel(((LinkedDataModelCubeHandle) ch).getLinkedDataModel());
			}
			else
			{
				this.crosstabHandle.setCube(ch);
			}
		}
		catch (SemanticException e)
		{
			throw new DAExecutionException(e);
		}
	}
	
	private boolean isCountFunction(String aggFun)
	{
		return aggFun != null && (aggFun.equals("count") || aggFun.equals("count-distinct"));
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List<String[]> extractCubeData(IDAContext ctx, List<List<?>> axisLevels, 
			Set<SortCriteria> sortCriteria, int maxRecordsPerThread, 
			Map<Object, String> filterValuesMap, boolean isGroupByMV) throws DAExecutionException
	{
		// Index 0 holds the row levels and 1 the column levels, so axisLevels needs at least two
		// entries.
		List rowLevels = axisLevels.get(0);
		List columnLevels = axisLevels.get(1);
		return DADataExtractionHelper.extractCubeData(ctx,this.getCube().getCubeHandle(), rowLevels, 
				columnLevels, sortCriteria, maxRecordsPerThread, filterValuesMap, isGroupByMV);
	}
}
