/*
 * Downloads a binary document over HTTP, splits it into tagged sections and stores them in
 * DocumentDatabase, then later rebuilds an ExeDocument from those stored rows. storeDocument
 * fetches the bytes and hands them to storeDocumentData, which checks the header, decides whether
 * the stored copy is already current and dispatches each section. Content and font sections call
 * resolveResource or resolveResourceId, which download each referenced file once and replace its
 * name with a row id. loadDocument reads the blob columns back through readStringTable and feeds
 * the groups to the document. One shared instance keeps progress, status, docId, baseUrl, docUrl
 * and connection in fields, so each call overwrites the values of the previous call.
 */
package com.alvomex.android.browser.database;

import com.alvomex.android.browser.exedoc.ExeDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Vector;

public final class DocumentLoader
{

	  /**
	   * Single shared instance; its fields carry the state of the most recent store or load call.
	   */
	  public static final DocumentLoader INSTANCE = new DocumentLoader();
	  /**
	   * Monitor that setProgress notifies on every change, so a thread can wait on it and then
	   * read getProgress or getStatus.
	   */
	  public static final Object LOCK = new Object();
	  private String beginStringTag;
	  private String endStringTag;
	  private String beginResourceTag;
	  private String endResourceTag;
	  private String beginResourceRefTag;
	  /**
	   * endFilePartTag ends the string list of one section, while endOfDataTag ends the whole
	   * sequence of tagged records.
	   */
	  private String endFilePartTag;
	  private String endOfDataTag;
	  /**
	   * Percentage written by setProgress; completion and failure paths write 999999 instead.
	   */
	  private int progress;
	  /**
	   * Result code of storeDocument: reset to 0, then 1 on success, 2 when the stored copy is
	   * current, 3 when the download fails, 5 on an exception and 6 when the signature byte is
	   * wrong.
	   */
	  private int status;
	  /**
	   * Total section byte count read from the header; it is the divisor for percentage progress.
	   */
	  private int totalBytes;
	  private int bytesRead;
	  /**
	   * URL reported by the last connection; storeDocument uses it as the database key.
	   */
	  protected String docUrl;
	  /**
	   * Path up to and including its last '/'; resource names are appended to it to build download
	   * URLs.
	   */
	  protected String baseUrl;
	  /**
	   * Row id of the document being stored, -1 until a row is found or inserted.
	   */
	  private int docId;
	  /**
	   * Size of the header scratch array, of which at most 14 bytes are filled.
	   */
	  private int bufferSize;
	  /**
	   * The five index tags each open a group in readStringTable. fontIndexTag also marks font
	   * names in loadFontResources, and colorIndexTag turns reference rewriting back on in
	   * readContentRecords.
	   */
	  private String fontIndexTag;
	  private String variableIndexTag;
	  private String colorIndexTag;
	  private String spacingIndexTag;
	  private String textIndexTag;
	  private StringBuffer buffer;
	  /**
	   * Connection of the current download; downloadBytes sets it, then disconnects and clears it
	   * when done.
	   */
	  protected HttpURLConnection connection;

	  private DocumentLoader()
	  {
	    this.beginStringTag = "_B_STR";

	    this.endStringTag = "_E_STR";

	    this.beginResourceTag = "_B_RES";

	    this.endResourceTag = "_E_RES";

	    this.beginResourceRefTag = "_B_RR";

	    this.endFilePartTag = "_EFP";

	    this.endOfDataTag = "_EOD";

	    this.bufferSize = 10240;

	    this.fontIndexTag = "_FNT_I";

	    this.variableIndexTag = "_V_I";

	    this.colorIndexTag = "_C_I";

	    this.spacingIndexTag = "_S_I";

	    this.textIndexTag = "_T_I";

	    this.buffer = new StringBuffer();
	  }

	  public static final DocumentLoader getInstance()
	  {
	    return INSTANCE;
	  }


	  
	  /**
	   * Writes the field before taking the lock, then wakes every thread waiting on LOCK.
	   */
	  private void setProgress(int p_numPercent)
	  {
	    this.progress = p_numPercent;
	    synchronized (LOCK) {
	      LOCK.notifyAll();
	    }
	  }

	  
	  /**
	   * Walks a font section until endFilePartTag. Each string after fontIndexTag is a font name,
	   * mapped to Res/<name>.jmf and passed to resolveResourceId, which downloads it the first
	   * time it is seen. Example: "_FNT_I", "arial" leads to Res/arial.jmf.
	   */
	  private void loadFontResources(byte[] p_index, int p_lRecordId)
	    throws IOException
	  {
	    ByteArrayInputStream bais = new ByteArrayInputStream(p_index);

	    DataInputStream dis = new DataInputStream(bais);
	    String strVal = dis.readUTF();
	    int lengthSum = this.bytesRead;
	    while (!strVal.equals(this.endFilePartTag))
	    {
	      if (strVal.equals(this.fontIndexTag))
	      {
	        String strIndex = dis.readUTF();

	        resolveResourceId("Res/" + strIndex + ".jmf", p_lRecordId);

	      }

	      strVal = dis.readUTF();
	    }
	    dis.close();
	    bais.close();
	  }

	  /**
	   * Parses a downloaded document into the database and returns true on success or when the
	   * stored copy is already current. The stream holds a signature byte, a format byte, an
	   * optional date and metadata, a config header and a total byte count, then tag, length and
	   * payload records up to endOfDataTag. Every exit from the try, early returns included,
	   * closes the stream, drops any connection and sets progress to 999999.
	   */
	  private boolean storeDocumentData(DataInputStream p_dis, String p_strUrlPath, int p_DocGottenType)
	  {
	    boolean res = false;

	    this.bytesRead = 0;
	    try
	    {
	      // a document must start with the byte 'G'
	      int signature = p_dis.readByte();
	      if (signature != 71) {
	        this.status = 6;
	        return res;
	      }

	      // Only the first 14 bytes are used as header scratch space, and index 0 holds the format
	      // byte.
	      byte[] bytVerInfo = new byte[this.bufferSize];

	      p_dis.readFully(bytVerInfo, 0, 1);

	      String v_appMetaData = null;
	      int v_appGenDate = -1;
	      // Formats 66 and up carry a millisecond timestamp, stored as whole seconds (5000 becomes
	      // 5), and a metadata string. Older formats keep the date at -1 and the metadata null.
	      if (bytVerInfo[0] >= 66)
	      {
	        v_appGenDate = (int) (p_dis.readLong() / 1000L);
	        v_appMetaData = p_dis.readUTF();

	      }

	      DocumentDatabase v_docDb = DocumentDatabase.getInstance();

	      DocumentDatabase.prepare();

	      // -1 means no row exists yet, so a new one is inserted with the given gotten type.
	      this.docId = v_docDb.findIdByUrlPath(p_strUrlPath);

	      if (this.docId == -1)
	      {
	        this.docId = ((int)v_docDb.findOrInsertDocument(p_strUrlPath, p_DocGottenType));
	      }
	      else
	      {
	        // Index 0 is the stored generation date and index 1 the download time.
	        int[] v_dbStatus = v_docDb.getDocumentStatus(this.docId);

	        int v_DbLastGenDate = v_dbStatus[0];
	        int v_DbDownTime = v_dbStatus[1];

	        // A fetch with gotten type 0 overwrites the stored type only when the stored download
	        // time is nonzero.
	        if ((p_DocGottenType == 0) && (v_DbDownTime != 0))
	        {
	          v_docDb.setGottenType(this.docId, p_DocGottenType);
	        }
	        
	        System.out.println("    storeDocumentFromDataInStream v_appGenDate="+v_appGenDate+" v_lastGenDate="+v_DbLastGenDate);
	        
	        // A stored date equal to or newer than the incoming one skips the rest of the store
	        // with status 2 and a true result. A document without a date (-1) is always stored
	        // again.
	        if ((v_appGenDate > 0) && 
	          (v_DbLastGenDate >= v_appGenDate))
	        {
	          System.out.println("<<<< storeDocumentFromDataInStream finish doc is already exist");
	          this.status = 2;
	          setProgress(999999);
	          return true;
	        }

	        // Without this step, resolveResourceId would find the old resource rows and skip
	        // downloading the new files.
	        v_docDb.deleteResources(this.docId);
	      }

	      byte[] v_config = null;
	      // Builds the config blob that loadDocument parses. From format 67: the format byte, 9
	      // bytes (width, height, scale int, layout byte) and a 4-byte colour, 14 bytes in all.
	      // Formats 65 and 66 lack the scale, giving 1+5+4 = 10. The screen name is then appended
	      // with writeUTF.
	      if (bytVerInfo[0] >= 65)
	      {
	        int headerLength = 0;
	        if (bytVerInfo[0] >= 67)
	        {
	          p_dis.readFully(bytVerInfo, 1, 9);
	          p_dis.readFully(bytVerInfo, 10, 4);
	          headerLength = 14;
	        } 
	        else
	        {
	          p_dis.readFully(bytVerInfo, 1, 5);
	          p_dis.readFully(bytVerInfo, 6, 4);
	          headerLength = 10;
	        }

	        // The screen name passes through resolveResource, so a plain name is stored as a
	        // resource id string.
	        String app_screenName = resolveResource(p_dis.readUTF(),this.docId);

	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);

	        dos.write(bytVerInfo, 0, headerLength);
	        dos.writeUTF(app_screenName);
	        dos.flush();
	        v_config = baos.toByteArray();
	        dos.close();

	        v_docDb.updateDocumentBlob(this.docId, "app_config_data", v_config);
	      }
	      else
	      {
	        // Formats below 65 store six bytes only: format byte, width, height and layout, with
	        // no colour or screen name.
	        v_config = new byte[6];
	        p_dis.readFully(bytVerInfo, 1, 5);

	        System.arraycopy(bytVerInfo, 0, v_config, 0, 6);

	        v_docDb.updateDocumentBlob(this.docId, "app_config_data", v_config);
	      }

	      this.totalBytes = p_dis.readInt();
	      
	      // Temp rows from an earlier store are cleared before the new _T sections are inserted.
	      v_docDb.deleteTempData(this.docId);
	      String strVal = p_dis.readUTF();
	      setProgress(1);
	      while (!strVal.equals(this.endOfDataTag))
	      {

	        int length = p_dis.readInt();

	        // A negative length, or one longer than the bytes left in the buffer, aborts the store
	        // through the catch with status 5.
	        if ((length < 0) || (length > p_dis.available()))
	        {
	          throw new IOException("Invalid record length: " + length);
	        }

	        byte[] index = new byte[length];

	        p_dis.readFully(index, 0, length);

	        // Content sections are rewritten so each resource reference holds a row id before the
	        // section is stored.
	        if (strVal.equals("_C"))
	        {
	          
	          ByteArrayInputStream bais = new ByteArrayInputStream(index);

	          DataInputStream dis = new DataInputStream(bais);
	          byte[] content = readContentRecords(dis, this.docId);
	          if (content == null)
	          {
	            throw new IOException("Invalid content record");
	          }

	          dis.close();
	          bais.close();
	          v_docDb.updateDocumentBlob(this.docId, "app_content_data", content);

	        }
	        else if (strVal.equals("_V"))
	        {
	          // Variable data is kept only when the section is longer than 8 bytes and its first 8
	          // bytes, read as text, contain "_V_I". A writeUTF of that tag takes 6 bytes, so it
	          // fits within them. Any other _V section is dropped.
	          if ((this.variableIndexTag.length() * 2 < length) && (new String(index, 0, this.variableIndexTag.length() * 2).indexOf(this.variableIndexTag) != -1))
	          {
	            v_docDb.updateDocumentBlob(this.docId, "app_var_data", index);
	          }
	        }
	        else if (strVal.equals("_FNT"))
	        {
	          // Font files are downloaded before the font index itself is stored.
	          loadFontResources(index, this.docId);
	          v_docDb.updateDocumentBlob(this.docId, "app_fnt_data", index);
	        }
	        else if (strVal.equals("_S"))
	        {
	          v_docDb.updateDocumentBlob(this.docId, "app_spa_data", index);
	        }
	        else if (strVal.equals("_T"))
	        {
	          // Each _T section becomes its own temp row instead of overwriting a column.
	          v_docDb.insertTempData(this.docId, index);
	        }

	        // A tag matching no branch falls through to here with its payload already consumed, so
	        // it is skipped.
	        strVal = p_dis.readUTF();
	        this.bytesRead += length;

	        // Counts completed section bytes; for example, 2048 of 8192 gives 25.
	        setProgress(this.bytesRead * 100 / this.totalBytes);

	      }

	      // Takes the last path segment, minus its extension, to fetch icon and splash images.
	      // Example: ".../b/game.jmm" gives "game", so the icon URL is baseUrl +
	      // "Res/game_icon.png". A path ending in '/' skips the images and the metadata update.
	      int v_index = p_strUrlPath.lastIndexOf('/');
	      if ((v_index >= 0) && (v_index < p_strUrlPath.length() - 1))
	      {
	        int v_dotIndex = p_strUrlPath.lastIndexOf('.', p_strUrlPath.length() - 1);

	        String strUrlBasePath = v_dotIndex == -1 ? p_strUrlPath.substring(v_index + 1) : p_strUrlPath.substring(v_index + 1, v_dotIndex);

	        String app_iconURL = this.baseUrl + "Res/" + strUrlBasePath + "_icon.png";
	        System.out.println("     storeJmmDocument app icon url "+app_iconURL);
	        
	        byte[] app_icon = downloadResource(app_iconURL);

	        // An empty or failed download leaves the column as it was.
	        if ((app_icon != null) && (app_icon.length > 0))
	        {
	          v_docDb.updateDocumentBlob(this.docId, "app_icon_data", app_icon);
	        }

	        String app_splashURL = this.baseUrl + "Res/" + strUrlBasePath + "_splash.png";
	        System.out.println("     storeJmmDocument app splash url "+app_splashURL);
	        
	        byte[] app_splash = downloadResource(app_splashURL);

	        if ((app_splash != null) && (app_splash.length > 0))
	        {
	          v_docDb.updateDocumentBlob(this.docId, "app_splash_data", app_splash);
	        }

	        // Date and metadata are written last, so a store that throws earlier leaves the old
	        // date, and the check above will not treat the partial copy as current.
	        v_docDb.updateDocumentMeta(this.docId, v_appGenDate, v_appMetaData, strUrlBasePath);

	      }

	      res = true;
	      this.status = 1;
	    }
	    catch (Exception e)
	    {
	      res = false;
	      e.printStackTrace();
	      this.status = 5;
	    }
	    finally
	    {
	      try
	      {
	        if (p_dis != null) {
	          p_dis.close();
	        }

	        if (this.connection != null)
	        {
	          this.connection.disconnect();
	          this.connection = null;
	        }
	      }
	      catch (Exception io)
	      {
	        io.printStackTrace();
	      }
	      setProgress(999999);
	    }

	    return res;
	  }

	  /**
	   * Copies the strings of a content section, up to and including endFilePartTag, into a new
	   * buffer while rewriting resource references. Returns the bytes, or null if reading fails. A
	   * "Video" string stops rewriting until the next colorIndexTag turns it back on.
	   */
	  private byte[] readContentRecords(DataInputStream p_dis, int p_lRecordId) {
	    byte[] records = null;
	    try
	    {
	      ByteArrayOutputStream baos = new ByteArrayOutputStream();

	      DataOutputStream dos = new DataOutputStream(baos);
	      String strVal = p_dis.readUTF();
	      int lengthSum = this.bytesRead;
	      int v_resourceType = 0;
	      while (!strVal.equals(this.endFilePartTag))
	      {
	        if (strVal.equals(this.colorIndexTag))
	        {
	          v_resourceType = 0;
	        }
	        else if (strVal.equals("Video"))
	        {
	          v_resourceType = 1;
	        }

	        // replace every ":Res/<name>" reference by its resolved resource name
	        if ((v_resourceType == 0) && (strVal.indexOf(":Res/") != -1))
	        {
	          // Example: "img:Res/a.png;x" takes "Res/a.png" up to the ';', resolves it to an id
	          // such as 7 and becomes "img:7;x". Without a ';' the reference runs to the end of
	          // the string. The search resumes one character past the colon.
	          int lastIndex = 0;
	          while (true)
	          {
	            lastIndex = strVal.indexOf(":Res/", lastIndex);
	            if (lastIndex == -1)
	            {
	              break;
	            }
	            int semIndex = strVal.indexOf(";", lastIndex);
	            if (semIndex == -1)
	            {
	              semIndex = strVal.length();
	            }

	            String resURL = strVal.substring(lastIndex + 1, semIndex);

	            String resName = resolveResource(resURL, p_lRecordId);

	            strVal = strVal.substring(0, lastIndex + 1) + resName + strVal.substring(semIndex);

	            lastIndex++;
	          }
	        }

	        dos.writeUTF(strVal);
	        // Adds characters of the rewritten strings to bytesRead, so this progress is an
	        // estimate rather than a byte count.
	        lengthSum += strVal.length();

	        strVal = p_dis.readUTF();

	        setProgress(lengthSum * 100 / this.totalBytes);
	      }

	      // The end tag is copied too, so readStringTable finds the end when loadDocument reads
	      // this blob.
	      dos.writeUTF(strVal);
	      dos.flush();
	      records = baos.toByteArray();
	      dos.close();
	      baos.close();
	    }
	    catch (Exception io)
	    {
	      io.printStackTrace();
	    }

	    return records;
	  }

	  /**
	   * Reads a whole HTTP response body into memory in 1 KB chunks and returns it, or null on any
	   * failure. It also stores the connection's URL in docUrl, and each resource download
	   * overwrites that value again.
	   */
	  private byte[] downloadBytes(String p_strUrl)
	  {
	    byte[] result = null;
	    DataInputStream v_dis = null; ByteArrayOutputStream v_outStream = null;
	    try
	    {
	      this.connection = openConnection(p_strUrl);
	      v_dis = new DataInputStream(this.connection.getInputStream());
	      v_outStream = new ByteArrayOutputStream();

	      this.docUrl = this.connection.getURL().toString();
	      byte[] buffer = new byte[1024];
	      while (true)
	      {
	        int bytesRead = v_dis.read(buffer);

	        if (bytesRead == -1) {
	          break;
	        }
	        v_outStream.write(buffer, 0, bytesRead);
	      }

	      v_outStream.flush();
	      result = v_outStream.toByteArray();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    finally
	    {
	      try
	      {
	        if (v_dis != null) {
	          v_dis.close();
	        }
	        if (v_outStream != null)
	          v_outStream.close();
	      }
	      catch (Exception io)
	      {
	      }
	      try
	      {
	        // Clears the shared field, so later code sees no open connection.
	        if (this.connection != null)
	        {
	          this.connection.disconnect();
	          this.connection = null;
	        }
	      }
	      catch (Exception e)
	      {
	      }
	    }

	    return result;
	  }

	  /**
	   * Groups the strings of a section until endFilePartTag. Each of the five index tags starts a
	   * new group and is itself left out, and other strings join the current group. Example:
	   * "_T_I","a","b","_T_I","c","_EFP" gives {{"a","b"},{"c"}}. Returns null if reading fails.
	   */
	  private String[][] readStringTable(DataInputStream p_dis)
	  {
	    Vector v_tableV = new Vector(10);

	    String arOut[][] = null;
	    try {
	        String strVal = p_dis.readUTF();
	        Vector currGroup = null;

	        while (!strVal.equals(this.endFilePartTag))
	        {
	          if ((!strVal.equals(this.fontIndexTag)) && (!strVal.equals(this.variableIndexTag)) && (!strVal.equals(this.colorIndexTag)) && (!strVal.equals(this.spacingIndexTag)) && (!strVal.equals(this.textIndexTag)))
	          {
	            currGroup.addElement(strVal);
	          }
	          else
	          {
	            if ((strVal.equals(this.fontIndexTag)) || (strVal.equals(this.variableIndexTag)) || (strVal.equals(this.colorIndexTag)) || (!strVal.equals(this.spacingIndexTag)) || 
	              (!strVal.equals(this.textIndexTag))) {
	            }

	            // The finished group is saved before a new one opens, and the last group is saved
	            // after the loop.
	            if (currGroup != null)
	            {
	              v_tableV.addElement(currGroup);
	            }

	            currGroup = new Vector(4);
	          }
	          strVal = p_dis.readUTF();
	        }
	        if (currGroup != null)
	        {
	          v_tableV.addElement(currGroup);
	        }

	        int v_size = v_tableV.size();
	        arOut = new String[v_size][];
	        for (int i = 0; i < v_size; i++)
	        {
	          Vector group = (Vector)v_tableV.elementAt(i);
	          int v_sizeV = group.size();
	          String[] groupStrings = new String[v_sizeV];
	          for (int j = 0; j < v_sizeV; j++)
	          {
	            groupStrings[j] = ((String)group.elementAt(j));
	          }
	          arOut[i] = groupStrings;
	          group.removeAllElements();
	        }
	        v_tableV.removeAllElements();
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	    return arOut;
	  }

	  /**
	   * Maps a resource name to its row id for the document and returns the id as text. A name
	   * already stored reuses its row without downloading. Otherwise a row is inserted and baseUrl
	   * + name is downloaded into it; an empty or failed download leaves the row without data.
	   * Returns "-1" if the insert fails.
	   */
	  private String resolveResourceId(String p_resName, int p_lDocId)
	  {

	    DocumentDatabase v_docDb = DocumentDatabase.getInstance();
	    int lResId = -1;

	    DocumentDatabase.isEnabled();

	    lResId = v_docDb.findResourceId(p_lDocId, p_resName);
	    if (lResId == -1)
	    {
	      lResId = (int) v_docDb.insertResource(p_lDocId, p_resName);
	      if (lResId != -1)
	      {
	        String resUrl = this.baseUrl + p_resName;

	        System.out.printf(" resourcesRecordID v_resUrl %s -> %d", new Object[] { resUrl, Integer.valueOf(lResId) });

	        byte[] resData = downloadResource(resUrl);

	        if ((resData != null) && (resData.length > 0))
	        {
	          v_docDb.updateResourceData(lResId, resData);
	        }

	        System.out.printf(" resourcesRecordID insert res URL %s -> %d", new Object[] { resUrl, Integer.valueOf(lResId) });
	      }

	    }

	    return String.valueOf(lResId);
	  }

	  /**
	   * Encodes each space as %20 before downloading, so Res/my font.jmf becomes
	   * Res/my%20font.jmf. A null URL or a failure returns null. Progress jumps to 10 before and
	   * 100 after, whatever the surrounding percentage was.
	   */
	  private byte[] downloadResource(String p_strUrl)
	  {
	    byte[] result = null;

	    setProgress(10);
	    try
	    {
	      if (p_strUrl != null)
	      {
	        int v_index;
	        while ((v_index = p_strUrl.indexOf(" ")) != -1) {
	          p_strUrl = p_strUrl.substring(0, v_index) + "%20" + p_strUrl.substring(v_index + 1);
	        }

	        result = downloadBytes(p_strUrl);
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }

	    setProgress(100);
	    return result;
	  }

	  /**
	   * Turns a resource reference into the text stored in its place. A "{URI}" form becomes an
	   * absolute URL under baseUrl. Dollar forms and "{$...}" patterns are kept as they are, and
	   * an empty string stays empty. Anything else becomes a row id from resolveResourceId.
	   */
	  private String resolveResource(String p_strUrl, int p_lDocId) {
	    String resName = null;

	    System.out.println("Detected ressource = " + p_strUrl);
	    if (p_strUrl.startsWith("{URI}"))
	    {
	      // Drops six characters: the five-character prefix and the one character after it.
	      p_strUrl = p_strUrl.substring(6);

	      resName = this.baseUrl + p_strUrl;
	    }
	    else if ((p_strUrl.startsWith("$")) || (p_strUrl.startsWith("Res/$")) || ((p_strUrl.indexOf("{$") != -1) && (p_strUrl.indexOf("}") != -1)))
	    {
	      resName = p_strUrl;
	    }
	    else
	    {
	      if (!p_strUrl.equals(""))
	      {
	        resName = resolveResourceId(p_strUrl, p_lDocId);
	      }
	      else
	      {
	        resName = "";
	      }

	    }

	    return resName;
	  }

	  /**
	   * Throws IOException for non-HTTP URLs. Any connect or response failure is logged and
	   * rethrown as IOException("Error connecting").
	   */
	  private static HttpURLConnection openConnection(String p_strUri) throws IOException
	  {
	    URLConnection urlConn = new URL(p_strUri).openConnection();

	    if (!(urlConn instanceof HttpURLConnection)) {
	      throw new IOException("Not an HTTP connection");
	    }
	    HttpURLConnection v_conn;
	    try
	    {
	      v_conn = (HttpURLConnection)urlConn;
	      v_conn.connect();
	      // forces the request so that connection errors surface here
	      v_conn.getResponseCode();
	    }
	    catch (Exception e)
	    {
	      System.out.println("ConnectorOpen(String p_strUri)="+p_strUri);
	      e.printStackTrace();
	      throw new IOException("Error connecting");
	    }

	    return v_conn;
	  }

	  /**
	   * Rebuilds a document from rows written by storeDocument. The path must match the stored
	   * url_path exactly, which is the URL the connection reported; an unknown path leaves p_doc
	   * untouched. Blob columns are read in the fixed order fonts, config, variables, content,
	   * layers, skipping empty ones, and the temp rows follow.
	   */
	  public final void loadDocument(String p_strUrlPath, ExeDocument p_doc) throws IOException
	  {
	    if (p_strUrlPath != null)
	    {
	      // A null path leaves baseUrl from the previous call.
	      this.baseUrl = p_strUrlPath.substring(0, p_strUrlPath.lastIndexOf('/') + 1);
	    }
	    DocumentDatabase v_docDb = DocumentDatabase.getInstance();

	    DocumentDatabase.prepare();

	    int lDocId = v_docDb.findIdByUrlPath(p_strUrlPath);

	    if (lDocId != -1)
	    {
	      for (int indAr = 0; indAr < 5; indAr++)
	      {
	        String indexName = null;
	        switch (indAr)
	        {
	        case 0:
	          indexName = "app_fnt_data";
	          break;
	        case 1:
	          indexName = "app_config_data";
	          break;
	        case 2:
	          indexName = "app_var_data";
	          break;
	        case 3:
	          indexName = "app_content_data";
	          break;
	        case 4:
	          indexName = "app_spa_data";
	        }

	        byte[] execRecord = v_docDb.getBlobColumn(lDocId, indexName);
	        if ((execRecord != null) && (execRecord.length > 0))
	        {
	          ByteArrayInputStream bais = new ByteArrayInputStream(execRecord);

	          DataInputStream dis = new DataInputStream(bais);
	          // Reads the header written by storeDocumentData. From format 67 the scale is an int
	          // over 1e9, so 750000000 gives 0.75, the same value older formats default to. Colour
	          // and screen name are read only from format 65 up; otherwise colour keeps its
	          // initial value.
	          if (indAr == 1)
	          {
	            boolean v_screenFlag = false;

	            long color = 16777215L;
	            String version = null;
	            int formatVersion = dis.readByte();
	            if (formatVersion >= 65)
	            {
	              v_screenFlag = true;
	            }
	            short canvasW = dis.readShort();
	            short canvasH = dis.readShort();
	            if (formatVersion >= 67)
	              p_doc.scale = (dis.readInt() / 1.0E9F);
	            else {
	              p_doc.scale = 0.75F;
	            }
	            byte phoneLayout = dis.readByte();
	            if (v_screenFlag)
	            {
	              color = dis.readInt();
	              version = dis.readUTF();
	            }

	            p_doc.setViewport(canvasW, canvasH, phoneLayout, color, version);

	          }
	          else {
	            // Every column other than config is a string table, so case 1 never reaches this
	            // switch.
	            String[][] fragments = readStringTable(dis);

	            switch (indAr)
	            {
	            case 0:
	              p_doc.loadFonts(fragments);
	              break;
	            case 3:
	              p_doc.buildActors(fragments);
	              break;
	            case 2:
	              p_doc.buildVariables(fragments);
	              break;
	            case 4:
	              p_doc.buildLayers(fragments);
	            }

	          }

	          dis.close();
	          bais.close();
	        }
	      }
	      ArrayList tempData = v_docDb.getTempData(lDocId);

	      if ((tempData != null) && (tempData.size() > 0))
	      {
	        int v_size = tempData.size();
	        for (int i = 0; i < v_size; i++)
	        {
	          ByteArrayInputStream bais = new ByteArrayInputStream((byte[])tempData.get(i));

	          DataInputStream dis = new DataInputStream(bais);
	          String[][] fragments = readStringTable(dis);

	          // The first temp row returned builds the node tree with a null second argument, and
	          // the later rows are loaded as subtrees.
	          if (i == 0)
	            p_doc.buildNodes(fragments, null);
	          else
	          {
	            p_doc.loadSubtree(fragments);
	          }
	          dis.close();
	          bais.close();
	        }
	      }
	    }
	  }

	  public final boolean storeDocument(String p_strUrlPath, int p_DocGottenType)
	  {
	    boolean result = false;
	    InputStream in = null; DataInputStream v_dis = null;
	    this.progress = 0;
	    this.status = 0;
	    this.docId = -1;

	    String v_DocName = null;

	    System.out.println("storeDocument Path = " + p_strUrlPath + " p_DocName=" + v_DocName);

	    if ((p_strUrlPath.startsWith("http://")) || (p_strUrlPath.startsWith("https://")))
	    {
	      
	    }
	    else {
	      p_strUrlPath = "http://" + p_strUrlPath;
	    }
	    try
	    {
	      System.out.println(p_strUrlPath);
	      this.baseUrl = p_strUrlPath.substring(0, p_strUrlPath.lastIndexOf('/') + 1);
	      byte[] v_docBytes = downloadBytes(p_strUrlPath);
	      if (null == v_docBytes) {
	        this.status = 3;
	        setProgress(999999);
	        return result;
	      }
	      in = new ByteArrayInputStream(v_docBytes);
	      v_dis = new DataInputStream(in);

	      // Stored under docUrl, the URL the connection reported, not the path as given.
	      result = storeDocumentData(v_dis, this.docUrl, p_DocGottenType);

	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	      this.status = 5;
	      setProgress(999999);
	      return result;
	    }
	    finally
	    {
	      if (v_dis != null)
	        try
	        {
	          v_dis.close();
	        }
	        catch (IOException e)
	        {
	          e.printStackTrace();
	        }
	      if (in != null)
	        try
	        {
	          in.close();
	        }
	        catch (IOException e)
	        {
	          e.printStackTrace();
	        }

	    }
	    return result;
	  }

	  /**
	   * Plain field read; threads waiting on LOCK are woken after each write.
	   */
	  public final int getProgress()
	  {
	    return this.progress;
	  }

	  public final int getStatus()
	  {
	    return this.status;
	  }

	  public final int getDocId()
	  {
	    // -1 until storeDocumentData finds or inserts the row; the id stays set even when the
	    // store fails afterwards.
	    return this.docId;
	  }




}
