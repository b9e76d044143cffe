package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.util.Map;
import java.util.Set;

interface IFileGroupLoader
{

	/**
	 * Puts each user of the file into the map with the names of its groups.
	 */
	void load(Map<String, Set<String>> map) throws AuthException;

}
