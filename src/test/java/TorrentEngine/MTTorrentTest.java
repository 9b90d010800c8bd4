/*
 * Tests the formatter, the bitfield bit order, the rejection of malformed metainfo and a full
 * download between two MTTorrent instances through an opentracker process. The torrent helper
 * writes metainfo from hand-built bencode and returns the info hash, which the swarm test puts in
 * the tracker's whitelist.
 */
package TorrentEngine;

import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Test;

public class MTTorrentTest {
  /**
   * ISO-8859-1 maps every byte to one char and back, so binary digests survive as Strings.
   */
  static final String ISO = "ISO-8859-1";

  static String sha1(String bytes) throws Exception {
    return new String(MessageDigest.getInstance("SHA-1").digest(bytes.getBytes(ISO)), ISO);
  }

  /** Writes dir/name.torrent for data in files of these lengths (one: single-file); returns its info hash in hex. */
  public static String torrent(File dir, String announce, String name, byte[] data, int pieceLength, int... lengths) throws Exception {
    // Single-file info has one length entry; multi-file info lists files named a, b and so on,
    // each with its length. Keys are written in sorted order, as bencode requires.
    StringBuilder info = new StringBuilder("d");
    if(lengths.length == 1) info.append("6:lengthi" + data.length + "e");
    else{
      info.append("5:filesl");
      for(int i = 0; i < lengths.length; i++) info.append("d6:lengthi" + lengths[i] + "e4:pathl1:" + (char) ('a' + i) + "ee");
      info.append("e");
    }
    StringBuilder pieces = new StringBuilder();
    // One SHA-1 per piece, the last over the remaining bytes.
    for(int at = 0; at < data.length; at += pieceLength) pieces.append(sha1(new String(data, at, Math.min(pieceLength, data.length - at), ISO)));
    info.append("4:name" + name.length() + ":" + name + "12:piece lengthi" + pieceLength + "e6:pieces" + pieces.length() + ":" + pieces + "e");
    Files.write(new File(dir, name + ".torrent").toPath(), ("d8:announce" + announce.length() + ":" + announce + "4:info" + info + "e").getBytes(ISO));
    // Hashes the same info text that went into the file and prints it as 40 zero-padded hex
    // digits.
    return String.format("%040x", new BigInteger(1, sha1(info.toString()).getBytes(ISO)));
  }

  @Test
  public void formatsPercentAndLengths(){
    assertEquals("42.7%", MTStringFormatter.getFormattedPercent(42.66));
    assertEquals("512 B", MTStringFormatter.getFormattedFileLength(512));
    assertEquals("1.5 kB", MTStringFormatter.getFormattedFileLength(1536));
    assertEquals("3.0 GB", MTStringFormatter.getFormattedFileLength(3L << 30));
  }

  @Test
  public void bitZeroIsHighBitOfByteZero(){
    // Nine bits need two bytes; bits 0 and 8 are each the high bit of their byte.
    MTBitfield bits = new MTBitfield(9);
    bits.setBit(0);
    bits.setBit(8);
    assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0x80}, bits.getBytes());
  }

  @Test(expected = java.io.IOException.class)
  public void rejectsFileThatIsNotATorrent() throws Exception {
    File file = File.createTempFile("not", ".torrent");
    // The info value is an integer, so the cast to a dictionary fails and becomes an IOException.
    Files.write(file.toPath(), "d4:infoi1ee".getBytes());
    new MTTorrent(file.getPath());
  }

  /**
   * Needs an opentracker executable on the PATH; it serves only the whitelisted info hash, here
   * the seed's.
   */
  @Test
  public void swarmDownloadsSeededFile() throws Exception {
    File dir = Files.createTempDirectory("swarm").toFile();
    dir.setExecutable(true, false);
    File seedDir = new File(dir, "seed"), leechDir = new File(dir, "leech");
    seedDir.mkdir();
    leechDir.mkdir();
    byte[] data = new byte[300000];
    new Random(1).nextBytes(data);
    Files.write(new File(seedDir, "data.bin").toPath(), data);
    String announce = "http://127.0.0.1:16969/announce";
    Files.write(new File(dir, "whitelist").toPath(), (torrent(seedDir, announce, "data.bin", data, 32768, 1) + "\n").getBytes());
    torrent(leechDir, announce, "data.bin", data, 32768, 1);
    // The leecher's file exists zero-filled, so createFiles writes nothing, the null listener is
    // never called and its pieces fail the check.
    Files.write(new File(leechDir, "data.bin").toPath(), new byte[data.length]);
    Process tracker = new ProcessBuilder("opentracker", "-i", "127.0.0.1", "-p", "16969", "-P", "16969", "-w", new File(dir, "whitelist").getPath()).inheritIO().start();
    try{
      Thread.sleep(500);
      MTTorrent seeder = new MTTorrent(new File(seedDir, "data.bin.torrent").getPath());
      MTTorrent leecher = new MTTorrent(new File(leechDir, "data.bin.torrent").getPath());
      seeder.createFiles(null);
      assertEquals(100, seeder.getDownloadPercent(), 0);
      seeder.start(16881);
      Thread.sleep(500);
      leecher.createFiles(null);
      leecher.start(16882);
      // Waits at most 100 times 100 ms for the download to finish.
      for(int i = 0; i < 100 && leecher.getDownloadPercent() < 100; i++) Thread.sleep(100);
      assertEquals(100, leecher.getDownloadPercent(), 0);
      assertArrayEquals(data, Files.readAllBytes(new File(leechDir, "data.bin").toPath()));
      assertTrue(seeder.getAvarageUploadedBytesPerSecond() > 0);
      // The leecher connected to the seeder, so the seeder sees exactly one incoming connection.
      assertEquals(1, seeder.getIncomingConnectionsNum());
    }finally{
      tracker.destroy();
    }
  }
}
