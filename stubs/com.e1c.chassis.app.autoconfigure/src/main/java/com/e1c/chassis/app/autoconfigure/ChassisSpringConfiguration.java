// Stand-in for the host framework's Spring configuration annotation.
package com.e1c.chassis.app.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AliasFor;

/**
 * Marks a Spring configuration class of an application module.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Configuration
public @interface ChassisSpringConfiguration {

	/**
	 * @return the bean name of the configuration class.
	 */
	@AliasFor(annotation = Configuration.class)
	String value() default "";
}
