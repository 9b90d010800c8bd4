/*
 * Builds the main form, its commands and the other screens, and reacts to commands. Start loads
 * the torrent from the entered path and hands it to a worker thread, which shows file creation
 * progress, switches to the download canvas, starts the torrent and then refreshes the canvas once
 * a second without end. Only one torrent is started per run: a second Start asks for a restart.
 */
package ui;

import TorrentEngine.MTTorrent;

import data.LocalizationSupport;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/** Owns the screens and switches between them; runs one torrent per run of the program. */
public class MTUIManager implements CommandListener, MTDialogYesNo.MTDialogYesNoListener, Runnable {
  /**
   * Static and writable so another listening port can be set before Start.
   */
  public static int listenPort = 6881;

  private final MTMIDlet midlet;
  private final Display display;
  final Form formMain;
  final TextField textFieldTorrentPath;
  private final Command command_Start, command_DownloadState, command_Help, command_About, command_Exit;
  final MTCanvasDownloadState canvasDownloadState;
  final MTFormFileCreateState formFileCreateState;
  final MTFormAbout formAbout;
  final MTFormHelp formHelp;
  MTTorrent torrent;
  private boolean running;

  public MTUIManager(MTMIDlet midlet){
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    formMain = new Form(LocalizationSupport.getMessage("title_main"));
    textFieldTorrentPath = new TextField(LocalizationSupport.getMessage("label_torrentPath"), "", 256, TextField.ANY);
    formMain.append(textFieldTorrentPath);
    command_Start = command("command_start", Command.SCREEN);
    command_DownloadState = command("command_downloadState", Command.SCREEN);
    command_Help = command("command_help", Command.HELP);
    command_About = command("command_about", Command.SCREEN);
    command_Exit = command("command_exit", Command.EXIT);
    formMain.setCommandListener(this);
    canvasDownloadState = new MTCanvasDownloadState(LocalizationSupport.getMessage("title_downloadState"), this);
    formFileCreateState = new MTFormFileCreateState(LocalizationSupport.getMessage("title_fileCreate"), this);
    formAbout = new MTFormAbout(this);
    formHelp = new MTFormHelp(this);
  }

  /**
   * Every command is added to the main form only.
   */
  private Command command(String key, int type){
    Command command = new Command(LocalizationSupport.getMessage(key), type, 0);
    formMain.addCommand(command);
    return command;
  }

  public void showScreen(int screenID){
    // Any ID that matches none of the four screen IDs shows the main form.
    Displayable screen = formMain;
    if(screenID == MTCanvasDownloadState.ScreenID) screen = canvasDownloadState;
    if(screenID == MTFormFileCreateState.ScreenID) screen = formFileCreateState;
    if(screenID == MTFormAbout.ScreenID) screen = formAbout;
    if(screenID == MTFormHelp.ScreenID) screen = formHelp;
    display.setCurrent(screen);
  }

  public void commandAction(Command c, Displayable d){
    if(c == command_Start){
      if(torrent != null){
        display.setCurrent(new MTDialogYesNo(this, LocalizationSupport.getMessage("text_needRestart"), MTDialogYesNo.Task_NeedRestart).getDisplayable());
        return;
      }
      try{
        // A path that cannot be read or parsed throws here and ends in an error alert.
        torrent = new MTTorrent(textFieldTorrentPath.getString());
        new Thread(this).start();
      }catch(IOException e){
        showError(e);
      }
    }else if(c == command_DownloadState){
      // Ignored until the worker has started the torrent.
      if(running) showScreen(MTCanvasDownloadState.ScreenID);
    }else if(c == command_Help){
      showScreen(MTFormHelp.ScreenID);
    }else if(c == command_About){
      showScreen(MTFormAbout.ScreenID);
    }else if(c == command_Exit){
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
    }
  }

  private void showError(IOException e){
    // Clearing torrent lets a later Start try again; the alert returns to the main form when
    // dismissed.
    torrent = null;
    display.setCurrent(new Alert(LocalizationSupport.getMessage("title_error"), LocalizationSupport.getMessage("text_loadError") + " " + e.getMessage(), null, AlertType.ERROR), formMain);
  }

  public void run(){
    try{
      // The file-create form is set up before it is shown and then receives createFiles' progress
      // as its listener; the canvas is initialized only after every piece has been checked.
      formFileCreateState.initialize(torrent);
      showScreen(MTFormFileCreateState.ScreenID);
      torrent.createFiles(formFileCreateState);
      canvasDownloadState.initialize(torrent);
      showScreen(MTCanvasDownloadState.ScreenID);
      torrent.start(listenPort);
      // Download state opens the canvas only from this point on.
      running = true;
    }catch(IOException e){
      showError(e);
      return;
    }
    while(true){
      // Polls the torrent each second; the loop never ends.
      canvasDownloadState.updateDownloadPercent(torrent.getDownloadPercent());
      canvasDownloadState.updateDownloadSpeed(torrent.getAvarageBytesPerSecond(), torrent.getAvarageUploadedBytesPerSecond());
      canvasDownloadState.updateConnections(torrent.getPeerWireConnectionCount(), torrent.getIncomingConnectionsNum());
      canvasDownloadState.updatePieceDownload();
      try{
        Thread.sleep(1000);
      }catch(InterruptedException e){
      }
    }
  }

  public void yesSelected(int taskCode){
    // Yes exits the program and no returns to the main form, whatever the task code.
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }

  public void noSelected(int taskCode){
    showScreen(1);
  }
}
