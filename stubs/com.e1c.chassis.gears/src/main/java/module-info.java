// Stand-in for the host framework's utility module (annotations, preconditions, templates, time).
module com.e1c.chassis.gears {
	requires transitive jcip.annotations;

	exports com.e1c.annotations;
	exports com.e1c.chassis.gears.base;
	exports com.e1c.chassis.gears.classloader;
	exports com.e1c.chassis.gears.concurrent;
	exports com.e1c.chassis.gears.env;
	exports com.e1c.chassis.gears.string;
	exports com.e1c.chassis.gears.time;
}
