package com.alvomex.android.browser.players;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;

/**
 * Builds a path in view bounds, fills it and then strokes it, depending on the colors and line
 * width.
 */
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
    

      float[] floatArray = new float[4];
      float f1 = shapePlayer.attributes.getInt("LineWidth");
      // An unset (-1) or unparsable (Integer.MAX_VALUE) LineWidth draws no line, so there is no inset.
      if ((f1 < 0) || (f1 == Integer.MAX_VALUE)) f1 = 0;
      int i = shapePlayer.attributes.getInt("ArcWidth");
      int j = shapePlayer.attributes.getInt("ArcHeight");
      // Insets both edges by half the line width, so the stroke stays inside the bounds; for
      // example a width of 100 and line 4 gives 2..98.
      floatArray[0] = (0.0F + f1 / 2.0F);
      floatArray[1] = (0.0F + f1 / 2.0F);
      floatArray[2] = (shapePlayer.actor.getInput().getValues()[2] - f1 / 2.0F);
      floatArray[3] = (shapePlayer.actor.getInput().getValues()[3] - f1 / 2.0F);

      Path localPath = new Path();
      shapePlayer.shapeDrawable.setBounds(0, 0, shapePlayer.actor.getInput().getValues()[2], shapePlayer.actor.getInput().getValues()[3]);
    
      // PathShape keeps this path object, so the segments added below are still drawn through the
      // drawable.
      PathShape pathShape = new PathShape(localPath, shapePlayer.actor.getInput().getValues()[2], shapePlayer.actor.getInput().getValues()[3]);
      shapePlayer.shapeDrawable.setShape(pathShape);
      
      // 3 to 6: lines, below 3: rectangles and ellipses, above 6: closed polygons
      if (shapePlayer.shapeType >= 3 && shapePlayer.shapeType <= 6)
      {
        switch (shapePlayer.shapeType)
        {
        case 3:
          localPath.moveTo(floatArray[0], floatArray[1]);
          localPath.lineTo(floatArray[2], floatArray[3]);
          break;
        case 4:
          localPath.moveTo(floatArray[2], floatArray[1]);
          localPath.lineTo(floatArray[0], floatArray[3]);
          break;
        case 5:
          // The vertical line uses half the inset far x as its centre, not the true midpoint.
          localPath.moveTo(floatArray[2] / 2.0F, floatArray[1]);
          localPath.lineTo(floatArray[2] / 2.0F, floatArray[3]);
          break;
        case 6:
          localPath.moveTo(floatArray[1], floatArray[3] / 2.0F);
          localPath.lineTo(floatArray[2], floatArray[3] / 2.0F);
        }
      }
      else if (shapePlayer.shapeType < 3)
      {
        switch (shapePlayer.shapeType)
        {
        case 1:       
          RectF rectF2 = new RectF(floatArray[0], floatArray[1], floatArray[2], floatArray[3]);
          localPath.addRoundRect(rectF2, i, j, Path.Direction.CW);
          break;
        case 2:
          RectF rectF3 = new RectF(floatArray[0], floatArray[1], floatArray[2], floatArray[3]);
          localPath.addOval(rectF3, Path.Direction.CW);
          break;
        default:
          RectF rectF1 = new RectF(floatArray[0], floatArray[1], floatArray[2], floatArray[3]);
          localPath.addRect(rectF1, Path.Direction.CW);
        }
      }
      else
      {
        switch (shapePlayer.shapeType)
        {
        case 7:
          localPath.moveTo(floatArray[0], floatArray[1]);
          localPath.lineTo(floatArray[2], floatArray[1]);
          localPath.lineTo(floatArray[2] / 2.0F, floatArray[3]);
          localPath.close();
          break;
        case 8:
          localPath.moveTo(floatArray[0], floatArray[3]);
          localPath.lineTo(floatArray[2] / 2.0F, floatArray[1]);
          localPath.lineTo(floatArray[2], floatArray[3]);
          localPath.close();
          break;
        case 9:
          localPath.moveTo(floatArray[0], floatArray[1]);
          localPath.lineTo(floatArray[2], floatArray[3] / 2.0F);
          localPath.lineTo(floatArray[0], floatArray[3]);
          localPath.close();
          break;
        case 10:
          localPath.moveTo(floatArray[0], floatArray[3] / 2.0F);
          localPath.lineTo(floatArray[2], floatArray[1]);
          localPath.lineTo(floatArray[2], floatArray[3]);
          localPath.close();
          break;
        case 11:
          localPath.moveTo(floatArray[2] / 2.0F, floatArray[1]);
          localPath.lineTo(floatArray[2], floatArray[3] / 2.0F);
          localPath.lineTo(floatArray[2] / 2.0F, floatArray[3]);
          localPath.lineTo(floatArray[0], floatArray[3] / 2.0F);
          localPath.close();
        
        }
      }
      // A color of -1 means none, and that pass is skipped.
      if (shapePlayer.fillColor != -1)
      {
        shapePlayer.shapeDrawable.getPaint().setColor((int) shapePlayer.fillColor);
        shapePlayer.shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        shapePlayer.shapeDrawable.draw(canvas);
      }

      if (shapePlayer.lineColor != -1)
      {
        // A stroke is drawn only for a positive LineWidth, so an unset or zero width gives fill
        // only.
        float f2 = shapePlayer.attributes.getInt("LineWidth");
        if ((f2 > 0) && (f2 != Integer.MAX_VALUE))
        {
          shapePlayer.shapeDrawable.getPaint().setColor((int) shapePlayer.lineColor);
          shapePlayer.shapeDrawable.getPaint().setStyle(Paint.Style.STROKE);
          shapePlayer.shapeDrawable.getPaint().setStrokeWidth(f2);
          shapePlayer.shapeDrawable.draw(canvas);
        }
      }
      return;
      

  }
  
}
