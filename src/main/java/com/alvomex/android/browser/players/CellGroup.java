/*
 * A menu cell that keeps its own copies of the actor lists held by its CellPanel2. loadContent
 * copies each template actor from mediaCells and focusedMediaCells into the primary and secondary
 * arrays, and resolves each copy's text or file attribute against this cell's node. resetOffsets
 * places each copy at the cell's text origin plus the template's offset. One array is active at a
 * time, chosen by state (0 selects the secondary set); startAnimation attaches the active set's
 * interactive players, and setCellState swaps sets. Only setContainer sets menu, so it must run
 * before loadContent and resetOffsets.
 */
package com.alvomex.android.browser.players;

import android.view.View;
import android.widget.RelativeLayout;

import com.alvomex.android.browser.exedoc.CanvasHost;
import com.alvomex.android.browser.exedoc.ExeCanvas;
import com.alvomex.android.browser.exedoc.ExecActor;
import com.alvomex.android.browser.exedoc.StyleContext;

import org.w3c.dom.Node;

final class CellGroup extends CellPanel implements CanvasHost
{
	/**
	 * activeCells only ever points at primaryCells, at secondaryCells or at null, so it is never
	 * released on its own.
	 */
	private ExecActor[] primaryCells, secondaryCells, activeCells;
	private CellPanel2 menu;
	private int[] bounds = new int[4];
	/**
	 * Before startAnimation sets this, setCellState only swaps activeCells and leaves attaching
	 * for startAnimation.
	 */
	private boolean started = false;

	protected CellGroup(Node node, DynamicMenuPlayer container)
	{
		super(node, container);
	}

	private void applyOffsets(ExecActor[] cellActors, ExecActor[] templateActors)
	{
		if (cellActors != null)
		{
			int count = cellActors.length;
			for (int i = 0; i < count; i++)
			{
				// Both arrays come from the same mediaCells or focusedMediaCells source, so index i
				// matches; the copy's coordinates are rebuilt as the cell text origin plus the
				// source offset.
				int[] cellValues = cellActors[i].getInput().getValues();
				int[] templateValues = templateActors[i].getInput().getValues();
				// For example, with textX 40 and a template x of 6, the copy's x becomes 46; the
				// template's own values are not changed.
				cellValues[0] = this.textX + templateValues[0];
				cellValues[1] = this.textY + templateValues[1];
			}
		}
	}

	/**
	 * Returns null for a null source; otherwise it builds one new actor per template, in the same
	 * order, so applyOffsets can pair them by index. The lower-cased style key picks the attribute
	 * to resolve: "textField" gives "TextValue" and "imageLogo" gives "FileName"; shape and "var"
	 * keys resolve nothing.
	 */
	private ExecActor[] createCells(ExecActor[] source)
	{
		ExecActor[] rv = null;
		if (source != null)
		{
			int count = source.length;
			rv = new ExecActor[count];
			for (int i = 0; i < count; i++)
			{
				ExecActor ea = source[i];
				rv[i] = new ExecActor(this.menu.attributes.owner);
				StyleContext sourceStyle = ea.getLayout();
				String type = sourceStyle.key.toLowerCase();
				String constantName = null;
				if (type.startsWith("text"))
				{
					constantName = "TextValue";
				}
				else if (type.startsWith("bitmaptext"))
				{
					constantName = "TextValue";
				}
				else if (type.startsWith("image"))
				{
					constantName = "FileName";
				}
				else if ("rectangle|roundrectangle|ellipse".indexOf(type) != -1)
				{
				}
				else if (type.startsWith("var"))
				{
				}
				// The copy, not the template style, becomes the cell's style so the per-cell value below
				// stays local to this cell.
				StyleContext styleCopy = sourceStyle.copy();
				rv[i].setStyle(styleCopy);
				// the value is evaluated against the source style and stored on the copy
				if (constantName != null)
					styleCopy.setAttribute(constantName, sourceStyle.resolveExpression(sourceStyle.getAttribute(constantName), this.menu, node));
				// The timeline is copied so applyOffsets can rewrite this cell's coordinates
				// without moving the shared template.
				rv[i].setTimeline(ea.getInput().copy());
				// The player is created and reset here because startAnimation and setCellState
				// call getPlayer().isInteractive() on every active cell.
				rv[i].ensurePlayer();
				rv[i].getPlayer().reset();
			}
		}
		return rv;
	}

	private static void destroyCells(ExecActor[] source)
	{
		if (source != null)
		{
			for (ExecActor ea : source)
			{
				ea.release();
			}
		}
	}

	@Override
	protected void createView()
	{
		this.view = new RelativeLayout(this.container.attributes.owner.getActivity());
	}

	@Override
	public void setIndex(int index)
	{

	}

	@Override
	protected void resetOffsets(int left, int top)
	{
		super.resetOffsets(left, top);
		applyOffsets(this.primaryCells, this.menu.mediaCells);
		applyOffsets(this.secondaryCells, this.menu.focusedMediaCells);
	}

	@Override
	public void setBounds(int borderLeft, int borderTop, int borderRight, int borderBottom)
	{

	}

	/**
	 * Each interactive player is attached with its index in the active array as its level.
	 */
	protected void startAnimation(long timeStamp)
	{
		this.started = true;
		if (this.activeCells != null)
		{
			int count = this.activeCells.length;
			for (int i = 0; i < count; i++)
			{
				if (this.activeCells[i].getPlayer().isInteractive())
				{
					((BaseViewPlayer) this.activeCells[i].getPlayer()).attachTo(this, timeStamp, i);
				}
			}
		}
	}

	@Override
	public void removePlayer(Player aChild, int level, int x, int y, int z)
	{

	}

	@Override
	public void addGroup(BaseViewPlayer aChild, int nthChild)
	{

	}

	@Override
	public boolean containsPlayer(Player aChild)
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return 0;
	}

	@Override
	protected void setContainer(DynamicMenuPlayer container)
	{
		super.setContainer(container);
		this.menu = (CellPanel2) container;
	}

	@Override
	protected void loadContent()
	{
		this.primaryCells = createCells(this.menu.mediaCells);
		this.secondaryCells = createCells(this.menu.focusedMediaCells);
		// State 0 shows the focused set, any other state the primary set; setCellState keeps the same
		// mapping.
		if (this.state == 0)
			this.activeCells = this.secondaryCells;
		else
			this.activeCells = this.primaryCells;
	}

	@Override
	public void setState(int state)
	{
	}

	@Override
	protected void setCellState(int newState)
	{
		super.setCellState(newState);
		ExecActor[] newCells = null;
		ExecActor[] oldCells = this.activeCells;
		if (this.state == 0)
			newCells = this.secondaryCells;
		else
			newCells = this.primaryCells;
		// Players are swapped only after startAnimation has run and the set actually changes; the
		// new set is attached with time stamp 0.
		if (this.started && newCells != oldCells)
		{
			if (this.activeCells != null)
			{
				int count = activeCells.length;
				ExecActor ea = null;
				for (int i = 0; i < count; i++)
				{
					ea = this.activeCells[i];
					if (ea.getPlayer().isInteractive())
					{
						((BaseViewPlayer) ea.getPlayer()).detach();
					}
				}
			}
			this.activeCells = null;
			this.activeCells = newCells;
			if (this.activeCells != null)
			{
				int count = this.activeCells.length;
				ExecActor ea = null;
				for (int i = 0; i < count; i++)
				{
					ea = this.activeCells[i];
					if (ea.getPlayer().isInteractive())
						((BaseViewPlayer) ea.getPlayer()).attachTo(this, 0, i);
				}
			}
		}
		else
		{
			this.activeCells = newCells;
		}
	}

	@Override
	public ExeCanvas getCanvas()
	{
		// The canvas comes from the container of the owning panel, two levels up.
		return this.container.container.getCanvas();
	}

	@Override
	public boolean isActive()
	{
		return false;
	}

	@Override
	public int[] getBounds()
	{
		return this.bounds;
	}

	@Override
	public int getSize()
	{
		return 0;
	}

	@Override
	public View getView()
	{
		return this.view;
	}

	@Override
	protected void recycle()
	{
		super.recycle();
		// Releasing both arrays covers activeCells, which points at one of them.
		destroyCells(this.secondaryCells);
		destroyCells(this.primaryCells);
		this.secondaryCells = null;
		this.primaryCells = null;
		this.activeCells = null;
		// From here on, getBounds returns null.
		this.bounds = null;
		this.menu = null;
	}

}
