/*
 * Declares the bookkeeping for formulas: the upgrade steps for the dependency table, saving and
 * removing dependencies, listing them for an endpoint and role, executing a formula's SQL, and
 * keeping the table in step with column renames.
 */
package com.lorrirel.dialect.api;

import com.lorrirel.dialect.exceptions.CircularFormulaException;
import com.lorrirel.dialect.model.formulas.Endpoint;
import com.lorrirel.dialect.model.formulas.FormulaDependency;

import java.util.List;

public interface CapabilityFormulas {

    void upgradeTask2_createFormulaDependenciesTable(JdbcWrapper jdbc);

    void upgradeTask2_upgradeExistingTables(JdbcWrapper jdbc);

    void saveFormulaDependency(JdbcWrapper jdbc, FormulaDependency item);

    void removeFormulaDependencies(JdbcWrapper jdbc, Endpoint endpoint, FormulaDependency.EndpointRole role);

    /**
     * Implementations may report a dependency cycle through the checked CircularFormulaException,
     * which every caller must handle.
     */
    List<Endpoint> listFormulaDependencies(JdbcWrapper jdbc, Endpoint endpoint, FormulaDependency.EndpointRole role, boolean cascade, boolean includeSelf) throws CircularFormulaException;

    void executeFormula(JdbcWrapper jdbc, Endpoint endpoint, String sql);

    void renameColumnInFormulaDependencyTable(JdbcWrapper jdbc, String localTableName, String oldColumnName, String newColumnName, List<Endpoint> endpointsToUpdate);
}
