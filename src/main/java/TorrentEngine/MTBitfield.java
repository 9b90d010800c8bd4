package TorrentEngine;

/** The peer-wire bitfield: bit 0 is the high bit of byte 0. */
public class MTBitfield {
  private final byte[] bytes;

  public MTBitfield(int bitCount){
    bytes = new byte[(bitCount + 7) / 8];
  }

  public boolean isBitSet(int index){
    return (bytes[index >> 3] & (0x80 >> (index & 7))) != 0;
  }

  public synchronized void setBit(int index){
    bytes[index >> 3] |= 0x80 >> (index & 7);
  }

  public byte[] getBytes(){
    return bytes;
  }
}
