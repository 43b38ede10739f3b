/*
 * JSON-mapped response pairing a route id with an array of formatted stop schedules.
 */
package dorlaren.android.customer.map.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForecastingUpdateResponse {

	private Long routeId;
	private FormattedStopSchedule[] stopSchedules;

	public Long getRouteId() {
		return routeId;
	}
	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public FormattedStopSchedule[] getStopSchedules() {
		return stopSchedules;
	}
	public void setStopSchedules(FormattedStopSchedule[] stopSchedules) {
		this.stopSchedules = stopSchedules;
	}
}
