/*
 * Test helper: starts SpyGirl in MicroEmulator's headless host with a memory record store, and
 * drives it the way a player does, by keys on the canvas and picks on the lists.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

class Emulator {
  SpyGirl midlet;
  Display display;
  GameCanvas canvas;

  // a fresh MIDlet; the statics of Settings are set back to a first start's defaults first
  Emulator() throws Exception {
    Settings.soundEnabled = Settings.vibrationEnabled = true;
    Settings.compat3410 = false;
    Settings.unlockedLevel = 0;
    Settings.highScore = 0;
    Headless.main(new String[] {"--resizableDevice", "96", "65", "--rms", "memory",
                                "--appclassloader", "system", "SpyGirl"});
    midlet = (SpyGirl) MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(midlet);
    for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameCanvas); i++)
      Thread.sleep(50);
    canvas = (GameCanvas) display.getCurrent();
  }

  // ends the game thread, so that it does not run on into the next test
  void stop() throws Exception {
    Thread game = (Thread) field(midlet, "gameThread").get(midlet);
    game.stop();
    game.join();
  }

  Displayable current() {
    return display.getCurrent();
  }

  // waits up to five seconds for the displayable with this title (null: the canvas)
  Displayable await(String title) throws Exception {
    for (int i = 0; i < 100; i++) {
      Displayable d = current();
      if (title == null ? d == canvas : d != null && title.equals(d.getTitle()))
        return d;
      Thread.sleep(50);
    }
    throw new AssertionError("no screen " + title + ", showing " + current());
  }

  void key(int code) throws Exception {
    canvas.keyPressed(code);
    Thread.sleep(250);
  }

  void pick(String title, int index) throws Exception {
    List list = (List) await(title);
    list.setSelectedIndex(index, true);
    midlet.commandAction(List.SELECT_COMMAND, list);
  }

  void command(String name) throws Exception {
    midlet.commandAction((Command) field(midlet, name).get(midlet), current());
  }

  // from the splash or the main menu:, level, difficulty; returns what was printed meanwhile
  String play(int level, int difficulty) throws Exception {
    if (current() == canvas)
      key('5');
    if (current().getTitle().equals("SpyGirl"))
      pick("SpyGirl", 0);
    pick("choose level", level);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      pick("choose difficulty", difficulty);
    } finally {
      System.setOut(out);
    }
    key('5'); // ends the level message
    return printed.toString();
  }

  // a field of the game, private ones included
  Object get(String name) throws Exception {
    return field(canvas, name).get(canvas);
  }

  void set(String name, Object value) throws Exception {
    field(canvas, name).set(canvas, value);
  }

  static Field field(Object o, String name) throws Exception {
    for (Class c = o.getClass(); ; c = c.getSuperclass())
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        if (c.getSuperclass() == null)
          throw e;
      }
  }

  // the level object with this id, null when there is none
  int[] object(int id) {
    for (int i = 0; i < canvas.objects.size(); i++)
      if (((int[]) canvas.objects.elementAt(i))[0] == id)
        return (int[]) canvas.objects.elementAt(i);
    return null;
  }

  // puts the hero on an object's spot and waits until the game has taken it
  void touch(int[] o) throws Exception {
    for (int i = 0; i < 40 && canvas.objects.contains(o); i++) {
      canvas.hero[1] = o[1];
      canvas.hero[2] = o[2];
      Thread.sleep(50);
    }
  }

  void await(String name, Object value) throws Exception {
    for (int i = 0; i < 100 && !value.equals(get(name)); i++)
      Thread.sleep(50);
    if (!value.equals(get(name)))
      throw new AssertionError(name + " is " + get(name) + ", not " + value);
  }
}
