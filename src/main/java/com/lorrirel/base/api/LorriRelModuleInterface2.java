/*
 * Interface that returns spreadsheet names as triples for a Context, and also reports the license
 * type as a long and the SEN string.
 */
package com.lorrirel.base.api;

import com.lorrirel.core.model.Context;
import com.lorrirel.dialect.api.CapabilityEntities;
import com.lorrirel.spi.models.Tuple;

import java.util.List;

public interface LorriRelModuleInterface2 {
    List<Tuple.Truple<String, String, CapabilityEntities.EntityType>> getSpreadsheetNames(Context context);

    long getLicenseType();

    String getSEN();
}
