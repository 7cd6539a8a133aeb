/*
 * One test for each feature of the game, through SpyGirl as MicroEmulator starts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives the whole game through Emulator the way a player does, with keys on the canvas, picks on
 * the lists and commands. It then checks fields read by reflection, the Settings statics, the
 * shown screen and the lines Sound.play and DeviceControl.startVibra print. Each test gets a fresh
 * Emulator, whose constructor resets the Settings statics, and stops its game thread afterwards,
 * so nothing carries over between tests.
 */
public class FeaturesTest {
  Emulator emu;

  @Before
  public void start() throws Exception {
    emu = new Emulator();
  }

  @After
  public void stop() throws Exception {
    emu.stop();
  }

  @Test
  public void startShowsSplashWithBlinkingRecordThenMainMenu() throws Exception {
    assertNotNull(emu.canvas.splashImage);
    // A nonzero high score gives the splash a record to show. The centre pixel of the 96x65 screen
    // is sampled over twelve paints, and the popup counts as blinking only if some paints show it
    // white and others the other colour.
    Settings.highScore = 120;
    Image screen = Image.createImage(96, 65);
    int[] pixel = new int[1];
    boolean popup = false, logoOnly = false;
    for (int i = 0; i < 12; i++) {
      emu.canvas.paint(screen.getGraphics());
      screen.getRGB(pixel, 0, 1, 48, 32, 1, 1);
      popup |= (pixel[0] & 0xffffff) == 0xffffff;
      logoOnly |= (pixel[0] & 0xffffff) == 0x202060;
    }
    assertTrue("popup shown", popup);
    assertTrue("popup blinks", logoOnly);
    emu.key(Canvas.KEY_NUM0);
    List menu = (List) emu.await("SpyGirl");
    assertEquals(5, menu.size());
    assertEquals("play", menu.getString(0));
    assertEquals("quit", menu.getString(4));
  }

  @Test
  public void secretKeysUnlockAllLevels() throws Exception {
    // This key sequence, pressed from the start, unlocks all four levels, so the level list holds
    // four entries instead of the one a first start offers.
    for (int k : new int[] {'1', '5', '4', '7', '6'})
      emu.key(k);
    emu.pick("SpyGirl", 0);
    List levels = (List) emu.await("choose level");
    assertEquals(4, levels.size());
    assertEquals("level 4 of 4", levels.getString(3));
  }

  @Test
  public void playStartsFirstLevelWithThreeLivesSoundAndVibration() throws Exception {
    emu.key('5');
    emu.pick("SpyGirl", 0);
    List levels = (List) emu.await("choose level");
    assertEquals(1, levels.size());
    assertEquals("level 1 of 4", levels.getString(0));
    // Both options default on, so the text printed while the level starts must come from
    // Sound.play and from DeviceControl.startVibra.
    String printed = emu.play(0, 1);
    assertEquals(128, GameCanvas.FRICTION);
    assertEquals(3, emu.get("lives"));
    assertEquals(0, emu.get("levelIndex"));
    assertEquals(3, emu.get("coinsLeft"));
    assertTrue(printed, printed.contains("sound") && printed.contains("vibra"));
    assertEquals(emu.canvas, emu.current());
  }

  @Test
  public void gameplayWalksJumpsAndTakesDiamonds() throws Exception {
    emu.play(0, 0);
    emu.await("messageTimer", 0);
    int x = emu.canvas.hero[1];
    emu.canvas.keyPressed(Canvas.KEY_NUM6);
    emu.await("coinsLeft", 2); // the diamond three tiles to the right
    emu.await("score", 10);
    assertTrue(emu.canvas.hero[1] > x);
    emu.canvas.keyReleased(Canvas.KEY_NUM6);
    Thread.sleep(500);
    int y = emu.canvas.hero[2];
    emu.canvas.keyPressed(Canvas.KEY_NUM2);
    Thread.sleep(300);
    assertTrue("jumped", emu.canvas.hero[2] < y);

    // stepping off a sinking platform onto ground leaves the hero standing there
    emu.stop();
    // Stopping the game thread and returning to the main menu lets the same emulator start level
    // 1, which is unlocked by hand.
    emu.midlet.showMainMenu();
    Settings.unlockedLevel = 1;
    emu.play(1, 0);
    emu.await("messageTimer", 0);
    int[] platform = emu.object(GameCanvas.KIND_1);
    // Positions are pixels shifted left by 8, so the hero is held 3 pixels (768 = 3 << 8) above
    // the platform until its field 13 reaches 2. Then (12 * 16 + 8) << 8 puts him on the middle of
    // tile column 12, where he must end at y 109 << 8 with no life lost.
    for (int i = 0; i < 40 && platform[13] != 2; i++) {
      emu.canvas.hero[1] = platform[1];
      emu.canvas.hero[2] = platform[2] - 768;
      Thread.sleep(50);
    }
    emu.canvas.hero[1] = (12 * 16 + 8) << 8; // ground left of the platform
    Thread.sleep(1500);
    assertEquals(109 << 8, emu.canvas.hero[2]);
    assertEquals(3, emu.get("lives"));
  }

  @Test
  public void thirdDeathShowsGameOverAndKeyReturnsToMenu() throws Exception {
    emu.play(0, 0);
    // Column 16 of level 0 is the hole tile RulesTest checks, so the hero falls and loses a life,
    // then respawns at heroStartingX. With lives set to 1, the next fall is the third death.
    emu.canvas.hero[1] = (16 * 16 + 8) << 8; // over the hole
    emu.await("lives", 2);
    Thread.sleep(3000); // the respawn animations
    assertEquals(emu.canvas.heroStartingX, emu.canvas.hero[1]);
    emu.set("lives", 1);
    emu.canvas.hero[1] = (16 * 16 + 8) << 8;
    emu.await("gameOver", true);
    emu.key('5');
    emu.await("SpyGirl");
  }

  @Test
  public void lastDiamondOpensDoorToNextLevelAndEpisodeEnds() throws Exception {
    emu.play(0, 0);
    // Touching every KIND_8 object until none is left opens the exit door. Touching the door then
    // loads level 1 and raises the unlocked level.
    for (int[] d; (d = emu.object(GameCanvas.KIND_8)) != null; )
      emu.touch(d);
    Thread.sleep(300);
    assertEquals(1, emu.canvas.exitDoorObject[4]); // open
    emu.touch(emu.canvas.exitDoorObject);
    emu.await("messageIndex", 1); // the next level's message
    assertEquals(1, emu.get("levelIndex"));
    assertEquals(1, Settings.unlockedLevel);

    emu.stop();
    emu.midlet.showMainMenu();
    Settings.unlockedLevel = 3;
    // Level 3 is the last of four, so finishing it shows message 4 and sets gameOver instead of
    // loading another level.
    emu.play(3, 0);
    for (int[] d; (d = emu.object(GameCanvas.KIND_8)) != null; )
      emu.touch(d);
    emu.touch(emu.canvas.exitDoorObject);
    emu.await("messageIndex", 4);
    emu.await("gameOver", true);
  }

  @Test
  public void softKeyPausesAndExitLeavesToMenu() throws Exception {
    emu.play(0, 0);
    // -6 and -7 are the soft keys FullCanvas passes to keyPressed. -6 hides the game and -7
    // continues it. In the second pause, -1 moves to the exit entry before -6 chooses it.
    emu.key(-6);
    assertTrue(emu.canvas.hidden);
    emu.key(-7); // continue
    emu.await("hidden", false);
    emu.key(-6);
    Thread.sleep(500); // the pause menu reads a key every 500 ms
    emu.key(-1); // to exit
    Thread.sleep(500);
    emu.key(-6);
    emu.await("SpyGirl");
  }

  @Test
  public void instructionsBackToMenu() throws Exception {
    emu.key('5');
    emu.pick("SpyGirl", 1);
    assertTrue(((Form) emu.await("instructions")).size() > 0);
    emu.command("backCommand");
    emu.await("SpyGirl");
  }

  @Test
  public void optionsSwitchOffSoundAndVibration() throws Exception {
    emu.key('5');
    emu.pick("SpyGirl", 2);
    List options = (List) emu.await("options");
    // Entries 0, 1 and 2 are sound, vibration and compat3410, as the asserts show. doneCommand
    // copies them into Settings.
    options.setSelectedIndex(0, false);
    options.setSelectedIndex(1, false);
    options.setSelectedIndex(2, true);
    emu.command("doneCommand");
    emu.await("SpyGirl");
    assertFalse(Settings.soundEnabled);
    assertFalse(Settings.vibrationEnabled);
    assertTrue(Settings.compat3410);
    String printed = emu.play(0, 0);
    assertFalse(printed, printed.contains("sound") || printed.contains("vibra"));
  }

  @Test
  public void creditsBackToMenu() throws Exception {
    emu.key('5');
    emu.pick("SpyGirl", 3);
    assertTrue(((Form) emu.await("credits")).size() > 0);
    emu.command("backCommand");
    emu.await("SpyGirl");
  }

  @Test
  public void quitSavesOptionsLevelAndHighScore() throws Exception {
    for (int k : new int[] {'1', '5', '4', '7', '6'})
      emu.key(k);
    emu.pick("SpyGirl", 2);
    ((List) emu.await("options")).setSelectedIndex(0, false);
    emu.command("doneCommand");
    Settings.highScore = 77;
    // Index 4 is quit, which must write the record store. The statics are then overwritten, so
    // persist(false) can restore the asserted values only from that record.
    emu.pick("SpyGirl", 4);

    Settings.soundEnabled = true;
    Settings.unlockedLevel = 0;
    Settings.highScore = 0;
    Settings.persist(false); // what the next start loads
    assertFalse(Settings.soundEnabled);
    assertTrue(Settings.vibrationEnabled);
    assertEquals(3, Settings.unlockedLevel);
    assertEquals(77, Settings.highScore);
  }
}
