/*
 * Draws a torrent's download status screen: five text lines (size, percent, speeds, connections,
 * seeders/leechers) above a grid of boxes that shows which pieces are held. initialize must run
 * first. It stores the torrent, fills the text, sizes the grid from the canvas size, and builds
 * the box-to-piece map and the box colours. paint and updateConnections both read the torrent, so
 * they rely on that. The update methods take new figures, rebuild one string or the colour array,
 * and ask for a repaint. The Back command returns to screen 1 through the UI manager.
 */
package ui;

import TorrentEngine.MTBitfield;
import TorrentEngine.MTStringFormatter;
import TorrentEngine.MTTorrent;

import data.LocalizationSupport;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MTCanvasDownloadState extends Canvas implements CommandListener {
  public static final int ScreenID = 3;

  private final Font SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  private final int borderMargin = 5;
  private final int bottomMargin = 10;
  private final int startTextHeight = 3;
  /**
   * The grid starts just below the five text rows. Each row is the SMALL font height plus 3
   * pixels, and a further 2 pixel gap follows.
   */
  private final int downloadBoxY = startTextHeight + 5 * (SMALL.getHeight()+3) + 2;
  private int  downloadBoxHeight = 0;
  private int  downloadBoxWidth = 0;
  private int  downloadBoxX = 0;  
  
  private int pieceBoxSize = 0;
  private int boxNumPerRow = 0;
  private int boxNumPerCol = 0;
  private int boxNum = 0;
  
  /**
   * pixelPieceArray holds, for each box, either a piece index or a piece count, depending on the
   * branch taken in calculatePixelPieceArray. pieceColorArray holds the matching colour code for
   * each box.
   */
  private int[] pixelPieceArray;
  private int[] pieceColorArray;
  
  private int pieceCount = 0;

  private MTUIManager uiManager = null;  
  
  private MTTorrent torrent = null;
  
  private MTBitfield bitField = null;
  
  private String torrentname = "";  
  private String size = "";
  private String downloadpercent = "";
  private String speed = "";
  private String conn = "";
  private String seedLeech = "";

  private Command command_Back;
  
  public MTCanvasDownloadState(String title, MTUIManager uiManager){
    super();    
    setTitle(title);
    this.uiManager = uiManager;

    this.setFullScreenMode(false);
    command_Back = new Command(LocalizationSupport.getMessage("command_back"), Command.BACK, 0);
    addCommand(command_Back);
    setCommandListener(this);        
  }
  
  public void commandAction(Command c, Displayable d){    
    if(c == command_Back) {
      uiManager.showScreen(1);             
    }     
  }
  
  public void updateDownloadPercent(double downloadpercent){
    this.downloadpercent = MTStringFormatter.getFormattedPercent(downloadpercent);
    repaint();
  }

  public void updateDownloadSpeed(double downSpeed, double upSpeed){
    this.speed = LocalizationSupport.getMessage("text_down") + ": " + MTStringFormatter.getFormattedFileLength((long) downSpeed) + "/" + LocalizationSupport.getMessage("text_sec") +
               " " + LocalizationSupport.getMessage("text_up") + ": " + MTStringFormatter.getFormattedFileLength((long) upSpeed) + "/" + LocalizationSupport.getMessage("text_sec");
    repaint();
  }
  
  public void updateConnections(int active, int listening){
    // This reads the torrent for the total peer count, so initialize must already have run. The
    // text is shown as "active (all) in: listening".
    this.conn = "" + active + " ("+torrent.getAllPeersNum() + ")"  + " " + LocalizationSupport.getMessage("text_in") +": " +listening;
    repaint();
  }

  public void updateSeederLeecher(){
    int seeders = 0;
    int leechers = 0;

    if(torrent!=null){
      seeders = torrent.getSeedersNumber();
      leechers = torrent.getLeechersNumber();
    }    

    // This only builds the string and asks for no repaint. paint calls it itself on every redraw.
    this.seedLeech = "Seeders/Leechers: "+seeders+"/"+leechers;  
  }  
  
  public void updatePieceDownload(){
    // This needs the arrays built by initialize. The box-to-piece map is kept, and only the
    // colours are recomputed.
    calculatePieceColorArray();
    repaint();
  }  
  
  public void initialize(MTTorrent torrent){
    this.torrent = torrent;
    
    this.torrentname = this.torrent.getTorrentNameWithoutPath();
    this.size = MTStringFormatter.getFormattedFileLength(this.torrent.size());
    this.downloadpercent = MTStringFormatter.getFormattedPercent(this.torrent.getDownloadPercent());
    this.speed = LocalizationSupport.getMessage("text_down") + ": " + MTStringFormatter.getFormattedFileLength((long) torrent.getAvarageBytesPerSecond()) + "/" + LocalizationSupport.getMessage("text_sec") +
    " " + LocalizationSupport.getMessage("text_up") + ": " + MTStringFormatter.getFormattedFileLength((long) torrent.getAvarageUploadedBytesPerSecond()) + "/" + LocalizationSupport.getMessage("text_sec");
    this.conn = "" + this.torrent.getPeerWireConnectionCount() + " ("+this.torrent.getAllPeersNum() + ")"+ " " + LocalizationSupport.getMessage("text_in") +": " +this.torrent.getIncomingConnectionsNum();

    this.pieceCount = this.torrent.pieceCount();
    this.bitField = this.torrent.getBitField();

    // Order matters here. initializeDownloadBox fixes boxNum, calculatePixelPieceArray sizes both
    // arrays from it, and only then can the colours be filled in.
    initializeDownloadBox();
    calculatePixelPieceArray();
    calculatePieceColorArray();
  }

  private void initializeDownloadBox(){
    int tmp_pieceBoxSize = 6;
    boolean b_growBoxSize = true;
    int maxWidth = getWidth()-2*(borderMargin);
    // This is clamped at zero, so a screen too short for the text gives zero rows and an empty
    // grid instead of a negative size.
    int maxHeight = Math.max(0, getHeight()-downloadBoxY-bottomMargin);

    // grow the box size until at most 35 boxes fit in a row and a box is at least 12 pixels
    while(b_growBoxSize){
      if(maxWidth/tmp_pieceBoxSize > 35 || tmp_pieceBoxSize < 12){
        tmp_pieceBoxSize++;
      }else{
        b_growBoxSize = false;
      }
    }
    // Example: a 240 pixel wide canvas gives maxWidth 230. Sizes 6 to 11 are below 12, and at 12
    // only 230/12 = 19 boxes fit, so boxes are 12 pixels wide with 19 per row, and the grid is
    // 19*12+1 = 229 pixels wide.
    this.pieceBoxSize = tmp_pieceBoxSize;
    this.boxNumPerRow = maxWidth/pieceBoxSize;    
    // Boxes are drawn starting at X+1. The extra pixel keeps the frame drawn by drawRect just
    // outside the last box.
    this.downloadBoxWidth = boxNumPerRow*pieceBoxSize+1;
    this.boxNumPerCol = maxHeight/pieceBoxSize;
    this.downloadBoxHeight = boxNumPerCol*pieceBoxSize+1;
    this.boxNum = this.boxNumPerCol * this.boxNumPerRow;
    this.downloadBoxX = getWidth()/2 - downloadBoxWidth/2;
  }
  
  // Maps boxes to pieces: with few pieces each box holds a piece index,
  // otherwise each box holds the number of pieces it covers.
  private void calculatePixelPieceArray(){
    pixelPieceArray = null;
    pieceColorArray = null;
    
    pixelPieceArray = new int[this.boxNum];
    pieceColorArray = new int[this.boxNum];    
    
    for(int i=0; i<this.boxNum; i++){
      pieceColorArray[i] = -1;
    }
    
    int pieceNumTmp = 0;
    int pieceNrLast = 0;
    
    // With at most one piece per box, each box adds pieceCount to a counter. When the counter
    // passes boxNum, the box moves on to the next piece, which spreads the pieces evenly. For
    // example, 3 pieces over 6 boxes gives 0,0,1,1,2,2.
    if(this.pieceCount <= this.boxNum){
      for(int i=0; i<this.boxNum; i++){
        pieceNumTmp += this.pieceCount;
        if(pieceNumTmp > this.boxNum){
          pieceNrLast++;
          pieceNumTmp -= this.boxNum;
        }
        this.pixelPieceArray[i] = pieceNrLast; 
      }    
    }else{    
      for(int i=0; i<this.boxNum; i++){
        // Each box gets floor((i+1)*pieceCount/boxNum) minus the pieces already handed out, and
        // pieceNumTmp tracks boxNum times that total. For example, 10 pieces over 4 boxes give
        // 2,3,2,3. Since pieceCount exceeds boxNum, every box gets at least one piece and the
        // counts sum to pieceCount.
        this.pixelPieceArray[i] = ((i+1)* this.pieceCount - pieceNumTmp)/this.boxNum;        
        pieceNumTmp += this.boxNum * this.pixelPieceArray[i];
      }
    }
  }
  
  // -1 means empty, 1000 means complete, 0..255 is the red shade of a partly downloaded box
  private void calculatePieceColorArray(){    
    for(int i=0; i<this.boxNum; i++){
      this.pieceColorArray[i] = -1;
    }
    
    if(this.pieceCount <=this.boxNum){      
      for(int i=0; i<this.pieceCount; i++){
        // A held piece marks every box mapped to it as complete.
        if(this.bitField.isBitSet(i)){
          for(int j = 0; j<this.boxNum; j++){
            if(this.pixelPieceArray[j] == i){
              this.pieceColorArray[j] = 1000;
            }            
          }
        }
      }      
    }else{
      // m is the index of the first piece covered by box i.
      int m=0;
      int h=0;
      int k=0;
      int b_color;
      boolean b_completePiece = true;
      for(int i=0; i<this.boxNum; i++){
        b_color = 255;
        k=0;
        b_completePiece = true;
        // This branch gives every box at least one piece, so the divisor is never zero. Each held
        // piece sets the box to the current shade and then darkens the shade by h. With 3 pieces,
        // h is 65: one held piece gives 255, two give 190, and all three give 1000.
        h=195/this.pixelPieceArray[i];
        for(int j=0; j<this.pixelPieceArray[i]; j++){
          if(bitField.isBitSet(k+m)){
            this.pieceColorArray[i] = b_color;
            b_color -= h;          
          }
          b_completePiece = b_completePiece && bitField.isBitSet(k+m);
          k++;
        }        
        if(b_completePiece) this.pieceColorArray[i] = 1000;
        m += this.pixelPieceArray[i];
      }
    }
  }
    
  public void paint(Graphics g) {
    g.setFont(SMALL);
    g.setColor(0xd6fff0);
    g.fillRect(0, 0, getWidth(), getHeight());
    
    g.setColor(0x333333);
    g.drawString(LocalizationSupport.getMessage("label_size")+" " + size, borderMargin, startTextHeight, g.TOP|g.LEFT);
    
    if(torrent.isEndGame()){
      g.drawString(LocalizationSupport.getMessage("label_downloadpercent")+" " + downloadpercent+" - eg     ", borderMargin, startTextHeight + SMALL.getHeight()+3, g.TOP|g.LEFT);
    }else{
      g.drawString(LocalizationSupport.getMessage("label_downloadpercent")+" " + downloadpercent+"     ", borderMargin, startTextHeight + SMALL.getHeight()+3, g.TOP|g.LEFT);
    }
    g.drawString(speed, borderMargin, startTextHeight + 2*(SMALL.getHeight()+3), g.TOP|g.LEFT);
    g.drawString(LocalizationSupport.getMessage("label_activeconnections")+" " + conn, borderMargin, startTextHeight + 3*(SMALL.getHeight()+3), g.TOP|g.LEFT);
    // This refreshes the seeder and leecher counts from the torrent on every paint.
    updateSeederLeecher();
    g.drawString(seedLeech, borderMargin, startTextHeight + 4*(SMALL.getHeight()+3), g.TOP|g.LEFT);
    
    g.setColor(0, 0, 0);
    g.drawRect(this.downloadBoxX, this.downloadBoxY, this.downloadBoxWidth, this.downloadBoxHeight);
    
    for(int i=0; i<this.boxNum; i++){
      if(pieceColorArray[i] >=0){
        if(pieceColorArray[i]>255){
          g.setColor(0, 180, 0);
        }else{
          g.setColor(pieceColorArray[i], 0, 0);
        }
        // Boxes fill row by row. Box i sits in column i % boxNumPerRow and row i / boxNumPerRow,
        // offset one pixel inside the frame.
        g.fillRect(downloadBoxX + 1 + (i%this.boxNumPerRow)*this.pieceBoxSize, downloadBoxY + 1 + (i/this.boxNumPerRow)*this.pieceBoxSize, this.pieceBoxSize, this.pieceBoxSize);
      }
    }    
    
  }
}
