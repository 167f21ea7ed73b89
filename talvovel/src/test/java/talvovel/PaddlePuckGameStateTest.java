/*
 * Drives PaddlePuckGameState without any display by calling Update(false) in loops, and checks the
 * countdown and match clock, scoring, alternating serves, bounces and paddle limits through its
 * getters and setters. Most tests reach live play through inPlay, which runs the countdown until
 * the puck state is 0. Every wait goes through updateUntil.
 */
package talvovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class PaddlePuckGameStateTest
{
	/**
	 * Advances exactly the given number of cycles with the flag false; the last test shows that
	 * true moves paddle 1 after the puck.
	 */
	private static void update(PaddlePuckGameState gs, int cycles)
	{
		for (int i = 0; i < cycles; i++) gs.Update(false);
	}

	private static void updateUntil(PaddlePuckGameState gs, BooleanSupplier done)
	{
		// The 2000-cycle cap bounds every wait, and the assert after it turns a condition that
		// never comes true into a failure instead of an endless loop.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) gs.Update(false);
		assertTrue(done.getAsBoolean());
	}

	/** A new match run through its countdown until the first serve is in play. */
	private static PaddlePuckGameState inPlay()
	{
		PaddlePuckGameState gs = new PaddlePuckGameState();
		updateUntil(gs, () -> gs.getPuckState() == 0);
		return gs;
	}

	@Test
	public void countdownThenFirstServeTowardsPaddleOnesEndAndTheMatchClock()
	{
		PaddlePuckGameState gs = new PaddlePuckGameState();
		// One update takes the shown seconds from -10 to -9, and after 500 updates in all the
		// clock reads 300 while the puck is still hidden. One more update gives 299.
		assertEquals(-10, gs.getSecondsLeft());
		update(gs, 1);
		assertEquals(-9, gs.getSecondsLeft());
		update(gs, 499);
		assertEquals(300, gs.getSecondsLeft());
		// the puck is still hidden, rising from below the table
		assertEquals(3, gs.getPuckState());
		update(gs, 1);
		assertEquals(299, gs.getSecondsLeft());
		updateUntil(gs, () -> gs.getPuckState() == 0);
		assertEquals(-1f, gs.getPuckSpeed()[2], 0f);
		// Runs exactly the cycles left up to getTotalMatchCycles, so the match ends and the next
		// countdown begins.
		update(gs, gs.getTotalMatchCycles() - gs.getGamecycle());
		// the match is over: the next countdown holds the puck hidden at the centre
		assertEquals(-10, gs.getSecondsLeft());
		assertEquals(3, gs.getPuckState());
		assertArrayEquals(new float[] {0f, -10f, 0f}, gs.getPuckPosition(), 0f);
	}

	@Test
	public void goalsAtEachEndScoreForTheOtherPlayerAndServesAlternate()
	{
		PaddlePuckGameState gs = inPlay();
		// Moves paddle 0 aside to x 30 so that the first serve, heading to negative z, is not met
		// and the point goes to player 1.
		gs.setPaddlePosition(0, 30f, 0f, -105f);
		updateUntil(gs, () -> gs.getPuckState() != 0);
		assertEquals(0, gs.getScore(0));
		assertEquals(1, gs.getScore(1));
		// sinking, sliding to the centre and rising again
		assertEquals(1, gs.getPuckState());
		updateUntil(gs, () -> gs.getPuckState() == 2);
		updateUntil(gs, () -> gs.getPuckState() == 3);
		assertArrayEquals(new float[] {0f, -10f, 0f}, gs.getPuckPosition(), 0f);
		updateUntil(gs, () -> gs.getPuckState() == 0);
		// After that goal, the next serve heads towards positive z, the opposite end from the
		// first serve.
		assertEquals(1f, gs.getPuckSpeed()[2], 0f);
		gs.setPaddlePosition(1, -30f, 0f, 105f);
		updateUntil(gs, () -> gs.getPuckState() != 0);
		assertEquals(1, gs.getScore(0));
		assertEquals(1, gs.getScore(1));
	}

	@Test
	public void puckBouncesOffTheSideWallsAndAStillPaddle()
	{
		PaddlePuckGameState gs = inPlay();
		// A puck at x 30 moving +2 per cycle meets the wall within 5 cycles. It comes back at
		// -1.8, which is 90% of its speed, and stays inside 40 minus the puck radius.
		gs.setPuckPosition(30f, 0f, 0f);
		gs.setPuckSpeed(2f, 0f, 0f);
		update(gs, 5);
		assertEquals(-1.8f, gs.getPuckSpeed()[0], 1e-5f);
		assertTrue(gs.getPuckPosition()[0] < 40f - gs.getPuckradius());

		PaddlePuckGameState served = inPlay();
		// The first serve at z speed -1 comes back at 0.5 from paddle 0, which was never moved,
		// and no one scores.
		updateUntil(served, () -> served.getPuckSpeed()[2] > 0f);
		assertEquals(0.5f, served.getPuckSpeed()[2], 1e-5f);
		assertEquals(0, served.getScore(0) + served.getScore(1));
	}

	@Test
	public void paddlesAreHeldInTheirHomeZonesAndTheCpuFollowsThePuck()
	{
		PaddlePuckGameState gs = new PaddlePuckGameState();
		// A wish of 100 on both axes is clamped within one update. Paddle 0 stops at x 30, z
		// -92.5, and paddle 1 is mirrored at x -30, z 92.5.
		gs.setDesiredPaddleDisplacement(0, 100f, 100f);
		gs.setDesiredPaddleDisplacement(1, -100f, -100f);
		update(gs, 1);
		assertArrayEquals(new float[] {30f, 0f, -92.5f}, gs.getPaddlePosition(0), 1e-4f);
		assertArrayEquals(new float[] {-30f, 0f, 92.5f}, gs.getPaddlePosition(1), 1e-4f);

		PaddlePuckGameState cpu = inPlay();
		cpu.setPuckPosition(20f, 0f, 0f);
		// A single Update(true) brings paddle 1 to the puck's x of 20.
		cpu.Update(true);
		assertEquals(20f, cpu.getPaddlePosition(1)[0], 1e-4f);
	}

}
