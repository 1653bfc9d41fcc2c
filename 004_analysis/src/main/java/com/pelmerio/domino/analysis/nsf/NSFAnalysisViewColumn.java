/*
 * Builds a fixed snapshot of a Domino view column's design for design analysis. The constructor
 * reads the name, title, formula text and flag sets from the NSFViewColumn once, and the getters
 * serve those stored values. The expression getters run the stored formula through
 * FormulaTranslatorUtil on every call. When the formula is empty, they translate the column name
 * instead.
 */
package com.pelmerio.domino.analysis.nsf;

import com.pelmerio.commons.log.Logger;
import com.pelmerio.commons.util.StringUtil;
import com.pelmerio.design.analysis.ViewColumn;
import com.pelmerio.domino.DominoPlatformLog;
import com.pelmerio.domino.napi.DominoAPI;
import com.pelmerio.domino.napi.DominoException;
import com.pelmerio.domino.napi.enums.VCF1;
import com.pelmerio.domino.napi.enums.VCF3;
import com.pelmerio.domino.napi.wrap.NSFFormula;
import com.pelmerio.domino.napi.wrap.design.NSFViewColumn;
import com.pelmerio.formula.translator.FormulaTranslatorUtil;

import java.util.Collection;
import java.util.EnumSet;

public class NSFAnalysisViewColumn implements ViewColumn {

	private static final Logger log = DominoPlatformLog.PLATFORM_LOG;

	private final String name;
	private final String title;
	private final String formula;
	private final ViewColumn.SortOrder sortOrder;
	private final boolean categorized;
	private final boolean hidden;
	private final EnumSet<ViewColumn.Flag> flags;

	public NSFAnalysisViewColumn(NSFViewColumn column) throws DominoException {
		this.name = column.getName();
		this.title = column.getTitle();

		NSFFormula columnFormula = column.getFormula(DominoAPI.get());
		try {
			// Rewrites CRLF line endings as LF. The native formula handle is freed in the finally
			// block even if reading the text throws.
			this.formula = columnFormula.getFormulaText(false).replace("\r\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			columnFormula.free();
		}

		// The sort order is set only when the Sort flag is present. For example, SortDescending
		// without Sort leaves the sort order null.
		if (column.getFlags().contains(VCF1.Sort)) {
			if (column.getFlags().contains(VCF1.SortDescending)) {
				this.sortOrder = ViewColumn.SortOrder.DESCENDING;
			} else {
				this.sortOrder = ViewColumn.SortOrder.ASCENDING;
			}
		} else {
			this.sortOrder = null;
		}

		this.categorized = column.getFlags().contains(VCF1.SortCategorize);
		this.hidden = column.getFlags().contains(VCF1.Hidden);

		// Only VCF3.Color is carried over into the exposed flag set; no other native flag is
		// mapped.
		this.flags = EnumSet.noneOf(ViewColumn.Flag.class);
		if (column.getFlags3().contains(VCF3.Color)) {
			flags.add(ViewColumn.Flag.COLOR);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	@Override
	public String getNativeValueExpression() {
		return formula;
	}

	public String getValueExpression() {
		if (StringUtil.isNotEmpty(formula)) {
			try {
				return FormulaTranslatorUtil.toValueExpression(formula);
			} catch (Throwable t) {
				if (log.isInfoEnabled()) {
					log.info("Encountered exception when trying to parse formula \"{0}\": {1}", formula, t.getMessage());
				}
				return ""; //$NON-NLS-1$
			}
		} else {
			// An empty or null formula falls back to translating the column name.
			return FormulaTranslatorUtil.toValueExpression(name);
		}
	}

	public String getNativeSortExpression() {
		return formula;
	}

	@Override
	public String getSortExpression() {
		if (StringUtil.isNotEmpty(formula)) {
			try {
				return FormulaTranslatorUtil.toValueExpression(formula);
			} catch (Throwable t) {
				if (log.isInfoEnabled()) {
					log.info("Encountered exception when trying to parse formula \"{0}\": {1}", formula, t.getMessage());
				}
				return ""; //$NON-NLS-1$
			}
		} else {
			// With no formula, the name goes through the sort translator rather than the value
			// translator.
			return FormulaTranslatorUtil.toSortExpression(name);
		}
	}

	@Override
	public SortOrder getSortOrder() {
		return sortOrder;
	}

	@Override
	public boolean isCategorized() {
		return categorized;
	}

	public boolean isHidden() {
		return hidden;
	}

	public Collection<ViewColumn.Flag> getFlags() {
		// Returns a copy so callers cannot change the stored set. The EnumSet overload of copyOf
		// also accepts an empty set.
		return EnumSet.copyOf(flags);
	}

}
