/*
 * Captures a view design's name, aliases, selection and form formulas, columns and actions at
 * construction, then answers design-analysis queries from that snapshot. The selection formula is
 * translated into a query string lazily and cached. The entry form is found by searching that
 * query's JSON for a form term. getExtract maps lowercase column names to property names or
 * $atFormula nodes, and sort order, category count and the system-view check are derived from the
 * columns and names.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.commons.Platform;
import com.pelmerio.commons.json.JsonArray;
import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.json.JsonObject;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.design.analysis.Action;
import com.pelmerio.design.analysis.StoredCursor;
import com.pelmerio.design.analysis.View;
import com.pelmerio.design.analysis.ViewColumn;
import com.pelmerio.design.analysis.impl.GenericAction;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.util.DominoNativeUtils;
import com.pelmerio.domino.napi.wrap.NSFFormula;
import com.pelmerio.domino.napi.wrap.NSFView;
import com.pelmerio.domino.napi.wrap.design.NSFAction;
import com.pelmerio.domino.napi.wrap.design.NSFViewColumn;
import com.pelmerio.domino.napi.wrap.design.NSFViewFormat;
import com.pelmerio.formula.translator.FormulaTranslatorUtil;
import com.ibm.commons.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link View} implementation based on an {@link NSFView}
 * 
 */
public class NSFAnalysisView implements View, StoredCursor {
	private static final Logger log = DominoPlatformLog.PLATFORM_LOG;

	
	private final	String					name;
	private final	List<String>			aliases;
	private final	String					selectionFormula;
	private final	List<ViewColumn>		columns;
	/**
	 * Null until getSelectionQuery first runs. Afterwards it holds the translated query, or an
	 * empty string when translation failed.
	 */
	private			String					queryCache = null;
	private final List<Action>			actions;
	private final String formFormula;

	/**
	 * Native formula handles are freed in finally blocks once their text is read. A missing
	 * selection or form formula becomes an empty string, and a missing view format gives an empty
	 * column list.
	 */
	public NSFAnalysisView(NSFView view) throws DominoException {
		this.name = view.getTitle();
		this.aliases = view.getAliases();
		NSFFormula formula = view.getSelectionFormula();
		if(formula != null){
			try {
				selectionFormula = formula.getFormulaText(true).replace("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				formula.free();
			}
		} else {
			selectionFormula = ""; //$NON-NLS-1$
		}
		NSFFormula formFormula = view.getFormFormula();
		if(formFormula != null){
			try {
				this.formFormula = formFormula.getFormulaText(false).replace("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			} finally {
				formFormula.free();
			}
		} else {
			this.formFormula = ""; //$NON-NLS-1$
		}
		
		NSFViewFormat viewFormat = view.getFormat();
		if(viewFormat != null){
			List<NSFViewColumn> cols = viewFormat.getColumns();
			this.columns = new ArrayList<ViewColumn>(cols.size());
			for(NSFViewColumn col : cols) {
				this.columns.add(new NSFAnalysisViewColumn(col));
			}
		} else {
			this.columns = Collections.emptyList();
		}
		
		this.actions = new ArrayList<Action>();
		// Each action keeps only its title and script.
		for(NSFAction a : view.getActions()) {
			this.actions.add(new GenericAction(a.getTitle(), a.getScript()));
		}
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<String> getAliases() {
		return Collections.unmodifiableList(this.aliases);
	}
	
	@Override
	public List<ViewColumn> getColumns() {
		return Collections.unmodifiableList(this.columns);
	}

	@Override
	public String getNativeSelectionQuery() {
		return this.selectionFormula;
	}

	/**
	 * Synchronized, so only one thread translates on first use. A failure is cached as an empty
	 * string and not retried.
	 */
	@Override
	public synchronized String getSelectionQuery() {
		if(queryCache == null) {
			try {
				queryCache = FormulaTranslatorUtil.toQuery(selectionFormula);
			} catch(Throwable t) {
				if(log.isInfoEnabled()) {
					log.info("Encountered exception when trying to parse formula \"{0}\": {1}", selectionFormula, t.getMessage());
				}
				// TODO is storing safe, or should it be recalculated next time?
				queryCache = ""; //$NON-NLS-1$
			}
		}
		return queryCache;
	}

	@Override
	public String getQuery() {
		return getSelectionQuery();
	}

	/**
	 * Returns an empty string when the translated query is empty or isn't valid JSON. Otherwise it
	 * returns the result of seekFormNode passed through StringUtil.toString.
	 */
	@Override
	public String getEntryDetailForm() {
		String queryString = getSelectionQuery();
		if(!StringUtil.isNotEmpty(queryString)) {
			return ""; //$NON-NLS-1$
		}
		try {
			JsonObject query = JsonObject.fromJson(queryString);
			return StringUtil.toString(seekFormNode(query));
		} catch(JsonException e) {
			Platform.log(e);
			return ""; //$NON-NLS-1$
		}
	}
	@Override
	public String getEntryEditForm() {
		return getEntryDetailForm();
	}
	
	/**
	 * Depth-first search that returns the string value of the first object whose only key is form.
	 * Objects with more keys, or whose form value isn't a string, are searched through their
	 * values instead. Example: {"$and":[{"form":"Person"},{"status":"x"}]} yields Person, and with
	 * no such object the result is null.
	 */
	private String seekFormNode(Object node) {
		if(node instanceof JsonObject) {
			JsonObject obj = (JsonObject)node;
			Set<Map.Entry<String,Object>> entrySet = obj.entrySet();
			if(entrySet.size()==1) {
				Map.Entry<String,Object> entry = entrySet.iterator().next();
				if("form".equals(entry.getKey())) { //$NON-NLS-1$
					if(entry.getValue() instanceof String) {
						return (String)entry.getValue();
					}
				}
			}
			for(Map.Entry<String,Object> entry : entrySet) {
				String result = seekFormNode(entry.getValue());
				if(result != null) {
					return result;
				}
			}
		} else if(node instanceof JsonArray) {
			JsonArray arr = (JsonArray)node;
			for(Object child : arr) {
				String result = seekFormNode(child);
				if(result != null) {
					return result;
				}
			}
		}
		return null;
	}

	/**
	 * An empty column formula maps the lowercase column name to itself, and a formula the
	 * translator reports as a simple property maps to the lowercased formula. Any other formula,
	 * including one it fails to parse, maps to an object holding it under $atFormula, so a column
	 * Total with such a formula F gives "total":{"$atFormula":"F"}. A form key mapped to form is
	 * added when no column produced one, and JSON or IO errors are rethrown unchecked.
	 */
	@Override
	public String getExtract() {
		JsonObject result = new JsonObject();
		try {
			for(ViewColumn col : columns) {
				String name = StringUtil.toString(col.getName());
				String formula = col.getNativeValueExpression();
				boolean isSimplePropertyFormula;
				if(StringUtil.isEmpty(formula)) {
					result.put(name.toLowerCase(), name.toLowerCase());
				} else {
					try {
						isSimplePropertyFormula = FormulaTranslatorUtil.isSimplePropertyFormula(formula);
					} catch(Throwable t) {
						if(log.isInfoEnabled()) {
							log.info("Encountered exception when trying to parse formula \"{0}\": {1}", formula, t.getMessage());
						}
						isSimplePropertyFormula = false;
					}
					if(isSimplePropertyFormula) {
						result.put(name.toLowerCase(), formula.toLowerCase());
					} else {
						JsonObject node = new JsonObject();
						node.put("$atFormula", formula); //$NON-NLS-1$
						result.put(name.toLowerCase(), node);
					}
				}
			}
			if(!result.containsKey("form")) { //$NON-NLS-1$
				result.put("form", "form"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return result.toJson(false);
		} catch (JsonException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts categorized columns, giving zero when the view has no columns.
	 */
	@Override
	public int getCategoryCount() {
		int total = 0;
		for(ViewColumn col : getColumns()){
			if(col.isCategorized()) {
				total++;
			}
		}
		return total;
	}

	/**
	 * Keeps column order and includes a column only when it has a sort order and a non-empty sort
	 * expression.
	 */
	@Override
	public List<String> getOrderBy() {
		List<String> result = new ArrayList<String>();
		for(ViewColumn col : getColumns()) {
			ViewColumn.SortOrder sortOrder = col.getSortOrder();
			if(sortOrder!=null) {
				String orderBy = col.getSortExpression();
				if(StringUtil.isNotEmpty(orderBy)) {
					result.add(orderBy);
				}
			}
		}
		return result;
	}

	/**
	 * A view is a system view when its title or aliases match one of three fixed design names, or
	 * when any effective design name starts with $$.
	 */
	@Override
	public boolean isSystemView() {
		String title = getName();
		List<String> aliases = getAliases();
		if(DominoNativeUtils.matchesDesignName(title, aliases, "$Subscriptions")) { //$NON-NLS-1$
			return true;
		}
		if(DominoNativeUtils.matchesDesignName(title, aliases, "($Profiles)")) { //$NON-NLS-1$
			return true;
		}
		if(DominoNativeUtils.matchesDesignName(title, aliases, "($Trash)")) { //$NON-NLS-1$
			return true;
		}
		List<String> names = DominoNativeUtils.getEffectiveDesignNames(getName(), getAliases());
		for(String name : names) {
			if(name.startsWith("$$")) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	@Override
	public List<Action> getActions() {
		return Collections.unmodifiableList(actions);
	}

	/**
	 * Returns an empty string, not null, when the view has no form formula.
	 */
	@Override
	public String getNativeFormFormula() {
		return formFormula;
	}
}
