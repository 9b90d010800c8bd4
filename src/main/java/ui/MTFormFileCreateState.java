/*
 * Shows progress while a torrent's files are created, using a label with the current file name and
 * a non-interactive gauge from 0 to 100. initialize sets the torrent name as the title, and
 * startCreateNewFile resets the view for a new file. fileCreateStateChanged, from the
 * MTFileCreateListener interface, moves the gauge and label as progress arrives. Back returns to
 * screen 1.
 */
package ui;

import TorrentEngine.MTStringFormatter;
import TorrentEngine.MTTorrent;

import data.LocalizationSupport;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;

public class MTFormFileCreateState extends Form implements CommandListener, MTTorrent.MTFileCreateListener{
  
  public static final int ScreenID = 6;
  private MTUIManager uiManager;
  
  private Command command_Back;
  
  private StringItem stringItemCreateFile;
  private Gauge gaugeFileCreatePercent;
  
  public MTFormFileCreateState(String title, MTUIManager uiManager) {
    super(title);
    
    this.uiManager = uiManager;    
    
    this.stringItemCreateFile = new StringItem(LocalizationSupport.getMessage("label_creatingFile")+":", "");
    append(stringItemCreateFile);
    
    this.gaugeFileCreatePercent = new Gauge("", false, 100, 0);    
    append(gaugeFileCreatePercent);
    
    command_Back = new Command(LocalizationSupport.getMessage("command_back"), Command.BACK, 0);
    addCommand(command_Back);
    
    setCommandListener(this);        
  }
  
  
  public void commandAction(Command c, Displayable d){    
    if(c == command_Back) {
      uiManager.showScreen(1);             
    }
  }
  
  public void initialize(MTTorrent torrent){
    setTitle(torrent.getTorrentNameWithoutPath());
  }
  
  public void startCreateNewFile(String fileName){
    this.stringItemCreateFile.setText(fileName);
    this.gaugeFileCreatePercent.setLabel("0%");
    this.gaugeFileCreatePercent.setValue(0);
  }
  
  public void fileCreateStateChanged(String fileName, double filePercentCreate){
    // The name is reset only when it differs, so a progress call can switch files without
    // startCreateNewFile. The item starts with empty text, so getText does not return null here.
    if(!this.stringItemCreateFile.getText().equals(fileName)){
      this.stringItemCreateFile.setText(fileName);
    }
    
    this.gaugeFileCreatePercent.setLabel(MTStringFormatter.getFormattedPercent(filePercentCreate));
    // The cast truncates, so 57.9 percent shows as 57 on the gauge while the label keeps the
    // formatted value.
    this.gaugeFileCreatePercent.setValue((int) filePercentCreate);
  }
}
