/*
 * Holds the runtime state of one presentation shown in an Activity that also implements
 * ContentCallback. String tables become trees in a needed order: buildVariables before
 * buildActors, whose Variable rows search varTable, and buildActors before buildLayers and
 * getExec, which search actorRoot; buildNodes builds the timing tree that renderPage starts.
 * setViewport and startDisplay place the drawing origin and start a CanvasRefresher. The history
 * stack of terminal elements is kept by updateHistory and rewound one step by the BackRunnable
 * that scheduleBack posts. release tears everything down and nulls host and canvas.
 */
package com.alvomex.android.browser.exedoc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alvomex.android.browser.DlJmmContentViewCtrl;
import com.alvomex.android.browser.ResIds;
import com.alvomex.android.browser.database.DocumentDatabase;
import com.alvomex.android.browser.database.JmmDocInfo;
import com.alvomex.android.browser.players.ImageCache;
import com.alvomex.android.browser.element.ElementNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ExeDocument {
   protected boolean visible;
   protected int curWidth;
   protected int curHeight;
   public int canvasHeight;
   public int canvasWidth;
   private ElementNode actorRoot = null;
   private ElementNode varTable = null;
   protected String backgroundPath;
   public int targetHeight;
   public int targetWidth;
   protected long backgroundColor;
   protected TimingContainer rootNode;
   /**
    * Stack of terminal ExeElements, newest last: updateHistory pushes and pops it, BackRunnable
    * removes the top entry and release empties it.
    */
   Vector history;
   FetchQueue helper;
   /**
    * Filled by collectExclusives with the child of each excl ancestor on a path; BackRunnable
    * empties it after rendering.
    */
   protected Vector exclusiveNodes;
   public Handler handler;
   ContentCallback host;
   private ContentState pool;
   private Bitmap bitmapCache;
   public ExeCanvas canvas;
   private CanvasRefresher scene;
   private JmmDocInfo database;
   /**
    * Holds only layers whose spec contains SCROLL:, keyed by track id; findLayer reads them and
    * buildLayers clears them first.
    */
   private Hashtable layers = new Hashtable(10);
   private SystemVariables toolSet;
   public Hashtable documents;
   public XmlData defaultDocument;
   /**
    * Static, so every constructor call overwrites density and displayMetrics for all instances.
    */
   public static float density = 1.0F;
   public static float scale = 1.0F;
   public static DisplayMetrics displayMetrics;
   public Hashtable elementCache;
   private static final Object lock = new Object();
   private int layoutMode;
   public Hashtable attributes;
   /**
    * Scratch buffer shared by getExec, buildActors and resolvePath; each clears it before use, so
    * these calls must not overlap on different threads.
    */
   private StringBuffer buffer = new StringBuffer();
   private Runnable backTask;
   static final Object mutex = new Object();

   /**
    * The callback must be an Activity whose layout holds an ExeCanvas with id ResIds.exeCanvas;
    * the canvas size is read once here, so it is 0 by 0 if the view has not been laid out yet.
    */
   public ExeDocument(ContentCallback callback, JmmDocInfo jmmInfo) {
      this.backTask = new BackRunnable(this);
      this.backgroundColor = -1L;
      this.visible = true;
      this.database = jmmInfo;
      this.host = callback;
      density = ((Activity)callback).getResources().getDisplayMetrics().density;
      displayMetrics = ((Activity)callback).getResources().getDisplayMetrics();
      this.canvas = (ExeCanvas)((Activity)callback).findViewById(ResIds.exeCanvas);
      this.canvasWidth = this.canvas.getWidth();
      this.canvasHeight = this.canvas.getHeight();
      this.history = new Vector(4);
      this.exclusiveNodes = new Vector(3);
      this.pool = new ContentState();
      this.elementCache = new Hashtable(4);
      this.canvas.initLists();
   }

   public static byte[] loadBytes(int resId) {
      return DocumentDatabase.getInstance().getResourceData(resId);
   }

   protected static void wakeAll() {
      synchronized(lock) {
         lock.notifyAll();
      }
   }

   // "indefinite", "infinite" and unparsable values mean an unbounded duration
   private static int parseDuration(String duration) {
      // A null duration also ends up as Integer.MAX_VALUE, since parseInt throws
      // NumberFormatException for it; "2500" gives 2500.
      int dr = Integer.MAX_VALUE;

      try {
         if(!"indefinite".equals(duration) && !"infinite".equals(duration)) {
            dr = Integer.parseInt(duration);
         }
      } catch (NumberFormatException e) {
         ;
      }

      return dr;
   }

   /**
    * Returns "" when no variable table has been built or no variable has that id; a non-null
    * subscriber is handed to the found node's setupContext.
    */
   public final String getValue(String name, Playable subscriber) {
      String result = "";
      ElementNode node = null;
      if(this.varTable != null) {
         node = this.varTable.findById(name);
      }

      if(node != null) {
         result = node.getAttribute("value");
         if(subscriber != null) {
            node.setupContext(subscriber);
         }
      }

      return result;
   }

   protected final void finishActivity() {
      ((Activity)this.host).finish();
      System.gc();
   }

   /**
    * Starts the timing root at curTime and does nothing without a root. The Handler is created
    * here on the first render with a root, so scheduleBack works only after such a render.
    */
   public final void renderPage(int curTime) {
      try {
         if(this.rootNode != null) {
            if(this.handler == null) {
               try {
                  // A Handler binds to the calling thread's Looper; without one the constructor
                  // throws and handler stays null.
                  this.handler = new Handler();
               } catch (Exception e) {
                  e.printStackTrace();
                  this.handler = null;
               }
            }

            this.rootNode.start(curTime);
            this.canvas.releaseStatic();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Collects, for every "excl" ancestor, the node on the path directly below it
   protected final void collectExclusives(ExeElement element) {
      ElementNode prev = element;
      this.exclusiveNodes.removeAllElements();

      ElementNode next;
      // Example: for an element under seq under excl under par, only the seq is added, because it
      // is the node reached just before the excl.
      for(ElementNode p = element.parent; p != null; p = next) {
         if(p.key.equals("excl")) {
            this.exclusiveNodes.addElement(prev);
         }

         next = p.parent;
         prev = p;
      }

   }

   /**
    * When target is a terminal node already in history, entries are popped from the top down to and
    * including target. Otherwise the nearest terminal TimingContainer ancestor of element is pushed.
    * Either way the current player is cleared.
    */
   protected final void updateHistory(ExeElement element, ExeElement target) {
      boolean found = false;
      if(target.isTerminal() && this.history.contains(target)) {
         // Example: history [A, B, C] with target B removes C and then B, leaving [A]; the loop
         // stops right after removing the match.
         for(int idx = this.history.size() - 1; !found && idx >= 0; --idx) {
            found = target == this.history.elementAt(idx);
            this.history.removeElementAt(idx);
         }

         if(this.history.isEmpty()) {
            ;
         }
      } else {
         // Climbs through TimingContainer parents until a terminal element is found; if the climb
         // ends on a non-terminal element, history is left unchanged.
         for(; !element.isTerminal() && element.parent instanceof TimingContainer; element = (TimingContainer)element.parent) {
            ;
         }

         if(element.isTerminal()) {
            if(this.history.isEmpty()) {
               ;
            }

            this.history.addElement(element);
         }
      }

      this.canvas.player = null;
   }

   protected final void openUrl(String link) {
      try {
         // Links ending in .jmm, in any letter case, open in the download activity for a result;
         // any other link goes to ACTION_VIEW. Malformed or null links raise exceptions that are
         // only printed.
         if(link.length() >= 4 && link.substring(link.length() - 4).equalsIgnoreCase(".jmm")) {
            String url = URI.create(link).toString();
            Intent intent = new Intent((Activity)this.host, DlJmmContentViewCtrl.class);
            intent.putExtra("com.alvomex.android.browser.database.jmmdoc.URL", url);
            intent.putExtra("com.alvomex.android.browser.database.jmmdoc.gotten.type", 1);
            ((Activity)this.host).startActivityForResult(intent, 0);
         } else {
            ((Activity)this.host).startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Targets of the form document(name)path change nodes inside an XmlData; any other target is
    * taken as the id of a Variable in varTable.
    */
   protected final void applyOperation(String target, String value, int operation) {
      if(target.startsWith("document(")) {
         int end = target.indexOf(")");
         if(end != -1) {
            // Example: "document(cfg)/a/b" gives docName "cfg" and path "/a/b"; the 9 skips the
            // "document(" prefix.
            String docName = target.substring(9, end);
            String path = target.substring(end + 1);
            XmlData doc = (XmlData)this.documents.get(docName);
            // An unknown name falls back to defaultDocument only when the documents table is not
            // empty; otherwise nothing changes.
            if(doc == null && this.documents.size() > 0 && this.defaultDocument != null) {
               doc = this.defaultDocument;
            }

            if(doc != null) {
               doc.modifyNodes(path, value, operation);
            }
         }
      } else {
         Variable variable = (Variable)this.varTable.findById(target);
         if(variable != null) {
            variable.applyOperation(operation, value, 1);
         }
      }

   }

   /**
    * A non-numeric operation is printed and the call is ignored.
    */
   protected final void applyOperation(String target, String value, String operation) {
      try {
         int code = Integer.parseInt(operation);
         this.applyOperation(target, value, code);
      } catch (NumberFormatException e) {
         e.printStackTrace();
      }

   }

   /**
    * Layout mode 30 records the requested size as the target and draws at canvas size; every other
    * mode draws at the requested size, targets the canvas size and is stored for startDisplay.
    * Mode 30 leaves layoutMode as it was.
    */
   public final void setViewport(short width, short height, int layoutMode, long backgroundColor, String backgroundPath) {
      if(layoutMode == 30) {
         this.targetWidth = width;
         this.targetHeight = height;
         this.curWidth = this.canvasWidth;
         this.curHeight = this.canvasHeight;
      } else {
         this.curWidth = width;
         this.curHeight = height;
         this.targetWidth = this.canvasWidth;
         this.targetHeight = this.canvasHeight;
         this.layoutMode = layoutMode;
      }

      this.backgroundColor = backgroundColor;
      this.backgroundPath = backgroundPath;
   }

   /**
    * Sets visible, wakes the refresher, then flips the host by +90 degrees when exactly one flag
    * is true and by -90 when both flags match; scheduleBack passes (true, true) and BackRunnable
    * (false, true), so the two flips cancel.
    */
   protected final void rotate(boolean switchDirection, boolean swapSides) {
      this.visible = switchDirection;
      if(this.scene != null) {
         this.scene.wake();
      }

      if(switchDirection) {
         if(!swapSides) {
            this.host.flipContent(90.0F, switchDirection, swapSides);
            return;
         }
      } else if(swapSides) {
         this.host.flipContent(90.0F, switchDirection, swapSides);
         return;
      }

      this.host.flipContent(-90.0F, switchDirection, swapSides);
   }

   public final void loadFonts(String[][] fonts) {
      FontRegistry.getInstance().loadFonts(fonts, this);
   }

   /**
    * Row columns: 0 kind, 1 timing spec or DEPENDENT, 2 passed to each constructor, 3 parent id
    * (empty for the root), 4 URL for NAV_, FLOW_ and SCROLL_ kinds, then name:value commands.
    * Parent rows must precede their children, since children are attached through findById.
    */
   public final void buildNodes(String[][] table, TimingContainer rootPar) {
      int length = table.length;
      // Shared by all nodes built in this call
      int[] durations = new int[2];
      TimingContainer node = rootPar;

      // With a rootPar the first row is skipped and lookups start at rootPar.
      for(int i = rootPar == null?0:1; i < length; ++i) {
         ExeElement element = null;
         String intervalText;
         String condition;
         String flow;
         String flowUrl;
         if(!table[i][1].equals("DEPENDENT")) {
            // Timing spec: "<d0>:<d1>:<value>" or "<d0>:<d1>:<value>:<extra>"
            int firstColon = table[i][1].indexOf(58);
            int secondColon = table[i][1].indexOf(58, firstColon + 1);
            int lastColon = table[i][1].lastIndexOf(58);
            durations[0] = parseDuration(table[i][1].substring(0, firstColon));
            durations[1] = parseDuration(table[i][1].substring(firstColon + 1, secondColon));
            // Example: "0:indefinite:5" gives durations 0 and MAX_VALUE, interval "5" and no
            // condition; "0:10:5:x>1" gives interval "5" and condition "x>1".
            if(secondColon == lastColon) {
               intervalText = table[i][1].substring(secondColon + 1);
               condition = null;
            } else {
               intervalText = table[i][1].substring(secondColon + 1, lastColon);
               condition = table[i][1].substring(lastColon + 1);
            }

            if(table[i][0].equals("")) {
               element = new ExeElement(this, durations, intervalText, table[i][2]);
            } else if("seq|excl|par".indexOf(table[i][0]) != -1) {
               element = new TimingContainer(this, table[i][0], durations, intervalText, table[i][2]);
            } else if(table[i][0].indexOf("NAV_") != -1) {
               flow = table[i][0].substring(4);
               flowUrl = table[i][4];
               element = new KeyedContainer(this, flow, durations, intervalText, flowUrl, table[i][2]);
            } else if(table[i][0].indexOf("FLOW_") != -1) {
               flow = table[i][0].substring(5);
               flowUrl = table[i][4];
               element = new MediaElement(this, flow, durations, intervalText, flowUrl, table[i][2]);
            } else if(table[i][0].indexOf("SCROLL_") != -1) {
               flow = table[i][0].substring(7);
               flowUrl = table[i][4];
               element = new MediaElement(this, flow, durations, intervalText, flowUrl, table[i][2]);
            } else if(table[i][0].indexOf("PGSCENE_") == -1) {
               element = new ExeElement(this, durations, intervalText, table[i][2]);
               element.addActor(table[i][0]);
            }

            int k;
            // An empty parent id makes this row the root, which must therefore be a
            // TimingContainer.
            if(table[i][3].equals("")) {
               this.rootNode = (TimingContainer)element;
            } else {
               // Without a rootPar, the first non-root row switches lookups to the root built so
               // far, and they stay there.
               if(node == null) {
                  node = this.rootNode;
               }

               node.findById(table[i][3]).appendChild(element);
            }

            // Commands start at column 4, or at 5 for NAV_, FLOW_ and SCROLL_ kinds whose column 4
            // is the URL; PGSCENE_ rows never run commands.
            if(!table[i][0].startsWith("NAV_") && !table[i][0].startsWith("PGSCENE_") && table[i].length >= 5 || (table[i][0].startsWith("NAV_") || table[i][0].startsWith("FLOW_") || table[i][0].startsWith("SCROLL_")) && table[i].length > 5) {
               if(!table[i][0].startsWith("NAV_") && !table[i][0].startsWith("FLOW_") && !table[i][0].startsWith("SCROLL_")) {
                  k = 4;
               } else {
                  k = 5;
               }

               // Remaining columns are "name:value" commands
               for(; k < table[i].length; ++k) {
                  try {
                     // Each command is split at its first colon; a malformed one is printed and
                     // the remaining columns are still processed.
                     int colon = table[i][k].indexOf(58);
                     element.parseCommand(table[i][k].substring(0, colon), table[i][k].substring(colon + 1));
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }

            if(condition != null) {
               element.setCondition(condition);
            }
         } else {
            // A DEPENDENT row adds its kind as another actor on the existing element named in
            // column 3, or on the root when no lookup node is set yet.
            ExeElement dependent;
            if(node != null) {
               dependent = (ExeElement)node.findById(table[i][3]);
            } else {
               dependent = this.rootNode;
            }

            dependent.addActor(table[i][0]);
         }
      }

   }

   /**
    * Actor ids are "Exec" plus the table id, as set by buildActors, so that method must have run
    * first.
    */
   public final ExecActor getExec(String id) {
      this.buffer.delete(0, this.buffer.length());
      return (ExecActor)this.actorRoot.findById(this.buffer.append("Exec").append(id).toString());
   }

   /**
    * Drops the parsed document of each XmlData marked memoryManager "free" and requests a
    * collection; the XmlData objects stay in documents.
    */
   protected final void freeMemory() {
      if(this.documents != null && this.documents.size() > 0) {
         Enumeration doc = this.documents.elements();

         while(doc.hasMoreElements()) {
            XmlData xml = (XmlData)doc.nextElement();
            String memoryManager = xml.getAttribute("memoryManager");
            if(memoryManager != null && memoryManager.equals("free")) {
               xml.document = null;
            }
         }

         System.gc();
      }

   }

   /**
    * Rows give the kind in column 0, the id in column 1 and a style string in column 2; each row
    * except XmlData becomes an ExecActor under a fresh actorRoot, and rows with the same style
    * share one StyleContext.
    */
   public final void buildActors(String[][] table) {
      this.actorRoot = new ElementNode(this, "Actor_Root");
      int length = table.length;
      Hashtable styles = new Hashtable(length);

      for(int i = 0; i < length; ++i) {
         boolean isVariable = false;
         String key;
         StyleContext style;
         if(!table[i][0].equals("Variable")) {
            // XmlData rows build their XmlData and create no actor.
            if(table[i][0].equals("XmlData")) {
               style = new XmlData(this, table[i][1]);
               if(table[i].length > 2) {
                  style.parseStyleString(table[i][2]);
               }
               continue;
            }

            // Identical style rows (ignoring id and text value) share one StyleContext
            this.buffer.delete(0, this.buffer.length());
            boolean isText = table[i][0].endsWith("Text");

            // The key joins every column except the id, and for Text kinds also except column 3.
            // Example: ["Image", "a", "s"] and ["Image", "b", "s"] both give "Images" and share
            // one style.
            for(int t = 0; t < table[i].length; ++t) {
               if(t != 1 && (!isText || isText && t != 3)) {
                  this.buffer.append(table[i][t]);
               }
            }

            key = this.buffer.toString();
            style = (StyleContext)styles.get(key);
            if(style == null) {
               if(table[i][0].equals("DynamicMenu")) {
                  style = new DynamicMenu(this);
               } else if(table[i][0].equals("Animate")) {
                  style = new AnimateBase(this);
               } else if(table[i][0].equals("AnimateColor")) {
                  style = new ColorAnimation(this);
               } else if(table[i][0].equals("AnimateMotion")) {
                  style = new AnimateMotion(this);
               } else if(table[i][0].equals("Set")) {
                  style = new AnimateBase(this, "Set");
               } else {
                  style = new StyleContext(this, table[i][0]);
               }

               style.parseStyleString(table[i][2]);
               // An Image row with exactly four columns parses column 3 as a second style string;
               // that column is part of the key, so it also separates shared styles.
               if(table[i][0].endsWith("Image") && table[i].length == 4) {
                  style.parseStyleString(table[i][3]);
               }

               styles.put(key, style);
            }

            // A Text row gets its own StyleContext holding column 3 as TextValue and rooted at the
            // shared style, so texts differ while styling is shared.
            if(isText) {
               StyleContext textStyle = new StyleContext(this, table[i][0]);
               textStyle.setAttribute("TextValue", table[i][3]);
               textStyle.setRoot(style);
               style = textStyle;
            }
         } else {
            // Variable rows restyle the Variable whose id is in column 4, so buildVariables must
            // have run; only these actors start ready.
            style = (StyleContext)this.varTable.findById(table[i][4]);
            style.parseStyleString(table[i][2]);
            isVariable = true;
         }

         this.buffer.delete(0, this.buffer.length());
         ExecActor el = new ExecActor(this);
         el.style = style;
         el.ready = isVariable;
         this.actorRoot.appendChild(el);
         el.setAttribute("ID", this.buffer.append("Exec").append(table[i][1]).toString());
      }

      // Only the lookup table is cleared; the actors keep their styles.
      styles.clear();
   }

   public final int findResId(String name) {
      System.out.println("findResFromName p_Name=" + name);
      // Returns -1 when the document was opened without database info.
      return this.database != null?DocumentDatabase.getInstance().findResourceId(this.database.getId(), name):-1;
   }

   public final void updateRoot() {
      if(this.rootNode != null) {
         this.rootNode.cleanup();
      }

   }

   /**
    * Replaces the variable table; columns are 1 id, 2 type, 3 initial value and an optional 4
    * passed to applyPersistent after the initial value is loaded.
    */
   public final void buildVariables(String[][] vars) {
      this.varTable = new ElementNode(this, "VARs");
      int length = vars.length;

      for(int i = 0; i < length; ++i) {
         Variable el = new Variable(this);
         el.setAttribute("ID", vars[i][1]);
         el.setAttribute("type", vars[i][2]);
         el.setAttribute("initValue", vars[i][3]);
         el.loadInitValue();
         if(vars[i].length > 4) {
            el.applyPersistent(vars[i][4]);
         }

         this.varTable.appendChild(el);
      }

   }

   protected final CoordinateSet findLayer(String id) {
      return (CoordinateSet)this.layers.get(id);
   }

   /**
    * Teardown order: timing tree, actors, canvas lists, history, refresher, fetch queue, caches
    * and variables; host and canvas are then null, so the instance cannot render again. An
    * exception is printed and skips the remaining steps.
    */
   public final void release() {
      try {
         if(this.rootNode != null) {
            this.rootNode.cleanup();
            this.rootNode.release();
            this.rootNode = null;
         }

         if(this.actorRoot != null) {
            this.actorRoot.release();
            this.actorRoot = null;
         }

         this.canvas.clearAll();
         this.history.removeAllElements();
         if(this.scene != null) {
            this.scene.active = false;
            this.scene.wake();
            this.scene = null;
         }

         if(this.helper != null) {
            this.helper.shutdown();
            this.helper = null;
         }

         this.elementCache.clear();
         this.pool.clear();
         this.bitmapCache = null;
         ImageCache.clearCache();
         if(this.varTable != null) {
            this.varTable.release();
         }

         this.host = null;
         this.canvas = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Rows hold a track id in column 0 and a spec in column 1. LAYER: rows open a nesting level
    * closed by an END row, and every other row builds a CoordinateSet under the innermost open
    * layer; getExec is used, so buildActors must have run.
    */
   public final void buildLayers(String[][] tableTrack) {
      this.layers.clear();
      int length = tableTrack.length;
      Vector stack = new Vector(8);
      CoordinateSet parent = null;

      for(int i = 0; i < length; ++i) {
         CoordinateSet cs = null;
         String val = tableTrack[i][1];
         if(val.equals("END")) {
            // END restores the parent that was current when the matching layer opened.
            parent = (CoordinateSet)stack.lastElement();
            stack.removeElementAt(stack.size() - 1);
         } else {
            boolean isLayer = val.startsWith("LAYER:");
            boolean scroll = false;
            boolean useDtemp = false;
            if(isLayer) {
               scroll = val.indexOf("SCROLL:") != -1;
               useDtemp = val.indexOf("DTEMP:") != -1;
               // Skip the "LAYER:", "SCROLL:" and "DTEMP:" prefixes
               int offset = 6;
               // Example: "LAYER:SCROLL:DTEMP:abc" skips 13 plus 6 characters, leaving "abc"; the
               // offsets assume the prefixes appear in that order.
               if(scroll) {
                  offset = 13;
               }

               if(useDtemp) {
                  offset += 6;
               }

               val = val.substring(offset);
            }

            CoordinateSet layer = new CoordinateSet(this, val, parent);
            if(isLayer) {
               stack.addElement(parent);
               if(scroll) {
                  this.layers.put(tableTrack[i][0], layer);
               }

               // A DTEMP layer goes to the matching actor's timeline when one exists; otherwise,
               // like a plain layer, it is marked inherited unless it scrolls.
               if(useDtemp) {
                  ExecActor actor = this.getExec(tableTrack[i][0]);
                  if(actor != null) {
                     actor.timeline = layer;
                  } else {
                     cs = layer;
                  }
               } else {
                  cs = layer;
               }

               if(scroll) {
                  cs = null;
               }

               parent = layer;
            } else {
               // Non-layer rows attach to the actor with the same id, or are marked inherited when
               // none exists.
               ExecActor actor = this.getExec(tableTrack[i][0]);
               if(actor != null) {
                  actor.timeline = layer;
               } else {
                  cs = layer;
               }
            }

            if(cs != null) {
               cs.markInherited();
            }
         }
      }

      stack.removeAllElements();
   }

   /**
    * Resolves name beside the database document by keeping its path up to and including the last
    * character with code 47; if that character is absent the prefix is empty and name is returned
    * alone. Needs database info.
    */
   public final String resolvePath(String name) {
      this.buffer.delete(0, this.buffer.length());
      this.buffer.append(this.database.getPath().substring(0, this.database.getPath().lastIndexOf(47) + 1));
      this.buffer.append(name);
      return this.buffer.toString();
   }

   protected final void createHelper() {
      this.helper = new FetchQueue(this);
   }

   /**
    * Row 0, column 0 names the TimingContainer in the current tree that receives the whole table.
    */
   public final void loadSubtree(String[][] texts) {
      ((TimingContainer)this.rootNode.findById(texts[0][0])).setTable(texts);
   }

   /**
    * Any failure is printed and yields null; the stream is closed whenever one was opened.
    */
   public final Bitmap loadBitmap(String url) {
      Bitmap bitmap = null;
      InputStream is = null;

      try {
         is = this.openAsset(url);
         bitmap = BitmapFactory.decodeStream(is);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(is != null) {
            try {
               is.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }

      return bitmap;
   }

   /**
    * Mode 1 centres horizontally and mode 8 on both axes; a page larger than the canvas keeps
    * origin 0. Example: a canvas 480 wide and a page 320 wide give originX 80.
    */
   public final void startDisplay() {
      switch(this.layoutMode) {
      case 1:
         this.canvas.originX = this.canvasWidth - this.curWidth > 0?(this.canvasWidth - this.curWidth) / 2:0;
         this.canvas.originY = 0;
         break;
      case 8:
         this.canvas.originX = this.canvasWidth - this.curWidth > 0?(this.canvasWidth - this.curWidth) / 2:0;
         this.canvas.originY = this.canvasHeight - this.curHeight > 0?(this.canvasHeight - this.curHeight) / 2:0;
         break;
      default:
         this.canvas.originX = 0;
         this.canvas.originY = 0;
      }

      this.canvas.loadBackground(this.backgroundColor, this.backgroundPath, this);
      // The refresher is created last; rotate wakes it and release stops it.
      this.scene = new CanvasRefresher(this);
   }

   /**
    * Returns null when the asset cannot be opened; the caller closes the stream.
    */
   public final InputStream openAsset(String name) {
      AssetManager am = ((Activity)this.host).getAssets();
      InputStream is = null;

      try {
         is = am.open(name);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return is;
   }

   protected final boolean hasHistory() {
      return !this.history.isEmpty();
   }

   /**
    * Starts the outward flip, then runs BackRunnable after 100 ms on the Handler from renderPage,
    * which must already exist.
    */
   protected final void scheduleBack() {
      this.rotate(true, true);
      this.handler.postDelayed(this.backTask, 100L);
   }

   public final Activity getActivity() {
      return (Activity)this.host;
   }

   public final ContentCallback getHost() {
      return this.host;
   }

   public final ElementNode getActorRoot() {
      return this.actorRoot;
   }

   public final boolean hasDatabase() {
      return this.database != null;
   }

   /**
    * Created on the first call and reused afterwards.
    */
   public final SystemVariables getTools() {
      if(this.toolSet == null) {
         this.toolSet = new SystemVariables(this);
      }

      return this.toolSet;
   }
}
