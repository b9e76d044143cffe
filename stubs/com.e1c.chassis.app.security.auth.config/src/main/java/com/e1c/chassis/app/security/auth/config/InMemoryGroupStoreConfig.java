// Stand-in for the authentication configuration's in-memory group store config.
package com.e1c.chassis.app.security.auth.config;

/**
 * Groups kept in memory.
 */
public class InMemoryGroupStoreConfig extends GroupStoreConfig {

}
