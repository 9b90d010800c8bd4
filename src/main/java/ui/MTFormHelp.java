/*
 * Shows a single localized help text in a form titled with the help command's name. Back returns
 * to screen 1 through the UI manager.
 */
package ui;

import data.LocalizationSupport;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MTFormHelp extends Form implements CommandListener {

  public static final int ScreenID = 8;
  private MTUIManager uiManager;
  
  private Command command_Back;

  public MTFormHelp(MTUIManager uiManager) {
    super(LocalizationSupport.getMessage("command_help"));
    
    append(LocalizationSupport.getMessage("text_help"));
    
    this.uiManager = uiManager; 
    command_Back = new Command(LocalizationSupport.getMessage("command_back"), Command.BACK, 0);    
    addCommand(command_Back);
    
    setCommandListener(this);    

  } 

  public void commandAction(Command c, Displayable d){    
    // Only Back is handled, and it is the only command added to this form.
    if(c == command_Back) {
      uiManager.showScreen(1);             
    }
  }

}
