/*
 * Callbacks a view gets on each client update tick and on server loss.
 */
package sellaNor;

public interface IPrileLinView
{
	
	void SignalUpdate();
	void SignalServerDisconnected();
	
}
