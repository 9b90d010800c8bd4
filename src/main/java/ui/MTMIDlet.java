/*
 * Creates the UI manager on the first start, shows screen 1 on every start and stops any running
 * torrent when destroyed.
 */
package ui;

import javax.microedition.midlet.MIDlet;

public class MTMIDlet extends MIDlet {
  MTUIManager uiManager = null;

  protected void startApp(){
    if(uiManager == null) uiManager = new MTUIManager(this);
    uiManager.showScreen(1);
  }

  protected void pauseApp(){
  }

  protected void destroyApp(boolean unconditional){
    if(uiManager != null && uiManager.torrent != null) uiManager.torrent.stop();
  }
}
