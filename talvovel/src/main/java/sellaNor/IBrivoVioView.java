/*
 * Callback through which a view learns that a paddle-puck game state changed.
 */
package sellaNor;

import talvovel.PaddlePuckGameState;

public interface IBrivoVioView
{
	
	void SignalGameStateChanged(PaddlePuckGameState pgs);
	
}
