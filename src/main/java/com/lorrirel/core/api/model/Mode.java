package com.lorrirel.core.api.model;

import org.apache.commons.lang.StringUtils;

public enum Mode {
	// Used administratively, to make sure nobody will modify the tables.
	READ_ONLY, 
	
	// Normal situation: the user can read and write.
	READ_WRITE, 
	;
	
	/**
	 * Blank input gives null. Any other text must match a constant name exactly, or valueOf throws
	 * IllegalArgumentException.
	 */
	public static Mode parse(String mode) {
		if (StringUtils.isBlank(mode)) {
			return null;
		}
		return Enum.valueOf(Mode.class, mode);
	}
}
