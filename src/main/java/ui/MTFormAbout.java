/*
 * Builds a fixed About form from localized texts plus a version number. Its Back command returns
 * to screen 1 through the UI manager.
 */
package ui;

import data.LocalizationSupport;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MTFormAbout extends Form implements CommandListener {

  public static final int ScreenID = 7;
  private MTUIManager uiManager;

  private Command command_Back;
  
  public MTFormAbout(MTUIManager uiManager) {
    super(LocalizationSupport.getMessage("command_about"));
    
    this.uiManager = uiManager;
    
    append(LocalizationSupport.getMessage("text_about"));
    append(LocalizationSupport.getMessage("text_author"));
    // The version is a fixed literal, joined to the localized label and followed by a period.
    append(LocalizationSupport.getMessage("text_version") + " " + "1.1" + ".");
    
    command_Back = new Command(LocalizationSupport.getMessage("command_back"), Command.BACK, 0);    
    addCommand(command_Back);
    
    setCommandListener(this);
  } 

  public void commandAction(Command c, Displayable d){    
    if(c == command_Back) {
      uiManager.showScreen(1);             
    }
  }
}
