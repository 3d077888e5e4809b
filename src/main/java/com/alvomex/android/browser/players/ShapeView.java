/*
 * Draws the player's shape on each onDraw. It builds a path in view coordinates from the actor's
 * width and height, insets it by half the LineWidth, and renders it through the player's shared
 * ShapeDrawable. The shape is filled when fillColor is not -1 and then stroked when lineColor is
 * not -1 and LineWidth is positive. Each pass sets the paint's color and style itself, so the fill
 * settings never carry over into the stroke.
 */
package com.alvomex.android.browser.players;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;

final class ShapeView extends View
{
  final ShapePlayer shapePlayer;

  public ShapeView(ShapePlayer shapePlayer, Context context)
  {
    super(context);
    this.shapePlayer = shapePlayer;
  }

  @Override
  protected final void onDraw(Canvas canvas)
  {
    

      float[] insetBounds = new float[4];
      float lineWidth = shapePlayer.attributes.getInt("LineWidth");
      // An unset (-1) or unparsable (Integer.MAX_VALUE) LineWidth draws no line, so there is no inset.
      if ((lineWidth < 0) || (lineWidth == Integer.MAX_VALUE)) lineWidth = 0;
      // These are passed unchanged to addRoundRect and are used only by the rounded rectangle.
      int arcWidth = shapePlayer.attributes.getInt("ArcWidth");
      int arcHeight = shapePlayer.attributes.getInt("ArcHeight");
      // Insets both edges by half the line width, so the stroke stays inside the bounds; for
      // example a width of 100 and line 4 gives 2..98.
      insetBounds[0] = (0.0F + lineWidth / 2.0F);
      insetBounds[1] = (0.0F + lineWidth / 2.0F);
      // Only the width and height of the actor's input are used, and drawing starts at the view
      // origin.
      insetBounds[2] = (shapePlayer.actor.getInput().getValues()[2] - lineWidth / 2.0F);
      insetBounds[3] = (shapePlayer.actor.getInput().getValues()[3] - lineWidth / 2.0F);

      Path path = new Path();
      shapePlayer.shapeDrawable.setBounds(0, 0, shapePlayer.actor.getInput().getValues()[2], shapePlayer.actor.getInput().getValues()[3]);
    
      // The standard size equals the bounds, so path coordinates map one to one onto pixels.
      shapePlayer.shapeDrawable.setShape(new PathShape(path, shapePlayer.actor.getInput().getValues()[2], shapePlayer.actor.getInput().getValues()[3]));
      
      // 3 to 6: lines, below 3: rectangles and ellipses, above 6: closed polygons
      if (shapePlayer.shapeType >= 3 && shapePlayer.shapeType <= 6)
      {
        switch (shapePlayer.shapeType)
        {
        // A diagonal from the top left to the bottom right.
        case 3:
          path.moveTo(insetBounds[0], insetBounds[1]);
          path.lineTo(insetBounds[2], insetBounds[3]);
          break;
        // A diagonal from the top right to the bottom left.
        case 4:
          path.moveTo(insetBounds[2], insetBounds[1]);
          path.lineTo(insetBounds[0], insetBounds[3]);
          break;
        // A vertical line at half the inset right edge; a width of 100 with a line of 4 gives x =
        // 98 / 2 = 49.
        case 5:
          path.moveTo(insetBounds[2] / 2.0F, insetBounds[1]);
          path.lineTo(insetBounds[2] / 2.0F, insetBounds[3]);
          break;
        // A horizontal line at half the inset bottom edge. It starts at insetBounds[1], which
        // equals insetBounds[0].
        case 6:
          path.moveTo(insetBounds[1], insetBounds[3] / 2.0F);
          path.lineTo(insetBounds[2], insetBounds[3] / 2.0F);
        }
      }
      else if (shapePlayer.shapeType < 3)
      {
        switch (shapePlayer.shapeType)
        {
        case 1:       
          path.addRoundRect(new RectF(insetBounds[0], insetBounds[1], insetBounds[2], insetBounds[3]), arcWidth, arcHeight, Path.Direction.CW);
          break;
        case 2:
          path.addOval(new RectF(insetBounds[0], insetBounds[1], insetBounds[2], insetBounds[3]), Path.Direction.CW);
          break;
        default:
          path.addRect(new RectF(insetBounds[0], insetBounds[1], insetBounds[2], insetBounds[3]), Path.Direction.CW);
        }
      }
      else
      {
        // Kinds above 11 add nothing to the path, so nothing is drawn for them.
        switch (shapePlayer.shapeType)
        {
        // A triangle pointing down: the top edge joined to the bottom middle.
        case 7:
          path.moveTo(insetBounds[0], insetBounds[1]);
          path.lineTo(insetBounds[2], insetBounds[1]);
          path.lineTo(insetBounds[2] / 2.0F, insetBounds[3]);
          path.close();
          break;
        // A triangle pointing up: the bottom corners joined to the top middle.
        case 8:
          path.moveTo(insetBounds[0], insetBounds[3]);
          path.lineTo(insetBounds[2] / 2.0F, insetBounds[1]);
          path.lineTo(insetBounds[2], insetBounds[3]);
          path.close();
          break;
        // A triangle pointing right, with its tip at half the inset bottom edge.
        case 9:
          path.moveTo(insetBounds[0], insetBounds[1]);
          path.lineTo(insetBounds[2], insetBounds[3] / 2.0F);
          path.lineTo(insetBounds[0], insetBounds[3]);
          path.close();
          break;
        // A triangle pointing left, with its tip on the left edge.
        case 10:
          path.moveTo(insetBounds[0], insetBounds[3] / 2.0F);
          path.lineTo(insetBounds[2], insetBounds[1]);
          path.lineTo(insetBounds[2], insetBounds[3]);
          path.close();
          break;
        // A diamond through the points at half the inset right edge and half the inset bottom
        // edge.
        case 11:
          path.moveTo(insetBounds[2] / 2.0F, insetBounds[1]);
          path.lineTo(insetBounds[2], insetBounds[3] / 2.0F);
          path.lineTo(insetBounds[2] / 2.0F, insetBounds[3]);
          path.lineTo(insetBounds[0], insetBounds[3] / 2.0F);
          path.close();
        
        }
      }
      if (shapePlayer.fillColor != -1)
      {
        // The long color is cast to int, which keeps its low 32 bits as an ARGB value.
        shapePlayer.shapeDrawable.getPaint().setColor((int) shapePlayer.fillColor);
        shapePlayer.shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapePlayer.shapeDrawable.draw(canvas);
      }

      if (shapePlayer.lineColor != -1)
      {
        // LineWidth is read again here. Unlike the inset, the stroke needs it to be positive, so 0
        // draws no outline.
        float strokeWidth = shapePlayer.attributes.getInt("LineWidth");
        if ((strokeWidth > 0) && (strokeWidth != Integer.MAX_VALUE))
        {
          shapePlayer.shapeDrawable.getPaint().setColor((int) shapePlayer.lineColor);
          shapePlayer.shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
          shapePlayer.shapeDrawable.getPaint().setStrokeWidth(strokeWidth);
          shapePlayer.shapeDrawable.draw(canvas);
        }
      }
      return;
      

  }
  
}
