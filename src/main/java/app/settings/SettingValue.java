/*
 * Holds one setting as a string value plus an enabled flag, which defaults to false.
 */
package app.settings;

public class SettingValue {
	public boolean enabled = false;
	public String value;
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
