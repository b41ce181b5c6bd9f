/*
 * Resolves the values of a query's user parameters from macro parameters and adds built-in context
 * values, either as a flat name-to-value map or as a list of UserParameter objects, and checks
 * each form for missing values. Each query parameter is looked up under a macro key made of
 * "user-parameter-" plus its name stripped of non-word characters. Built-ins are read from
 * contextData by the names in BUILT_IN_USER_PARAMETERS.
 */
package com.lorrirel.core.utils;

import com.google.common.collect.Lists;
import com.lorrirel.core.api.exception.MissingUserParametersException;
import com.lorrirel.core.model.UserParameter;
import com.lorrirel.core.model.query.Query;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LorriRelCoreUtils {


    /**
     * Names read from contextData when built-ins are enabled; this order is the order in which
     * buildUserParameterValues appends them.
     */
    public static final List<String> BUILT_IN_USER_PARAMETERS = Lists.newArrayList(
            "username", "userName", "userFullName", "email",
            "ceoType", "ceoId", "pageTitle", "pageId", "parentPageTitle",
            "parentPageId", "creator", "lastModifier", "spaceName", "spaceKey");
    

    /**
     * Writes into the caller's result map. macroParameters must be non-null whenever fromQuery is,
     * and contextData must be non-null whenever useBuiltInParameters is true.
     */
    public static void setUserParameterValues(
            Map<String, String> result, 
            Map<String, String> macroParameters,
            List<Query.UserParameter> fromQuery,
            boolean useBuiltInParameters, Map<String, String> contextData) {
        
        if (fromQuery != null) {
            for (Query.UserParameter userParam : fromQuery) {
                // Example: a parameter named "start date" is read from the macro key
                // "user-parameter-startdate".
                String macroParam = "user-parameter-" + userParam.getName().replaceAll("[^\\w]", "");
                String userValue = macroParameters.get(macroParam);
                // Null, empty or whitespace-only input falls back to the query's default value.
                if (StringUtils.isBlank(userValue)) {
                    result.put(userParam.getName(), userParam.getDefaultValue());
                } else {
                    result.put(userParam.getName(), userValue);
                }
            }
        }
        if (useBuiltInParameters) {
            for (String key : BUILT_IN_USER_PARAMETERS) {
                String value = contextData.get(key);
                if (value != null) {
                    // Each built-in is stored twice, under "$name" and "$!name"; context keys that
                    // are absent add nothing.
                    result.put("$" + key, value);
                    result.put("$!" + key, value);
                }
            }
        }
    }
    
    
    /**
     * Unlike setUserParameterValues, this accepts null macroParameters and keeps blank input as
     * null instead of substituting the default.
     */
    public static List<UserParameter> buildUserParameterValues(
            Map<String, String> macroParameters,
            List<Query.UserParameter> fromQuery,
            boolean useBuiltInParameters, Map<String, String> contextData) {
        
        List<UserParameter> result = Lists.newArrayList();
        
        if (fromQuery != null) {
            for (Query.UserParameter userParam : fromQuery) {
                String macroParam = "user-parameter-" + userParam.getName().replaceAll("[^\\w]", "");
                String userValue = macroParameters==null ? null : macroParameters.get(macroParam);
                result.add(new UserParameter(userParam, StringUtils.isBlank(userValue) ? null : userValue));
            }
        }
        if (useBuiltInParameters) {
            for (String key : BUILT_IN_USER_PARAMETERS) {
                String builtInValue = contextData.get(key);
                // Built-ins are added even when the context holds no value for them, giving one
                // entry per built-in name.
                UserParameter p = new UserParameter(true);
                p.setName(key);
                p.setValue(builtInValue);
                result.add(p);
            }
        }
        return result;
    }



    public static boolean hasBlankValue(Map<String, String> userParameters, boolean useBuiltInParameters) {
        for (String key : userParameters.keySet()) {
            String value = userParameters.get(key);
            // Only null counts as missing here, not empty strings; built-in names are exempt only
            // when built-ins are enabled.
            if (value == null && !(useBuiltInParameters && BUILT_IN_USER_PARAMETERS.contains(key))) {
                return true;
            }
        }
        return false;
    }
    
    
    public static void checkBlankValues(List<UserParameter> userParameters, boolean useBuiltInParameters) {
        for (UserParameter p : userParameters) {
            // Stops at the first non-built-in parameter whose getValueOrDefault() is blank and
            // reports its name together with the full list.
            if (!p.isBuiltIn() && StringUtils.isBlank(p.getValueOrDefault())) {
                throw new MissingUserParametersException(userParameters, p.getName());
            }
        }
    }
}
