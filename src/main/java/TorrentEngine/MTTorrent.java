/*
 * Downloads and seeds one torrent over the peer-wire protocol. The constructor parses the bencoded
 * metainfo and hashes the raw bytes of its info value. createFiles then zero-fills missing files
 * and hash-checks every piece into the bitfield. start opens the listening socket and launches the
 * tracker loop and an accept loop. Each peer connection runs on its own thread, claims pieces
 * through pick and stores them through keep, which writes only verified data. The fetching counts,
 * bitfield and bytesHeld are shared by all threads and changed under the torrent's monitor, while
 * data and pos serve as the decode cursor for the metainfo and later for tracker replies.
 */
package TorrentEngine;

import java.io.*;
import java.security.MessageDigest;
import java.util.*;

import javax.microedition.io.*;

/**
 * One torrent: its metainfo, its files on disk and the swarm. Storage goes through
 * RandomAccessFile, since FileConnection.openOutputStream(offset) truncates the file.
 */
public class MTTorrent implements Runnable {

  public interface MTFileCreateListener {
    public void startCreateNewFile(String fileName);
    public void fileCreateStateChanged(String fileName, double filePercentCreate);
  }

  /**
   * Bytes asked for per request message; a 32768-byte piece goes out as two requests.
   */
  private static final int blockSize = 16384;

  private final String torrentPath;
  private String announce;
  private byte[] infoHash;
  private final byte[] peerId;
  /**
   * Concatenated 20-byte SHA-1 digests, the digest of piece i at offset i*20.
   */
  private byte[] pieceHashes;
  private int pieceLength;
  private int pieceCount;
  private long size;
  private String[] filePaths;
  private long[] fileLengths;
  private MTBitfield bitField;
  /**
   * Per piece, how many connections have claimed it; pick raises a count and release lowers it.
   */
  private int[] fetching;
  /**
   * Total length of verified pieces; it drives the tracker's left value and the download percent.
   */
  private long bytesHeld;

  private int port;
  private ServerSocketConnection server;
  private long startTime;
  private long received, uploaded;
  private int seeders, leechers;
  /**
   * Tracker peers as ip:port strings, never removed; connections holds only peer connections that
   * passed the handshake.
   */
  private final Vector peers = new Vector();
  private final Vector connections = new Vector();

  /**
   * Bencode input and cursor used by decode; infoStart and infoEnd mark the byte span of the info
   * value.
   */
  private byte[] data;
  private int pos, infoStart, infoEnd;

  /** Reads a .torrent file; its files lie in the same folder. */
  public MTTorrent(String torrentPath) throws IOException {
    this.torrentPath = torrentPath;
    // The 8-character prefix plus the base-36 form of a non-negative random long plus twelve zeros
    // is always at least 21 characters, so the cut always yields the 20 bytes the handshake needs.
    peerId = ("-MT1100-" + Long.toString(new Random().nextLong() >>> 1, 36) + "000000000000").substring(0, 20).getBytes();
    RandomAccessFile file = new RandomAccessFile(torrentPath, "r");
    byte[] bytes = new byte[(int) file.length()];
    file.readFully(bytes);
    file.close();
    // Wrong types, missing keys or truncated input surface as RuntimeExceptions from casts and
    // array reads, and all become an IOException; in d4:infoi1ee, for instance, info is an integer
    // and the cast to Hashtable fails.
    try{
      data = bytes;
      Hashtable meta = (Hashtable) decode();
      Hashtable info = (Hashtable) meta.get("info");
      announce = string(meta.get("announce"));
      // Hashes the exact bytes the info value occupied in the file, as recorded by decode, so the
      // hash does not depend on how the parsed tables would be re-encoded.
      infoHash = sha1(bytes, infoStart, infoEnd - infoStart);
      pieceLength = ((Long) info.get("piece length")).intValue();
      pieceHashes = (byte[]) info.get("pieces");
      String path = new File(torrentPath).getAbsoluteFile().getParent() + File.separator + string(info.get("name"));
      Vector files = (Vector) info.get("files");
      // A single-file torrent has no files list: the info dictionary itself serves as the one
      // entry, and with no path list its file is the name itself.
      if(files == null){
        files = new Vector();
        files.addElement(info);
      }
      filePaths = new String[files.size()];
      fileLengths = new long[files.size()];
      for(int i = 0; i < files.size(); i++){
        Hashtable entry = (Hashtable) files.elementAt(i);
        Vector parts = (Vector) entry.get("path");
        StringBuffer filePath = new StringBuffer(path);
        // In a multi-file torrent each path element becomes a folder or file name below the name
        // folder.
        for(int j = 0; parts != null && j < parts.size(); j++){
          filePath.append(File.separatorChar).append(string(parts.elementAt(j)));
        }
        filePaths[i] = filePath.toString();
        fileLengths[i] = ((Long) entry.get("length")).longValue();
        size += fileLengths[i];
      }
    }catch(RuntimeException e){
      throw new IOException("not a torrent file: " + torrentPath);
    }
    // Rounds up: 300000 bytes at 32768 per piece is 9 full pieces plus one of 5088 bytes, 10 in
    // all.
    pieceCount = (int) ((size + pieceLength - 1) / pieceLength);
    bitField = new MTBitfield(pieceCount);
    fetching = new int[pieceCount];
  }

  // decodes data from pos: dictionaries as Hashtable, lists as Vector, integers as Long, strings as byte[]
  private Object decode(){
    // Recursive descent: each call consumes exactly one value and leaves pos just after it. Keys
    // become Strings in the platform charset, and for the key info the span from the start of its
    // value to the cursor after it is recorded.
    int type = data[pos];
    if(type == 'd' || type == 'l'){
      Hashtable dictionary = new Hashtable();
      Vector list = new Vector();
      pos++;
      while(data[pos] != 'e'){
        if(type == 'l'){
          list.addElement(decode());
        }else{
          String key = new String((byte[]) decode());
          int start = pos;
          dictionary.put(key, decode());
          if(key.equals("info")){
            infoStart = start;
            infoEnd = pos;
          }
        }
      }
      pos++;
      return type == 'd' ? dictionary : list;
    }
    // An integer is i<digits>e and a string is <digits>:<bytes>, so both scan digits up to a
    // terminator; for 4:spam the 4 bytes after the colon are copied, for i42e a Long 42 is
    // returned.
    int start = type == 'i' ? pos + 1 : pos;
    int end = start;
    while(data[end] != (type == 'i' ? 'e' : ':')) end++;
    long number = Long.parseLong(new String(data, start, end - start));
    pos = end + 1;
    if(type == 'i') return new Long(number);
    byte[] string = new byte[(int) number];
    System.arraycopy(data, pos, string, 0, string.length);
    pos += string.length;
    return string;
  }

  private static String string(Object bytes) throws IOException {
    // Metainfo strings are read as UTF-8; a value that is not a byte string fails the cast.
    return new String((byte[]) bytes, "UTF-8");
  }

  private static byte[] sha1(byte[] bytes, int offset, int length){
    // A missing algorithm is rethrown unchecked, so callers need no handler.
    try{
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      digest.update(bytes, offset, length);
      return digest.digest();
    }catch(Exception e){
      throw new RuntimeException(e.toString());
    }
  }

  private static boolean equal(byte[] a, int offset, byte[] b){
    // Compares all of b against a from offset on; a must hold offset + b.length bytes.
    for(int i = 0; i < b.length; i++){
      if(a[offset + i] != b[i]) return false;
    }
    return true;
  }

  /** Creates each missing file with zeros, then checks every piece on disk. */
  public void createFiles(MTFileCreateListener listener) throws IOException {
    // Existing files are left as they are, whatever their length, and the listener is called only
    // while a missing file is written, so it may be null when all files exist. Progress is
    // reported per 64 KiB chunk; a 20000-byte file reports once, at 100.
    byte[] zeros = new byte[65536];
    for(int i = 0; i < filePaths.length; i++){
      File file = new File(filePaths[i]);
      if(file.exists()) continue;
      file.getParentFile().mkdirs();
      listener.startCreateNewFile(file.getName());
      RandomAccessFile out = new RandomAccessFile(file, "rw");
      for(long done = 0; done < fileLengths[i];){
        int length = (int) Math.min(zeros.length, fileLengths[i] - done);
        out.write(zeros, 0, length);
        done += length;
        listener.fileCreateStateChanged(file.getName(), done * 100.0 / fileLengths[i]);
      }
      out.close();
    }
    // Every piece is then read back and verified without writing; matching pieces set their bits
    // and add to bytesHeld.
    for(int piece = 0; piece < pieceCount; piece++){
      byte[] bytes = new byte[pieceSize(piece)];
      io((long) piece * pieceLength, bytes, false);
      keep(piece, bytes, false);
    }
  }

  private int pieceSize(int piece){
    // Only the last piece can be shorter: piece 9 of a 300000-byte torrent with 32768-byte pieces
    // holds 5088 bytes.
    return (int) Math.min(pieceLength, size - (long) piece * pieceLength);
  }

  // reads or writes bytes at an offset of the torrent, across its files
  private synchronized void io(long offset, byte[] bytes, boolean write) throws IOException {
    // Skips whole files by subtracting their lengths until the offset falls inside one, then
    // continues at offset 0 of the following files. With two 20000-byte files, 16384 bytes at
    // offset 16384 take 3616 bytes from the first file and 12768 from the second.
    int done = 0;
    for(int i = 0; done < bytes.length; i++){
      if(offset < fileLengths[i]){
        int length = (int) Math.min(bytes.length - done, fileLengths[i] - offset);
        RandomAccessFile file = new RandomAccessFile(filePaths[i], write ? "rw" : "r");
        file.seek(offset);
        if(write) file.write(bytes, done, length);
        else file.readFully(bytes, done, length);
        file.close();
        done += length;
        offset = 0;
      }else{
        offset -= fileLengths[i];
      }
    }
  }

  // a piece that is new and matches its SHA-1 is set in the bitfield, and written when asked
  private synchronized boolean keep(int piece, byte[] bytes, boolean write) throws IOException {
    // A piece already held is refused, so two connections finishing the same piece count it once;
    // the monitor makes the check and setBit one step.
    if(bitField.isBitSet(piece) || !equal(pieceHashes, piece * 20, sha1(bytes, 0, bytes.length))) return false;
    if(write) io((long) piece * pieceLength, bytes, true);
    bitField.setBit(piece);
    bytesHeld += bytes.length;
    return true;
  }

  // the first missing piece the peer has that no connection fetches, else in endgame any missing one
  private synchronized int pick(MTBitfield peerBits, boolean take){
    int found = -1;
    for(int piece = 0; piece < pieceCount; piece++){
      // The first candidate is always taken and replaced only while it is claimed and a later
      // candidate is not. With candidates 2 (claimed), 5 and 7 (free) the result is 5; if all are
      // claimed, 2 stays and is fetched by a second connection.
      if(!bitField.isBitSet(piece) && peerBits.isBitSet(piece) && (found < 0 || fetching[found] > 0 && fetching[piece] == 0)){
        found = piece;
      }
    }
    // Only a call with take claims the piece; the interest check in received just asks.
    if(take && found >= 0) fetching[found]++;
    return found;
  }

  /** Listens on the port and announces to the tracker; peers are then connected in the background. */
  public void start(int port) throws IOException {
    // The server field also acts as the run flag of the tracker loop.
    this.port = port;
    server = (ServerSocketConnection) Connector.open("socket://:" + port);
    startTime = System.currentTimeMillis();
    new Thread(this).start();
    new Thread(new Runnable(){
      public void run(){
        // Each accepted socket becomes an incoming connection with no address; the loop ends when
        // accept throws, as after stop closes the socket.
        try{
          while(true) new Thread(new MTPeerConnection(server.acceptAndOpen(), null)).start();
        }catch(Exception e){
        }
      }
    }).start();
  }

  /** Closes the listening socket and the connections; the tracker loop ends with them. */
  public void stop(){
    try{
      // Clearing server ends the tracker loop after its current sleep; closing each socket makes
      // its connection thread fail its read and unregister, which is why the vector is walked
      // backwards.
      server.close();
      server = null;
      for(int i = connections.size() - 1; i >= 0; i--) ((MTPeerConnection) connections.elementAt(i)).connection.close();
    }catch(Exception e){
    }
  }

  /** The tracker loop: announce, then connect to new peers. */
  public void run(){
    // The first announce carries event=started, which is dropped after the first reply without a
    // failure reason. Any error in an announce is swallowed, keeping the 30-second default wait
    // and the peers already known.
    String event = "&event=started";
    while(server != null){
      int interval = 30;
      try{
        // Adds ? or & depending on whether the announce URL already has a query.
        StringBuffer url = new StringBuffer(announce).append(announce.indexOf('?') < 0 ? '?' : '&');
        url.append("info_hash=").append(urlEncode(infoHash)).append("&peer_id=").append(urlEncode(peerId));
        url.append("&port=").append(port).append("&uploaded=").append(uploaded).append("&downloaded=").append(received);
        url.append("&left=").append(size - bytesHeld).append("&compact=1").append(event);
        HttpConnection http = (HttpConnection) Connector.open(url.toString());
        InputStream in = http.openInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for(int c = in.read(); c >= 0; c = in.read()) bytes.write(c);
        in.close();
        http.close();
        // The reply is parsed with the same data and pos the constructor used.
        data = bytes.toByteArray();
        pos = 0;
        Hashtable answer = (Hashtable) decode();
        if(answer.get("failure reason") == null){
          event = "";
          interval = number(answer, "interval", interval);
          seeders = number(answer, "complete", seeders);
          leechers = number(answer, "incomplete", leechers);
          byte[] list = (byte[]) answer.get("peers");
          for(int i = 0; i + 6 <= list.length; i += 6){
            String peer = (list[i] & 255) + "." + (list[i + 1] & 255) + "." + (list[i + 2] & 255) + "." + (list[i + 3] & 255) + ":" + ((list[i + 4] & 255) << 8 | list[i + 5] & 255);
            if(!peers.contains(peer)) peers.addElement(peer);
          }
        }
      }catch(Exception e){
      }
      // Connects to each known peer whose address matches no registered connection; incoming
      // connections have a null address and never match.
      for(int i = 0; i < peers.size(); i++){
        boolean connected = false;
        for(int j = 0; j < connections.size(); j++){
          connected |= peers.elementAt(i).equals(((MTPeerConnection) connections.elementAt(j)).address);
        }
        if(!connected) new Thread(new MTPeerConnection(null, (String) peers.elementAt(i))).start();
      }
      try{
        Thread.sleep(interval * 1000L);
      }catch(InterruptedException e){
      }
    }
  }

  private static int number(Hashtable dictionary, String key, int missing){
    // A missing key keeps the caller's value, so a reply without complete leaves the last seeder
    // count.
    Long value = (Long) dictionary.get(key);
    return value == null ? missing : value.intValue();
  }

  private static String urlEncode(byte[] bytes){
    StringBuffer encoded = new StringBuffer();
    for(int i = 0; i < bytes.length; i++){
      // OR-ing with 256 forces three hex digits and substring drops the leading 1, so byte 10
      // becomes %0a and every byte takes exactly two digits.
      encoded.append('%').append(Integer.toHexString(bytes[i] & 255 | 256).substring(1));
    }
    return encoded.toString();
  }

  /** One peer-wire connection; address is null for an incoming one. */
  class MTPeerConnection implements Runnable {
    private StreamConnection connection;
    private final String address;
    private DataOutputStream out;
    /**
     * Sized to this torrent's piece count; a longer bitfield message is cut to it.
     */
    private final MTBitfield peerBits = new MTBitfield(pieceCount);
    /**
     * Peers start out choking us; blocks are requested only after an unchoke.
     */
    private boolean choked = true;
    private boolean interested = false;
    /**
     * The piece this connection has claimed, or -1; pieceReceived counts its bytes so far.
     */
    private int piece = -1;
    private int pieceReceived;
    private byte[] pieceData;

    MTPeerConnection(StreamConnection connection, String address){
      this.connection = connection;
      this.address = address;
    }

    public void run(){
      try{
        if(connection == null) connection = (StreamConnection) Connector.open("socket://" + address);
        DataInputStream in = connection.openDataInputStream();
        out = connection.openDataOutputStream();
        out.write(19);
        out.write("BitTorrent protocol".getBytes());
        out.write(new byte[8]);
        out.write(infoHash);
        out.write(peerId);
        out.flush();
        // The reply is 1 + 19 + 8 + 20 + 20 = 68 bytes, so the info hash sits at 28 and the peer
        // id at 48.
        byte[] handshake = new byte[68];
        in.readFully(handshake);
        // A different info hash, or our own peer id, which means this client reached itself, ends
        // the connection before it is registered.
        if(!equal(handshake, 28, infoHash) || equal(handshake, 48, peerId)) return;
        connections.addElement(this);
        send(5, new int[0], bitField.getBytes());
        while(true){
          int length = in.readInt();
          if(length == 0) continue;
          int id = in.read();
          byte[] message = new byte[length - 1];
          in.readFully(message);
          received(id, message);
        }
      }catch(Exception e){
      }finally{
        // However the loop ends, the connection unregisters and gives back its claim so another
        // connection can pick the piece.
        connections.removeElement(this);
        release();
        try{
          connection.close();
        }catch(Exception e){
        }
      }
    }

    synchronized void send(int id, int[] numbers, byte[] bytes) throws IOException {
      // The length prefix counts the id byte, 4 per integer and the payload, so a request with
      // three integers is 13. Synchronized because other connections' threads send have messages
      // through this stream too.
      out.writeInt(1 + numbers.length * 4 + (bytes == null ? 0 : bytes.length));
      out.write(id);
      for(int i = 0; i < numbers.length; i++) out.writeInt(numbers[i]);
      if(bytes != null) out.write(bytes);
      out.flush();
    }

    private void release(){
      // Locks the torrent, the monitor pick also uses, since fetching is shared.
      synchronized(MTTorrent.this){
        if(piece >= 0) fetching[piece]--;
        piece = -1;
      }
    }

    private void received(int id, byte[] message) throws IOException {
      DataInputStream fields = new DataInputStream(new ByteArrayInputStream(message));
      // A choke drops the claim along with any blocks already received for it.
      if(id == 0){
        choked = true;
        release();
      }else if(id == 1){
        choked = false;
      }else if(id == 2){
        // Interest is answered with an unchoke at once.
        send(1, new int[0], null);
      }else if(id == 4){
        peerBits.setBit(fields.readInt());
      }else if(id == 5){
        System.arraycopy(message, 0, peerBits.getBytes(), 0, Math.min(message.length, peerBits.getBytes().length));
      }else if(id == 6){
        int index = fields.readInt(), begin = fields.readInt();
        byte[] block = new byte[fields.readInt()];
        // Only pieces we hold are served; the block is read from disk and sent back as a piece
        // message with its index and begin.
        if(bitField.isBitSet(index)){
          io((long) index * pieceLength + begin, block, false);
          send(7, new int[]{index, begin}, block);
          uploaded += block.length;
        }
      }else if(id == 7){
        int index = fields.readInt(), begin = fields.readInt();
        // The payload after index and begin counts as received even when it is not for the claimed
        // piece.
        received += message.length - 8;
        if(index == piece){
          System.arraycopy(message, 8, pieceData, begin, message.length - 8);
          pieceReceived += message.length - 8;
          // Completion is judged by byte count, not by which blocks came; keep then checks the
          // hash.
          if(pieceReceived >= pieceData.length){
            if(keep(piece, pieceData, true)){
              // A verified piece is announced to every registered connection, this one included; a
              // failing send is skipped.
              for(int i = connections.size() - 1; i >= 0; i--){
                try{
                  ((MTPeerConnection) connections.elementAt(i)).send(4, new int[]{index}, null);
                }catch(Exception e){
                }
              }
            }
            // Released whether or not the hash matched, so a bad piece can be picked again.
            release();
          }
        }
      }
      // Interest is sent once, on the first have or bitfield that shows a piece we lack.
      if((id == 4 || id == 5) && !interested && pick(peerBits, false) >= 0){
        interested = true;
        send(2, new int[0], null);
      }
      // A new piece is claimed only when unchoked and idle; the assignment inside the condition
      // stores the claim.
      if(choked || piece >= 0 || (piece = pick(peerBits, true)) < 0) return;
      pieceData = new byte[pieceSize(piece)];
      pieceReceived = 0;
      // All blocks are requested at once: a 32768-byte piece gives requests at 0 and 16384, a
      // 5088-byte piece a single request.
      for(int begin = 0; begin < pieceData.length; begin += blockSize){
        send(6, new int[]{piece, begin, Math.min(blockSize, pieceData.length - begin)}, null);
      }
    }
  }

  public String getTorrentNameWithoutPath(){
    return new File(torrentPath).getName();
  }

  public long size(){
    return size;
  }

  public int pieceCount(){
    return pieceCount;
  }

  public MTBitfield getBitField(){
    return bitField;
  }

  public double getDownloadPercent(){
    // An empty torrent counts as complete.
    return size == 0 ? 100 : bytesHeld * 100.0 / size;
  }

  public double getAvarageBytesPerSecond(){
    // Averaged over the whole time since start, with at least one second as divisor.
    return received * 1000.0 / Math.max(1000, System.currentTimeMillis() - startTime);
  }

  public double getAvarageUploadedBytesPerSecond(){
    return uploaded * 1000.0 / Math.max(1000, System.currentTimeMillis() - startTime);
  }

  public int getPeerWireConnectionCount(){
    return connections.size();
  }

  public int getIncomingConnectionsNum(){
    int incoming = 0;
    for(int i = connections.size() - 1; i >= 0; i--){
      if(((MTPeerConnection) connections.elementAt(i)).address == null) incoming++;
    }
    return incoming;
  }

  public int getAllPeersNum(){
    return peers.size();
  }

  public int getSeedersNumber(){
    return seeders;
  }

  public int getLeechersNumber(){
    return leechers;
  }

  public synchronized boolean isEndGame(){
    // True only if some piece is missing and every missing piece is claimed; with all pieces held
    // it is false.
    boolean missing = false;
    for(int piece = 0; piece < pieceCount; piece++){
      if(!bitField.isBitSet(piece)){
        if(fetching[piece] == 0) return false;
        missing = true;
      }
    }
    return missing;
  }
}
