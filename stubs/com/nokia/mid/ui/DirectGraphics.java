/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. drawPixels turns 4444
 * ARGB pixels into ARGB 8888, mirrors (flag 8192) or rotates them (ROTATE_90 counter-clockwise,
 * ROTATE_270 clockwise) and draws them through MIDP Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
  public static final int ROTATE_90 = 90;
  public static final int ROTATE_270 = 270;
  public static final int TYPE_USHORT_4444_ARGB = 4444;

  private final Graphics graphics;

  DirectGraphics(Graphics graphics) {
    this.graphics = graphics;
  }

  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                         int x, int y, int width, int height, int manipulation, int format) {
    if (format != TYPE_USHORT_4444_ARGB)
      throw new IllegalArgumentException("unsupported format " + format);
    int rotation = manipulation & ~8192;
    boolean turned = rotation == ROTATE_90 || rotation == ROTATE_270;
    int outWidth = turned ? height : width;
    int[] argb = new int[width * height];
    for (int row = 0; row < height; row++)
      for (int col = 0; col < width; col++) {
        int p = pixels[offset + row * scanlength + col];
        // each 4-bit channel n becomes n * 17, so 0xF gives 0xFF
        int c = ((p & 0xF000) << 12 | (p & 0x0F00) << 8 | (p & 0x00F0) << 4 | (p & 0x000F)) * 17;
        if (!transparency)
          c |= 0xFF000000;
        int sx = (manipulation & 8192) != 0 ? width - 1 - col : col; // mirrored column
        int dx = sx, dy = row;
        if (rotation == ROTATE_90) {
          dx = row;
          dy = width - 1 - sx;
        } else if (rotation == ROTATE_270) {
          dx = height - 1 - row;
          dy = sx;
        }
        argb[dy * outWidth + dx] = c;
      }
    graphics.drawRGB(argb, 0, outWidth, x, y, outWidth, turned ? width : height, true);
  }

  // byte[] pixel formats are not drawn by this stand-in
  public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength,
                         int x, int y, int width, int height, int manipulation, int format) {
    throw new IllegalArgumentException("unsupported format " + format);
  }
}
