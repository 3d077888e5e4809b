/*
 * A dynamic menu whose cells are CellGroup objects built from two comma-separated lists of actor
 * ids. loadStyle reads cellLeft and cellTop, then resolves "mediaIDs" and "FmediaIDs" into
 * mediaCells and focusedMediaCells. Each unfrozen actor is shifted by the cell origin and scaled
 * to canvas size, and every CellGroup copies these actors as templates. attachTo and layoutCells
 * share layoutDone to decide which of them starts the cells' animations.
 */
package com.alvomex.android.browser.players;

import com.alvomex.android.browser.exedoc.CanvasHost;
import com.alvomex.android.browser.exedoc.CoordinateSet;
import com.alvomex.android.browser.exedoc.ExecActor;

import java.util.Vector;

import org.w3c.dom.Node;

public final class CellPanel2 extends DynamicMenuPlayer
{

	protected ExecActor[] mediaCells, focusedMediaCells;
	protected int cellLeft, cellTop;
	
	private boolean layoutDone = true;

	public CellPanel2(ExecActor execActor)
	{
		super(execActor);
	}

	/**
	 * Splits on every comma, so "a,,b" gives "a", "", "b" and a string with no comma gives one id.
	 * The last piece is always added, so at least one lookup is made and the result is non-null.
	 */
	private ExecActor[] actorsFromIds(String ids)
	{
		Vector values = new Vector();
		int position = -1;
		do
		{
			position = ids.indexOf(',');
			if (position == -1)
				break;
			values.addElement(ids.substring(0, position));
			ids = ids.substring(position + 1);
		} while (true);
		values.addElement(ids);
		ExecActor[] result = null;
		int itemsCount = values.size();
		if (itemsCount > 0)
		{
			result = new ExecActor[itemsCount];
			for (int i = 0; i < itemsCount; i++)
			{
				String value = (String) values.elementAt(i);
				result[i] = this.attributes.owner.getExec(value);
				CoordinateSet cs = result[i].getInput();
				// Freezing makes sure the shift and scale happen once per actor, even if an id
				// appears in both lists or loadStyle runs again.
				if (cs.isFrozen() == false)
				{
					int[] csValues = cs.getValues();
					csValues[0] -= this.cellLeft;
					csValues[1] -= this.cellTop;
					// Only the axis not flagged as a cell axis is scaled. For example, with x 200,
					// cellLeft 100, canvasWidth 480 and targetWidth 960, the result is
					// (200-100)*480/960 = 50. Width is scaled but not shifted, and integer
					// division truncates.
					if (this.horizontalCells == false)
					{
						csValues[0] = (csValues[0] * this.attributes.owner.canvasWidth / this.attributes.owner.targetWidth);
						csValues[2] = (csValues[2] * this.attributes.owner.canvasWidth / this.attributes.owner.targetWidth);
					}
					if (this.verticalCells == false)
					{
						csValues[1] = (csValues[1] * this.attributes.owner.canvasHeight / this.attributes.owner.targetHeight);
						csValues[3] = (csValues[3] * this.attributes.owner.canvasHeight / this.attributes.owner.targetHeight);
					}
					cs.freeze();
				}
			}
			values.removeAllElements();
		}
		return result;
	}

	@Override
	protected CellPanel createCell(Node node)
	{
		return new CellGroup(node, this);
	}

	@Override
	public void attachTo(CanvasHost container, long timeStamp, int level)
	{
		super.attachTo(container, timeStamp, level);
		if (this.cells != null)
		{
			int count = this.cells.size();
			for (int i = 0; i < count; i++)
			{
				((CellGroup) (this.cells.elementAt(i))).startAnimation(timeStamp);
			}
			// Cells were started here, so layoutCells must not start them a second time; with no
			// cells yet or cells rebuilt while shown, layoutCells starts them at time stamp 0.
			layoutDone = true;
		}else{
			layoutDone  = false;
		}
	}

	@Override
	public void release()
	{
		try
		{
			super.release();
			focusedMediaCells = null;
			mediaCells = null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@Override
	protected void loadStyle()
	{
		this.cellLeft = this.getIntAttribute("cellLeft");
		this.cellTop = this.getIntAttribute("cellTop");
		// Converts the attributes the opposite way to actorsFromIds, display to document,
		// before they are subtracted from each actor's document coordinates.
		this.cellLeft = (this.cellLeft * this.attributes.owner.targetWidth / this.attributes.owner.canvasWidth);
		this.cellTop = (this.cellTop * this.attributes.owner.targetHeight / this.attributes.owner.canvasHeight);
		// cellLeft and cellTop must be set first, because actorsFromIds subtracts them.
		this.mediaCells = this.actorsFromIds(this.attributes.getString("mediaIDs"));
		this.focusedMediaCells = this.actorsFromIds(this.attributes.getString("FmediaIDs"));
	}

	@Override
	public void onAttach()
	{

	}

	@Override
	protected void layoutCells()
	{
		super.layoutCells();
		// Starts the cells when attachTo found none (layoutDone false), and again on every layout
		// while the view has a parent.
		if (this.cells != null && (!layoutDone || playerView.getParent() != null))
		{
			int count = this.cells.size();
			for (int i = 0; i < count; i++)
			{
				((CellGroup) (this.cells.elementAt(i))).startAnimation(0L);
			}
			layoutDone = true;
		}
	}

}
