/*
 * Wraps an Alert that asks a yes/no question and reports the answer to a listener. The answer
 * comes with the task code given at construction, so one listener can tell which question was
 * answered. Callers show the Alert they get from getDisplayable.
 */
package ui;

import data.LocalizationSupport;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MTDialogYesNo implements CommandListener{  
  
  /**
   * These are task codes that callers can pass in and get back in the listener calls.
   */
  public static final int Task_NeedRestart = 1;
  public static final int Task_SearchForUpdate = 2;
  
  private MTDialogYesNoListener yesNoListner;
  
  private int taskCode;
  private Alert yesNoAlert;
  private Command softKeyNo;
  private Command softKeyYes;
    
  public MTDialogYesNo(MTDialogYesNoListener yesNoListner, String dialogText, int taskCode){
    super();
    
    this.yesNoListner = yesNoListner;
    this.taskCode = taskCode;

    yesNoAlert = new Alert(LocalizationSupport.getMessage("title_dialogYesNo"));
    yesNoAlert.setString(dialogText);

    softKeyNo = new Command(LocalizationSupport.getMessage("label_no"), Command.BACK, 1);
    softKeyYes = new Command(LocalizationSupport.getMessage("label_yes"), Command.OK, 1);
    
    yesNoAlert.addCommand(softKeyNo);
    yesNoAlert.addCommand(softKeyYes);
    
    yesNoAlert.setCommandListener(this);    
  }
  
  public Displayable getDisplayable(){
    return yesNoAlert;    
  }

  public void commandAction(Command command, Displayable displayable) {
    // Only the OK-type command counts as yes. Any other command, including No, goes to noSelected.
    if(command.getCommandType() == Command.OK){
      yesNoListner.yesSelected(this.taskCode);
    }else{
      yesNoListner.noSelected(this.taskCode);
    }    
  }
  
  public interface MTDialogYesNoListener{
    public void yesSelected(int taskCode);
    public void noSelected(int taskCode);
  }  
  
}
