/*
 * Runs a side-scrolling platform game on a 96x65 screen. It loads sprites, tone sounds and text
 * messages once, builds each level from a binary resource, and drives a frame loop in run() that
 * updates the hero and the moving objects and then repaints. Positions are fixed point with 256
 * sub-pixels per pixel, and tiles are 16 pixels, so ">> 12" turns a position into a tile index.
 * Key callbacks only store codes, which updatePlayer consumes and clears each frame. Each frame,
 * collectVisible fills hitObjects and triggerObjects, updateObjects and updatePlayer read them,
 * and run copies objects into drawList under a lock for gPaint.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() can host the game loop, while the canvas callbacks
 * (keyPressed, keyReleased, hideNotify, gPaint) share state with it through plain fields.
 */
class GameCanvas extends TileCanvas implements Runnable
{
    /**
     * Visible area in pixels; loadResources shifts these by 8 to get the view size in sub-pixels.
     */
    static final int SCREEN_WIDTH = 96;
    static final int SCREEN_HEIGHT = 65;

    /**
     * While the game-over or splash screen is up, keys are matched against a five-key sequence,
     * and each matching key is swallowed instead of being stored. A full match unlocks the levels
     * and sets keyComboIndex to -1, which run() treats like a key press and leaves the screen.
     * Example: 1, 5, 4, then 9 resets the index to 0 and stores 9 in keyPressed as a normal press.
     */
    final public synchronized void keyPressed(int k)
    {
        if ( gameOver || splashImage != null )
        {
            // secret key sequence that unlocks all levels
            int code[] = { Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_NUM4, Canvas.KEY_NUM7, Canvas.KEY_NUM6 };
            // Post-increment compares the key with the current position in the sequence and
            // advances past it in the same step.
            if ( code[keyComboIndex++] == k )
            {
                if ( keyComboIndex == code.length )
                {
                    midlet.unlockLevels();
                    keyComboIndex = -1;
                    return;
                }
                return;
            }
            else
                keyComboIndex = 0;
        }
        // Only the latest code is kept, so a second press before the next frame overwrites the
        // first.
        keyPressed = k;
    }

    final public synchronized void keyReleased(int k)
    {
        // Read once by updatePlayer and then cleared; only left and right releases have any
        // effect.
        keyReleased = k;
    }


    final public void hideNotify()
    {
        // run() checks this flag at the top of its next pass and opens the CONTINUE/EXIT pause
        // menu.
        this.hidden = true;
    }


    public GameCanvas( SpyGirl midlet )
    {
        // The midlet is kept for the unlockLevels and showMainMenu callbacks.
        this.midlet = midlet;
    }


    /**
     * Runs its body once; the guard flag is set before any work, so a failure partway through is
     * not retried. Any exception inside the try is swallowed, which leaves the later sounds or
     * messages unset.
     */
    void loadResources()
    {
        if ( resourcesLoaded )
            return;
        resourcesLoaded = true;

        // Drops the splash image before loading, so the collector can reclaim it; gPaint and run
        // also stop showing the splash screen once it is null.
        splashImage = null;
        System.gc();

        bigFontHeight = bigFont.getHeight();
        smallFontHeight = smallFont.getHeight();

        // Index 0 maps to platform.bin and indices 1 to 7 map to l2.bin to l8.bin; for example, i
        // = 1 gives "l2.bin". Only entries 0 to 7 are filled.
        levelFiles = new String[10];

        levelFiles[0] = "platform.bin";
        for (int i = 1; i < 8; i++)
            levelFiles[i] = "l" + (i + 1) + ".bin";


        InputStream is = null;
        try
        {
            // View size in sub-pixels: 96 << 8 = 24576 and 65 << 8 = 16640. The halves (12288,
            // 8320) place the transition circle at pixel (48, 32).
            viewWidth = SCREEN_WIDTH << 8;
            viewHeight = SCREEN_HEIGHT << 8;

            halfViewWidth = viewWidth >> 1;
            halfViewHeight = viewHeight >> 1;

            vibrate( 112, 96 );


            settings.loadTiles( "/tiles.png" );


            loadSprite( "a0" );
            loadSprite( "a1" );
            loadSprite( "c0" );
            loadSprite( "b0" );
            loadSprite( "b1" );
            loadSprite( "b2" );
            loadSprite( "arrow" );
            loadSprite( "l" );
            loadSprite( "r" );
            loadSprite( "u" );
            loadSprite( "d" );
            loadSprite( "a2" );
            loadSprite( "c1" );
            loadSprite( "c2" );
            loadSprite( "c3" );
            loadSprite( "c4" );
            loadSprite( "micro0" );
            loadSprite( "micro1" );
            loadSprite( "mongo0" );
            loadSprite( "mongo1" );

            loadSprite( "c5" );

            // Each tone resource is read into its own Sound object in tone format and played later
            // through playSound.
            sndBonusScore = new Sound( settings.readResource( "bonu-sco.ota" ), Sound.FORMAT_TONE );
            sndBonusCoin = new Sound( settings.readResource( "bonuscud.ota" ), Sound.FORMAT_TONE );
            sndCheckpoint = new Sound( settings.readResource( "checkp.ota" ), Sound.FORMAT_TONE );
            sndExtraLife = new Sound( settings.readResource( "extra-l.ota" ), Sound.FORMAT_TONE );
            sndFineEpisode = new Sound( settings.readResource( "fine-epi.ota" ), Sound.FORMAT_TONE );
            sndDeath = new Sound( settings.readResource( "morte.ota" ), Sound.FORMAT_TONE );
            sndStartLevel = new Sound( settings.readResource( "startlev.ota" ), Sound.FORMAT_TONE );
            sndEndLevel = new Sound( settings.readResource( "endlevel.ota" ), Sound.FORMAT_TONE );
            sndHit = new Sound( settings.readResource( "colpisci.ota" ), Sound.FORMAT_TONE );

            sndJump = new Sound( settings.readResource( "jump.ota" ), Sound.FORMAT_TONE );



            // msg.txt holds a message count, then for each message a line count followed by that
            // many text lines. Each readLine stops at the first CR or LF, and the extra read()
            // skips one more byte, so the file must use two-byte line ends. Example: "2\r\n" gives
            // readLine "2" at '\r', and read() then consumes '\n'.
            is = getClass().getResourceAsStream( "msg.txt" );

            int messageCount = Integer.parseInt( readLine( is ) );
            is.read();
            messages = new String[messageCount][];

            for (int i = 0; i < messageCount; i++)
            {
                int lines = Integer.parseInt( readLine( is ) );
                is.read();
                messages[i] = new String[lines];

                for (int j = 0; j < lines; j++)
                {
                    messages[i][j] = readLine( is );
                    is.read();
                }
            }

        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }
        }

    }



    /**
     * Collects bytes as chars until a CR or LF, which is consumed but not returned, so an empty
     * line gives "".
     */
    private String readLine( InputStream is ) throws Exception
    {
        StringBuffer b = new StringBuffer();

        for (;;)
        {
            int c = is.read();
            switch ( c )
            {
                case '\r':
                case '\n':
                    return b.toString();

                default:
                    b.append( (char) c );
                    break;
            }
        }
    }



    void resetGame()
    {
        // Resets only lives and score; the level to play is chosen by the caller of startLevel.
        lives = 3;
        score = 0;
    }


    /**
     * The argument l selects the action: -1 means the hero died and respawns in the current level,
     * 4 shows the ending message and stops, and 0 to 3 load that level. It saves progress, plays
     * the transitions synchronously by repainting inside its own loops, rebuilds the tile map and
     * object list from the level file, places the hero, and runs one updatePlayer/updateObjects
     * pass, so the camera and objects are positioned before the first frame.
     */
    void startLevel( int l )
    {
        loadResources();

        drawCount = 0;

        // The high score is updated before Settings.persist, so a death or a level change records it
        // at once.
        if ( Settings.highScore < score )
            Settings.highScore = score;

        // Only levels below 4 count as reached, and the value is kept as a byte.
        if ( l < 4 )
            if ( l > Settings.unlockedLevel )
                Settings.unlockedLevel = (byte) l;
        Settings.persist( true );

        // Clears the per-frame collision lists so that updatePlayer never acts on objects left
        // from the previous level.
        hitObjects.removeAllElements();
        triggerObjects.removeAllElements();
        exitPending = false;

        keyComboIndex = 0;

        invulnTimer = 0;
        doorTimer = 0;
        // Sprite 9 is the initial arrow until collectVisible recomputes it on the next frame.
        arrowDir = 9;
        pressKeyTimer = 120;

        // death animation
        if ( l == -1 )
        {
            playSound( sndDeath );

            // The hero is thrown up and falls: velY starts at -6 * 384 = -2304 sub-pixels (9
            // px) per frame and rises by 384 each frame, so it turns downward after six frames.
            // The loop runs until the hero is 30 px below the bottom of the view (screen y 95),
            // alternating sprites 1 and -1 on each frame.
            velY = -GRAVITY * 6;
            boolean flip = false;
            int oldy = hero[OBJECT_Y];
            while ( hero[OBJECT_Y] - cameraY < viewHeight + 30 * 256 )
            {
                hero[OBJECT_Y] += velY;
                hero[OBJECT_ANIMATION] = flip ? 1 : -1;
                flip = !flip;
                velY += GRAVITY;
                settings.waitFrame( 0 );
                repaint();
                serviceRepaints();
                settings.waitFrame( 100 );
            }
            // Restores the height from before the animation; the hero is moved to the respawn
            // point further down anyway.
            hero[OBJECT_Y] = oldy;
            hero[OBJECT_ANIMATION] = 0;
        }
        else
        if ( l == 4 )
        {
            // Episode end: shows message 4 and sets exitPending, so run() sets gameOver once the
            // message finishes. It returns before any level is loaded.
            playSound( sndFineEpisode );
            showMessage( l );
            exitPending = true;
            return;
        }

        velY = 0;
        accelX = 0;
        velX = 0;

        onGround = false;

        hidden = false;


        if ( l < 0 )
        {
            /* end game or lose life */
            if ( --lives == 0 )
            {
                // Losing the last life stops here without reloading; run() then shows the bouncing
                // camera and the PRESS KEY prompt.
                gameOver = true;
                return;
            }

            // drop the platforms, they are read again from the level data
            Vector o = new Vector();
            // Keeps every object except platforms (id 1), which are rebuilt from the level file
            // below. Enemies, coins and pickups keep their current state, because the reload skips
            // creating them when l < 0.
            for (Enumeration e = objects.elements(); e.hasMoreElements(); )
            {
                int[] object = (int[]) e.nextElement();
                if ( object[OBJECT_ID] != KIND_1 )
                    o.addElement( object );
            }
            objects = o;
        }
        else
        {
            // In demo mode the level starts already in game-over mode, so run() only bounces the
            // camera over the map. coinsLeft restarts at 0 and is counted up as coin records are
            // read.
            gameOver = Settings.muted;
            objects.removeAllElements();
            coinsLeft = 0;
            levelIndex = l;
        }


        // death animation
        if ( l == -1 )
        {
            // The death iris closes: the radius grows from 0 to 60 in steps of 5 (12 frames), and
            // gPaint draws a black disc of that radius at the centre of the view.
            transitionTimer = 0;
            while ( transitionTimer < 60 )
            {
                transitionTimer += 5;
                settings.waitFrame( 0 );
                repaint();
                serviceRepaints();
                settings.waitFrame( 100 );
            }

        }


        accelX = 0;
        velX = 0;
        cameraX = 0;
        cameraY = 0;


        // Any read error ends loading with whatever was read so far, because the catch below
        // swallows every Throwable. settings.readMap reads the first block of the stream, and
        // the tables that follow are read in a fixed order.
        DataInputStream is = null;
        try
        {
            is = new DataInputStream( getClass().getResourceAsStream( levelFiles[levelIndex] ) );

            settings.readMap( is );

            // load the dynamic tile table
            int[][] dynamicTilesTable = new int[ is.readUnsignedByte() ][2];
            // Each table entry is a 16-bit little-endian speed followed by a signed-byte timer.
            // Example: bytes 0x40 0x01 0x05 give speed 0x40 | (0x01 << 8) = 320 and timer 5. The
            // speed is cast to short, so values above 32767 become negative. The table is indexed
            // by record type minus 1.
            for (int i = 0; i < dynamicTilesTable.length; i++)
            {
                int speed = is.readUnsignedByte() | is.readUnsignedByte() << 8;
                dynamicTilesTable[i][0] = (short) speed;
                dynamicTilesTable[i][1] = is.readByte();
            }

            // allocate tile map
            int w = settings.mapWidth * settings.mapHeight;
            // The tile array is reused when it is large enough; the loop clears its whole length,
            // not only mapWidth * mapHeight.
            if ( tileMap == null || tileMap.length < w )
                tileMap = new byte[w];
            for (int i = 0; i < tileMap.length; i++)
                tileMap[i] = 0;


            // read objects
            int objs = is.readUnsignedByte();
            // Each record is five unsigned bytes: type, then two tile positions (ax, ay) and (bx,
            // by). The single scratch array o is reused for every record, and it is copied into a
            // fresh array when the record becomes an object.
            int[] o = new int[15];
            for (int record = 0; record < objs; record++)
            {
                int type = is.readUnsignedByte();
                int ax = is.readUnsignedByte();
                int ay = is.readUnsignedByte();
                int bx = is.readUnsignedByte();
                int by = is.readUnsignedByte();


                // centre of the tile, in sub-pixels
                int pax = ( ( ax << 4 ) + 8 ) << 8;
                // Tile positions become the centre of the tile in sub-pixels, e.g. tile 3 gives
                // ((3 << 4) + 8) << 8 = 56 px = 14336.
                int pay = ( ( ay << 4 ) + 8 ) << 8;
                int pbx = ( ( bx << 4 ) + 8 ) << 8;
                int pby = ( ( by << 4 ) + 8 ) << 8;

                o[OBJECT_STATE] = 0;

                o[OBJECT_X] = pax;
                o[OBJECT_Y] = pay;

                switch ( type )
                {
                    // dynamic tiles
                    case KIND_1:
                    // Types 1 and 2 both become moving platforms (id 1) that travel from a to b.
                    // OFFSET_Y 768 puts the hero 3 px above the platform's y. Type 1 never falls
                    // (timer -1), and type 2 starts falling the number of frames given in its
                    // table entry after the hero steps on it.
                    case KIND_2:
                        o[OBJECT_ID] = KIND_1;
                        o[OBJECT_STARTX] = pax;
                        o[OBJECT_STARTY] = pay;
                        o[OBJECT_SPEED] = dynamicTilesTable[type - 1][0];
                        o[OBJECT_ENDX] = pbx;
                        o[OBJECT_ENDY] = pby;
                        o[OBJECT_OFFSET_Y] = 768;
                        if ( type == KIND_1 )
                            o[OBJECT_TIMER] = -1;
                        else
                            o[OBJECT_TIMER] = dynamicTilesTable[type - 1][1];
                        break;


                    // Fills a horizontal run of ground tiles in row ay between the two x values,
                    // in either order. Type 14 writes tile 4, whose surface updatePlayer puts 6 px
                    // below the row top, and type 13 writes tile 1, whose surface is 13 px down.
                    case KIND_14:
                    case KIND_13:
                        int a0 = Math.min( ax, bx );
                        int a1 = Math.max( ax, bx );
                        for (int i = a0; i <= a1; i++)
                            tileMap[( i ) + ( ay * settings.mapWidth )] = (byte) (type == KIND_14 ? 4 : 1);
                        break;

                    // Fills a vertical column of tile 2, which updatePlayer treats as a wall that
                    // stops horizontal movement.
                    case 15:
                        a0 = Math.min( ay, by );
                        a1 = Math.max( ay, by );
                        for (int i = a0; i <= a1; i++)
                        {
                            tileMap[( ax ) + ( i * settings.mapWidth )] = 2;
                        }
                        break;




                    // Writes deadly tile 3 along the longer axis of the record. Example: ax 2, bx
                    // 5, ay = by = 7 gives an x span of 3 > 0, so tiles 2 to 5 in row 7 are set.
                    case 16:
                        a0 = Math.min( ax, bx );
                        a1 = Math.max( ax, bx );
                        int y0 = Math.min( ay, by );
                        int y1 = Math.max( ay, by );
                        if ( a1 - a0 > y1 - y0 )
                            for (int i = a0; i <= a1; i++)
                                tileMap[( i ) + ( ay * settings.mapWidth )] = 3;
                        else
                            for (int i = y0; i <= y1; i++)
                                tileMap[( ax ) + ( i * settings.mapWidth )] = 3;
                        break;


                    // Patrolling objects: type 3 becomes id 3, type 4 becomes id 2 and type 5
                    // becomes id 10, all moving between a and b at the table speed. On a respawn
                    // these records are skipped because the surviving objects were kept.
                    case KIND_3:
                    case KIND_4:
                    case KIND_5:
                        if ( l < 0 ) // respawn
                            continue;
                        o[OBJECT_STARTX] = pax;
                        o[OBJECT_STARTY] = pay;
                        o[OBJECT_SPEED] = dynamicTilesTable[type - 1][0];
                        o[OBJECT_ENDX] = pbx;
                        o[OBJECT_ENDY] = pby;
                        o[OBJECT_ID] = KIND_3 == type ? KIND_3 : KIND_4 == type ? KIND_2 : KIND_10;
                        break;

                    // Record types are renumbered into object ids here and in the cases below: 9
                    // becomes 5 (extra life), 10 becomes 7 (invulnerability), 8 stays a coin and
                    // is counted, 6 stays high jump, 7 becomes 4 (checkpoint) and 12 becomes 9
                    // (exit door).
                    case KIND_9:
                        if ( l < 0 ) // respawn
                            continue;
                        o[OBJECT_ID] = KIND_5;
                        break;

                    case KIND_10:
                        if ( l < 0 ) // respawn
                            continue;
                        o[OBJECT_ID] = KIND_7;
                        break;


                    case KIND_8:
                        if ( l < 0 ) // respawn
                            continue;
                        o[OBJECT_ID] = KIND_8;
                        ++coinsLeft;
                        break;

                    case KIND_6:
                        if ( l < 0 ) // respawn
                            continue;
                        o[OBJECT_ID] = KIND_6;
                        break;

                    case KIND_7:
                        if ( l < 0 ) // respawn
                            continue;
                        o[OBJECT_ID] = KIND_4;
                        break;


                    case KIND_12:
                        if ( l < 0 ) // respawn
                            continue;
                        o[OBJECT_ID] = KIND_9;
                        break;

                    // Type 11 only sets the respawn point and is never added as an object; on a
                    // respawn it is skipped, so a checkpoint taken earlier stays in effect.
                    case KIND_11:
                        if ( l < 0 ) // respawn
                            continue;
                        heroStartingX = o[OBJECT_X];
                        heroStartingY = o[OBJECT_Y];
                        continue;
                }


                // Tile-only records (13 to 16) add no object; type 12, the exit door, is the one
                // type from 11 upward that does.
                if ( type >= KIND_11 && type != KIND_12 )
                    continue;

                // A fresh array is needed because o is overwritten by the next record.
                int[] object = new int[15];
                System.arraycopy( o, 0, object, 0, o.length );
                objects.addElement( object );

                // Kept for the arrow in collectVisible and for opening the door when the last coin
                // is taken, so a level is expected to contain a type-12 record.
                if ( type == KIND_12 )
                    exitDoorObject = object;
            }
        }
        catch (Throwable t)
        {
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Throwable t)
            {
            }
        }

        // Places the hero at the start or the last checkpoint and runs one update pass so the
        // camera and objects are positioned before the iris opens.
        hero[OBJECT_X] = heroStartingX;
        hero[OBJECT_Y] = heroStartingY;
        setAnimation( hero, ANIM_1 );
        updatePlayer();
        updateObjects();


        // The opening iris shrinks from radius 60 to 0 for every load except level 0, deaths
        // included.
        if ( l != 0 )
        {
            transitionTimer = 60;
            while ( transitionTimer > 0 )
            {
                transitionTimer -= 5;
                settings.waitFrame( 0 );
                repaint();
                serviceRepaints();
                settings.waitFrame( 100 );
            }

        }

        // Only a real level start plays the start tone; the intro message is skipped in demo mode.
        if ( l >= 0 )
        {
            playSound( sndStartLevel );
            if ( !Settings.muted )
                showMessage( l );
        }

        System.gc();

    }


    /**
     * Messages scroll up from messageY 60 by one pixel per frame. The timer lasts the text height
     * plus 5 frames, e.g. 3 lines at a 12 px font give 36 + 65 - 60 = 41 frames; run() counts both
     * down, and a key ends it early.
     */
    private void showMessage( int msg )
    {
        messageTimer = 0;
        messageY = SCREEN_HEIGHT - 5;

        messageIndex = msg;
        messageTimer = ( messages[messageIndex].length * smallFont.getHeight() ) + SCREEN_HEIGHT - messageY;
    }


    /**
     * Draws a white box with a black border, as wide as the longest string plus 8 and one font
     * line high per string plus 3, centred on (x, y). Row i has its baseline at top + h * (i + 1).
     * A null enable array draws every row, and a false entry leaves that row blank so the caller
     * can make it blink.
     */
    private void drawPopup( String[] strings, boolean[] enable, Graphics g, int x, int y, Font f )
    {
        int w = 0;
        for (int i = 0; i < strings.length; i++)
        {
            int stringWidth = f.stringWidth( strings[i] );
            if ( stringWidth > w )
                w = stringWidth;
        }
        // The 8 extra pixels leave a 4 px margin on each side of the longest string.
        w += 8;
        int h = f.getHeight();
        int totalHeight = h * strings.length;

        g.setColor( 0xFFFFFF );
        g.fillRect( x - ( w >> 1 ), y - ( totalHeight >> 1 ), w, totalHeight + 3 );
        g.setColor( 0x000000 );
        g.drawRect( x - ( w >> 1 ), y - ( totalHeight >> 1 ), w, totalHeight + 3 );

        g.setFont( f );
        for (int i = 0; i < strings.length; i++)
        {
            if ( enable == null || enable[i] )
                g.drawString( strings[i], x, y - ( totalHeight >> 1 ) + ( h * i ) + h, Graphics.HCENTER | Graphics.BASELINE );
        }
    }


    /**
     * Paints one frame in layers. A scrolling message replaces everything, and the demo splash
     * replaces the game. Otherwise it draws the map, the objects, the invulnerability bubble, the
     * hero, the door popup, the top status bar, the transition disc, the game-over prompt and the
     * pause menu. Exceptions are swallowed so a failed paint leaves the frame partly drawn.
     */
    public void gPaint( Graphics g )
    {
        g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );

        int ii;

        if ( messageTimer > 0 )
        {
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );
            g.setFont( smallFont );
            g.setColor( 0 );
            ii = messageY;
            int smallFontHeight = smallFont.getHeight();
            for (int i = 0; i < messages[messageIndex].length; i++)
            {
                // Lines outside the visible band are skipped, since all of them are laid out from
                // messageY downward.
                if ( ii > -4 && ii < SCREEN_HEIGHT + smallFontHeight )
                    g.drawString( messages[messageIndex][i], SCREEN_WIDTH / 2, ii, Graphics.HCENTER | Graphics.BASELINE );
                ii += smallFontHeight;
            }
            return;
        }
        else
        if ( Settings.muted && splashImage != null )
        {
            // pressKeyTimer counts paints: once below 10, it makes the popup show on counts 6 to
            // 10 and then restarts at 0, so the prompt blinks.
            g.drawImage( splashImage, 0, 0, 0 );
            pressKeyTimer++;
            if ( pressKeyTimer > 5 )
            {
                String[] sg = { "PRESS KEY", "RECORD:" };
                sg[1] += Settings.highScore;
                drawPopup( sg, null, g, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, bigFont );
            }
            if ( pressKeyTimer == 10 )
                pressKeyTimer = 0;
            return;
        }



        try
        {


            // The camera is kept in sub-pixels and passed in whole pixels.
            drawScrolledMap( cameraX >> 8, cameraY >> 8 );

            if ( !gameOver )
            {
                // run() refills drawList under the same lock, so this loop sees either the old or
                // the new snapshot and never a half-copied one.
                synchronized (drawList)
                {
                    // draw objects
                    for (ii = 0; ii < drawCount; ii++)
                    {
                        int object[] = (int[]) drawList[ii];
                        drawSprite( object[OBJECT_ANIMATION], ( object[OBJECT_X] - cameraX ) >> 8, ( object[OBJECT_Y] - cameraY ) >> 8, 0 );
                    }
                }
            }

            // The bubble is drawn on odd timer values only. Sizes are taken in (width, height)
            // pairs from blinkPattern and wrap at its end; the ellipse is centred on the hero's x
            // with its bottom edge 5 px below the hero's y.
            if ( invulnTimer > 0 )
            {
                if ( ( invulnTimer & 1 ) != 0 )
                {
                    int w = blinkPattern[blinkIndex++];
                    int h = blinkPattern[blinkIndex++];
                    if ( blinkIndex == blinkPattern.length )
                        blinkIndex = 0;
                    g.setColor( 0xffffff );
                    g.fillArc( ( ( hero[OBJECT_X] - cameraX ) >> 8 ) - ( w >> 1 ),
                               ( ( hero[OBJECT_Y] - cameraY ) >> 8 ) - h + 5,
                               w, h, 0, 360 );
                    g.setColor( 0 );
                    g.drawArc( ( ( hero[OBJECT_X] - cameraX ) >> 8 ) - ( w >> 1 ),
                               ( ( hero[OBJECT_Y] - cameraY ) >> 8 ) - h + 5,
                               w, h, 0, 360 );
                }
            }

            if ( !gameOver )
            {
                // draw hero
                drawSprite( hero[OBJECT_ANIMATION], ( hero[OBJECT_X] - cameraX ) >> 8, ( hero[OBJECT_Y] - cameraY ) >> 8, 0 );
            }

            // Set to 20 when the last coin is taken and decremented once per paint. The popup
            // shows when bit 1 is set (19, 18, 15, 14, and so on), so it blinks in pairs of
            // paints.
            if ( doorTimer > 0 )
            {
                if ( ( doorTimer & 2 ) != 0 )
                    drawPopup( new String[] { "DOOR OPENED" }, null, g, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, bigFont );
                --doorTimer;
            }


            // draw overlay
            int cx = 0;
            // Status bar origin; the clip limits it to the top 11 rows and it is restored to the
            // full screen afterwards.
            int cy = 0;

            g.setClip( 0, 0, SCREEN_WIDTH, 11 );

            g.setFont( bigFont );
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, SCREEN_WIDTH, 9 );
            g.setColor( 0x0000ff );


            // One blue 6x6 square per life, 8 px apart, capped at 5 so the squares stay clear of
            // the coin count in the middle.
            int max = lives;
            if ( max > 5 ) max = 5;
            for (ii = 0; ii < max; ii++)
            {
                g.fillRect( cx + ( ii << 3 ), cy + 1, 6, 6 );
            }

            g.setColor( 0 );
            g.drawString( "" + coinsLeft, ( SCREEN_WIDTH / 2 ) + cx, cy + 6, Graphics.HCENTER | Graphics.BASELINE );

            g.drawString( "" + score, SCREEN_WIDTH + cx, cy + 6, Graphics.RIGHT | Graphics.BASELINE );

            // arrowDir is a sprite index chosen by collectVisible to point at the nearest coin or
            // the exit door.
            drawSprite( arrowDir, cx + 55, cy, 0 );



            g.setClip( 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT );

            // Disc of radius transitionTimer centred on the view; startLevel grows it to close the
            // view and shrinks it to open it.
            if ( transitionTimer > 0 )
            {
                g.setColor( 0 );
                g.fillArc( ( halfViewWidth >> 8 ) - transitionTimer,
                           ( halfViewHeight >> 8 ) - transitionTimer,
                           transitionTimer << 1, transitionTimer << 1, 0, 360 );
            }

            if ( gameOver )
            {
                --pressKeyTimer;
                if ( pressKeyTimer <= 0 )
                    pressKeyTimer = 120;
            }


            // draw PRESS KEY message
            if ( gameOver && blinkFlag )
            {
                // blinkFlag is toggled every 5 frames by run() while gameOver is set, so the
                // prompt blinks.
                String[] sg = { "PRESS KEY", "RECORD:" };
                sg[1] += Settings.highScore;
                drawPopup( sg, null, g, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, bigFont );
            }

            if ( hidden )
            {
                // draw menu
                String[] s = new String[] { "CONTINUE", "EXIT" };
                boolean[] b = new boolean[] { true, true };
                // The selected item blinks while the other stays lit: b[0] is true when item 1 is
                // selected, or when item 0 is selected and blinkFlag is on.
                b[0] = menuSelection == 0 && blinkFlag || menuSelection == 1;
                b[1] = menuSelection == 1 && blinkFlag || menuSelection == 0;
                drawPopup( s, b, g, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, bigFont );
            }

        }
        catch (Exception e)
        {
        }
    }


    /**
     * Two modes. With the demo splash up, it only repaints until a key or the unlock sequence,
     * then opens the main menu. Otherwise it loops forever: it handles game over and pause,
     * updates the world or scrolls a message, snapshots objects for painting and repaints. Any
     * exception in a frame is dropped and the next frame starts.
     */
    public void run()
    {
        if ( Settings.muted && splashImage != null )
        {
            // keyComboIndex -1 means the unlock sequence was completed in keyPressed.
            while ( keyPressed == 0 && keyComboIndex != -1 )
            {
                settings.waitFrame( 0 );
                repaint();
                serviceRepaints();
                settings.waitFrame( 100 );
            }
            midlet.showMainMenu();
            return;
        }

        int blinkCounter = 0;
        // Game-over camera speed: 3 px across and 6 px down per frame, reversing at the map edges.
        int dx = 3 << 8, dy = 6 << 8;
        for (;;)
            try
            {
                if ( gameOver )
                {
                    // Toggles blinkFlag every fifth frame for the PRESS KEY prompt.
                    ++blinkCounter;
                    if ( blinkCounter == 5 )
                    {
                        blinkCounter = 0;
                        blinkFlag = !blinkFlag;
                    }
                    if ( keyPressed != 0 || keyComboIndex == -1 )
                    {
                        midlet.showMainMenu();
                        return;
                    }
                }



                // -6 / -7: soft keys
                if ( keyPressed == -6 || keyPressed == -7 || hidden )
                {
                    // Pause: this inner loop blocks the game, repainting every 500 ms and toggling
                    // blinkFlag, until another soft key (-6 or -7) arrives from keyPressed. A
                    // hideNotify call also enters it through the hidden flag.
                    keyPressed = 0;
                    hidden = true;
                    blinkFlag = false;
                    while ( keyPressed != -6 && keyPressed != -7 )
                    {
                        blinkFlag = !blinkFlag;

                        // -1 / -2: up / down
                        if ( keyPressed == -2 || keyPressed == -1 )
                        {
                            // Up or down both flip the selection between 0 (continue) and 1
                            // (exit); increment then mask with 1 keeps it in that range.
                            keyPressed = 0;
                            menuSelection++;
                            menuSelection &= 1;
                        }
                        repaint();
                        serviceRepaints();
                        try
                        {
                            Thread.sleep( 500 );
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    // Leaves the loop and the thread for the main menu; otherwise play resumes
                    // with the key cleared.
                    if ( menuSelection == 1 ) // exit
                    {
                        midlet.showMainMenu();
                        return;
                    }

                    hidden = false;
                    keyPressed = 0;
                }

                settings.waitFrame( 0 );



                // The order matters. collectVisible builds the hit and trigger lists from the
                // current positions, updateObjects moves platforms and records their x step, and
                // updatePlayer then uses both lists and that step to carry the hero.
                if ( messageTimer == 0 )
                {
                    if ( !gameOver )
                    {
                        collectVisible();
                        updateObjects();
                        updatePlayer();
                    }
                    else
                    {
                        // In game over the camera bounces around the whole map instead of
                        // following the hero.
                        cameraX += dx;
                        cameraY += dy;
                        if ( ( cameraX <= 0 && dx < 0 ) || ( cameraX >= ( settings.pixelWidth - SCREEN_WIDTH ) << 8 && dx > 0 ) )
                            dx = -dx;
                        if ( ( cameraY <= 0 && dy < 0 ) || ( cameraY >= ( settings.pixelHeight - SCREEN_HEIGHT ) << 8 && dy > 0 ) )
                            dy = -dy;
                    }
                }
                else
                if ( messageTimer > 0 )
                {
                    // The message scrolls up one pixel per frame; any key cuts it short.
                    messageTimer--;
                    messageY--;
                    if ( keyPressed != 0 )
                    {
                        messageTimer = 0;
                        keyPressed = 0;
                    }
                    // When the episode-ending message finishes, exitPending turns into gameOver so
                    // the next frames show the end prompt.
                    if ( messageTimer == 0 && exitPending )
                        gameOver = true;

                }

                synchronized (drawList)
                {
                    // The snapshot goes into the fixed 100-slot drawList and drawCount is set to
                    // match, both under the lock gPaint uses.
                    objects.copyInto( drawList );
                    drawCount = objects.size();
                }

                repaint();
                serviceRepaints();
                settings.waitFrame( 100 );

            }
            catch (Exception e)
            {
            }

    }



    /**
     * Even states face left and odd states face right, matching ANIM_0 to ANIM_3.
     */
    private boolean isFacingLeft( int[] o )
    {
        return ( o[OBJECT_STATE] & 1 ) == 0;
    }



    /**
     * Starts sequence a from frame 0 and shows its first entry at once. Example: the hero (id 0,
     * since hero[OBJECT_ID] is never assigned) in state 3 uses row {1, 2, 3}, so sprite 1.
     */
    private void setAnimation( int[] o, int a )
    {
        o[OBJECT_STATE] = a;
        o[OBJECT_FRAME] = 0;
        o[OBJECT_ANIMATION] = animationTable[ o[OBJECT_ID] ][ a ][0];
    }

    /**
     * The last entry of each sequence is the state to switch to when playback reaches it. Example
     * for id 0, state 2 {-1, -2, 2}: frame 0 shows -1, frame 1 shows -2, and at frame 2
     * setAnimation restarts state 2, so sprites -1 and -2 alternate. The id 3 hit sequence ends in
     * state 5, which updateObjects removes.
     */
    private void advanceAnimation( int[] o )
    {
        if ( o[OBJECT_FRAME] == animationTable[ o[OBJECT_ID] ][ o[OBJECT_STATE] ].length - 1 )
            setAnimation( o, animationTable[ o[OBJECT_ID] ][ o[OBJECT_STATE] ][ o[OBJECT_FRAME] ] );
        o[OBJECT_ANIMATION] = animationTable[ o[OBJECT_ID] ][ o[OBJECT_STATE] ][ o[OBJECT_FRAME] ];
        o[OBJECT_FRAME]++;
    }



    /**
     * One frame of hero physics, in this order: invulnerability countdown, animation, idle pose,
     * edge clamps, gravity, walls, landing, platforms, object contacts, integration, camera, speed
     * and keys. Vertical speed is kept in velY (negative is up), and velX is the horizontal
     * speed, both in sub-pixels per frame.
     */
    void updatePlayer()
    {
        // invulnTimer 31 means invulnerability is armed but not started; the first enemy contact
        // drops it to 30, and from then on it counts down one per frame here to 0.
        if ( invulnTimer > 0 && invulnTimer < 31 )
            invulnTimer--;

        advanceAnimation( hero );

        boolean onGroundPrev = onGround;

        // With no horizontal motion, any walking or airborne state falls back to the standing pose
        // facing the same way.
        if ( velX == 0 && accelX == 0 && hero[OBJECT_STATE] != ANIM_0 && hero[OBJECT_STATE] != ANIM_1 )
            setAnimation( hero, isFacingLeft( hero ) ? ANIM_0 : ANIM_1 );

        // Falling below the map bottom kills the hero.
        if ( ( hero[OBJECT_Y] >> 8 ) >= settings.pixelHeight )
            startLevel( -1 );


        if ( hero[OBJECT_Y] + velY < 0 )
        {
            hero[OBJECT_Y] = 0;
            velY = 0;
        }

        // Addition binds tighter than >>, so the test is on the next pixel x; the hero is stopped
        // at the map's left or right edge.
        if ( velX < 0 && hero[OBJECT_X] + velX >> 8 < 0 )
        {
            hero[OBJECT_X] = 0;
            velX = 0; // collision with side
        }

        if ( velX > 0 && hero[OBJECT_X] + velX >> 8 > settings.pixelWidth - 1 )
        {
            hero[OBJECT_X] = ( settings.pixelWidth - 1 ) << 8;
            velX = 0; // collision with side
        }



        // 384 sub-pixels = 1.5 px per frame added to the downward speed each frame.
        velY += GRAVITY;



        boolean canJumpHigh = false;

        onGround = false;

        // Checks the tile at the next x in the hero's current row; wall tile 2 stops horizontal
        // motion in that direction.
        if ( velX > 0 && tileMap[ ( ( hero[OBJECT_X] + velX ) >> 12 ) + ( ( hero[OBJECT_Y] >> 12 ) * settings.mapWidth )] == 2 )
        {
            velX = 0; // collision with side
        }

        if ( velX < 0 && tileMap[ ( ( hero[OBJECT_X] + velX ) >> 12 ) + ( ( hero[OBJECT_Y] >> 12 ) * settings.mapWidth )] == 2 )
        {
            velX = 0; // collision with side
        }

        // The landing sweep runs only when not moving up, so jumps pass up through tiles and
        // platforms from below.
        if ( velY >= 0 )
        {

            int x0 = hero[OBJECT_X] >> 12;
            int y0 = hero[OBJECT_Y] >> 12;
            int tileMapW = settings.mapWidth;

            int x1 = ( hero[OBJECT_X] + velX ) >> 12;
            // Adds 15 px and truncates to a tile, so the sweep covers the rows y0 to y1 - 1.
            // Example: y 0x5800 (row 5) with velY 0x400 gives (0x5C00 + 0xF00) & 0xFFF000 =
            // 0x6000, so y1 is 6 and only row 5 is tested.
            int y1 = ( ( hero[OBJECT_Y] + velY + 0x00000f00 ) & 0x00fff000 ) >> 12;


            // Screen-space start and end points of this frame's move.
            moveScreenX0 = ( hero[OBJECT_X] - cameraX ) >> 8;
            moveScreenY0 = ( hero[OBJECT_Y] - cameraY ) >> 8;

            moveScreenX1 = ( hero[OBJECT_X] + velX - cameraX ) >> 8;
            moveScreenY1 = ( hero[OBJECT_Y] + velY - cameraY ) >> 8;


            // check landing position
            int numberOfSteps = y1 - y0;
            // Forces at least one step so the division below never divides by zero; when y1 equals
            // y0 the loop tests no rows.
            if ( numberOfSteps == 0 )
                numberOfSteps++;
            // The x step per row in 1/256 tile units interpolates the column along a diagonal
            // move. Example: x0 3, x1 5 over 2 rows gives (1280 - 768) / 2 = 256, so columns 3
            // then 4 are tested.
            int stepX = ( ( ( x1 << 8 ) - ( x0 << 8 ) ) / ( numberOfSteps ) );
            int xTest0 = x0 << 8;

            for (int yTest = y0; yTest < y1; yTest++, xTest0 += stepX )
            {
                int xt = xTest0 >> 8;

                if ( yTest >= 0 && yTest < settings.mapHeight )
                {
                    byte tile = tileMap[ ( xt ) + ( yTest * tileMapW )];
                    if ( tile != 0 )
                    {
                        // Deadly tile 3 restarts the level at once; returning stops the rest of
                        // the update from acting on the respawned state.
                        if ( tile == 3 )
                        {
                            startLevel( -1 );
                            return;
                        }
                        else
                        {
                            // no need to check exact landing pixel
                            int collideY = tile == 4 ? ( yTest << 12 ) + 1536 : ( yTest << 12 ) + 3328;

                            // The hero lands only if this frame's move crosses the tile's surface
                            // line. The loop stops at the first non-empty tile either way, so
                            // tiles further down are never tested.
                            boolean before = hero[OBJECT_Y] <= collideY;
                            boolean after = hero[OBJECT_Y] + velY >= collideY;

                            if ( before && after )
                            {
                                hero[OBJECT_Y] = collideY;
                                onGround = true; // standing on ground
                            }
                            break;
                        }
                    }
                }
            }

            // Every platform found under the hero's feet carries the hero by the platform's x step
            // for this frame, holds the hero 3 px above it and cancels the fall.
            int t = triggerObjects.size();
            while ( --t >= 0 )
            {
                int[] o = (int[]) triggerObjects.elementAt( t );
                if ( o[OBJECT_ID] == KIND_1 )
                {
                    hero[OBJECT_X] += o[OBJECT_VELOCITY_INSIDE_PLATFORM];
                    hero[OBJECT_Y] = o[OBJECT_Y] - o[OBJECT_OFFSET_Y];
                    velY = 0;
                    onGround = true; // standing on ground
                }
            }
        }

        // falling, or just landed while moving down: enemies touched now are stomped
        boolean groundCollision = !onGround | onGround & !onGroundPrev && velY > 0;


        // groundCollision parses as (!onGround | (onGround & !onGroundPrev)) && velY > 0,
        // because & binds tighter than |, which binds tighter than &&. So it holds only while
        // moving down, when airborne or on the first frame of a landing. Together with
        // prevGroundCollision it decides whether an enemy touch is a stomp.
        int t = hitObjects.size();
        while ( --t >= 0 )
        {
            int[] o = (int[]) hitObjects.elementAt( t );
            switch ( o[OBJECT_ID] )
            {
                // High jump is available only while the hero touches the object during this frame.
                case KIND_6:
                    canJumpHigh = true;
                    break;

                // The door leads to the next level only after the last coin has set it to state 1;
                // index 3 + 1 reaches the episode end at 4.
                case KIND_9:
                    if ( o[OBJECT_STATE] == 1 )
                    {
                        playSound( sndEndLevel );
                        startLevel( levelIndex + 1 );
                    }
                    break;

                // Enemy id 3. A stomp (moving down now or in the previous frame) bounces the hero
                // up by 768, starts the hit animation and scores 20; that animation ends in state
                // 5, which updateObjects removes. A side touch with the timer at 31 starts
                // invulnerability, at 1 to 30 does nothing, and at 0 kills the hero.
                case KIND_3:
                    if ( o[OBJECT_STATE] != ANIM_4 )
                    {
                        if ( groundCollision || prevGroundCollision )
                        {
                            velY = -768;
                            onGround = false;
                            setAnimation( o, ANIM_4 );
                            playSound( sndHit );
                            score += 20;
                        }
                        else
                        if ( invulnTimer > 30 )
                            invulnTimer--;
                        else
                        if ( invulnTimer == 0 )
                            startLevel( -1 );
                    }
                    break;

                // Bouncer id 10 is never removed. A stomp also lifts the hero 10 px (2560
                // sub-pixels), and a side touch follows the same rules as the enemies.
                case KIND_10:
                    if ( groundCollision || prevGroundCollision )
                    {
                        velY = -768;
                        hero[OBJECT_Y] -= 2560;
                        onGround = false;
                    }
                    else
                    if ( invulnTimer > 30 )
                        invulnTimer--;
                    else
                    if ( invulnTimer == 0 )
                        startLevel( -1 );
                    break;

                // Extra life: the object is removed from objects, so later frames never see it
                // again.
                case KIND_5:
                    playSound( sndExtraLife );
                    objects.removeElement( o );
                    lives++;
                    score += 10;
                    break;


                // The last coin opens the exit door, starts the DOOR OPENED popup and plays the
                // end tone; other coins play the bonus tone.
                case KIND_8:
                    objects.removeElement( o );
                    coinsLeft--;
                    if ( coinsLeft == 0 )
                    {
                        doorTimer = 20;
                        setAnimation( exitDoorObject, 1 );
                        playSound( sndEndLevel );
                    }
                    else
                        playSound( sndBonusScore );
                    score += 10;
                    break;


                // 31 arms invulnerability, which starts counting only after the next enemy
                // contact.
                case KIND_7:
                    playSound( sndBonusCoin );
                    objects.removeElement( o );
                    invulnTimer = 31;
                    score += 10;
                    break;

                // The checkpoint becomes the respawn point; startLevel(-1) keeps it because it
                // skips the level's start record.
                case KIND_4:
                    playSound( sndCheckpoint );
                    objects.removeElement( o );
                    heroStartingX = o[OBJECT_X];
                    heroStartingY = o[OBJECT_Y];
                    // This lifts the respawn point by 10 sub-pixels, which is 10/256 of a pixel.
                    heroStartingY -= 10;
                    score += 10;
                    break;


                // Enemy id 2 follows the same rules as id 3 but scores 1; its hit sequence ends in
                // state 0, so it resumes patrolling instead of being removed.
                case KIND_2:
                    if ( o[OBJECT_STATE] != ANIM_4 )
                    {
                        if ( groundCollision || prevGroundCollision )
                        {
                            velY = -768;
                            onGround = false;
                            setAnimation( o, ANIM_4 );
                            playSound( sndHit );
                            score++;
                        }
                        else
                        if ( invulnTimer > 30 )
                            invulnTimer--;
                        else
                        if ( invulnTimer == 0 )
                            startLevel( -1 );
                    }
                    break;

            }
        }


        if ( onGround )
            velY = 0;
        // block is true only when standing still vertically on ground or a platform; jumps and
        // friction need it.
        boolean block = velY == 0 && onGround;


        hero[OBJECT_X] += velX;
        hero[OBJECT_Y] += velY;


        // Dead zone: the hero is kept at least 40 px (10 * 1024 sub-pixels) from each side of the
        // 96 px view. Example: at screen x 60 px, which is past 56, the camera moves 4 px right.
        if ( hero[OBJECT_X] - cameraX >= ( viewWidth - CAM_MARGIN_X ) )
            cameraX += ( ( hero[OBJECT_X] - cameraX ) - ( viewWidth - CAM_MARGIN_X ) );
        else
        if ( hero[OBJECT_X] - cameraX < CAM_MARGIN_X )
            cameraX += ( ( hero[OBJECT_X] - cameraX ) - CAM_MARGIN_X );

        // Vertically the hero stays between 35 px from the top and 10 px from the bottom of the
        // view.
        if ( hero[OBJECT_Y] - cameraY >= ( viewHeight - CAM_BOTTOM_MARGIN ) )
            cameraY += ( ( hero[OBJECT_Y] - cameraY ) - ( viewHeight - CAM_BOTTOM_MARGIN ) );
        else
        if ( hero[OBJECT_Y] - cameraY < CAM_MARGIN_Y )
            cameraY += ( ( hero[OBJECT_Y] - cameraY ) - CAM_MARGIN_Y );

        // The camera stays within the map, less the view size and a further 16 sub-pixels.
        if ( cameraX < 0 )
            cameraX = 0;
        else
        if ( cameraX > ( settings.pixelWidth << 8 ) - viewWidth - 16 )
            cameraX = ( settings.pixelWidth << 8 ) - viewWidth - 16;

        if ( cameraY < 0 )
            cameraY = 0;
        else
        if ( cameraY > ( settings.pixelHeight << 8 ) - viewHeight - 16 )
            cameraY = ( settings.pixelHeight << 8 ) - viewHeight - 16;


        // Acceleration is capped at 1024 (4 px per frame): with 384 per frame, 0 reaches 384, 768
        // and then the capped 1024. Speeds set directly by the diagonal jumps, up to 2048, are not
        // capped, because the clamp runs only while accelerating.
        if ( accelX != 0 )
        {
            velX += accelX;
            if ( velX > MAX_SPEED_X )
            {
                velX = MAX_SPEED_X;
            }
            else
            if ( velX < -MAX_SPEED_X )
            {
                velX = -MAX_SPEED_X;
            }
        }
        else
        {
            // apply friction
            if ( block || groundCollision )
                if ( velX > 0 )
                {
                    // Friction of 640 applies only on the ground or while descending and stops at
                    // zero without reversing; example 1024 becomes 384, then 0.
                    velX -= FRICTION;
                    if ( velX < 0 )
                        velX = 0;
                }
                else
                if ( velX < 0 )
                {
                    velX += FRICTION;
                    if ( velX > 0 )
                        velX = 0;
                }
        }

        // Kept so a stomp still counts on the frame after the descent ended.
        prevGroundCollision = groundCollision;



        // Both codes are taken and cleared under the lock, so each press and release is handled
        // once and one that arrives meanwhile is not lost.
        int pressed, released;
        synchronized ( this )
        {
            pressed = keyPressed;
            released = keyReleased;
            keyPressed = 0;
            keyReleased = 0;
        }

        // -1 up, -3 left, -4 right
        switch ( pressed )
        {
            // Jumps need block. JUMP_VEL 2816 (11 px per frame) takes about 7 frames to reach its
            // peak at 384 per frame; with the high-jump object touched it is 6656 (26 px per
            // frame).
            case Canvas.KEY_NUM2:
            case -1:
                if ( block )
                {
                    velY = canJumpHigh ? -BIG_JUMP_VEL : -JUMP_VEL;
                    playSound( sndJump );
                }
                break;

            // Keys 3 and 1 jump diagonally at full height with the capped speed; 9 and 7 jump
            // twice as fast sideways at half the upward speed, for a long flat jump.
            case Canvas.KEY_NUM3:
                if ( block )
                {
                    velX = MAX_SPEED_X;
                    velY = -JUMP_VEL;
                    setAnimation( hero, ANIM_3 );
                    playSound( sndJump );
                }
                break;

            case Canvas.KEY_NUM7:
                if ( block )
                {
                    velX = -MAX_SPEED_X << 1;
                    velY = -JUMP_VEL >> 1;
                    setAnimation( hero, ANIM_2 );
                    playSound( sndJump );
                }
                break;

            case Canvas.KEY_NUM9:
                if ( block )
                {
                    velX = MAX_SPEED_X << 1;
                    velY = -JUMP_VEL >> 1;
                    setAnimation( hero, ANIM_3 );
                    playSound( sndJump );
                }
                break;

            case Canvas.KEY_NUM1:
                if ( block )
                {
                    velX = -MAX_SPEED_X;
                    velY = -JUMP_VEL;
                    setAnimation( hero, ANIM_2 );
                    playSound( sndJump );
                }
                break;


            // Acceleration stays on after the press until the matching key is released.
            case Canvas.KEY_NUM4:
            case -3:
                accelX = -RUN_ACCEL;
                setAnimation( hero, ANIM_2 );
                break;

            case Canvas.KEY_NUM6:
            case -4:
                accelX = RUN_ACCEL;
                setAnimation( hero, ANIM_3 );
                break;

        }


        switch ( released )
        {
            case Canvas.KEY_NUM4:
            case -3:
                // Only a release in the current direction stops acceleration, so releasing left
                // while already running right does nothing.
                if ( accelX < 0 )
                    accelX = 0;
                break;

            case Canvas.KEY_NUM6:
            case -4:
                if ( accelX > 0 )
                    accelX = 0;
                break;

        }



        // In the air the sprite is 12 or -12 depending on facing, overriding the animation chosen
        // above.
        if ( !block )
        {
            hero[OBJECT_ANIMATION] = isFacingLeft( hero ) ? -12 : 12;
        }
    }



    /**
     * Rebuilds the per-frame lists from the current positions and picks the arrow sprite.
     * Platforms go to triggerObjects only, and all other objects go to hitObjects when their
     * sprite overlaps hero sprite 1.
     */
    void collectVisible()
    {
        hitObjects.removeAllElements();
        triggerObjects.removeAllElements();

        /* show arrow; sprites: 8 left, 9 right, 10 up, 11 down */
        int diff = exitDoorObject[OBJECT_X] - hero[OBJECT_X];
        // The arrow first points at the door along the larger axis of the offset; any coin found
        // below replaces it.
        int diffY = exitDoorObject[OBJECT_Y] - hero[OBJECT_Y];
        if ( Math.abs( diff ) > Math.abs( diffY ) )
            arrowDir = diff > 0 ? 9 : 8;
        else
            arrowDir = diffY > 0 ? 11 : 10;

        // Squared distance in pixels to the closest coin so far; it starts at the maximum so the
        // first coin always wins.
        int bestDiff = Integer.MAX_VALUE;
        int t = objects.size();
        while ( --t >= 0 )
        {
            int[] o = (int[]) objects.elementAt( t );

            // Platforms are tested with a 14 px horizontal line at the hero's y (from x - 7 to x +
            // 7) against the platform sprite, in screen coordinates; they are never added to
            // hitObjects.
            if ( o[OBJECT_ID] == KIND_1 )
            {
                // platforms under the hero
                if ( settings.lineCollides( ( ( hero[OBJECT_X] - cameraX ) >> 8 ) - 7,
                                            ( hero[OBJECT_Y] - cameraY ) >> 8,
                                            ( ( hero[OBJECT_X] - cameraX ) >> 8 ) + 7,
                                            ( hero[OBJECT_Y] - cameraY ) >> 8, o[OBJECT_ANIMATION],
                                            ( o[OBJECT_X] - cameraX ) >> 8,
                                            ( o[OBJECT_Y] - cameraY ) >> 8 ) )
                    triggerObjects.addElement( o );

                continue;
            }


            // check collision with hero
            if ( settings.spritesCollide( 1,
                                          hero[OBJECT_X] - cameraX >> 8,
                                          hero[OBJECT_Y] - cameraY >> 8,
                                          o[OBJECT_ANIMATION],
                                          o[OBJECT_X] - cameraX >> 8,
                                          o[OBJECT_Y] - cameraY >> 8 ) )
                hitObjects.addElement( o );


            // compute closest coin
            if ( o[OBJECT_ID] == KIND_8 )
            {
                diff = o[OBJECT_X] - hero[OBJECT_X];
                diffY = o[OBJECT_Y] - hero[OBJECT_Y];
                diff >>= 8;
                diffY >>= 8;
                // Differences are reduced to pixels before squaring, so the squares stay far
                // smaller than in sub-pixels.
                int dist = diff * diff + diffY * diffY;
                if ( dist < bestDiff )
                {
                    bestDiff = dist;
                    arrowDir = Math.abs( diff ) > Math.abs( diffY ) ? diff > 0 ? 9 : 8 :
                               diffY > 0 ? 11 : 10;
                }
            }
        }
    }


    /**
     * Advances every object's animation, then moves platforms (id 1) and patrolling objects (ids
     * 2, 3, 10) back and forth along their start-to-end segments. Moving objects whose whole path
     * is off screen are frozen. Iterating by index from the end lets objects be removed in place
     * without skipping any.
     */
    void updateObjects()
    {
        int[] o;
        int t;


        t = objects.size();
        while ( --t >= 0 )
            {
                o = (int[]) objects.elementAt( t );

                advanceAnimation( o );


                switch ( o[OBJECT_ID] )
                {
                    case KIND_1:

                        // Outcodes as in line clipping: bit 1 left, 2 right, 4 above, 8 below the
                        // view. If both ends share a bit, the whole path is off screen on that
                        // side and the platform is frozen. Example: both ends left of the camera
                        // give 0x01 & 0x01, so it is skipped.
                        int outCodeA = 0;
                        int outCodeB = 0;

                        int x = o[OBJECT_STARTX] - cameraX;
                        if ( x < 0 )
                            outCodeA |= 0x01;
                        else
                        if ( x > viewWidth )
                            outCodeA |= 0x02;
                        int y = o[OBJECT_STARTY] - cameraY;
                        if ( y < 0 )
                            outCodeA |= 0x04;
                        else
                        if ( y > viewHeight )
                            outCodeA |= 0x08;
                        x = o[OBJECT_ENDX] - cameraX;
                        if ( x < 0 )
                            outCodeB |= 0x01;
                        else
                        if ( x > viewWidth )
                            outCodeB |= 0x02;
                        y = o[OBJECT_ENDY] - cameraY;
                        if ( y < 0 )
                            outCodeB |= 0x04;
                        else
                        if ( y > viewHeight )
                            outCodeB |= 0x08;

                        if ( ( outCodeA & outCodeB ) != 0 )
                            continue;

                        // Path length in pixels along the longer axis; a zero-length path leaves
                        // the object in place.
                        int lx = Math.max( Math.abs( o[OBJECT_ENDX] - o[OBJECT_STARTX] ), Math.abs( o[OBJECT_ENDY] - o[OBJECT_STARTY] ) );
                        lx >>= 8;

                        int lastX = o[OBJECT_X];

                        if ( lx > 0 )
                        {
                            // Progress is a 16-bit fraction from 0 to 65536. Each frame adds speed
                            // * 256 / length, so speed is sub-pixels per frame along the longer
                            // axis. Example: a 64 px path at speed 256 adds 1024, so it takes 64
                            // frames end to end at 1 px per frame.
                            int px = ( ( o[OBJECT_SPEED] << 8 ) / lx );
                            o[OBJECT_PROGRESS] += px;
                            px = o[OBJECT_PROGRESS];

                            // The multiply is done in long so the product of span and progress
                            // fits before the shift.
                            o[OBJECT_X] = (int) ( ( (long) ( o[OBJECT_ENDX] - o[OBJECT_STARTX] ) * px ) >> 16 ) + o[OBJECT_STARTX];
                            o[OBJECT_Y] = (int) ( ( (long) ( o[OBJECT_ENDY] - o[OBJECT_STARTY] ) * px ) >> 16 ) + o[OBJECT_STARTY];

                            // At either end the speed sign flips so the object ping-pongs;
                            // progress may overshoot 0 or 65536 by one step before it turns.
                            int d = Math.abs( o[OBJECT_SPEED] );
                            if ( px <= 0 )
                                o[OBJECT_SPEED] = d;
                            else
                            if ( px >= 65536 )
                                o[OBJECT_SPEED] = -d;
                        }


                        // The x step for this frame, which updatePlayer adds to a hero standing on
                        // the platform.
                        o[OBJECT_VELOCITY_INSIDE_PLATFORM] = o[OBJECT_X] - lastX;


                        // Falling platforms use OBJECT_PROGRESS as a phase (0 idle, 1 counting, 2
                        // sinking); with a zero-length path the movement code above leaves it
                        // untouched.
                        if ( o[OBJECT_TIMER] != -1 )
                        {
                            // falling platform:
                            // 1 - hero has stepped on it, counting down
                            // 2 - sinking
                            if ( triggerObjects.contains( o ) && o[OBJECT_PROGRESS] == 0 )
                                o[OBJECT_PROGRESS] = 1;
                            else
                            if ( o[OBJECT_PROGRESS] == 1 )
                                o[OBJECT_TIMER]--;

                            // Trace with timer 5: on the frame the hero steps on, the phase
                            // becomes 1; the next five frames count down to 0; then the timer is
                            // set to 10 and phase 2 begins.
                            if ( o[OBJECT_TIMER] == 0 && o[OBJECT_PROGRESS] == 1 )
                            {
                                o[OBJECT_TIMER] = 10;
                                o[OBJECT_PROGRESS] = 2;
                                continue;
                            }

                            if ( o[OBJECT_PROGRESS] == 2 )
                            {
                                if ( o[OBJECT_TIMER] == 0 )
                                {
                                    objects.removeElement( o );
                                }
                                else
                                {
                                    o[OBJECT_TIMER]--;
                                    o[OBJECT_Y] += 2 << 8;
                                    // It sinks 2 px per frame for 10 frames, moving a hero who
                                    // stands on it, and is removed on the following frame.
                                    if ( triggerObjects.contains( o ) )
                                        hero[OBJECT_Y] += 2 << 8;
                                }
                            }
                        }
                        break;


                    // Same path motion as platforms, plus facing and removal.
                    case KIND_2:
                    case KIND_3:
                    case KIND_10:
                        outCodeA = 0;
                        outCodeB = 0;

                        x = o[OBJECT_STARTX] - cameraX;
                        if ( x < 0 )
                            outCodeA |= 0x01;
                        else
                        if ( x > viewWidth )
                            outCodeA |= 0x02;
                        y = o[OBJECT_STARTY] - cameraY;
                        if ( y < 0 )
                            outCodeA |= 0x04;
                        else
                        if ( y > viewHeight )
                            outCodeA |= 0x08;
                        x = o[OBJECT_ENDX] - cameraX;
                        if ( x < 0 )
                            outCodeB |= 0x01;
                        else
                        if ( x > viewWidth )
                            outCodeB |= 0x02;
                        y = o[OBJECT_ENDY] - cameraY;
                        if ( y < 0 )
                            outCodeB |= 0x04;
                        else
                        if ( y > viewHeight )
                            outCodeB |= 0x08;

                        if ( ( outCodeA & outCodeB ) != 0 )
                            continue;


                        // State 5 is reached at the end of the id 3 hit sequence, so the defeated
                        // object is removed here.
                        if ( o[OBJECT_STATE] == ANIM_5 )
                        {
                            objects.removeElement( o );
                            continue;
                        }

                        // The object stays still while its hit animation plays.
                        if ( o[OBJECT_STATE] == ANIM_4 )
                            continue;


                        lx = Math.max( Math.abs( o[OBJECT_ENDX] - o[OBJECT_STARTX] ), Math.abs( o[OBJECT_ENDY] - o[OBJECT_STARTY] ) );
                        lx >>= 8;

                        if ( lx > 0 )
                        {
                            int px = ( ( o[OBJECT_SPEED] << 8 ) / lx );
                            o[OBJECT_PROGRESS] += px;
                            px = o[OBJECT_PROGRESS];

                            o[OBJECT_X] = (int) ( ( (long) ( o[OBJECT_ENDX] - o[OBJECT_STARTX] ) * px ) >> 16 ) + o[OBJECT_STARTX];
                            o[OBJECT_Y] = (int) ( ( (long) ( o[OBJECT_ENDY] - o[OBJECT_STARTY] ) * px ) >> 16 ) + o[OBJECT_STARTY];

                            int d = Math.abs( o[OBJECT_SPEED] );
                            // The walking sequence is started only when not already walking.
                            // Facing is right (3) when the path points right and the object moves
                            // forward, or when the path points left and it moves backward.
                            // Example: path to the right with negative speed gives true ^ true =
                            // false, so state 2.
                            if ( o[OBJECT_STATE] != ANIM_2 && o[OBJECT_STATE] != ANIM_3 )
                                setAnimation( o, ( o[OBJECT_ENDX] - o[OBJECT_STARTX] > 0 ) ^ o[OBJECT_SPEED] < 0 ? ANIM_3 : ANIM_2 );
                            // On reaching either end, the object turns and takes the walking
                            // sequence for the new direction.
                            if ( px <= 0 )
                            {
                                o[OBJECT_SPEED] = d;
                                setAnimation( o, o[OBJECT_ENDX] - o[OBJECT_STARTX] > 0 ? ANIM_3 : ANIM_2 );
                            }
                            else
                            if ( px >= ( 1 << 16 ) )
                            {
                                o[OBJECT_SPEED] = -d;
                                setAnimation( o, o[OBJECT_ENDX] - o[OBJECT_STARTX] > 0 ? ANIM_2 : ANIM_3 );
                            }
                        }
                        break;
                }
            }
    }



    /**
     * Both fonts are small system fonts, bold for the status bar and popups, plain for scrolling
     * messages.
     */
    private Font bigFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
    private int bigFontHeight;
    private Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    private int smallFontHeight;

    /**
     * Latest key codes from the callbacks; 0 means nothing pending.
     */
    private int keyPressed;
    private int keyReleased;
    private int halfViewWidth;
    private int halfViewHeight;
    /**
     * View size in sub-pixels, set in loadResources and used for the camera dead zone and the
     * outcode tests.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * 1024 sub-pixels = 4 px per frame, the limit while running.
     */
    private static final int MAX_SPEED_X = 1024;
    private static final int MAX_SPEED_Y = 1024;
    private int velX;
    /**
     * 384 sub-pixels per frame added to velX while a direction key is held.
     */
    static int RUN_ACCEL = 384;
    private int accelX; // acceleration

    /**
     * Speed removed per frame on the ground or while descending.
     */
    static int FRICTION = 640;

    private static final int GRAVITY = 384;
    private int velY;
    /**
     * 2816 sub-pixels = 11 px per frame upward.
     */
    private static final int JUMP_VEL = 1408 * 2;
    /**
     * 26 px per frame upward, used while touching a high-jump object.
     */
    private static final int BIG_JUMP_VEL = 6656;

    // object fields
    private static final int OBJECT_ID = 0;
    /**
     * Slots of an object's int array. The hero array has 10 slots, enough for the first ten, while
     * level objects use all 15.
     */
    private static final int OBJECT_X = 1;
    private static final int OBJECT_Y = 2;
    private static final int OBJECT_ANIMATION = 3;
    private static final int OBJECT_STATE = 4;
    private static final int OBJECT_FRAME = 5;
    private static final int OBJECT_SPEED = 6;
    private static final int OBJECT_STARTX = 7;
    private static final int OBJECT_STARTY = 8;
    private static final int OBJECT_ENDX = 9;
    private static final int OBJECT_ENDY = 10;
    private static final int OBJECT_OFFSET_Y = 11; // height of the hero above a platform
    private static final int OBJECT_TIMER = 12; // -1: platform never falls
    private static final int OBJECT_PROGRESS = 13;
    private static final int OBJECT_VELOCITY_INSIDE_PLATFORM = 14;

    // KIND of objects
    final static int KIND_0 = 0;
    /**
     * Used both as level-file record types and as object ids, with startLevel renumbering some of
     * them (e.g. record type 9 becomes id 5).
     */
    final static int KIND_1 = 1;
    final static int KIND_2 = 2;
    final static int KIND_3 = 3;
    final static int KIND_4 = 4;
    final static int KIND_5 = 5;
    final static int KIND_6 = 6;
    final static int KIND_7 = 7;
    final static int KIND_8 = 8;
    final static int KIND_9 = 9;
    final static int KIND_10 = 10;
    final static int KIND_11 = 11;
    final static int KIND_12 = 12;
    final static int KIND_13 = 13;
    final static int KIND_14 = 14;

    // EVENTS when hit
    final static int EVENT_1 = 1; // move platform
    final static int EVENT_2 = 2; // die
    final static int EVENT_3 = 3;
    final static int EVENT_4 = 4; // save
    final static int EVENT_5 = 5; // 1-up
    final static int EVENT_6 = 6; // jump high
    final static int EVENT_7 = 7; // invulnerability
    final static int EVENT_8 = 8; // collect coin
    final static int EVENT_9 = 9; // exit door
    final static int EVENT_10 = 10; // bounce off

    // ANIMATION SEQUENCE
    // each sequence lists sprite frames; its last entry is the state that follows
    final static int ANIM_0 = 0; // stand, facing left
    final static int ANIM_1 = 1; // stand, facing right
    final static int ANIM_2 = 2; // move left
    final static int ANIM_3 = 3; // move right
    final static int ANIM_4 = 4; // hit
    final static int ANIM_5 = 5; // removed


    // animation sequences per object kind and state
    int[][][] animationTable = {
        { /* 0 */{-1, 0}, {1, 1}, {-1,-2,2}, {1,2,3} },
        { /* 1 */{ 3, 0} },
        { /* 2 */{ 4, 0}, {-4, 1}, {4,5,2}, {-4,-5,3} , {6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,6,6,-6,-6,0},
         new int[0] },
        { /* 3 */{17, 0}, {-17, 1}, {17,18,2}, {-17,-18,3} , {6,6,0,0,6,6,0,0,6,6,0,0,5}, {0,5}   },
        { /* 4 */{21, 0} },
        { /* 5 */{13, 0} },
        { /* 6 */{14, 0} },
        { /* 7 */{15, 0} },
        { /* 8 */{16, 0} },
        { /* 9 */{ 7, 0}, { 7, 0, 1} },
        { /* 10 */{19, 0}, {-19, 1}, {19,20,2}, {-19,-20,3} },

    };


    private static final byte HA_FACE_LEFT = 1;
    private static final byte HA_FACE_RIGHT = 2;
    private static final byte HA_WALK_LEFT = 3;
    private static final byte HA_WALK_RIGHT = 4;


    // vars

    int keyComboIndex;


    /**
     * Set on the first loadResources call so later level starts skip reloading.
     */
    private boolean resourcesLoaded = false;
    byte[] scratchBuffer;

    /**
     * Dead-zone margins in sub-pixels: 40 px each side horizontally, 35 px from the top and 10 px
     * from the bottom.
     */
    private static final int CAM_MARGIN_X = 10 * 1024;
    private static final int CAM_MARGIN_Y = 35 * 256;
    private static final int CAM_BOTTOM_MARGIN = 10 * 256;
    /**
     * Live objects of the current level. triggerObjects holds the platforms that updatePlayer
     * carries the hero with, and updateObjects checks it for falling platforms.
     */
    Vector objects = new Vector();
    Vector hitObjects = new Vector(); // objects touching the hero
    Vector triggerObjects = new Vector(); // platforms under the hero
    /**
     * Paint-side snapshot of objects, refilled each frame under its own lock; drawCount tells
     * gPaint how many slots are valid.
     */
    Object[] drawList = new Object[10 * 10];
    int drawCount = 0;

    /**
     * Uses only the position, animation, state and frame slots; its id slot stays 0, so it
     * animates with row 0 of animationTable.
     */
    int[] hero = new int[10];
    /**
     * Set from the level's type-12 record; collectVisible reads it every frame.
     */
    int[] exitDoorObject;
    int arrowDir; // arrow sprite pointing to the exit door or the nearest coin



    private int transitionTimer; // transition between levels

    /**
     * Paint count left for the DOOR OPENED popup.
     */
    private int doorTimer;
    /**
     * Blink counter for the splash prompt; startLevel sets it to 120.
     */
    private int pressKeyTimer;
    private boolean blinkFlag = false;
    /**
     * 0 is CONTINUE and 1 is EXIT in the pause menu.
     */
    private byte menuSelection = 0;

    /**
     * Set by the episode end so gameOver follows once its message finishes.
     */
    private boolean exitPending;
    private boolean gameOver;
    boolean onGround;
    /**
     * groundCollision from the previous frame, so a stomp still counts one frame late.
     */
    boolean prevGroundCollision;
    int invulnTimer; // make player invulnerable for some time

    private SpyGirl midlet;
    /**
     * One byte per tile, row-major with settings.mapWidth columns: 0 empty, 1 and 4 ground with
     * different surface heights, 2 wall, 3 deadly.
     */
    private byte[] tileMap;

    /**
     * Top-left of the view in sub-pixels.
     */
    private int cameraX, cameraY;
    /**
     * Respawn point in sub-pixels, set by the level's start record and moved by checkpoints.
     */
    int heroStartingX, heroStartingY;

    private int levelIndex;


    private int lives;
    private int coinsLeft;
    private int score;

    /**
     * Frames left for the current message; while above 0, run() skips the world update and gPaint
     * shows only the text.
     */
    private int messageTimer = 0;
    private int messageY = 0;
    int messageIndex;
    private String[][] messages;


    /**
     * While non-null in demo mode, run() and gPaint show only the splash; loadResources sets it to
     * null.
     */
    Image splashImage;

    private Sound sndBonusScore;
    private Sound sndBonusCoin;
    private Sound sndCheckpoint;
    private Sound sndEndLevel;
    private Sound sndExtraLife;
    private Sound sndFineEpisode;
    private Sound sndDeath;
    private Sound sndStartLevel;
    private Sound sndHit;
    private Sound sndJump;



    /**
     * Width and height pairs for the bubble; each pair sums to 55, so the ellipse wobbles between
     * tall and wide.
     */
    int[] blinkPattern = new int[] { 25, 30, 26, 29, 27, 28, 28, 27, 29, 26, 30, 25, 29, 26, 28, 27, 27, 28, 26, 29, 25, 30 };
    int blinkIndex = 0;

    /**
     * Screen-space start and end of the hero's last downward move.
     */
    int moveScreenX0;
    int moveScreenY0;
    int moveScreenX1;
    int moveScreenY1;

    /**
     * Set by hideNotify or a soft key; it makes run() enter the pause loop and gPaint draw the
     * menu.
     */
    boolean hidden;

    /**
     * Level resource names indexed by level number, filled in loadResources.
     */
    private String[] levelFiles;

}
