/*
 * Implements the older FormulaManager totals call. It builds a TotalsApplier from a query
 * instance's totals and the given statement, then runs it through
 * FormulaManager2Impl.queryForTotals, so both managers share one totals query path.
 */
package com.lorrirel.base.core;

import com.lorrirel.base.deprecated.TotalsApplier;
import com.lorrirel.base.renderer.RendererManager;
import com.lorrirel.core.api.FormulaManager;
import com.lorrirel.core.model.query.QueryInstance;
import com.lorrirel.dialect.api.JdbcException;
import com.lorrirel.dialect.api.ResolvedDialect;
import com.lorrirel.dialect.api.SQLStatement;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

public class FormulaManagerImpl implements FormulaManager {

	private final RendererManager rendererManager;
	private final FormulaManager2Impl delegate;
	
	public FormulaManagerImpl(RendererManager rendererManager, final FormulaManager2Impl delegate) {
        this.rendererManager = rendererManager;
        this.delegate = delegate;
    }

    @Override
    public Tuple<JdbcException, List<Tuple.Truple<Integer, String, String>>> getTotals(ResolvedDialect jdbc, int fieldLength, QueryInstance query, SQLStatement sql) {

        // fieldLength - 1 follows the last-index count convention that FormulaManager2Impl uses,
        // e.g. 5 fields give 4.
        TotalsApplier totalsApplier = new TotalsApplier(rendererManager, query.query().getTotals(), sql, fieldLength - 1);
        return delegate.queryForTotals(jdbc, totalsApplier);
    }
}
