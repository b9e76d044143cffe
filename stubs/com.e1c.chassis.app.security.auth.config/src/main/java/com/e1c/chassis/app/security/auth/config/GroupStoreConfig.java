// Stand-in for the authentication configuration's base group store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * A store that holds the groups of users.
 */
public abstract class GroupStoreConfig extends StoreConfig {

}
