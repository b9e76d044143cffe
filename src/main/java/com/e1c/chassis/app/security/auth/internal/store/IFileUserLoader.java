package com.e1c.chassis.app.security.auth.internal.store;

import com.e1c.chassis.app.security.auth.internal.AuthException;

import java.util.Map;

interface IFileUserLoader
{

	/**
	 * Puts each user of the file into the map, with its credential decoded, or null without one.
	 */
	void load(Map<String, String> map, IPasswordDecoder passwordDecoder) throws AuthException;

}
