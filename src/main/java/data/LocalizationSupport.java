/*
 * Loads the key=value lines of a UTF-8 resource into a table on the first lookup and returns the
 * text for a key, or the key itself when it has none.
 */
package data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/** Reads the texts from the UTF-8 key=value resource /data/messages.txt. */
public class LocalizationSupport {
  private static Hashtable messages;

  public static synchronized String getMessage(String key){
    if(messages == null){
      messages = new Hashtable();
      try{
        InputStream in = LocalizationSupport.class.getResourceAsStream("/data/messages.txt");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for(int c = in.read(); c >= 0; c = in.read()) bytes.write(c);
        in.close();
        // The added newline lets the loop, which splits only at newlines, reach the last line.
        String text = new String(bytes.toByteArray(), "UTF-8") + "\n";
        for(int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1){
          String line = text.substring(start, end).trim();
          int eq = line.indexOf('=');
          // Only the first = splits, so values may contain =; lines without one or starting with
          // it are skipped.
          if(eq > 0) messages.put(line.substring(0, eq), line.substring(eq + 1));
        }
      }catch(IOException e){
      }
    }
    String message = (String) messages.get(key);
    return message == null ? key : message;
  }
}
