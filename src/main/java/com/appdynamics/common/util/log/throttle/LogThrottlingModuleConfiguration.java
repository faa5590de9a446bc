/*
 * Holds the flush task's interval, one minute unless configured otherwise; bean validation rejects
 * a null value.
 */
package com.appdynamics.common.util.log.throttle;

import com.appdynamics.common.util.datetime.TimeUnitConfiguration;

import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class LogThrottlingModuleConfiguration {

	@NotNull
	TimeUnitConfiguration flushTaskSchedule = new TimeUnitConfiguration(1L, TimeUnit.MINUTES);

}
