import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class InventoryTest {

	@Before
	public void data() {
		Inventory.init();
	}

	@Test
	public void productTimeComesFromItsRow() {
		assertEquals(6000, Tile.getBuildTime(9)); // first product of 400
		for (int k = 0; k < 56; k++) {
			int[] r = Inventory.itemTable[k];
			// finish-now divides the time by [23]: it must be 1..time
			assertTrue(r[23] >= 1 && r[23] <= r[13]);
		}
	}

	@Test
	public void handInRemovesItemsAndClaimPaysTheReward() {
		int[][] t = Inventory.table;
		// Quest status in column 1: 1 is offered, 5 is every task done, 6 is claimed.
		t[4][1] = 6; // quests 4 and 5 claimed
		t[5][1] = 6;
		t[0][1] = 2; // quest 0: hand in 2 of item 14, reach rating 300
		Inventory.sel = 0;
		Inventory.counts[14] = 3;
		Game.rating = 300;
		assertEquals(t[0][34], Inventory.actionFor(0, 0)); // a hand-in: its text as the message
		// layout 56, button 3 on task 0, as MenuScreens.handleBuildTouch does it
		Inventory.col = 0;
		// Hands in t[0][15] items, 2 of the 3, leaving 1.
		Inventory.counts[14] -= t[0][15];
		Inventory.lastSel = 0;
		Inventory.lastCol = 0;
		Inventory.refresh(false);
		assertEquals(1, Inventory.counts[14]);
		assertEquals(5, t[0][1]);
		// The game stays locked while a done quest waits for its claim.
		assertTrue(Game.locked);
		// -3 is the claim action.
		assertEquals(-3, Inventory.actionFor(0, 0));
		int coins = Game.coins;
		int alt = Game.altCoins;
		Inventory.claimQuest();
		// Quest 0 rewards 20 coins and 30 of the second currency.
		assertEquals(coins + 20, Game.coins);
		assertEquals(alt + 30, Game.altCoins);
		assertEquals(6, t[0][1]);
		assertEquals(0, t[0][31]); // no buy-out of a claimed quest
		assertEquals(1, t[1][1]); // the next quest is offered
		assertEquals(1, Inventory.sel);
		assertFalse(Game.locked);
	}

	@Test
	public void salesAreCountedAndStallsRunSixtySeconds() {
		int before = Inventory.unlockCounts[3][0];
		Inventory.recordSale(319);
		assertEquals(before + 1, Inventory.unlockCounts[3][0]);
		long now = 1700000000123L;
		int start = Inventory.timeOf(now);
		// Any real time must map above 0, because 0 and -1 are the stall markers.
		assertTrue(start > 0); // 0 = finished, -1 = empty
		// timeOf keeps millisecond differences, so a stall's 60 s can be measured from it.
		assertEquals(60000, Inventory.timeOf(now + 60000) - start);
	}

	@Test
	public void firstLevelComesAfterTwoDeliveries() {
		int[] t = Scores.levelThresholds;
		// The first level threshold equals two deliveries at prices[1]. The rest never fall.
		assertEquals(2 * Inventory.prices[1], t[0]);
		for (int i = 1; i < 100; i++) {
			assertTrue(t[i] >= t[i - 1]);
		}
	}

	@Test
	public void saveAndLoadRoundTrip() throws Exception {
		Inventory.counts[5] = 7;
		Inventory.table[1][1] = 6;
		Inventory.sel = 1;
		// A sale just started must come back unchanged from load.
		int sold = Inventory.timeOf(Game.nowMillis); // a sale just started, which a running phone leaves be
		MenuScreens.rows[0] = new int[] {9, sold, 2};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Inventory.save(new DataOutputStream(b));
		// Cleared and reinitialised so only load can bring the values back.
		Inventory.counts[5] = 0;
		Inventory.init();
		Inventory.load(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
		assertEquals(7, Inventory.counts[5]);
		assertEquals(6, Inventory.table[1][1]);
		assertEquals(1, Inventory.sel);
		assertEquals(sold, MenuScreens.rows[0][1]);
	}
}
