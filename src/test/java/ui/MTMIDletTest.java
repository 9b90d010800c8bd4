/*
 * Runs the MIDlet in a headless emulator and drives it through its command listeners. press
 * invokes the current screen's listener with the command whose label matches, and await polls
 * until the expected screen, or any Alert, is current. Both tests share one manager and begin on
 * the main form.
 */
package ui;

import static org.junit.Assert.*;

import TorrentEngine.MTTorrentTest;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MTMIDletTest {
  static MTUIManager ui;
  static Display display;

  @BeforeClass
  public static void startMIDlet() throws Exception {
    org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "ui.MTMIDlet"});
    ui = ((MTMIDlet) MIDletBridge.getCurrentMIDlet()).uiManager;
    display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
  }

  // presses the soft key with this label on the current screen, then waits for the next one
  static void press(String label, Object next) throws Exception {
    Displayable screen = display.getCurrent();
    // Displayable's command list and listener are not public, so reflection reaches them.
    Method commands = Displayable.class.getDeclaredMethod("getCommands"), listener = Displayable.class.getDeclaredMethod("getCommandListener");
    commands.setAccessible(true);
    listener.setAccessible(true);
    for(Object c : (Vector) commands.invoke(screen)){
      if(((Command) c).getLabel().equals(label)) ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
    }
    await(next);
  }

  // waits until this screen, or any Alert for Alert.class, is shown
  static void await(Object screen) throws Exception {
    boolean shown = false;
    // Polls every 50 ms, at most 100 times, so about five seconds.
    for(int i = 0; i < 100 && !shown; i++, Thread.sleep(50)){
      shown = screen == display.getCurrent() || screen == Alert.class && display.getCurrent() instanceof Alert;
    }
    assertTrue(shown);
  }

  @Test
  public void aboutAndHelpReturnToMainScreen() throws Exception {
    ui.showScreen(1);
    await(ui.formMain);
    press("About", ui.formAbout);
    press("Back", ui.formMain);
    press("Help", ui.formHelp);
    press("Back", ui.formMain);
  }

  @Test
  public void startCreatesFilesChecksDataAndShowsDownloadState() throws Exception {
    ui.showScreen(1);
    await(ui.formMain);
    // The path field is empty, so loading fails, an error alert appears and torrent stays null.
    press("Start", Alert.class);
    assertNull(ui.torrent);

    File dir = Files.createTempDirectory("ui").toFile();
    byte[] data = new byte[40000];
    new Random(2).nextBytes(data);
    // Two 20000-byte files with 16384-byte pieces make 3 pieces.
    MTTorrentTest.torrent(dir, "http://127.0.0.1:1/announce", "set", data, 16384, 20000, 20000);
    new File(dir, "set").mkdir();
    // Only file a exists, holding the first 20000 bytes, so b is created zero-filled; piece 0 lies
    // wholly in a and verifies, while piece 1 spans a's tail and b's zeros and fails, giving 16384
    // * 100 / 40000 = 40.96 percent.
    Files.write(new File(dir, "set/a").toPath(), Arrays.copyOf(data, 20000));
    MTUIManager.listenPort = 16883;
    ui.showScreen(1);
    await(ui.formMain);
    ui.textFieldTorrentPath.setString(dir + "/set.torrent");
    press("Start", ui.canvasDownloadState);
    assertEquals(20000, new File(dir, "set/b").length());
    assertEquals(16384 * 100.0 / 40000, ui.torrent.getDownloadPercent(), 1e-9);
    assertTrue(ui.torrent.getBitField().isBitSet(0));
    assertFalse(ui.torrent.getBitField().isBitSet(1));
    // Initializes a separate canvas that reports a height of 60 with the running torrent.
    new MTCanvasDownloadState("", ui){
      public int getHeight(){ return 60; }
    }.initialize(ui.torrent);

    ui.showScreen(1);
    await(ui.formMain);
    // With a torrent loaded, Start shows the restart question as an Alert; No returns to the main
    // form, where Download state then opens the canvas.
    press("Start", Alert.class);
    press("No", ui.formMain);
    press("Download state", ui.canvasDownloadState);
  }
}
