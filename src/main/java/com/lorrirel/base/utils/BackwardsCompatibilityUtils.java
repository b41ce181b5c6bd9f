package com.lorrirel.base.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.springframework.util.ReflectionUtils;

/**
 * Utility methods to support backward compatibility between versions of things like Confluence, JIRA or the Plugin Framework
 */
public class BackwardsCompatibilityUtils {

	/**
	 * Invokes a method by reflection. If the method doesn't exist or fails, returns the default value.
	 */
	public static <T> T invoke(Object licenseService, String methodName, T defaultValue){
    	Method method = ReflectionUtils.findMethod(licenseService.getClass(), methodName);
    	if(method == null){
    		return defaultValue;
    	}
    	try {
    		method.setAccessible(true);
			Object result = method.invoke(licenseService);
			return (T)result;
		} catch (IllegalAccessException e) {
			return defaultValue;
		} catch (InvocationTargetException e) {
			return defaultValue;
		}

	}
	
}
