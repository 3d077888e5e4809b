/*
 * Builds a scrollable menu of cells from the nodes that the nodeSet attribute selects, laid out as
 * a vertical list, a horizontal list, a table or a flow. applyAttribute(null) reads the layout and
 * style attributes and creates a new Android view when the layout type changes. buildCells then
 * makes one CellPanel per node, layoutCells places the cells and sets orientation, itemStep and
 * the centering offsets, and setSelectedIndex focuses one cell and scrolls it into view. List
 * layouts receive their cells through a CellPanelAdapter that SetAdapterTask sets on the handler's
 * thread, and flow cells are added one by one through AddCellTask. release stores the selected
 * index in the owner's element cache under a key made of the actor ID, the cell count and the
 * cache keys of the first and last cells, and buildCells reads it back when it builds the same
 * key.
 */
package com.alvomex.android.browser.players;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alvomex.android.browser.exedoc.ExeCanvas;
import com.alvomex.android.browser.exedoc.ExeDocument;
import com.alvomex.android.browser.exedoc.ExecActor;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DynamicMenuPlayer extends BaseViewPlayer
{
  public DynamicMenuPlayer(ExecActor execActor)
  {
    super(execActor);
  }

  /**
   * Shared by every instance, and it guards only the clearing or creation of the cells vector in
   * buildCells.
   */
  private static final Object cacheLock = new Object();
  /**
   * This is 1 when lines run along x (the horizontal list, or a table sized by visibleRows) and 0
   * otherwise. It decides whether scrolling works on width or on height.
   */
  protected int orientation;
  protected int offsetX;
  protected int offsetY;
  int cellWidth, cellHeight;
  int selectedIndex = -1;
  int cellSpacing;
  int visibleRows;
  int visibleCols;
  /**
   * How far, in pixels, the content is shifted back along the scroll axis; every layoutCells call
   * resets it to 0.
   */
  private int scrollPosition = 0;
  /**
   * Cells per line: 1 for both lists, visibleCols, visibleRows or 3 for a table, and the count of
   * the first line for flow.
   */
  private int itemsPerLine;
  /**
   * Set to viewExtent * viewExtent / contentExtent, so a view of 300 and content of 900 gives 100;
   * it is viewExtent itself when contentExtent is 0 or less.
   */
  private int scrollLimit;
  private int contentExtent;
  private int viewExtent;
  /**
   * Length of one line along the scroll axis: the cell width or cell height plus cellSpacing.
   */
  private int itemStep;
  protected int alignment;
  protected int textPosition;
  protected int cellBorder;
  protected long linePaint;
  protected Paint cellPaint = new Paint();
  private int textLineNumber = 1;  
  protected long focusedLinePaintStyle;
  protected int cellArcHeight;
  protected int cellArcWidth;
  protected long cellLinePaint;
  protected long focusedLinePaint;
  protected long cellFillPaint;
  protected long focusedFillPaint;
  protected int focusedCellBorder;
  protected int layoutType;
  /**
   * One CellPanel per selected node, in node order, and null after release.
   */
  protected Vector cells;
  /**
   * The actor's input values, which the layout code reads as x, y, width and height at indexes 0
   * to 3.
   */
  protected int[] menuBounds;
  protected boolean horizontalCells;
  protected boolean verticalCells;
  private boolean unusedFlag = false;  
  protected boolean useBitmapFont;
  protected Typeface typeface;
  protected int scrollOffset;
  protected float fontSize;
  
  /**
   * Maps the nine position names to 0..8 row by row, starting from Left-Top. Any other name also
   * gives 0, and s must not be null.
   */
  private static int alignmentFromName(String s)
  {
    int rc = 0;

    if(s.equals("Left-Top"))
      rc = 0;
    else if(s.equals("Center-Top"))
      rc = 1;    
    else if(s.equals("Right-Top"))
      rc = 2;
    else if (s.equals("Left-Center"))
      rc = 3;
    else if (s.equals("Center"))
      rc = 4;
    else if (s.equals("Right-Center"))
      rc = 5;
    else if (s.equals("Left-Bottom"))
      rc = 6;
    else if (s.equals("Center-Bottom"))
      rc = 7;
    else if (s.equals("Right-Bottom"))
      rc = 8;

    return rc;
  }
  
  /**
   * Reads the nodeSet attribute, resolves it as an expression against this player and then selects
   * nodes with the result. If any step throws, it prints the expression and returns null, and
   * applyAttribute then builds no cells.
   */
  private NodeList queryNodeSet()
  {
    NodeList retNodes = null;
    String nodeSetXpath = null;
    try
    {
      nodeSetXpath = attributes.getAttribute("nodeSet");
      nodeSetXpath = attributes.resolveExpression(nodeSetXpath, this, (Node) null);
      retNodes = attributes.selectNodes(nodeSetXpath, this, null);
    }
    catch (Exception e)
    {
      System.out.println("v_NodeSetXpath " + nodeSetXpath);
      e.printStackTrace();
    }
    return retNodes;
  }
  
  protected CellPanel createCell(Node n)
  {
    return new CellPanel(n, this);
  }

  /**
   * Resolves the expression held in the named attribute, with n as the context node.
   */
  final protected String evaluateAttribute(Node n, String att)
  {
    String xpath = attributes.getString(att);
    return attributes.resolveExpression(xpath, this, n);
  }

  /**
   * Places the container at the given rectangle, shifted by the centering offsets that layoutCells
   * computes. Nothing happens when there is no container.
   */
  final protected void layoutChild(int x, int y, int w, int h)
  {
    if (null != container)
    {
      container.setBounds(offsetX + x, offsetY + y, w, h);
    }
  }
  
  /**
   * The -1 and Integer.MAX_VALUE results of getInt both come back as 0.
   */
  final protected int getIntAttribute(String attName)
  {
    int ret = attributes.getInt(attName);
    return (ret == Integer.MAX_VALUE || ret == -1) ? 0 : ret;
  }

  /**
   * The size defaults to 20 when getInt gives -1 or Integer.MAX_VALUE. Kind 2 scales a width by
   * canvasWidth / targetWidth when horizontalCells is set, and kind 3 scales a height by
   * canvasHeight / targetHeight when verticalCells is set. For example 20 * 480 / 320 = 30; the
   * multiply runs first, so the integer division truncates only once.
   */
  private int readCellSize(String attributeName, int kind)
  {
    int size;
    size = attributes.getInt(attributeName);
    if ((size == -1) || (size == Integer.MAX_VALUE))
    {
      size = 20;
    }
    switch (kind)
    {
    case 2:
      if (horizontalCells)
      {
        size = size * attributes.owner.canvasWidth / attributes.owner.targetWidth;
      }
      break;
    case 3:
      if (verticalCells)
      {
        size = size * attributes.owner.canvasHeight / attributes.owner.targetHeight;
      }
      break;
    }

    return size;
  }

  final protected String evaluateCellText(Node n)
  {
    String xpath = attributes.getString("cellTextValue");

    return attributes.resolveExpression(xpath, this, n);
  }

 
  /**
   * Needs a valid selectedIndex on entry, because the old cell is restyled before the index
   * changes. layoutLine holds the 1-based line number of the cell, so focusPosition is the far
   * edge of its line.
   */
  final protected void setSelectedIndex(int index)
  {
    ((CellPanel) cells.elementAt(selectedIndex)).setCellState(1);
    selectedIndex = index;
    ((CellPanel) cells.elementAt(selectedIndex)).setCellState(0);

    int focusPosition = ((CellPanel) cells.elementAt(selectedIndex)).layoutLine * itemStep;
    int previousScrollPosition = scrollPosition;
    if (orientation == 1)
    {
      // When the far edge passes the view width, the view scrolls so that this edge sits at the
      // view's end. Focus 400, scroll 0 and width 300 give a scroll of 100.
      if (focusPosition - scrollPosition > menuBounds[2])
      {
        scrollPosition = focusPosition - menuBounds[2];
      }
      else if (focusPosition - scrollPosition <= itemStep)
      {
        // When the cell's line starts at or before the view's start, the view scrolls so that the
        // line starts there. Focus 150, scroll 200 and step 50 give a scroll of 100.
        scrollPosition = focusPosition - itemStep;
      }
    }
    else
    {
      // The same rule is applied along y, against the view height.
      if (focusPosition - scrollPosition > menuBounds[3])
      {
        scrollPosition = focusPosition - menuBounds[3];
      }
      else if (focusPosition - scrollPosition <= itemStep)
      {
        scrollPosition = focusPosition - itemStep;
      }
    }

    // Cells are moved only when the scroll changed. Each layout recomputes its positions the same
    // way layoutCells does, minus scrollPosition.
    if (previousScrollPosition != scrollPosition)
    {
        try
        {
          int cellslen = cells.size();
          for (int i = 0; i < cellslen; i++)
          {
            CellPanel cell = (CellPanel) cells.elementAt(i);
            switch (layoutType)
            {
              case 1: // horizontal scroll, top aligned
                cell.resetOffsets(menuBounds[0] + (cellWidth + cellSpacing) * i - scrollPosition, menuBounds[1]);
                break;
              case 2: // table
                // i / itemsPerLine is the column index when orientation is 1 and the row index
                // otherwise.
                if (orientation == 1)
                {
                  cell.resetOffsets(menuBounds[0] + i / itemsPerLine * (cellWidth + cellSpacing) - scrollPosition,
                      menuBounds[1] + i % itemsPerLine * (cellHeight + cellSpacing));
                }
                else
                {
                  cell.resetOffsets(menuBounds[0] + i % itemsPerLine * (cellWidth + cellSpacing), menuBounds[1] + i
                      / itemsPerLine * (cellHeight + cellSpacing) - scrollPosition);
                }
                break;
              case 3: // flow
                // Flow cells keep their stored x in layoutX, and their line number in
                // layoutLine sets y.
                cell.resetOffsets(cell.layoutX, menuBounds[1] + (cell.layoutLine - 1) * (cellHeight + cellSpacing)
                    - scrollPosition);
                break;
              default:
                cell.resetOffsets(menuBounds[0], menuBounds[1] + (cellHeight + cellSpacing) * i - scrollPosition);
            }
          }
          // The display is redrawn only while the player is attached.
          if (isAttached())
          {
            refreshDisplay();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      else
      {
        if (container != null)
        {
          container.getCanvas();
          ExeCanvas.releaseStatic();
        }
      }
      // List views get an invalidate posted whether or not the scroll moved.
      refreshView();
  }
  
   
  /**
   * Rebuilds from every attribute and redraws when the player is attached or state is 6.
   * needsUpdate is cleared only in that case, and the return value tells whether the rebuild ran.
   */
  @Override
  public final boolean reset()
  {
    boolean willRefresh = false;

    if (isAttached() || state == 6)
    {
      willRefresh = true;
    }

    if (willRefresh)
    {
      applyAttribute(null);

      refreshDisplay();
      needsUpdate = false;
    }

    return willRefresh;
  }

  /**
   * Saves selectedIndex under the same key shape that buildCells looks up, recycles every cell,
   * clears the vertical list's adapter, and drops cells and typeface before the base release runs.
   */
  @Override
  public void release()
  {

    String cacheKey = ((ExecActor) actor).getAttribute("ID");
    System.out.println("DynamicMenuPlayer Destroy");
    if (null != cells)
    {
      int numCells = cells.size();

      String cellCacheKey = cacheKey + "-" + numCells;

      for (int i = 0; i < numCells; ++i)
      {
        CellPanel cellPanel = (CellPanel) cells.elementAt(i);
        if (0 == i || (numCells - 1) == i)
        {
          // The cell's key part is read before that cell is recycled on the next line.
          cellCacheKey += "-" + cellPanel.cacheKey();
        }
        cellPanel.recycle();
      }
      cells.removeAllElements();
      // Only the vertical list's adapter is destroyed and cleared here.
      if(this.layoutType == 0)
      {
        if(null != ((ListView) playerView) && null != ((ListView) playerView).getAdapter())
        {
          if(((ListView) playerView).getAdapter() instanceof CellPanelAdapter)
            ((CellPanelAdapter) ((ListView) playerView).getAdapter()).destroy();
          ((ListView) playerView).setAdapter(null);
        }
      }      
     
      // This is stored only when cells existed, so the key always carries the cell count and the
      // parts from the end cells.
      attributes.owner.elementCache.put(cellCacheKey, new Integer(selectedIndex));
      
    }
    cells = null;
    typeface = null;
    super.release();    
  }

  @Override
  protected final void applyAttribute(String attribute)
  {
    // The base class handles every call first. Only a null attribute, which means a full rebuild,
    // runs the code below.
    super.applyAttribute(attribute);

    if (null == attribute)
    {
      // The old type decides whether a new view has to be created below.
      int oldLayoutType = layoutType;

      String layoutTypeName = attributes.getAttribute("layoutType");

      // A layoutType value outside the four names falls back to the vertical list.
      if (layoutTypeName.equals("Vertical"))
      {
        layoutType = 0;
      }
      else if (layoutTypeName.equals("Horizontal"))
      {
        layoutType = 1;
      }
      else if (layoutTypeName.equals("Table"))
      {
        layoutType = 2;
      }
      else if (layoutTypeName.equals("Flow"))
      {
        layoutType = 3;
      }
      else
      {
        layoutType = 0;
      }
 
      
      // A new view is created only when the type changed or no view exists yet, so a rebuild with
      // the same type keeps its view.
      if (layoutType != oldLayoutType || null == playerView)
      {
        //create attached view
        switch (layoutType)
        {
          case 0:
            playerView = new ListView(attributes.owner.getActivity());
            ((ListView) playerView).setAdapter(null);
            ((ListView) playerView).setCacheColorHint(Color.TRANSPARENT);
            break;
          case 1:
            playerView = new HorizontialListView(attributes.owner.getActivity(), null);            
            break;
          case 2:
            playerView = new TableLayout(attributes.owner.getActivity());
            break;
          case 3:
            playerView = new FlowLayoutView(attributes.owner.getActivity());
            break;
          default:
            playerView = new FlowLayoutView(attributes.owner.getActivity());
            break;
        }
      }

      menuBounds = actor.getInput().getValues();

      horizontalCells = false;
      verticalCells = false;

      // Any value other than horizontal, vertical or both leaves both flags false.
      String adaptable = attributes.getAttribute("cellAdaptable");
      if (adaptable != null && !adaptable.equals("") && !adaptable.equals("none"))
      {
        if (adaptable.equals("horizontal"))
        {
          horizontalCells = true;
          verticalCells = false;
        }
        else if (adaptable.equals("vertical"))
        {
          horizontalCells = false;
          verticalCells = true;
        }
        else if (adaptable.equals("both"))
        {
          horizontalCells = true;
          verticalCells = true;
        }
      }
      else
      {
        horizontalCells = false;
        verticalCells = false;
      }

      // These sizes are read after the flags because readCellSize scales by them.
      cellWidth = readCellSize("cellWidth", 2);
      cellHeight = readCellSize("cellHeight", 3);
      System.out.println("UpdatePlayer m_iCellHeight=" + cellHeight);

      // Unlike the cell sizes, spacing defaults to 0.
      cellSpacing = attributes.getInt("cellSpacing");
      if (cellSpacing == -1 || cellSpacing == Integer.MAX_VALUE)
      {
        cellSpacing = 0;
      }

      visibleRows = getIntAttribute("visibleRows");
      visibleCols = getIntAttribute("visibleCols");

      textLineNumber = getIntAttribute("textLineNumber");
      // A missing or non-positive value means one text line.
      if(textLineNumber <= 0)
        textLineNumber = 1;

      // Styles are loaded before buildCells, so that new cells can read them.
      loadStyle();

      NodeList nodes = queryNodeSet();
      if (null != nodes)
      {
        System.out.println("UpdatePlayer children views=" + ((ViewGroup) playerView).getChildCount());
        buildCells(nodes);
        
        // This must follow buildCells, because layoutCells sets contentExtent and orientation
        // there.
        viewExtent = orientation == 1 ? menuBounds[2] : menuBounds[3];
        if (contentExtent > 0)
          scrollLimit = viewExtent * viewExtent / contentExtent;
        else
          scrollLimit = viewExtent;
        
        switch(layoutType)
        {
          // The list and the horizontal layouts use an adapter. The list's old one is destroyed, and
          // the new one is set through the UI handler because the view must be changed on that thread.
          case 0:
           
            if(null != playerView)
            {              
              if(null != ((ListView) playerView).getAdapter())
              {
                if(((ListView) playerView).getAdapter() instanceof CellPanelAdapter)
                  ((CellPanelAdapter) ((ListView) playerView).getAdapter()).destroy();
                ((ListView) playerView).setAdapter(null);
              }
              
              attributes.owner.handler.post(new SetAdapterTask(this, new CellPanelAdapter(attributes.owner.getActivity(), cells)));
            }
            
            break;
          case 1:
            attributes.owner.handler.post(new SetAdapterTask(this, new CellPanelAdapter(attributes.owner.getActivity(), cells)));
            break;
        }
        
      }      
    }
  }
  
  /**
   * Only ListView instances are invalidated, through an InvalidateTask on the owner's handler.
   */
  protected void refreshView()
  {
    if (null != playerView)
    {
      if(playerView instanceof ListView)
      {
        attributes.owner.handler.post(new InvalidateTask(this)); 
      }
    }
  }
  

  /**
   * Copies the cell style attributes into fields. Attributes with the F prefix hold the focused
   * cell's border and paints.
   */
  protected void loadStyle()
  {
    cellArcHeight = getIntAttribute("cellArcHeight");
    cellArcWidth = getIntAttribute("cellArcWidth");

    cellBorder = getIntAttribute("cellBorder");
    cellFillPaint = attributes.getLong("cellFillPaint");
    cellLinePaint = attributes.getLong("cellLinePaint");

    focusedCellBorder = getIntAttribute("FcellBorder");
    focusedFillPaint = attributes.getLong("FcellFillPaint");
    focusedLinePaint = attributes.getLong("FcellLinePaint");

    // True only for the exact string true.
    useBitmapFont = attributes.getAttribute("useBitmapFont").equals("true");
    textPosition = alignmentFromName(attributes.getAttribute("textPosition"));
    alignment = alignmentFromName(attributes.getAttribute("Alignment"));

    typeface = Typeface.create(TextPlayer.parseTypeface(attributes.getAttribute("FontFamily")), TextPlayer.parseFontStyle(attributes.getAttribute("FontStyle")));

    // FontSize is taken as scaled pixels and turned into pixels with the document's display
    // metrics, so 12sp at a scaled density of 2 gives 24px.
    fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                                         TextPlayer.parseFontSize(attributes.getAttribute("FontSize")), ExeDocument.displayMetrics);
    cellPaint.setTypeface(typeface);
    cellPaint.setTextSize(fontSize);
    scrollOffset = 0;

    focusedLinePaintStyle = attributes.getLong("FocusedLinePaint");
    linePaint = attributes.getLong("LinePaint");
  }

  /**
   * Fills cells with one CellPanel per node and builds the selection cache key along the way. It
   * then lays the cells out and focuses the stored, kept or first cell.
   */
  private void buildCells(NodeList nodes)
  {
    if(nodes !=null)
    {
      int numCells = nodes.getLength();
      synchronized (cacheLock)
      {
        if (null != cells)
        {
          cells.removeAllElements();
          // Table and flow views hold the cell views directly, so they are emptied as well. The
          // list layouts get a new adapter instead.
          if (layoutType > 1)
            ((ViewGroup) playerView).removeAllViews();
        }
        else
        {
          cells = new Vector(numCells);
        }
      }
      if (numCells > 0)
      {
        String cellCacheKey = ((ExecActor) actor).getAttribute("ID") + "-" + numCells;
        for (int i = 0; i < numCells; ++i)
        {
          CellPanel cellPanel = createCell(nodes.item(i));
          // View IDs run from 1 to n, and the flow layout's RIGHT_OF and BELOW rules refer to
          // them.
          cellPanel.view.setId(i + 1);
          if (0 == i || (numCells - 1) == i)
          {
            cellCacheKey += "-" + cellPanel.cacheKey();
          }
          cells.addElement(cellPanel);
        }
        // A selection is restored only while the index is still -1, that is on the first build. It
        // comes from the cache when release stored one under the same key, and is 0 otherwise.
        if (-1 == selectedIndex)
        {
          Object retrievedObj = attributes.owner.elementCache.get(cellCacheKey);
          if (null != retrievedObj)
          {
            selectedIndex = ((Integer) retrievedObj).intValue();
          }
          else
          {
            selectedIndex = 0;
          }
        }
        // Layout runs before setSelectedIndex because setSelectedIndex relies on itemStep and
        // layoutLine.
        layoutCells();
        // A restored or kept index beyond the new end falls back to 0, so 7 with 5 cells becomes
        // 0.
        if (selectedIndex >= numCells)
        {
          selectedIndex = 0;
        }
        // The old and new index are the same here, so that cell is set to state 1 and then to
        // state 0.
        setSelectedIndex(selectedIndex);
      }
    }    
  }
  
  /**
   * Places every cell for the current layoutType and sets orientation, itemStep, itemsPerLine,
   * contentExtent and offsetX and offsetY, starting again at scrollPosition 0.
   */
  protected void layoutCells()
  {
   
    // Flow layout wraps cells at the view width minus 2. layoutLine holds the 1-based line and
    // layoutX the x position. itemsPerLine counts only the first line.
    if (3 == layoutType)
    {
      orientation = 0;
      int nWidthSum = 0;
      int nHeightSum = 0;
      int nLines = 1;
      int nMaxWidth = 0;
      // Counts the cells that come before this one on its line; a line break resets it to -1 and
      // the increment below brings it to 0.
      int nFromStartLines = -1;
      scrollPosition = 0;
      itemStep = cellHeight + cellSpacing;
      itemsPerLine = 0;
      int numCells = cells.size();
      for (int i = 0; i < numCells; ++i)
      {
        CellPanel cellPanel = (CellPanel) cells.elementAt(i);
        cellPanel.view.setId(i + 1);
        int width = cellPanel.getCellWidth();
        // For example, with a width of 300 and a running sum of 250, a cell of 50 starts a new
        // line, because 300 > 298.
        if (nWidthSum + width <= (menuBounds[2] - 2))
        {
          // cells of the first line give the number of items per line
          if (1 == nLines)
          {
            itemsPerLine++;
          }
        }
        else
        {
          // the cell does not fit, so it starts a new line
          if (nMaxWidth < nWidthSum)
          {
            nMaxWidth = nWidthSum;
          }
          nWidthSum = 0;
          nLines++;
          nHeightSum += itemStep;
          nFromStartLines = -1;
        }
        nFromStartLines++;
        cellPanel.layoutLine = nLines;
        // x includes one spacing before the line's first cell, which matches leftMargin.
        cellPanel.layoutX = menuBounds[0] + (cellSpacing + nWidthSum);
        cellPanel.resetOffsets(cellPanel.layoutX, menuBounds[1] + (cellSpacing + nHeightSum));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
        rlp.leftMargin = cellSpacing;
        rlp.topMargin = cellSpacing;
        
        nWidthSum += width + cellSpacing;
        if (nMaxWidth < nWidthSum)
        {
          nMaxWidth = nWidthSum;
        }
        if (i > 0)
        {
          if (1 == nLines)
          {
            rlp.addRule(RelativeLayout.RIGHT_OF, ((CellPanel)cells.elementAt(i - 1)).view.getId());
          }
          else
          {
            // A cell on a later line sits below the last cell of the previous line, and right of
            // its left neighbour unless it starts the line.
            rlp.addRule(RelativeLayout.BELOW, ((CellPanel)cells.elementAt(i - nFromStartLines - 1)).view.getId());
            if (nFromStartLines > 0)
            {
              rlp.addRule(RelativeLayout.RIGHT_OF, ((CellPanel)cells.elementAt(i - 1)).view.getId());
            }
            else
            {
              rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
          }
        }
        else
        {
          rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        // After a cell with a line break, the next cell starts two lines lower, which leaves one
        // line empty.
        if (cellPanel.hasLineBreak)
        {
          nHeightSum += 2 * itemStep;
          nLines += 2;
          nWidthSum = 0;
          nFromStartLines = -1;
        }
        
        
        // Views are added on the handler's thread, and their rules name the IDs set above.
        attributes.owner.handler.post(new AddCellTask(this, cellPanel.view, rlp));        
      }
      // The top of the last line plus one step; three lines with step 40 give 80 + 40 = 120.
      contentExtent = itemStep + nHeightSum;
      // Centers the widest line, and the offset is kept at 0 or more.
      offsetX = (menuBounds[2] - nMaxWidth) / 2;
      if (offsetX < 0)
      {
        offsetX = 0;
      }
      offsetY = 0;
      
      return;
      
    }

    int numCells = 0;
    itemsPerLine = visibleCols;
    scrollPosition = 0;
    orientation = 0;
    if (1 == layoutType)
    {
      orientation = 1;
      itemsPerLine = 1;
    }
    else if (0 == layoutType)
    {
      orientation = 0;
      itemsPerLine = 1;
    }
    else
    {
      // For a table, visibleCols sets the cells per row. Without it, visibleRows sets the cells
      // per column and switches orientation to 1, and with neither there are 3 columns.
      if (0 == itemsPerLine)
      {
        if (0 != visibleRows)
        {
          itemsPerLine = visibleRows;
          orientation = 1;
        }
        else
        {
          itemsPerLine = 3;
        }
      }
    }

    numCells = cells.size();
    
    if (orientation == 1)
    {
      itemStep = cellWidth + cellSpacing;
    }
    else
    {
      itemStep = cellHeight + cellSpacing;
    }
    // One extra line is always counted, so 6 cells at 3 per line with step 40 give 40 * 3 = 120.
    contentExtent = itemStep * (numCells / itemsPerLine + 1);
    for (int i = 0; i < numCells; ++i)
    {
      CellPanel cellPanel = (CellPanel) cells.elementAt(i);
      // Line numbers start at 1, as setSelectedIndex and the flow code expect.
      cellPanel.layoutLine = i / itemsPerLine + 1;
      AbsListView.LayoutParams lp = null;
      switch(this.layoutType)
      {
        case 1: // horizontal scroll, top aligned
          cellPanel.resetOffsets(menuBounds[0] + (cellWidth + cellSpacing) * i, menuBounds[1]);
          cellPanel.view.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellHeight));
          break;
        case 2: // table
          int row = i / itemsPerLine;
          int col = i % itemsPerLine;
          cellPanel.view.setLayoutParams(new TableRow.LayoutParams(cellWidth, cellHeight));
          TableRow tableRow;
          // When orientation is 1, cell i goes into TableRow i % itemsPerLine, so consecutive
          // cells fill down a column. Otherwise it goes into TableRow i / itemsPerLine. Missing
          // rows are created as needed.
          if (orientation == 1)
          {
            if (((TableLayout) playerView).getChildCount() <= col)
            {
              tableRow = new TableRow(attributes.owner.getActivity());
              ((TableLayout) playerView).addView(tableRow, new TableLayout.LayoutParams());
            }
            else
            {
              tableRow = (TableRow) ((TableLayout) playerView).getChildAt(col);
            }
            cellPanel.resetOffsets(menuBounds[0] + row * (cellWidth + cellSpacing) - scrollPosition, menuBounds[1]
                + col * (cellHeight + cellSpacing));
          }
          else
          {
            if (((TableLayout) playerView).getChildCount() <= row)
            {
              tableRow = new TableRow(attributes.owner.getActivity());
              ((TableLayout) playerView).addView(tableRow, new TableLayout.LayoutParams());
            }
            else
            {
              tableRow = (TableRow) ((TableLayout) playerView).getChildAt(row);
            }
            cellPanel.resetOffsets(menuBounds[0] + col * (cellWidth + cellSpacing), menuBounds[1] + row
                * (cellHeight + cellSpacing) - scrollPosition);
          }
          // Table cells are added directly on the current thread, not through the handler.
          tableRow.addView(cellPanel.view);
            
          break;
        default: // vertical list
          lp = new AbsListView.LayoutParams(cellWidth, cellHeight);
          cellPanel.view.setLayoutParams(lp);
          cellPanel.resetOffsets(menuBounds[0], menuBounds[1] + (cellHeight + cellSpacing) * i);
      }
    }

      
      switch(layoutType)
      {
        case 1:
          offsetX = 0;
          // The horizontal list is centered vertically, and the offset is kept at 0 or more.
          offsetY = (menuBounds[3] - cellHeight) / 2;
          if (offsetY < 0)
          {
            offsetY = 0;
          }
          break;
        case 2:          
          if (orientation == 1)
          {
            offsetX = 0;
            // With a height of 300 and 2 cells of 100 and spacing 10, this gives (300 - 210) / 2 =
            // 45.
            offsetY = (menuBounds[3] - (cellHeight * itemsPerLine + cellSpacing * (itemsPerLine - 1))) / 2;
            if (offsetY < 0)
            {
              offsetY = 0;
            }
          }
          else
          {
            offsetY = 0;
            offsetX = (menuBounds[2] - (cellWidth * itemsPerLine + cellSpacing * (itemsPerLine - 1))) / 2;
            if (offsetX < 0)
            {
              offsetX = 0;
            }
          }
          break;
        default:
          offsetY = 0;
          // The vertical list is centered horizontally on one cell width.
          offsetX = (menuBounds[2] - cellWidth) / 2;
          if (offsetX < 0)
          {
            offsetX = 0;
          }
          break;
      }

  }
  
  @Override
  public final void advance(int duration, long offset)
  {
    super.advance(duration, offset);    
  }

  @Override
  public void onAttach()
  {
    super.onAttach();
  }
  
  @Override
  public final void setTouchMode(int touchmode)
  {
    return;
  }
  
  /**
   * Always at least 1, because applyAttribute enforces it.
   */
  protected final int getTextLineNumber()
  {
      return textLineNumber;
  }
  
  protected static boolean usesNativeFont()
  {
    return false;
  }
  
}
