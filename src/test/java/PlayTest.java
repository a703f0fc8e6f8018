/*
 * Plays the game tick by tick on a headless phone and checks its rules through GameCanvas's static
 * fields. It covers boss and stage progress, game over into the score table, the cheats up to the
 * ending, waves that must wait, shot and contact damage, bonuses, a lost life and the order of the
 * score table. Most tests call begin, which opens the menu, starts a game, takes the loop over
 * with Phone.play and ticks to phase 1. From then on, nothing moves except through tick or steer.
 * Several tests write enemy slots, positions, energy or the weapon directly, to set up a case
 * instead of waiting for it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class PlayTest {
	/**
	 * Steers the player toward x for one tick, with the arrow keys.
	 */
	static void steer(int x) {
		// Both arrows are released first, so a key held on the last tick stops pushing. Within
		// moveSpeed of x no key is pressed, which keeps the player from swinging back and forth
		// around the target. Key -3 moves toward a smaller x, and -4 toward a larger one.
		Phone.canvas.keyReleased(-3);
		Phone.canvas.keyReleased(-4);
		if (Math.abs(x - GameCanvas.playerX) > GameCanvas.moveSpeed) {
			Phone.canvas.keyPressed(x < GameCanvas.playerX ? -3 : -4);
		}

		Phone.tick(1);
	}

	/**
	 * Returns the lowest of the 20 enemy slots that holds that kind, or -1 when none does.
	 */
	static int find(int kind) {
		for (int slot = 0; slot < 20; slot++) {
			if (GameCanvas.enemyType[slot] == kind) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * Ticks until the stage start is over and play begins.
	 */
	static void begin() throws Exception {
		Phone.menu();
		Phone.play();
		// Gives up after 100 ticks without failing, so callers catch a missing phase 1 through
		// their own asserts.
		for (int t = 0; t < 100 && GameCanvas.phase != 1; t++) {
			Phone.tick(1);
		}
	}

	@Test
	public void destroyingTheBossClearsTheStageAndTheNextBegins() throws Exception {
		begin();
		// The keys *, 0, 5, 0, # set lives to 99, so the player outlasts the long boss fight. Kind
		// 0 is the boss.
		Phone.press(42, 48, 53, 48, 35);
		assertEquals(99, GameCanvas.lives);
		for (int t = 0; t < 3000 && find(0) < 0; t++) {
			Phone.tick(1);
		}

		int boss = find(0);
		assertTrue("no boss came", boss >= 0);
		// Steering under the boss keeps the gun on it until phase 5. Its slot then holds 199.
		for (int t = 0; t < 5000 && GameCanvas.phase != 5; t++) {
			steer(GameCanvas.enemyX[boss]);
		}

		assertEquals(5, GameCanvas.phase);
		assertEquals(199, GameCanvas.enemyType[boss]);
		// Within 200 ticks the stage moves on to 1, whose play sends kind 1 enemies in phase 1.
		for (int t = 0; t < 200 && Phone.stage() == 0; t++) {
			Phone.tick(1);
		}

		assertEquals(1, Phone.stage());
		for (int t = 0; t < 200 && find(1) < 0; t++) {
			Phone.tick(1);
		}

		assertEquals(1, GameCanvas.phase);
		assertTrue("stage 2 sent no wave", find(1) >= 0);
	}

	@Test
	public void aGameOverEntersItsScoreIntoTheTableAndShowsIt() throws Exception {
		Phone.menu();
		Phone.choose((List)Phone.screen(), Phone.loader.getString(31));
		Phone.await(() -> GameCanvas.phase == 1);
		// The game thread still runs here. With one life left and energy below zero, it ends the
		// game on its own and shows the table, titled string 1.
		GameCanvas.lives = 1;
		GameCanvas.energy = -1;
		Form table = Phone.waitFor(Form.class);
		assertEquals(Phone.loader.getString(1), table.getTitle());
		// The only row is "1. ", then the score and the date that encodeScore wrote as
		// day.month.year.
		assertEquals("1. " + Phone.canvas.getScore() + " " + Phone.loader.names[0] + "\n", Phone.text(table));
		assertTrue(Phone.loader.names[0].matches("\\d+\\.\\d+\\.\\d{4}"));
	}

	@Test
	public void theCheatsReachTheEndingAndAKeyThereTheTable() throws Exception {
		begin();
		for (int stage = 0; stage < 3; stage++) {
			// On each of the three stages, the test waits for phase 1 and then presses the keys
			// that skip the stage. After the third, the game moves on to its ending.
			for (int t = 0; t < 300 && (Phone.stage() != stage || GameCanvas.phase != 1); t++) {
				Phone.tick(1);
			}

			Phone.press(42, 53, 48, 53, 35);
		}

		// "All stages cleared" shows in phase 6 after 10 ticks; the ending follows after 40.
		int ticks = 0;
		for (; ticks < 100 && GameCanvas.screenMode != 2; ticks++) {
			Phone.tick(1);
		}

		// screenMode 2 marks the ending, which must take more than 40 ticks to come.
		assertTrue("phase 6 lasted " + ticks + " ticks", ticks > 40);
		// A player presses two seconds after the ending appears, once the ship has left the top.
		Phone.tick(24);
		Phone.press(53);
		Phone.tick(1);
		// With the game thread started again, the key press goes on to the table without hand
		// ticks.
		Phone.canvas.startThread();
		Form table = Phone.waitFor(Form.class);
		assertEquals(Phone.loader.getString(1), table.getTitle());
	}

	@Test
	public void aWaveDueWhileAllSlotsAreTakenWaitsForAFreeOne() throws Exception {
		begin();
		// The first pass records the group; its first row comes due 30 ticks later.
		for (int t = 0; t < 100 && GameCanvas.currentSpawn == -1; t++) {
			Phone.tick(1);
		}

		// Filling all 20 slots with kind 1 leaves no room for the row that comes due. spawnIndex
		// must still reach 3 within 600 ticks, once slots free up.
		for (int slot = 0; slot < 20; slot++) {
			Phone.canvas.spawnEnemy(slot, 1, 0);
		}

		for (int t = 0; t < 600 && GameCanvas.spawnIndex < 3; t++) {
			Phone.tick(1);
		}

		assertEquals(3, GameCanvas.spawnIndex);
		assertTrue("the wave's enemies did not come", find(1) >= 0);
	}

	@Test
	public void shotsHitAndOnlyLifeBelowZeroKills() throws Exception {
		begin();
		// The middle enemy of the first wave comes down over the player, whose gun meets it.
		for (int t = 0; t < 200 && GameCanvas.enemyType[1] != 1; t++) {
			Phone.tick(1);
		}

		// One hit by weapon 0 takes weaponTable[0][1] and leaves life at exactly 0. The enemy
		// keeps kind 1, so a life of 0 does not kill it, and the score is that damage times 10.
		int life = GameCanvas.enemyLife[1];
		for (int t = 0; t < 100 && GameCanvas.enemyLife[1] == life; t++) {
			Phone.tick(1);
		}

		assertEquals(life - GameCanvas.weaponTable[0][1], GameCanvas.enemyLife[1]);
		assertEquals(0, GameCanvas.enemyLife[1]);
		assertEquals(1, GameCanvas.enemyType[1]);
		assertEquals(GameCanvas.weaponTable[0][1] * 10, Phone.canvas.getScore());
		for (int t = 0; t < 100 && GameCanvas.enemyType[1] == 1; t++) {
			Phone.tick(1);
		}

		// Once destroyed, the slot holds 100.
		assertEquals(100, GameCanvas.enemyType[1]);

		// Then the player steers under an enemy shot.
		int shot = -1;
		for (int t = 0; t < 300 && shot < 0; t++) {
			Phone.tick(1);
			for (int i = 0; i < 35; i++) {
				// Sprite states 4 to 13 are enemy shots here. A shot that hits turns to state 100.
				if (GameCanvas.sprState[i] >= 4 && GameCanvas.sprState[i] <= 13) {
					shot = i;
				}
			}
		}

		int damage = GameCanvas.sprDamage[shot];
		for (int t = 0; t < 100 && GameCanvas.sprState[shot] != 100; t++) {
			steer(GameCanvas.sprX[shot]);
		}

		// Energy starts at 40 and loses the shot's sprDamage.
		assertEquals(40 - damage, GameCanvas.energy);
	}

	@Test
	public void contactTradesTheEnemysLifeForThePlayersEnergy() throws Exception {
		begin();
		Phone.canvas.spawnEnemy(0, 0, 0);
		GameCanvas.shotCooldown = 10;
		// With an enemy placed on the player, one tick costs 2 energy and destroys the enemy. The
		// score comes to 800, which is 40 × 20.
		GameCanvas.enemyX[0] = GameCanvas.playerX;
		GameCanvas.enemyY[0] = GameCanvas.playerY;
		Phone.tick(1);
		assertEquals(40 - 2, GameCanvas.energy);
		assertEquals(100, GameCanvas.enemyType[0]);
		assertEquals(40 * 20, Phone.canvas.getScore());
	}

	@Test
	public void aCarrierLeavesABonusThatImprovesTheGunOrRefillsEnergy() throws Exception {
		begin();
		// Row 4 of the first stage carries a bonus.
		Phone.canvas.spawnEnemy(0, 1, 1);
		for (int t = 0; t < 100 && GameCanvas.enemyType[0] == 3; t++) {
			GameCanvas.enemyX[0] = GameCanvas.playerX;
			GameCanvas.enemyY[0] = 100;
			Phone.tick(1);
		}

		Phone.tick(7);
		// Seven ticks later the slot holds a kind 9 bonus on path 8, which drifts down.
		assertEquals(9, GameCanvas.enemyType[0]);
		assertEquals(8, GameCanvas.enemyPath[0]);
		int y = GameCanvas.enemyY[0];
		Phone.tick(2);
		assertTrue("the bonus does not drift down", GameCanvas.enemyY[0] > y);

		int score = Phone.canvas.getScore();
		GameCanvas.enemyFrameIdx[0] = 0;
		GameCanvas.enemyX[0] = GameCanvas.playerX;
		GameCanvas.enemyY[0] = GameCanvas.playerY;
		Phone.tick(1);
		// A bonus on frame 0 raises the weapon from 0 to 1, frees the slot as -1 and adds 50 to
		// the score.
		assertEquals(1, GameCanvas.weapon);
		assertEquals(-1, GameCanvas.enemyType[0]);
		assertEquals(score + 50, Phone.canvas.getScore());

		// A carrier destroyed at the end of its path leaves a bonus that starts path 8 afresh.
		Phone.canvas.spawnEnemy(0, 1, 1);
		// A carrier destroyed on the last step of its animation leaves a bonus whose path 8 starts
		// again from step 1.
		GameCanvas.enemyAnimStep[0] = GameCanvas.animTable[1].length - 1;
		GameCanvas.enemyType[0] = 100;
		Phone.tick(8);
		assertEquals(1, GameCanvas.enemyAnimStep[0]);
		GameCanvas.enemyFrameIdx[0] = 1;
		GameCanvas.energy = 10;
		GameCanvas.enemyX[0] = GameCanvas.playerX;
		GameCanvas.enemyY[0] = GameCanvas.playerY;
		Phone.tick(1);
		// A bonus on frame 1 refills energy from 10 to 40 and leaves the weapon as it was.
		assertEquals(40, GameCanvas.energy);
		assertEquals(1, GameCanvas.weapon);
	}

	@Test
	public void aLostLifeBlastsThePlayerThenRespawnsIt() throws Exception {
		begin();
		// The weapon is raised to 2 only to show that a lost life drops it back to 0.
		GameCanvas.weapon = 2;
		// A kind 8 enemy has more life than the player has energy.
		Phone.canvas.spawnEnemy(0, 3, 0);
		GameCanvas.enemyX[0] = GameCanvas.playerX;
		GameCanvas.enemyY[0] = GameCanvas.playerY;
		Phone.tick(1);
		// Contact takes a life, 3 to 2, and starts phase 3. After 22 ticks, phase 4 gives back 40
		// energy and weapon 0. After 29 more, play resumes in phase 1 and no further life is lost.
		assertEquals(2, GameCanvas.lives);
		assertEquals(3, GameCanvas.phase);
		Phone.tick(22);
		assertEquals(4, GameCanvas.phase);
		assertEquals(40, GameCanvas.energy);
		assertEquals(0, GameCanvas.weapon);
		Phone.tick(29);
		assertEquals(1, GameCanvas.phase);
		assertEquals(2, GameCanvas.lives);
	}

	@Test
	public void theTableKeepsTheFiveBestBestFirstAcrossARestart() throws Exception {
		Phone.start(true);
		Phone.waitFor(List.class);
		int[] scores = {100, 50, 300, 200, 10};
		for (int i = 0; i < scores.length; i++) {
			// The first five scores all enter while the table has room. 5 is not above 10, the
			// last, so it stays out and returns 1. 150 moves past 10, 50 and 100 into place 2, and
			// 10 drops off the end.
			assertEquals(3, Phone.loader.encodeScore(scores[i]));
		}

		assertEquals(1, Phone.loader.encodeScore(5));
		assertEquals(3, Phone.loader.encodeScore(150));
		Phone.start(false);
		Phone.waitFor(List.class);
		// After the restart, init reads the table back from the "scores" store.
		assertEquals(5, Phone.loader.count);
		assertArrayEquals(new String[]{"300", "200", "150", "100", "50"}, Phone.loader.labels);
	}
}
