/*
 * Player for a single shape whose kind, fill color and line color are read once, on the first full
 * attribute pass, and which ShapeView then draws. The kind comes from the attribute key:
 * RoundRectangle maps to 1 and Ellipse to 2, GeoForm takes FormType, and any other key gives a
 * rectangle. Setters can change both colors later.
 */
package com.alvomex.android.browser.players;

import android.graphics.drawable.ShapeDrawable;

import com.alvomex.android.browser.exedoc.ExecActor;

public final class ShapePlayer extends BaseViewPlayer
{
  long lineColor;
  /**
   * -1 means no fill, and ShapeView then skips the fill pass.
   */
  long fillColor = -1;
  /**
   * Stays -1 until the first full applyAttribute, the only pass that reads the kind and colors
   * from attributes.
   */
  int shapeType = -1;
  ShapeDrawable shapeDrawable;

  public ShapePlayer(ExecActor actor)
  {
    super(actor);
    playerView = new ShapeView(this, attributes.owner.getActivity());
    shapeDrawable = new ShapeDrawable();
    shapeDrawable.getPaint().setAntiAlias(true);
  }

  /**
   * The given values replace the fill color and the line color.
   */
  @Override
  protected final void setFillColor(long value)
  {
    fillColor = value;
  }

  @Override
  protected final void applyAttribute(String attribute)
  {
    if ((attribute == null) && (shapeType == -1))
    {
      String shapeTypeString = attributes.key;
      // 0 = rectangle, 1 = rounded rectangle, 2 = ellipse
      if (shapeTypeString.equals("RoundRectangle"))
        shapeType = 1;
      else if (shapeTypeString.equals("Ellipse"))
        shapeType = 2;
      else if (shapeTypeString.equals("GeoForm"))
      {
        shapeType = attributes.getInt("FormType");
        // A FormType below 0 or equal to Integer.MAX_VALUE falls back to 0, the rectangle.
        if ((shapeType == Integer.MAX_VALUE) || (shapeType < 0))
          shapeType = 0;
      }
      else
      {
        shapeType = 0;
      }

      fillColor = attributes.getLong("FillPaint");
      lineColor = attributes.getLong("LinePaint");
    }
    super.applyAttribute(attribute);
  }

  @Override
  protected final void setLineColor(long value)
  {
    lineColor = value;
  }
}
