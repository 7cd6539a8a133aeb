/*
 * The rules the features rest on: level file reading, the collision tests of Settings, the sprite
 * anchor and mirroring of TileCanvas.drawSprite, and the record store of Settings.persist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the rules beneath the features. One Emulator, started once for the whole class, plays
 * levels 0 and 1 to check the tile map and level objects. The collision tests use a bare Settings
 * with hand-made headers, the drawing test an anonymous TileCanvas, and the persist test the
 * record store directly.
 */
public class RulesTest {
  static Emulator emu;

  @BeforeClass
  public static void start() throws Exception {
    emu = new Emulator();
  }

  @AfterClass
  public static void stop() throws Exception {
    emu.stop();
  }

  @Test
  public void levelFileBuildsObjectsAndTileTypes() throws Exception {
    emu.play(0, 0);
    // Cells are indexed row * mapWidth + column, so row 6, column 16 is the hole FeaturesTest
    // drops the hero into.
    byte[] tiles = (byte[]) emu.get("tileMap");
    int width = emu.canvas.settings.mapWidth;
    assertEquals(36, width);
    assertEquals(1, tiles[6 * width + 0]); // ground, record 13
    assertEquals(2, tiles[5 * width + 10]); // wall, record 15
    assertEquals(3, tiles[6 * width + 31]); // deadly, record 16
    assertEquals(0, tiles[6 * width + 16]); // hole
    assertEquals(emu.canvas.settings.tileMap[6 * width + 10], tiles[6 * width + 10]);
    int[] platform = emu.object(GameCanvas.KIND_1);
    assertEquals(-1, platform[12]); // never falls
    assertEquals(384, Math.abs(platform[6]));
    assertTrue(emu.object(GameCanvas.KIND_3) != null);
    // ((1 << 4) + 8) << 8 is the middle of tile column 1, in pixels shifted left by 8.
    assertEquals(((1 << 4) + 8) << 8, emu.canvas.heroStartingX);

    emu.stop();
    emu.midlet.showMainMenu();
    Settings.unlockedLevel = 1;
    emu.play(1, 0);
    tiles = (byte[]) emu.get("tileMap");
    width = emu.canvas.settings.mapWidth;
    assertEquals(4, tiles[6 * width + 21]); // ground, record 14
    assertEquals(5, emu.object(GameCanvas.KIND_1)[12]); // falling platform timer
    assertTrue(emu.object(GameCanvas.KIND_2) != null);
    assertTrue(emu.object(GameCanvas.KIND_5) != null);
  }

  // sprite 1: 10x10 anchored at (2, 10); sprite 2: 4x4 anchored at (0, 0)
  static Settings sprites() {
    Settings s = new Settings();
    // Slot 0 can stay null because both collision methods return false for id 0 before reading a
    // header. Only header [0] is given, since neither method reads the pixel slot.
    s.spriteHeaders = new byte[][][] {null, {{10, 10, 2, 10}}, {{4, 4, 0, 0}}};
    return s;
  }

  @Test
  public void spritesCollideByAnchorMirroringAndSpriteZero() {
    Settings s = sprites();
    // sprite 1 at (50, 50) covers x 48..57, y 40..49; mirrored, x 42..51
    assertTrue(s.spritesCollide(1, 50, 50, 2, 56, 46));
    // The bounds are half-open: sprite 2 at x 58 starts one past column 57, and at y 50 one past
    // row 49, so touching edges do not collide.
    assertFalse(s.spritesCollide(1, 50, 50, 2, 58, 46));
    assertFalse(s.spritesCollide(1, 50, 50, 2, 56, 50));
    // Mirrored, the offset is width minus anchor x, 10 - 2 = 8, so sprite 1 covers x 42..51.
    // Sprite 2 at 56 misses it, while at 39 it covers 39..42 and collides.
    assertFalse(s.spritesCollide(-1, 50, 50, 2, 56, 46));
    assertTrue(s.spritesCollide(-1, 50, 50, 2, 39, 46));
    assertFalse(s.spritesCollide(1, 50, 50, 0, 50, 45));
  }

  @Test
  public void lineCollidesWithSpriteBounds() {
    Settings s = sprites();
    assertTrue(s.lineCollides(40, 45, 48, 45, 1, 50, 50));
    assertFalse(s.lineCollides(40, 45, 47, 45, 1, 50, 50));
    assertFalse(s.lineCollides(40, 50, 60, 50, 1, 50, 50));
    assertTrue(s.lineCollides(52, 30, 52, 40, 1, 50, 50));
  }

  @Test
  public void drawSpriteAnchorsMirrorsAndSkipsOffScreen() throws Exception {
    // The draw array lets each paint below choose the sprite id and position gPaint draws.
    final int[] draw = new int[3];
    TileCanvas canvas = new TileCanvas() {
      void gPaint(Graphics g) {
        drawSprite(draw[0], draw[1], draw[2], 0);
      }
    };
    // a 3x1 sprite: red, green, blue, anchored at (1, 1)
    int id = canvas.addSprite(new java.io.DataInputStream(new java.io.ByteArrayInputStream(
        new byte[] {3, 1, 1, 1, (byte) 0xFF, 0, (byte) 0xF0, (byte) 0xF0, (byte) 0xF0, 0x0F})));
    Image image = Image.createImage(8, 8);
    int[] row = new int[3];
    // Anchor (1, 1) drawn at (3, 5) puts the top-left pixel at (2, 4), where the row is read.
    draw[0] = id; draw[1] = 3; draw[2] = 5;
    canvas.paint(image.getGraphics());
    image.getRGB(row, 0, 3, 2, 4, 3, 1);
    assertEquals(0xFF0000, row[0] & 0xFFFFFF);
    assertEquals(0x00FF00, row[1] & 0xFFFFFF);
    assertEquals(0x0000FF, row[2] & 0xFFFFFF);
    image = Image.createImage(8, 8);
    draw[0] = -id; // mirrored: the anchor counts from the right, at (2, 1)
    canvas.paint(image.getGraphics());
    image.getRGB(row, 0, 3, 1, 4, 3, 1);
    assertEquals(0x0000FF, row[0] & 0xFFFFFF);
    assertEquals(0xFF0000, row[2] & 0xFFFFFF);
    image = Image.createImage(8, 8);
    // With the anchor at x -2 the sprite spans -3..-1. A new mutable image starts white, so pixel
    // (0, 4) must stay white.
    draw[0] = id; draw[1] = -2; // right of it would still be on screen, but it is skipped
    canvas.paint(image.getGraphics());
    image.getRGB(row, 0, 1, 0, 4, 1, 1);
    assertEquals(0xFFFFFF, row[0] & 0xFFFFFF);
  }

  @Test
  public void persistRoundTripAndFirstStartDefaults() throws Exception {
    try {
      RecordStore.deleteRecordStore("SpyGirl");
    } catch (Exception e) {
    }
    Settings.soundEnabled = true;
    Settings.unlockedLevel = 0;
    Settings.persist(false); // no record store: defaults stay
    assertTrue(Settings.soundEnabled);
    assertEquals(0, Settings.unlockedLevel);

    Settings.soundEnabled = false;
    Settings.vibrationEnabled = false;
    Settings.compat3410 = true;
    Settings.unlockedLevel = 2;
    Settings.highScore = 1234;
    Settings.persist(true);
    // The first save adds record 1 and the second overwrites it, so the store holds one record
    // with high score 5.
    Settings.highScore = 5;
    Settings.persist(true); // the same record is written again
    Settings.soundEnabled = Settings.vibrationEnabled = true;
    Settings.compat3410 = false;
    Settings.unlockedLevel = 0;
    Settings.persist(false);
    assertFalse(Settings.soundEnabled);
    assertFalse(Settings.vibrationEnabled);
    assertTrue(Settings.compat3410);
    assertEquals(2, Settings.unlockedLevel);
    assertEquals(5, Settings.highScore);
    RecordStore store = RecordStore.openRecordStore("SpyGirl", false);
    assertEquals(1, store.getNumRecords());
    store.closeRecordStore();
  }
}
