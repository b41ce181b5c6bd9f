/*
 * Assembles a URL from a base string and a map of query parameters, with each key and value
 * URL-encoded. The builder's own map is filled by the constructors and put. getUrl(field, value)
 * adds its pair to a copy, so one builder can yield many links that differ in one parameter.
 */
package com.lorrirel.base.utils;

import com.atlassian.confluence.util.GeneralUtil;
import com.google.common.collect.Maps;

import java.util.Map;

public class UriBuilder {

    private final String baseUrl;

    private final Map<String, Object> parameters;

    public UriBuilder(String baseUrl, Map<String, Object> parameters) {
        this.baseUrl = baseUrl;
        // Copies the caller's map, so later changes to that map do not reach this builder.
        this.parameters = Maps.newHashMap(parameters);
    }

    public UriBuilder(String baseUrl){
        this.baseUrl = baseUrl;
        this.parameters = Maps.newHashMap();
    }
    public UriBuilder put(String key, Object value) {
        parameters.put(key, value);
        return this;
    }
    public String getUrl(String field, Object value) {
        Map<String, Object> parameters = Maps.newHashMap(this.parameters);
        parameters.put(field, value);
        return getUrl(parameters);
    }

    public String getUrl() {
        return getUrl(parameters);
    }
    private String getUrl(Map<String, Object> parameters) {
        StringBuilder sb = new StringBuilder(baseUrl);
        boolean hasQueryString = false;
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            // Null values are skipped; the first kept pair gets "?" and every later one "&". For
            // example, base "/x" with {a=1, b=null} gives "/x?a=1". Pair order follows HashMap
            // iteration, not the order of put calls.
            if(param.getValue() != null){
                if(hasQueryString) {
                    sb.append("&");
                }else {
                    hasQueryString = true;
                    sb.append("?");
                }
                sb.append(GeneralUtil.urlEncode(param.getKey()))
                        .append("=")
                        .append(GeneralUtil.urlEncode(param.getValue().toString()));
            }
        }
        return sb.toString();
    }

}
