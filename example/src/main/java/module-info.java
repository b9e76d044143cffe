/**
 * Reads the authentication module and the configuration, instance, lifecycle and SSL modules whose
 * types Example registers or calls.
 */
module com.e1c.chassis.app.security.auth.example {
	requires com.e1c.chassis.app.security.auth;
	requires com.e1c.chassis.config;
	requires com.e1c.chassis.config.yaml;
	requires com.e1c.chassis.app.instance.api;
	requires com.e1c.chassis.app.lifecycle.api;
	requires com.e1c.chassis.app.config.app;
	requires com.e1c.chassis.app.security.ssl.api;
}
