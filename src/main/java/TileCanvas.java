/*
 * Base canvas for the game screen, drawing sprites and a scrolling tile map. Sprites are loaded
 * from .raw resources into pixel arrays with small headers, then drawn through Nokia
 * DirectGraphics with mirroring or rotation. The map is redrawn tile by tile into
 * settings.mapGraphics only when the view's tile position changes, and settings.offscreen is drawn
 * on every call. paint stores the current Graphics and its DirectGraphics before calling the
 * subclass's gPaint, so drawScrolledMap and drawSprite must be called from inside gPaint. The
 * sound and vibration helpers check the Settings switches and the mute flag first.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// an abstract class for loading and drawing sprite images and their
// transformations; also draws the scrolling tile map
abstract class TileCanvas extends FullCanvas {
  // settings object, also holding the tile map and sprite headers
  Settings settings = new Settings();
  // the two objects used for screen drawing:
  // Nokia DirectGraphics draws the raw pixel-array sprites
  DirectGraphics directGraphics;
  // the MIDP Graphics draws the tile map buffer
  Graphics graphics;
  // pixel arrays of the loaded sprites
  short[][] spritePixels = new short[0][];
  // number of loaded pixel arrays and next sprite id
  int spriteCount = 0, nextSpriteId = 1;
  // screen size, used to skip sprites outside the screen
  private int screenWidth, screenHeight;

  // returns true if DirectGraphics.drawPixels() fails on a test image
  static boolean drawPixelsUnsupported() {
    // Static, so it can be checked before any canvas exists; the test draws into a throwaway 1x1
    // mutable image.
    byte[] TEST_PIXELS = {0};
    try {
      DirectUtils.getDirectGraphics(Image.createImage(1, 1).getGraphics()).
          drawPixels(TEST_PIXELS,
                     null, 0, 8,
                     0xFFFFFFFF, 0, 8, 1,
                     0, 1);
      return false;
    } catch (Exception e) {
      // Any exception from the test draw counts, not only a missing API.
      return true; // API not supported
    }
  }

  // constructor to obtain canvas parameters
  TileCanvas() {
    // Read once here; drawSprite's off-screen test relies on these stored values.
    screenWidth = getWidth();
    screenHeight = getHeight();
  }

  // assign the current Graphics object for screen drawing, create a
  // corresponding DirectGraphics.
  public final void paint(Graphics g) {
    // Both fields hold the Graphics of the current paint call only, which is why the drawing
    // methods must run within gPaint.
    graphics = g;
    directGraphics = DirectUtils.getDirectGraphics(g);
    gPaint(g);
  }

  // vibrate the device for a specified period of time at a specific
  // vibration strength
  final void vibrate(int lenght, int intensity) {
    try {
      // Vibrates only when vibration is enabled, length and intensity are both positive and the
      // game is not muted; a failing device call is ignored.
      if (Settings.vibrationEnabled)
        if (lenght > 0 && intensity > 0) // make sure vibration options are
            // enabled and params weren't set to 0
            if (!Settings.muted)
              DeviceControl.startVibra(lenght,
                                       intensity); // device specific vibration
    } catch (Exception e) {
    }
  }

  // play sound, only if sound is enabled
  final void playSound(Sound sound) {
    try {
      // Plays once only when sound is enabled and not muted; a null sound or failing playback is
      // swallowed.
      if (Settings.soundEnabled)
        if (!Settings.muted)
          sound.play(1);
    } catch (Exception e) {
    }
  }

  // draw a viewport onto the map at px, py pixel coordinates
  final void drawScrolledMap(int px, int py) {
    try {
      // divide by tile width (16 pixels) to get tile coordinates
      int left = px >> 4;
      int top = py >> 4;
      int viewCols = settings.viewCols;
      int viewRows = settings.viewRows;
      // clip to map edges
      if (left < 0)
        left = 0;
      else if (left > settings.mapWidth - settings.viewCols)
        left = settings.mapWidth - settings.viewCols;
      // Left is clamped, but near the bottom fewer rows are drawn; for example mapHeight 40,
      // viewRows 8 and top 35 give 8 - 3 = 5 rows, covering rows 35 to 39.
      if (top < 0) top = 0;
      else if (top > settings.mapHeight - settings.viewRows) {
        // near the bottom edge draw fewer rows instead of clamping
        viewRows -= top - (settings.mapHeight - settings.viewRows);
      }
      Graphics g = settings.mapGraphics;
      // has the view shifted since last drawing?
      if (left != settings.cachedX || // if we need to redraw the map's buffer
          top != settings.cachedY) {
        // remember the new position
        settings.cachedX = left;
        settings.cachedY = top;
        byte[] map = settings.tileMap;
        int mapWidth = settings.mapWidth;
        Image tiles = settings.tileImage;
        // for every tile position
        for (int x = 0; x < viewCols; x++)
          for (int y = 0; y < viewRows; y++) {
            // tile number stored as an unsigned byte
            int tile = map[(y + top) * mapWidth + left + x] & 0xff;
            // clip to tile
            g.setClip(x << 4, y << 4, 16, 16);
            // shift the tile sheet so the wanted tile lands in the clip
            g.drawImage(
                tiles, x - tile % settings.tilesPerRow << 4,
                y - tile / settings.tilesPerRow << 4, 0);
          }
      }
      // The negative remainder slides the buffer; px 37 draws it 5 pixels to the left.
      graphics.drawImage(settings.offscreen, -(px & 15),
                         -(py & 15),
                         0); // draw offscreen map, offset by the scroll within a tile
    } catch (Exception e) {
    }
  }

  // load a sprite set from a raw file
  int loadSprite(String name) {
    DataInputStream stream = null;
    try {
      // Reads "/name.raw"; a missing resource or any read error returns 0, which drawSprite treats
      // as no sprite.
      stream = new DataInputStream(getClass().
          getResourceAsStream("/" + name + ".raw"));
      return addSprite(stream);
    } catch (Exception e) {
      return 0;
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  // load a sprite from a DataInputStream
  final int addSprite(DataInputStream stream) throws Exception {
    int pixelCount, i;
    byte[][] header;
    short pixels[];
    byte[][][] headerExpansionBuff;
    short[][] expansionBuff;
    // obtain width, height
    int width = stream.readUnsignedByte();
    int height = stream.readUnsignedByte();
    // the first header has width, height and reference (anchor) point
    header = new byte[3][];
    header[0] = new byte[4];
    header[0][0] = (byte) width;
    header[0][1] = (byte) height;
    header[0][2] = stream.readByte(); // read the x anchor
    header[0][3] = stream.readByte(); // read the y anchor
    // One 16-bit value per pixel; the data is read plainly, with no run decoding.
    pixelCount = width * height; // calculate number of pixels
    // second header, with the index of the sprite's pixel array
    header[1] = new byte[1];
    // Stores the pixel slot, so drawing does not depend on how ids and slots line up.
    header[1][0] = (byte) spriteCount;
    // the pixel array for the current image
    pixels = new short[pixelCount];
    // read all pixels
    for (i = 0; i < pixelCount; i++)
      // the pixel data is stored in 4444 ARGB format
      pixels[i] = stream.readShort();
    // extend header buffer for new image?
    if (nextSpriteId == settings.spriteHeaders.length) {
      headerExpansionBuff = new byte[nextSpriteId + 5][][];
      System.arraycopy(settings.spriteHeaders, 0,
                       headerExpansionBuff, 0,
                       nextSpriteId);
      settings.spriteHeaders = headerExpansionBuff;
    }
    // extend pixel array buffer for new image?
    if (spriteCount == spritePixels.length) {
      expansionBuff = new short[spriteCount + 5][];
      System.arraycopy(spritePixels, 0,
                       expansionBuff, 0, spriteCount);
      spritePixels = expansionBuff;
    }
    // append new sprite header
    settings.spriteHeaders[nextSpriteId] = header;
    // append new sprite pixel array to the array of arrays
    spritePixels[spriteCount++] = pixels;
    // return the new sprite's id and advance to the next one
    return nextSpriteId++;
  }

  // draw an image id, at x y coords; ref point determines alignment
  // image ids range from [1 to +n] for forward sprites, [-1 to -n] for
  // horizontally mirrored sprites
  final void drawSprite(int spriteId, int px, int py, int transf) {
    try {
      // Id 0 is what loadSprite returns on failure, so such sprites are silently skipped.
      if (spriteId == 0)
        return; // sanity check; sprite 0 does not exist
      byte header[][] = settings.spriteHeaders[Math.abs(spriteId)];
      // mirror anchor point if id < 0
      px -= (spriteId < 0 ? -header[0][2] + header[0][0] :
             header[0][2]);
      py -= header[0][3];
      // skip sprites outside the screen
      if (px <= -header[0][0]
          || px > screenWidth
          || py <= -header[0][1]
          || py > screenHeight) return;
      // A negative id selects the same mirroring flag that transf 1 sets.
      int manipulation = 0 > spriteId ? 8192 : 0;
      // A transf of 1, 2 or 4 replaces the mirroring from a negative id rather than combining with
      // it; any other value keeps it.
      switch (transf) {
        case 1:
          manipulation = 8192;
          break;
        case 2:
          manipulation = DirectGraphics.ROTATE_90;
          break;
        case 4:
          manipulation = DirectGraphics.ROTATE_270;
          break;
      }
      // Draws with transparency, scan length equal to the width, from the sprite's 4444 ARGB pixel
      // slot; any failure, such as an unknown id, is swallowed.
      directGraphics.drawPixels(spritePixels[header[1][0]],
                                true, 0, header[0][0],
                                px, py,
                                header[0][0], header[0][1],
                                manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
    } catch (Exception e) {
    }
  }

  // called from paint(), which is final
  abstract void gPaint(Graphics g);
}
