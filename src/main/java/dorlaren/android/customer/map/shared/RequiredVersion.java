/*
 * Holds a required version string and its message, bound from JSON by Jackson through plain
 * getters and setters.
 */
package dorlaren.android.customer.map.shared;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequiredVersion {

	private String requiredVersion;
	private String requiredMessage;

	public String getRequiredVersion() {
		return requiredVersion;
	}
	public void setRequiredVersion(String requiredVersion) {
		this.requiredVersion = requiredVersion;
	}

	public String getRequiredMessage() {
		return requiredMessage;
	}
	public void setRequiredMessage(String requiredMessage) {
		this.requiredMessage = requiredMessage;
	}
}
