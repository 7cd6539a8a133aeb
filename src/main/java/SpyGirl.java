/*
 * Runs the game's menu flow around one GameCanvas. The constructor loads settings, builds the
 * main, options and difficulty lists, shows the canvas with its splash image and starts a thread
 * on it. commandAction is the listener for every list and form created here. It sends main menu
 * picks to a freshly built level list, the instructions, the options or the credits, and sends a
 * level pick through the difficulty list to a new game. Before a game starts it waits for the
 * earlier canvas thread to end, sets friction from the difficulty, unmutes, and restarts the
 * canvas on a new thread.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// game MIDlet class; handles creation and management of GameCanvas
// and assorted menus
public class SpyGirl extends MIDlet implements CommandListener {

  private Display display; // reference to display object
  private GameCanvas gameLoop; // game screen
  private Thread gameThread; // game thread
  private List mainMenu; // main menu
  private List optionsMenu; // options submenu
  private List difficultyMenu; // difficulty submenu
  private List levelMenu; // level select submenu
  /**
   * Holds the level list index between the level pick and the difficulty pick, because startLevel
   * is only called after the second one.
   */
  int selectedLevel; // selected level index
  /**
   * Attached to the instructions and credits forms; it returns to the main menu without changing
   * any setting.
   */
  private Command backCommand = new Command("back", Command.BACK, 1);
  /**
   * Attached only to the options list, and pressing it is the one point where the checkbox states
   * are copied into Settings.
   */
  private Command doneCommand = new Command("done", Command.BACK, 2);

  // constructor
  public SpyGirl() {
    gameLoop = new GameCanvas(this); // create game canvas
    display = Display.getDisplay(this); // get current display
    // Runs before the option checkboxes below are initialised from Settings, so they show the
    // loaded values.
    Settings.persist(false); // load settings
    // startup settings
    mainMenu = new List("SpyGirl", List.IMPLICIT);
    mainMenu.append("play", null);
    mainMenu.append("instructions", null);
    mainMenu.append("options", null);
    mainMenu.append("credits", null);
    mainMenu.append("quit", null);
    mainMenu.setCommandListener(this);
    // A MULTIPLE list makes each entry an independent checkbox; the append order fixes indices 0
    // sounds, 1 vibrations, 2 3410, which commandAction reads back by position.
    optionsMenu = new List("options", List.MULTIPLE);
    optionsMenu.append("sounds", null);
    optionsMenu.append("vibrations", null);
    optionsMenu.append("3410", null);
    optionsMenu.addCommand(doneCommand);
    optionsMenu.setCommandListener(this);
    optionsMenu.setSelectedIndex(0, Settings.soundEnabled);
    optionsMenu.setSelectedIndex(1, Settings.vibrationEnabled);
    optionsMenu.setSelectedIndex(2, Settings.compat3410);
    // Index 0 is normal and index 1 is advanced; commandAction turns index 1 into the lower
    // friction value.
    difficultyMenu = new List("choose difficulty", List.IMPLICIT);
    difficultyMenu.append("normal", null);
    difficultyMenu.append("advanced", null);
    difficultyMenu.setCommandListener(this);

    // no sounds or vibrations until a game is started
    Settings.muted = true;
    // If logo.png is missing or cannot be decoded, the exception is swallowed and splashImage is
    // simply not assigned here.
    try {
      gameLoop.splashImage = Image.createImage("/logo.png");
    } catch (Exception e) {
    }
    // The canvas is shown and its thread started in the constructor, which the MIDlet lifecycle
    // runs before startApp, so startApp has nothing left to do.
    Display.getDisplay(this).setCurrent(gameLoop);
    gameThread = new Thread(gameLoop);
    gameThread.start();
  }

  public void startApp() throws MIDletStateChangeException {
  }

  // display main menu
  void showMainMenu() {
    Display.getDisplay(this).setCurrent(mainMenu);
  }

  // unlock all levels
  void unlockLevels() {
    // Index 3 is the fourth level, because the level list loops up to and including unlockedLevel.
    Settings.unlockedLevel = 3;
  }

  public void pauseApp() {
    // Only sets the flag on the canvas; nothing in this class clears it again.
    gameLoop.hidden = true;
  }

  // shut down application, save settings and exit
  public void destroyApp(boolean unconditional) throws
      MIDletStateChangeException {
    // Clears the screen, then saves settings with persist(true) before telling the platform the
    // MIDlet is finished.
    Display.getDisplay(this).setCurrent(null);
    Settings.persist(true);
    notifyDestroyed();
  }

  // command handler
  public void commandAction(Command command, Displayable screen) {
    // depending on command
    if (command == backCommand) // exiting a sub-screen: return to main menu
      showMainMenu();
    else if (command == doneCommand) { // done with options: save choices and return to main menu
      // getSelectedFlags needs an array at least as long as the list, so the size matches the
      // three entries appended to optionsMenu.
      boolean[] flags = new boolean[3];
      optionsMenu.getSelectedFlags(flags);
      Settings.soundEnabled = flags[0];
      Settings.vibrationEnabled = flags[1];
      Settings.compat3410 = flags[2];
      showMainMenu();
    } else if (command == List.SELECT_COMMAND &&
               screen == levelMenu) { // level selected: go to difficultyMenu
      // The index maps straight to startLevel, so entry "level 1 of 4" is level 0.
      selectedLevel = levelMenu.getSelectedIndex();
      Display.getDisplay(this).setCurrent(difficultyMenu);
    } else if (command == List.SELECT_COMMAND &&
               screen == difficultyMenu) { // start game at selected level and difficulty

      // make sure thread is dead before restarting
      try {
        // Waits for the previous run of gameLoop to return, so the new thread below does not run
        // alongside the old one; an interrupted wait is ignored.
        if (gameThread != null && gameThread.isAlive())
          gameThread.join();
      } catch (Exception e) {
      }
      // Shows the canvas, then sets friction from the difficulty: advanced (index 1) gets 128,
      // normal gets 640.
      Display.getDisplay(this).setCurrent(gameLoop);
      // initialize
      GameCanvas.FRICTION = difficultyMenu.getSelectedIndex() == 1
                            ? 128 : 640;
      // Unmuted only here, so nothing plays or vibrates while the splash and menus are on screen.
      Settings.muted = false;
      // Reset and level start both finish on this thread before the new game thread is started.
      gameLoop.resetGame();
      gameLoop.startLevel(selectedLevel);
      gameThread = new Thread(gameLoop);
      gameThread.start();
    } else if (command == List.SELECT_COMMAND &&
               screen == mainMenu) // main menu command
      switch (((List) screen).getSelectedIndex()) {
        case 0: // start game menu
          int i;
          // create and show level menu with every unlocked level
          levelMenu = new List("choose level", List.IMPLICIT);
          // Rebuilt on every play so it follows the current unlockedLevel; for example
          // unlockedLevel 1 gives "level 1 of 4" and "level 2 of 4" at indices 0 and 1.
          for (i = 0; i <= Settings.unlockedLevel; i++)
            levelMenu.append("level " + (i + 1) + " of 4", null);
          levelMenu.setCommandListener(this);
          Display.getDisplay(this).setCurrent(levelMenu);
          break;
        case 1: // instructions
          // A new form is built on each visit; its back command leads to the main menu.
          Form form = new Form("instructions");
          form.append(
              "Spygirl your old rival Dr Delecta is back, she is using diamonds to power a laser of mass destruction. Holy Diamond Danger!   You have to enter her labs and collect the diamonds on each level and then find the exit. There are 4 levels, get your velvet lined diamond bag and get going! Delecta has created an army of mutant monsters to protect the diamonds, there are 3 types of ugly dudes: those that are immortal - Franco ; those that are stunned - The Nose  and the ones you can kill  - Sprog , you need to jump on their heads!  To play: \n\n"
              +
              "1-Left high jump\n" +
              "2-Jump up\n" +
              "3-Right high jump\n" +
              "4-Walk left\n" +
              "6-Walk right\n" +
              "7-Left low jump\n" +
              "9-Right low jump\n" +
              " Softkeys -Exit or continue\n" +
              "You have three lives.\n" +
              "The arrow shows you the direction of the nearest   diamond .\n" +
              "To the left there's the number of   diamonds that remain to be found.\n" +
              "To the right there's your score.\n" +
              "Get on the spring and press 2 for the superjump.\n" +
              "Find hearts for extra lives.\n" +
              "Find the shield for a protective bubble.\n" +
              "Find the phones for checkpoints.\n" +
              "The arrow also shows the way to the exit.\n" +
              "The exit (marked by the big yellow arrow!)  is usually found in the right bottom corner, but not always...");
          form.addCommand(backCommand);
          form.setCommandListener(this);
          Display.getDisplay(this).setCurrent(form);
          break;
        // options menu
        case 2:
          // show options menu
          Display.getDisplay(this).setCurrent(optionsMenu);
          break;
        case 3: // credits screen
          form = new Form("credits");
          form.append(
              "SpyGirl\nDeveloped by Northbay Games\n\nCode\nLuca Bianchi\n\nGame Concept\nSergio Neri\n\nDesign\nSergio Neri\nLuca Bianchi\nDavide Conti\n\nGraphics\nEnzo Ferri\n\nSound\nMario Galli\n\nProducer\nHelen Carter\n");
          form.addCommand(backCommand);
          form.setCommandListener(this);
          Display.getDisplay(this).setCurrent(form);
          break;
        case 4: // exit
          try {
            // Goes through the same shutdown as the platform's destroy call, so quitting from the
            // menu also saves settings.
            destroyApp(true);
          } catch (MIDletStateChangeException e) {
          }
          break;
      }
  }
}
