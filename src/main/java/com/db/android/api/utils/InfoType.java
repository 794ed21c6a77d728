package com.db.android.api.utils;

/**
 * What a CommandRunner reads from its command's output.
 */
enum InfoType {
	/**
	 * Lower-case constants: valueOf and name() use exactly these spellings.
	 */
	cpu, mem
}
