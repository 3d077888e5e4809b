/*
 * Represents one timed node of an executable document and runs the commands attached to it.
 * parseCommand splits attribute/value pairs into numbered opcode and operand queues. start() arms
 * timers and feeds transition rows into runStages, which reads the next action from
 * TransitionTable using the current stage and calls the matching actor routine (activate, begin,
 * pause, stop, dispose). Those routines update stage, so later lookups return different actions.
 * Timer tasks, the owner's handler and other elements call runOpcodes later to execute a queue.
 * The timers, arrays and subscriber links set up along the way are torn down by cleanup() and
 * release().
 */
package com.alvomex.android.browser.exedoc;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.alvomex.android.browser.expression.Evaluator;
import com.alvomex.android.browser.players.BaseViewPlayer;
import com.alvomex.android.browser.players.Player;
import com.alvomex.android.browser.players.ScrollableList;
import com.alvomex.android.browser.element.ElementNode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.Vector;

public class ExeElement extends ElementNode implements Playable {

  /**
   * Static, so it is shared by every element: each SMS opcode replaces it, and release() on any
   * element clears whichever sender was created last.
   */
  private static SmsSender smsSender;
  /**
   * Reset to 1 by the remove-element opcode just before the element is detached.
   */
  int priority = 1;

  /**
   * Milliseconds; Integer.MAX_VALUE means unbounded, so sumDelay counts such a delay as 0 and
   * beginPlayback schedules no end for such an interval.
   */
  protected int interval, delay;

  /**
   * repeating is set by the 200 prefix and waiting by the 201 prefix in parseCommand; iPaused is
   * set for '@' attributes and passed to findOutput as forceStatic.
   */
  protected boolean repeating = false, waiting = false, iPaused = false;
  private boolean finished = false;
  /**
   * First index into TransitionTable.transitions; start() only proceeds from 5, 6 or 0, and
   * isPlaying treats 2 as playing.
   */
  protected int stage = 5;

  /**
   * operands[q][i] is the argument of opcodes[q][i]; both arrays hold nine queues and are
   * allocated lazily by parseCommand.
   */
  private String[][] operands;
  private Vector subscribers;

  /**
   * Two strings, the initial delay and the period of loopTimer, taken from a 206-prefixed value.
   */
  private String[] loopRange;
  /**
   * Comma-separated values found inside brackets of an '@' attribute value; always at least four
   * slots.
   */
  protected String[] params;

  private Timer loopTimer;
  private String condition;
  protected String intervalText;
  protected Vector actors;
  /**
   * Set when this node is appended through an "ExecInterval" node; makes beginPlayback poll every
   * 100 ms and makes stopActors pass the linked node's actors to scrollable players.
   */
  private ExeElement linkedElem;

  protected Timer timer;
  /**
   * Milliseconds already elapsed when playback starts; subtracted from interval in beginPlayback.
   */
  protected int startOffset;

  private byte[][] opcodes;
  private Vector byteQueue, stringQueue, pendingCommands;

  // Valor de intervalText: 'infinite' o demasiado grande -> Integer.MAX_VALUE; nulo o invalido -> 1
  int parseIntervalText() {
    // Starts at MAX_VALUE so that "infinite" and numbers above the int range keep it.
    int result = Integer.MAX_VALUE;

    if (this.intervalText != null) {
      String str = this.intervalText;
      if (this.intervalText.indexOf("{$") != -1) {
        str = resolveExpression(this.intervalText, null, null);
      }
      try {
        double intervalDelay = Double.parseDouble(str);
        // A cast truncates, e.g. "1500.9" gives 1500, while "3e9" is above the int range and stays
        // MAX_VALUE.
        if (!(intervalDelay > Integer.MAX_VALUE)) {
          result = (int) intervalDelay;
        }
      } catch (Exception ex) {
        // Any other unparseable text, e.g. "abc", falls back to 1 ms.
        if (!str.equals("infinite")) {
          result = 1;
        }
      }
    } else {
      result = 1;
    }

    return result;
  }

  private boolean checkCondition() {
    // Resolves indexes, then variables, then expressions, in that order, before evaluating; a
    // result of 0 or less, e.g. "0" or "-1", gives false, and so does any exception.
    String exp = this.condition;
    boolean result = true;

    try {
      exp = resolveIndex(exp, this);
      exp = resolveVariables(exp, this);
      exp = resolveExpression(exp, this, null);

      long eval = new Evaluator(exp, true).evaluate();
      if (eval <= 0) {
        result = false;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      result = false;
    }
    return result;
  }

  private Player getActivePlayer() {
    // Returns the player of the first actor flagged ready by parseCommand, or null if none is;
    // actors must not be null.
    Player player = null;

    for (int i = 0; i < actors.size(); i++) {
      if (((ExecActor) actors.elementAt(i)).ready == true) {
        player = ((ExecActor) actors.elementAt(i)).player;
        break;
      }
    }
    return player;
  }

  void jumpTo(ExeElement element) {
    // The target's accumulated delay is computed before the exclusive set is collected;
    // exclusiveNodes is emptied afterwards so the next jump starts from an empty set.
    int delay = element.sumDelay(0);

    owner.collectExclusives(element);
    owner.updateRoot();
    owner.renderPage(delay);
    owner.exclusiveNodes.removeAllElements();
  }

  // fsm state change
  private void runStages(int transition) {

	  // The transition row stays fixed while each action may change stage, so every lookup can
	  // return a different action; the loop ends only when the table yields 516.
	  int action = lookupTransition(transition);

	  while (action != 516) {
		  switch (action) {
		  case 54:
			  beginPlayback();
			  break;
		  // 56 resumes all players and sets stage 2; 59 and 511 both pause but leave stage 3 or 4,
		  // so the next lookup follows different rows.
		  case 56:
			  if (actors != null) {
				  for (int i = 0; i < actors.size(); i++) {
					  ExecActor ea = (ExecActor) actors.elementAt(i);
					  if (ea.player != null) {
						  ea.player.resume();
					  }
				  }
			  }
			  stage = 2;
			  break;
		  case 59:
			  if (actors != null) {
				  for (int i = 0; i < actors.size(); i++) {
					  ExecActor ea = (ExecActor) actors.elementAt(i);
					  if (ea.player != null) {
						  ea.player.pause();
					  }
				  }
			  }
			  stage = 3;
			  break;
		  case 60:
			  clearActors();
			  break;
		  case 61:
			  suspendActors();
			  break;
		  case 511:
			  if (actors != null) {
				  for (int i = 0; i < actors.size(); i++) {
					  ExecActor ea = (ExecActor) actors.elementAt(i);
					  if (ea.player != null) {
						  ea.player.pause();
					  }
				  }
			  }
			  stage = 4;
			  break;
		  case 513:
			  activateActors();
			  break;
		  case 515:
			  disposeActors();
			  break;
		  case 517:
			  stopActors();
			  break;
		  default:
			  break;
		  }
		  if (action != 516)
			  action = lookupTransition(transition);
	  }
  }

  // fsm lookup table search
  private int lookupTransition(int row) {
	  // stage selects the table row and the transition the column; both must lie within the table.
	  return TransitionTable.transitions[stage][row];
  }


  /**
   * Descargar una variable con el valor de un http request
   * 
   * @param request
   */
  private void downloadVariable(String request) {
    // The request has the form "<url>#VarName:<name>", e.g. "page#VarName: score" fetches "page"
    // and stores the body in variable "score".
    InputStream is = null;
    HttpURLConnection con = null;
    int response;
    try {
      // The status is "0" while the download runs and "1" on every exit, including the early
      // returns and after a failure is caught.
      owner.getTools().update("SysHttpCnxStatus", "0");
      int pos = request.indexOf("#VarName:");
      if (pos == -1) {
        owner.getTools().update("SysHttpCnxStatus", "1");
        return;
      }
      // A marker at the very end would leave an empty name, so it is rejected before substring.
      if (pos+9 >= request.length()) {
        owner.getTools().update("SysHttpCnxStatus", "1");
        return;
      }
      String varname = request.substring(pos+9).trim();
      if (varname.equals("")) {
        owner.getTools().update("SysHttpCnxStatus", "1");
        return;
      }
      String urlName = request.substring(0,pos).trim();
      // Resolver la expresion evaluadora en el nombre
      urlName = resolveExpression(urlName, null, null);

      URLConnection conn = new URL(urlName).openConnection();
      if (conn instanceof HttpURLConnection) {
        con = (HttpURLConnection)conn;
      } else {
        throw new IOException("Not an HTTP connection");
      }
      con.setRequestProperty("Content-Type", "application/octet-stream");
      con.setRequestMethod("GET");
      con.setUseCaches(false);
      con.setDoInput(true);
      con.setDoOutput(false);
      con.connect();
      response = con.getResponseCode();

      // One redirect is followed by opening the Location URL afresh; a second redirect is not
      // followed and nothing is stored.
      if (response != HttpURLConnection.HTTP_OK
          && ((response == HttpURLConnection.HTTP_MOVED_TEMP) ||
          (response == HttpURLConnection.HTTP_MOVED_PERM))) {
        urlName = con.getHeaderField("Location");
        con.disconnect();
        con = (HttpURLConnection) new URL(urlName).openConnection();
        response = con.getResponseCode();
      }
      if (response == HttpURLConnection.HTTP_OK) {
        is = con.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte [] res = null;

        try {
          // Reads in 2048-byte chunks until read() returns -1.
          res = new byte [2048];
          int len = is.read(res);
          while (len >= 0) {
            baos.write(res, 0, len);
            len = is.read(res);
          }

          res = baos.toByteArray();
        } catch (Exception e) {
          e.printStackTrace();
          throw e;
        } finally {
          baos.close();
        }
        // The bytes are decoded with the platform default charset, trimmed, and applied with
        // operation code 1.
        owner.applyOperation(varname, new String(res).trim(), 1);
      }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (con != null) {
        try {
          con.disconnect();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    owner.getTools().update("SysHttpCnxStatus", String.valueOf(1));
  }

  protected final void checkWaiting() {
    // Queue 3 is filled only by a 201-prefixed value, which also sets waiting.
    if (waiting == true) {
      runOpcodes(3);
    }
  }

  // Mandar una orden para hacer una pausa
  /**
   * @param elemId Nombre del elemento a pausar
   */
  private void pauseElement(String elemId) {
    // Cancels the target's loop timer first so its periodic task stops, then drives the target's
    // state machine with transition row 4.
    elemId = resolveExpression(elemId, null, null);
    ExeElement ele = (ExeElement)owner.rootNode.findById(elemId);
    if (ele != null) {
		  if ( ele.loopTimer != null){
			  ele.loopTimer.cancel();
			  ele.loopTimer = null;
			  System.out.println("Pause() cancel Timer");
	       }
      ele.runStages(4);
    }
  }

  protected boolean isBlocking() { return false; }

  private ExeElement(ExeDocument document) {
    // Nodes made with this key redirect appended children to their own parent.
    super(document, "ExecInterval");
  }

  private ExeElement(ExeDocument document, int delay, int interval) {
    this(document);
    this.interval = interval;
    this.delay = delay;
  }

  protected ExeElement(ExeDocument document, String key) {
    super(document, key);
  }

  public ExeElement(ExeDocument document, int[] timing, String text, String id) {
    // timing[0] is the delay and timing[1] the interval, so the array needs at least two entries.
    this(document, timing[0], timing[1]);
    intervalText = text;
    setAttribute("ID", id);
  }

  @Override
  public final boolean tryStart() {
    // Acts only when the parent is playing and a condition exists, and returns true whenever it
    // evaluated, even if nothing changed: a true condition starts a stopped element at offset 0, a
    // false one removes a playing element from its container.
    boolean flag = false;
    ExeElement parelem = parent != null ? (ExeElement) parent : null;
    if (parelem != null 
     && parelem.stage == 2 
     && condition != null) {
      flag = true;
      if (checkCondition()) {
        if (stage != 2) {
          start(0);
        }
      } else if (stage == 2) {
        ((TimingContainer) parent).removeChild(this);
      }
    }
    return flag;
  }

  @Override
  public final void cancel() {}

  protected boolean canRun() {
    return true;
  }

  public final boolean isPlaying() {
    return stage == 2;
  }

  final protected CanvasHost findOutput(boolean forceStatic, int depth) {
    // Climbs from root to parent root: terminal or active roots, or a depth above 1, use the
    // document canvas; a media root uses its view player; with forceStatic an enabled root
    // supplies a style. From depth 0, two climbs reach depth 2 and return the canvas.
    ExeElement current = this;
    TimingContainer ownerRoot;
    do {
      ownerRoot = current.findRoot();
      if (ownerRoot.isTerminal() || ownerRoot.isActive() || depth > 1) {
        return current.owner.canvas;
      }
      if (ownerRoot instanceof MediaElement) {
        return ((MediaElement) ownerRoot).view.player;
      }
      if (forceStatic && ownerRoot.isEnabled()) {
        break;
      }
      current = (ExeElement) ownerRoot.parent;
      depth++;
    } while (true);

    return ((KeyedContainer) ownerRoot).pickStyle(forceStatic);
  }

  protected final void setVolume(float volumen) {
    // Only scrollable players react, taking the value as their scroll velocity; failures are
    // printed, not rethrown.
    Player p;
    
    Vector ia = this.actors;
    
    try {
        if(ia != null) {
            for(Object obActor : ia) {
               if(((ExecActor) obActor).player != null){
            	  p = ((ExecActor) obActor).player;
            	  if (p.isScrollable()) {
            	      ((ScrollableList)p).setScrollVelocity(volumen);
            	  }
               }
            }
            
        }
    }catch(Exception e) {
        e.printStackTrace();
    }
  }

  @Override
  public final void appendChild(ElementNode node) {
    // A child of an "ExecInterval" node is linked back to it and attached to its parent, so it
    // becomes a sibling rather than a child.
    if (key.equals("ExecInterval")) {
      ((ExeElement) node).linkedElem = this;
      parent.appendChild(node);
    } else {
      super.appendChild(node);
    }
  }

  @Override
  public final void setItems(Vector v) {
    // Each registered vector is later told to drop this element in release().
    if (subscribers == null) {
      subscribers = new Vector();
    }
    subscribers.addElement(v);
  }

  protected void setPaused(boolean paused) {
    iPaused = paused;
  }

  // Ejecuta las sentencias de la cola indicada
  public final synchronized boolean runOpcodes(int queue) {
    // Runs opcodes[queue] in order with the operand at the same index. It returns false if the
    // queue is absent or any opcode is unknown; unknown opcodes do not stop the loop. An exception
    // aborts the rest of the queue.
    boolean result = false;
    try {
      if (opcodes != null && opcodes[queue] != null) {
        int queueSize = opcodes[queue].length;
        result = true;
        for (int i = 0; i < queueSize; i++) {
          // release() clears opcodes without taking this lock, so the arrays are checked again
          // before each step and the remaining steps are skipped once cleared.
          if (opcodes != null && opcodes[queue] != null) {
            switch (opcodes[queue][i]) {
            // Terminal targets get a rotation first and the state change posted 100 ms later;
            // other targets are jumped to at once.
            case 0: {
              ExeElement elem = (ExeElement) owner.rootNode.findById(resolveExpression(operands[queue][i], null, null));
              if (elem != null) {
                if (elem.isTerminal()) {
                  owner.rotate(true, false);
                  owner.handler.postDelayed(new StateTask(this, elem), 100L); 
                } else {
                  jumpTo(elem);
                }
              }
              break;
            }
            // Opens the dialer with a tel: URI; a failure is only logged.
            case 1: {
              String phone = operands[queue][i];
              try {
                phone = resolveExpression(phone, null, null);
                Intent intent = new Intent("android.intent.action.DIAL");
                intent.setData(Uri.parse("tel:" + phone));
                owner.getActivity().startActivity(intent);
              } catch (Exception ex) {
                Log.e("ExeElem", "Phone Call failed", ex);
              }
              break;
            }
            // The operand is "address>>body" and both sides are resolved; the message is sent on a
            // new thread. A missing ">>" makes substring throw, which is caught here.
            case 2: {
              String message = operands[queue][i];
              try {
                int pos = message.indexOf(">>");
                String address = resolveExpression(message.substring(0, pos), null, null);
                String body = resolveExpression(message.substring(pos + 2), null, null);
                smsSender = new SmsSender();
                smsSender.context = owner.getActivity();
                smsSender.address = address;
                smsSender.message = body;
                new Thread(smsSender).start();
              } catch (Exception ex) {
                ex.printStackTrace();
              }
              break;
            }
            // Detaches the resolved element from its parent container.
            case 3: {
              String elemId = operands[queue][i];
              elemId = resolveExpression(elemId, null, null);
              ExeElement element = (ExeElement)owner.rootNode.findById(elemId);

              if (element != null) {
                element.priority = 1;
                ((TimingContainer) element.parent).removeChild(element);
              }
              break;
            }
            // Selects the target within its parent container, deferred by 100 ms after a rotation
            // for terminal targets; exclusiveNodes is cleared in both cases.
            case 4: {
              String target = operands[queue][i];
              try {
                String elemId = resolveExpression(target, null, null);
                ExeElement element = (ExeElement) owner.rootNode.findById(elemId);
                if (element != null) {
                  TimingContainer container = (TimingContainer) element.parent;
                  if (element.isTerminal()) {
                    owner.rotate(true, false);
                    owner.handler.postDelayed(new GroupStateTask(this, element, container), 100L);
                  } else {
                    container.selectChild(element);
                  }
                  owner.exclusiveNodes.removeAllElements();
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }
              break;
            }
            case 6:
            case 11: {
            	// The operand is "target>>operation%value", e.g. "score>>add%5" gives target
            	// "score", operation "add", value "5". There is no local catch, so a missing
            	// separator ends the whole queue.
            	String value = operands[queue][i];
            	int pos = value.indexOf(">>");
            	String target = value.substring(0, pos);
            	value = value.substring(pos+2);
            	int kindPos = value.indexOf("%");
            	String operation = value.substring(0, kindPos);
            	value = value.substring(kindPos+1);

            	owner.applyOperation(target, value, operation);
            	
            	break;
            }
            case 7:
              owner.finishActivity();
              break;
            case 8: {
              owner.openUrl(resolveExpression(operands[queue][i], null, null));
              break;
            }
            // 9 sets focus and 10 clears it, only for targets whose isBlocking() is true.
            case 9:
            case 10: {
              String elemId = operands[queue][i];
              elemId = resolveExpression(elemId, null, null);
              ExeElement touch = (ExeElement)owner.rootNode.findById(elemId);
              if(touch != null && touch.isBlocking()) {
                owner.canvas.setFocused((KeyedContainer) touch, (opcodes[queue][i] == 9));
              }
              break;
            }
            // Accepted as a no-op, so result stays true.
            case 12:
              break;
            case 13: {
              owner.getTools().execute(operands[queue][i]);
              break;
            }
            case 14: {
              // The operand is "url#BODY:body"; the marker must come after the first character,
              // otherwise the whole operand is taken as the URL.
              String urlName = operands[queue][i];
              OutputStream os = null;
              HttpURLConnection con = null;
              DataOutputStream dos = null;
              DataInputStream dis = null;
              int response = 1;
              try {
                owner.getTools().update("SysHttpCnxStatus", "0");
                String body;
                int pos = urlName.indexOf("#BODY:");
                if (pos > 0) {
                  body = urlName.substring(pos + 6);
                  urlName = urlName.substring(0, pos);
                } else {
                  body = null;
                }
                urlName = resolveExpression(urlName, null, null);
                URLConnection conn = new URL(urlName).openConnection();
                if (!(conn instanceof HttpURLConnection)) {
                  throw new IOException("Not an HTTP connection");
                }
                con = (HttpURLConnection) conn;
                con.setRequestProperty("Content-Type", "application/octet-stream");
                con.setRequestMethod("POST");
                con.setUseCaches(false);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.connect();
                os = con.getOutputStream();
                if (body != null) {
                  String content = resolveExpression(body, null, null);
                  if (content != null && !content.equals("")) {
                    try {
                      dos = new DataOutputStream(os);
                      // writeUTF sends a two-byte length followed by modified UTF-8, not raw text.
                      dos.writeUTF(content);
                      dos.close();
                      dos = null;
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                }
                int code = con.getResponseCode();
                // Only one redirect is followed, by opening the Location URL as a new connection
                // with default settings.
                if (code != HttpURLConnection.HTTP_OK
                    && (code == HttpURLConnection.HTTP_MOVED_TEMP || code == HttpURLConnection.HTTP_MOVED_PERM)) {
                  urlName = con.getHeaderField("Location");
                  con.disconnect();
                  con = (HttpURLConnection) new URL(urlName).openConnection();
                  code = con.getResponseCode();
                }
                response = con.getResponseCode();
                // On 200 the reply is read as a four-byte int that replaces the code, e.g. a body
                // int of 7 gives status "7". A 404 gives "404", and a failure before any response
                // leaves 1.
                if (response == HttpURLConnection.HTTP_OK) {
                  try {
                    dis = new DataInputStream(con.getInputStream());
                    response = dis.readInt();
                  } catch (IOException e) {
                    e.printStackTrace();
                  }
                }
              } catch (Exception e) {
                System.out.println("ConnectorOpen(String p_strUri)=" + urlName);
                e.printStackTrace();
              } finally {
                if (dos != null) {
                  try {
                    dos.close();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                if (dis != null) {
                  try {
                    dis.close();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
                if (os != null) {
                  try {
                    os.close();
                  } catch (IOException e) {
                  }
                }
                if (con != null) {
                  try {
                    con.disconnect();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
              owner.getTools().update("SysHttpCnxStatus", String.valueOf(response));
              break;
            }
            // 15 downloads into a variable and 16 pauses another element.
            case 15:
              downloadVariable(operands[queue][i]);
              break;
            case 16:
              pauseElement(operands[queue][i]);
              break;
            default:
              result = false;
              break;
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return result;
  }

  // Cantidad de miliseg. que representa el ancestro
  // directo. Para elementos <exec> que son delimitados por
  // <seq> se acumula la sumatoria de los elementos 
  // hermanos delimitados entre los que se encuentra
  protected final int sumDelay(int extra) {
    // Adds, for every level with an ExeElement parent, the node's own delay (MAX_VALUE counts as
    // 0). Under a "seq" parent it also adds delay + interval of each earlier sibling. E.g. delay
    // 100 after siblings (0, 500) and (200, 300) adds 1100 for that level.
    ExeElement elem = this;
    
    while (elem.parent instanceof ExeElement) {
      ExeElement parent = (ExeElement)elem.parent;
      
      int delay = elem.delay == Integer.MAX_VALUE ? 0 : elem.delay;
      
      if ("seq".equals(parent.key)) {
        ExeElement sibling = (ExeElement)elem.getPreviousSibling();
        
        while (sibling != null) {
          delay += sibling.delay + sibling.interval;
          sibling = (ExeElement)sibling.getPreviousSibling();
        }
      }
      extra += delay;
      elem = parent;
    }

    return extra;
  }  


  protected final void setCondition(String condition) {
    this.condition = condition;
  }

  protected final void setIntervalText(String text) {
    intervalText = text;
  }

  protected final void addActor(String str) {

    // Names the owner cannot resolve are ignored, and an actor already present is not added twice.
    if (actors == null) {
      actors = new Vector();
    }

    ExecActor xa = owner.getExec(str);
    if (xa != null) {
      if (!actors.contains(xa)) {
        actors.addElement(xa);
      }
    }
  }

  // Separa la lista de sentencias en nodos 
  // independientes y prepara las colas correspondientes 
  // para su ejecucion
  protected final void  parseCommand(String attribute, String value) {

    // attribute is an '&'-separated list of opcode numbers and value an '&av'-separated list of
    // operands. E.g. "8&0" with "202$url&avmenu" fills queue 4 with opcodes [8, 0] and operands
    // ["url", "menu"].
    int operandIndex = 0;
    int queue = 2;
    int pos = -1;

    if (parent.isEnabled() && attribute.startsWith("@")) {
      attribute = attribute.substring(1);
      ((KeyedContainer) parent).addItem(this);

      // document(...) values keep their brackets intact.
      if (value.startsWith("document(") == false){
        int open = value.indexOf("[");
        if (open != -1){
          int close = value.indexOf("]");
          String paramsString = value.substring(open+1, close);
          value = value.substring(0,open);
          // "[a,b]" gives params [a, b, null, null]; five or more items give exactly that many
          // slots.
          params = new String[Math.max(4, paramsString.split(",", -1).length)];
          int i =0;
          do {
            pos = paramsString.indexOf(",");
            if (pos == -1) {
              params[i] = paramsString;
              break;
            }
            params[i] = paramsString.substring(0,pos);
            paramsString = paramsString.substring(pos+1);
            i++;
          } while (true);
        }
      }
      setPaused(true);
      queue = 0;
    } else {
      int i = value.indexOf('$');
      if (i != -1) {
        String timeStringPars = value.substring(0,i);
        int end = i;

        try {
          int ord = Integer.parseInt(timeStringPars);
          // The number before the first '$' selects the queue and flags; unlisted numbers go to
          // queue 7.
          switch (ord) {
          case -7:
          case -6:
          case 8:
          case 205:
            queue = 7;
            break;
          case 200:
            repeating = true;
            break;
          case 201:
            waiting = true;
            queue = 3;
            break;
          case 202:
            queue = 4;
            break;
          case 203:
            queue = 5;
            break;
          case 204:
            queue = 6;
            break;
          case 206:
            // The form is "206$start,period$ops", e.g. "206$0,1000$x" stores ["0", "1000"] and
            // leaves "x". On a parse failure end returns to the first '$', so everything after it
            // is kept.
            queue = 8;
            try {
              end = value.indexOf('$', i + 1);
              timeStringPars = value.substring(i+1, end);
              // retardo inicial y periodo del temporizador de ticks
              if (loopRange == null) {
                loopRange = new String[2];
              }
              int cpos = timeStringPars.indexOf(',',0);
              loopRange[0] = timeStringPars.substring(0,cpos);
              loopRange[1] = timeStringPars.substring(cpos+1);
            } catch (Exception ex) {
              ex.printStackTrace();
              end = i;
            }
            break;
          default:
            queue = 7;
            break;
          }
        } catch (Exception ex) {
          // A non-numeric prefix such as "abc$x" goes to queue 4.
          queue = 4;
          ex.printStackTrace();
        }

        value = value.substring(end+1);
      } else {
        try {
          // Without a prefix, the most recently added actor is marked ready so getActivePlayer
          // picks it; with no actors only a message is printed.
          ExecActor current = (ExecActor)actors.elementAt(actors.size() - 1);
          current.ready = true;
        } catch (Exception ex) {
          System.out.println("    -> iExecActors==null" + (actors == null) + " ");
        }
        queue = 0;
      }
    }

    // separar comandos en un vector temporal
    Vector stringsList = new Vector(3);
    String remaining = attribute;
    pos = remaining.indexOf('&');
    while (pos != -1) {
      stringsList.addElement(remaining.substring(0, pos));
      remaining = remaining.substring(pos+1);
      pos = remaining.indexOf('&');
    }
    stringsList.addElement(remaining);

    int count = stringsList.size();

    if (opcodes == null) {
      // Nine queues, indices 0 to 8, matching the prefixes used above.
      opcodes = new byte[9][];
    }
    opcodes[queue] = new byte[count];
    String stringOp = "";
    for (int i = 0; i < count; i++) {
      stringOp  = (String) stringsList.elementAt(i);
      // A non-numeric opcode makes parseByte throw out of this method.
      opcodes[queue][i] = Byte.parseByte(stringOp);
    }

    if (operands == null) {
      operands = new String[9][];
    }
    // dividir parametros individuales
    operands[queue] = new String[count];
    // Opcodes without a matching operand keep a null entry.
    pos = value.indexOf("&av");
    while (pos != -1) {
      operands[queue][operandIndex] = value.substring(0, pos);
      value = value.substring(pos+3);
      pos = value.indexOf("&av");
      operandIndex++;
    }

    operands[queue][operandIndex] = value;

    // build (pre-)queues
    if (queue == 1) {
      byteQueue.addElement(opcodes[queue]);
      stringQueue.addElement(operands[queue]);
    }
  }  

  @Override
  public void release() {
    // The teardown transition runs first, while parent and the timers are still set, because the
    // actor routines read them.
    runStages(5);

    attributes.clear();
    attributes = null;
    parent = null;
    if (timer != null) {
      timer.cancel();
      this.timer = null;
    }

    if (loopTimer != null) {
      loopTimer.cancel();
      this.loopTimer = null;
    }

    if (pendingCommands != null) {
      pendingCommands.removeAllElements();
      pendingCommands = null;
      byteQueue.removeAllElements();
      byteQueue = null;
      stringQueue.removeAllElements();
      stringQueue = null;
    }

    if (opcodes != null) {
      for (int i = 0; i < opcodes.length; i++) {
        opcodes[i] = null;
      }
      opcodes = null;
    }

    if (operands != null) {
      for (int i = 0; i < operands.length; i++) {
        operands[i] = null;
      }
      operands = null;
    }

    if (loopRange != null) {
      for (int i = 0; i < loopRange.length; i++) {
        loopRange[i] = null;
      }
      loopRange = null;
    }

    // Removes this element from every vector it was registered in through setItems.
    if (subscribers != null) {
      for (int i = 0; i < subscribers.size(); i++) {
        Vector v = (Vector) subscribers.elementAt(i);
        v.removeElement(this);
      }
      subscribers.removeAllElements();
      subscribers = null;
    }
    
    if (smsSender != null) {
    	smsSender.clear();
    }
  }

  protected final void start(int offset) {
    // Starts only from stage 5, 6 or 0 and when no condition exists or it holds.
    if ((stage == 5 || stage == 6 || stage == 0) &&
        (condition == null || checkCondition())) {
      // A fresh Timer replaces the old one when a finite positive interval or delay exists, or a
      // delayed start is requested.
      if ((interval >  0 && interval != Integer.MAX_VALUE) 
       || (delay > 0 && delay != Integer.MAX_VALUE) || offset < 0) {
        if (timer != null) {
          timer.cancel();
          timer.purge();
        }

        // each element needs its Timer
        timer = new Timer();
      }

      // A negative offset means a delayed start, e.g. -300 runs the start task type 0 after 300
      // ms.
      if (offset < 0) { // delayed start
        offset *=  -1;
        timer.schedule(new ProgressTimerTask(this, (byte) 0), offset);
      } else {
        startOffset = offset;
        runStages(2);
        // Queue 2 runs here when no blocking player finished playback; onResume handles the
        // opposite case.
        if (repeating == true && finished == false) {
          runOpcodes(2);
        }

        if (opcodes != null && opcodes[8] != null && loopRange != null && loopRange.length == 2) {
          int start = 0;
          try {
            start = Integer.parseInt(loopRange[0]);
          } catch (NumberFormatException e) {
          }

          int end = -1;
          try {
            end = Integer.parseInt(loopRange[1]);
          } catch (NumberFormatException e) {
          }

          // The loop timer needs a positive period; an unparseable start defaults to 0, and an
          // unparseable period means no timer.
          if (end > 0) {
            if (loopTimer != null) {
              this.loopTimer.cancel();
              this.loopTimer.purge();
            }
            loopTimer = new Timer();
            loopTimer.schedule(new TimeoutTask(this), start, end);
          }
        }
      }
    }
  }

  public void releasePlayer() {
    // Only the first ready actor's player is toggled, and the canvas player pointer is cleared to
    // match.
    BaseViewPlayer player = (BaseViewPlayer) getActivePlayer();
    if (player != null) {
      player.setActive(false);
      owner.canvas.player = null;
    }
  }

  public void attachPlayer() {
    BaseViewPlayer player = (BaseViewPlayer) getActivePlayer();
    if (player != null) {
      player.setActive(true);
      owner.canvas.player = player;
    }
  }

  protected boolean isTerminal() {    return false;}

  final protected TimingContainer findRoot() {
    // Returns null when the parent chain ends before an element that reports itself as root.
    ExeElement current = this;
    while (!current.isRoot()) {
      if (current.parent == null) {
        return null;
      }
      current = (ExeElement) current.parent;
    }
    return (TimingContainer) current;
  }

  protected boolean isLooping() {
    return false;
  }

  final protected boolean isActive() {
    return owner.rootNode == this;
  }

  protected void stop() {
    stopActors();
  }

  public final boolean isReady() {
    return condition == null || checkCondition();
  }

  public final void onResume() {
    // Reruns queue 2 only when a blocking player set finished in beginPlayback, the mirror of the
    // check in start().
    if (repeating == true && finished == true) {
      runOpcodes(2);
    }
  }

  public final void requestRedraw() {
    postRedraw();
  }

  final protected void postRedraw() {
    // Posts to the owner's handler, so the redraw step runs on that handler's thread.
    owner.handler.post(new ScheduleStep(this));
  }

  protected boolean isRoot() {
    return false;
  }

  protected void cleanup() {

    // Timers are cancelled before transition 0 so no scheduled task fires after it.
    if (timer != null) {
      timer.cancel();
      this.timer = null;
    }

    if (loopTimer != null) {
      loopTimer.cancel();
      this.loopTimer = null;
    }

    runStages(0);

    // Removes the overlay under the same conditions activateActors used to add it.
    if (operands != null && operands[1] != null
     && !parent.isEnabled() && pendingCommands == null
     && repeating == false && waiting == false) {
      owner.canvas.removeOverlay(this);
    }

    if (operands != null) {
      // Queues 4 to 7 map to canvas slots 0 to 3.
      for (int i = 4; i <= 7; i++) {
        if (operands[i] != null) {
          owner.canvas.removeSlotItem(i-4, this);
        }
      }
    }
  }

  protected void clearActors() {
    if (actors != null) {
      // Walks backwards so removing an element does not skip the next one; stage 5 lets start()
      // run again.
      for (int i = actors.size()-1; i >= 0; i--) {
        ExecActor actor = (ExecActor) actors.elementAt(i);
        if (actor != null) {
          actor.disposePlayer();
          actors.removeElement(actor);
        }
      }
      actors.removeAllElements();
      actors = null;
    }
    stage = 5;
  }

  protected void stopActors() {
    Player p;
    ExecActor xa;

    if (actors != null) {
        for (int i = 0; i < actors.size(); i++) {
          xa = (ExecActor) actors.elementAt(i);

          if (xa != null) {
            p = xa.createPlayer();
            if (p != null) {
              // A scrollable player receives the linked element's actors; the link is dropped once
              // the list stops scrolling.
              if (p.isScrollable() == true && linkedElem != null) {
                ScrollableList sl = (ScrollableList) p;
                sl.setItems(linkedElem.actors);
                if (!sl.isScrolling()) {
                  linkedElem = null;
                }
              }

              p.cleanup();

              if (operands != null) {
                // setTouchMode is called once per non-empty queue in increasing order, so the
                // highest such queue is set last.
                for (int j = 0; j < 9; j++) {
                	if(operands[j] != null && operands[j].length > 0) {
                		p.setTouchMode(j);
                	}
                }
              }
            }

          }
        }
      }

    stage = 6;
  }

  protected void suspendActors() {
    Player p;
    ExecActor xa;
    int i = 0;

    if (actors != null) {
        for (; i < actors.size(); i++) {
            xa = (ExecActor) actors.elementAt(i);
            
            if(xa.player != null) {
                p = xa.player;
                p.suspend();
            }
          }
      }

    // Suspension leaves the same stage as stopping, so start() can restart from it.
    stage = 6;
  }

  protected void activateActors() {

    Player p;
    ExecActor xa;
    int i = 0;

    if (actors != null) {

      // new Handler() needs a Looper on the calling thread; if it throws, the handler stays null.
      if (owner.handler == null) {
        try {
          owner.handler = new Handler();
        } catch (Exception ex) {
          ex.printStackTrace();
          owner.handler = null;
        }
      }

      for (; i < actors.size(); i++) {
        xa = (ExecActor) actors.elementAt(i);

        if (xa.player != null) {
          p = xa.player;
          // Interactive players with a timeline are added to the output from findOutput at
          // startOffset; non-interactive players are prepared and started at once.
          if (p.isInteractive()) {
            if (xa.timeline != null) {
              BaseViewPlayer animPlayer = (BaseViewPlayer) xa.player;
              findOutput(iPaused, 0).addGroup(animPlayer, startOffset);
            }
          } else {
            p.prepare();
            p.start();
          }
        }
      }
    }

    if (operands != null && operands[1] != null
     && pendingCommands == null && repeating == false && waiting == false
     && !parent.isEnabled()) {
      owner.canvas.addOverlay(this);
    }

    for (i = 4; i <= 7; i++) {
      if (operands != null && operands[i] != null) {
        owner.canvas.addSlotItem(i-4,this);
      }
    }
      
    stage = 1;
  }

  protected void beginPlayback() {
    // Stage 2 is set first so the element counts as playing; finished becomes true if any player
    // is blocking.
    stage = 2;
    finished = false;
    ExecActor xa;
    int i = 0, l;
    Player player;

    if (actors != null) {
        for (; i < actors.size(); i++) {
            xa = (ExecActor) actors.elementAt(i);
            if (xa.player != null) {
                player = xa.player;
                if (player.isBlocking() == true) {
                    finished = true;
                }
                player.setOwner(this);
                player.advance(interval - startOffset, startOffset);
            }
        }
    }

    // Remaining time, e.g. interval 5000 and offset 1200 give 3800 ms. Without a link the end task
    // fires once after 3800 ms; with a link a task carrying 3800 runs every 100 ms. Both rely on
    // the Timer created in start().
    int foffset = interval - startOffset;

    if (interval != Integer.MAX_VALUE && finished == false) {
        l = foffset;
        if (l > 0) {
            if (linkedElem == null) {
                timer.schedule(new ProgressTimerTask(this, (byte) 1), l);
            } else {
                timer.schedule(new ProgressTimerTask(this, l), 0L, 100L);
            }
        }
    }
    
  }

  protected void disposeActors() {

    // A null player or a failed destroy is ignored, and the stage still moves to 0.
    if (actors != null) {
      for (int i = 0; i < actors.size(); i++) {
        try {
            ((ExecActor) actors.elementAt(i)).player.destroy();
        } catch (Exception ex) {
        }
      }
    }

    stage = 0;
  }
}
