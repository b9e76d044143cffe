// Stand-in for the authentication configuration's base store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * A named user or group store.
 */
public abstract class StoreConfig {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[name=" + name + "]";
	}

}
