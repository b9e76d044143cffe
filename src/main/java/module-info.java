module com.e1c.chassis.app.security.auth {
	requires com.e1c.chassis.config;
	requires com.e1c.chassis.config.yaml;
	requires com.e1c.chassis.app.autoconfigure;
	requires com.e1c.chassis.app.instance.api;
	requires com.e1c.chassis.app.jmx.mbean.api;
	requires com.e1c.chassis.app.lifecycle.api;
	requires com.e1c.chassis.app.config.app;
	requires com.e1c.chassis.app.security.auth.api;
	requires com.e1c.chassis.app.security.auth.config;
	requires com.e1c.chassis.app.security.ssl.api;
	requires transitive com.e1c.chassis.gears;
	requires com.e1c.chassis.auth.linux.gssapi;
	requires com.e1c.chassis.auth.win.sspi;
	requires org.slf4j;
	requires com.e1c.g5i18n;
	requires transitive spring.core;
	requires transitive spring.beans;
	requires transitive spring.context;
	requires java.naming;
	requires java.xml;
	requires java.security.jgss;

	exports com.e1c.chassis.app.security.auth.spi to java.base;
	exports com.e1c.chassis.app.security.auth.internal.ldap to java.naming;
	exports com.e1c.chassis.app.security.auth.internal.login
			to com.e1c.chassis.app.jmx.server, com.e1c.chassis.app.jmx.security;

	opens com.e1c.chassis.app.security.auth.internal
			to spring.core, spring.beans, spring.context, com.e1c.chassis.app.lifecycle, com.e1c.g5i18n;
	// The authenticator package is opened to spring.core and spring.beans but not to
	// spring.context or the lifecycle module, unlike the internal, login and store packages.
	opens com.e1c.chassis.app.security.auth.internal.authenticator
			to spring.core, spring.beans, com.e1c.g5i18n;
	opens com.e1c.chassis.app.security.auth.internal.ldap
			to com.e1c.g5i18n;
	opens com.e1c.chassis.app.security.auth.internal.login
			to spring.core, spring.beans, spring.context, com.e1c.chassis.app.lifecycle, com.e1c.g5i18n;
	opens com.e1c.chassis.app.security.auth.internal.securitydomain
			to com.e1c.g5i18n;
	opens com.e1c.chassis.app.security.auth.internal.store
			to spring.core, spring.beans, spring.context, com.e1c.chassis.app.lifecycle, com.e1c.g5i18n;
}
