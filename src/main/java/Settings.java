/*
 * Holds the saved options, the unlocked level and the high score as statics, kept in the MIDP
 * record store by persist. An instance belongs to each TileCanvas and holds the tile map of the
 * current level, its offscreen buffer and the sprite headers, with the collision tests on them and
 * the frame timer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// settings, tile map and sprite headers
class Settings {
  // options, saved by persist
  static boolean soundEnabled = true;
  static boolean vibrationEnabled = true;
  static boolean compat3410;
  // no sounds or vibrations while true, until a game is started
  static boolean muted;
  // index of the last level that can be picked, saved by persist
  static byte unlockedLevel;
  static int highScore;

  // per sprite id: {width, height, anchor x, anchor y} and {pixel slot}; id 0 stays empty
  byte[][][] spriteHeaders = new byte[1][][];
  // tiles drawn into the offscreen buffer: the 96x65 view plus the scroll within a tile
  int viewCols = 7, viewRows = 5;
  // tile numbers, row-major, and the map size in tiles and in pixels
  byte[] tileMap;
  int mapWidth, mapHeight;
  int pixelWidth, pixelHeight;
  // tile position drawn in the offscreen buffer, -1 until drawn
  int cachedX = -1, cachedY = -1;
  // tile sheet and tiles in one of its rows
  Image tileImage;
  int tilesPerRow;
  Image offscreen;
  Graphics mapGraphics;
  // time of the last waitFrame call
  private long frameMark;

  // load (false) or save (true) the options, unlocked level and high score
  static void persist(boolean save) {
    try {
      // a first start has no record store yet and keeps the defaults
      RecordStore store = RecordStore.openRecordStore("SpyGirl", save);
      if (save) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBoolean(soundEnabled);
        out.writeBoolean(vibrationEnabled);
        out.writeBoolean(compat3410);
        out.writeByte(unlockedLevel);
        out.writeInt(highScore);
        byte[] record = bytes.toByteArray();
        if (store.getNumRecords() == 0)
          store.addRecord(record, 0, record.length);
        else
          store.setRecord(1, record, 0, record.length);
      } else {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        soundEnabled = in.readBoolean();
        vibrationEnabled = in.readBoolean();
        compat3410 = in.readBoolean();
        unlockedLevel = in.readByte();
        highScore = in.readInt();
      }
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  // load the tile sheet, 16x16 tiles in rows
  void loadTiles(String name) throws Exception {
    tileImage = Image.createImage(name);
    tilesPerRow = tileImage.getWidth() / 16;
  }

  // read a level's map block: width and height in tiles, then one tile per cell, row-major
  void readMap(DataInputStream stream) throws Exception {
    mapWidth = stream.readUnsignedByte();
    mapHeight = stream.readUnsignedByte();
    tileMap = new byte[mapWidth * mapHeight];
    stream.readFully(tileMap);
    pixelWidth = mapWidth << 4;
    pixelHeight = mapHeight << 4;
    offscreen = Image.createImage(viewCols << 4, viewRows << 4);
    mapGraphics = offscreen.getGraphics();
    cachedX = cachedY = -1;
  }

  // the whole named resource as bytes
  byte[] readResource(String name) throws Exception {
    InputStream in = getClass().getResourceAsStream(name);
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int c = in.read(); c >= 0; c = in.read())
        bytes.write(c);
      return bytes.toByteArray();
    } finally {
      in.close();
    }
  }

  // sleep until ms milliseconds have passed since the last call, then mark the time
  void waitFrame(int ms) {
    long wait = frameMark + ms - System.currentTimeMillis();
    if (wait > 0)
      try {
        Thread.sleep(wait);
      } catch (InterruptedException e) {
      }
    frameMark = System.currentTimeMillis();
  }

  // does the line from x0, y0 to x1, y1 touch the sprite drawn at sx, sy? The line's bounding box
  // is tested, which is exact for the horizontal and vertical lines the game uses.
  boolean lineCollides(int x0, int y0, int x1, int y1, int spriteId, int sx, int sy) {
    return overlaps(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0) + 1,
                    Math.abs(y1 - y0) + 1, spriteId, sx, sy);
  }

  // do the two sprites, drawn at x1, y1 and x2, y2, overlap?
  boolean spritesCollide(int id1, int x1, int y1, int id2, int x2, int y2) {
    if (id1 == 0)
      return false; // sprite 0 does not exist
    byte[] h = spriteHeaders[Math.abs(id1)][0];
    return overlaps(x1 - (id1 < 0 ? h[0] - h[2] : h[2]), y1 - h[3], h[0] & 0xff, h[1] & 0xff,
                    id2, x2, y2);
  }

  // does the rectangle overlap the sprite's bounds? Sprite 0 does not exist and touches nothing.
  private boolean overlaps(int x, int y, int width, int height, int spriteId, int sx, int sy) {
    if (spriteId == 0)
      return false;
    byte[] h = spriteHeaders[Math.abs(spriteId)][0];
    // anchor mirrored for a negative id, as in TileCanvas.drawSprite
    sx -= spriteId < 0 ? h[0] - h[2] : h[2];
    sy -= h[3];
    return x < sx + (h[0] & 0xff) && sx < x + width && y < sy + (h[1] & 0xff) && sy < y + height;
  }
}
