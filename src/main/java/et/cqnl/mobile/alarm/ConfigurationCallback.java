/*
 * Receives notice that a configuration component has changed, together with its configuration
 * object.
 */
package et.cqnl.mobile.alarm;

import et.cqnl.mobile.configuration.Configuration;
import et.cqnl.mobile.configuration.ConfigurationComponent;

public interface ConfigurationCallback {

	public void signalStateChange(ConfigurationComponent component,
			Configuration configuration);

}
