/*
 * Lists the message kinds for the game: connection control, paddle input and state updates.
 */
package talvovel;

public enum PaddlePuckMessage {
    Undefined,
    Heartbeat,
    CloseConnection,
    DesiredPaddleDisplacement,
    GameStatePositionsUpdate,
    GameStatePuckStateUpdate,
    GameStateScoresUpdate,
    GameStateMatchSecondsLeft
}
