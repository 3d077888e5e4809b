/*
 * Draws one CellPanel in the view's own coordinates, in layers: a rounded fill, the cell image or
 * a red "..." placeholder, the focused image in state 0, the text lines, then a rounded border. A
 * colour of -1L counts as unset. Fill and border are skipped when no colour applies, while text
 * falls back to black.
 */
package com.alvomex.android.browser.players;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class CellSurface extends View {
	final CellPanel owner;
	
	public CellSurface(CellPanel owner, Context context) {
		super(context);
		this.owner = owner;
	}
	
	@Override
	public final void onDraw(Canvas c) {

		Paint style = owner.container.cellPaint;
		
		style.setAntiAlias(true);
		owner.textY = 0;
		owner.textX = 0;
		boolean canDrawFill = false;
		// The focused colour is used only in state 0; otherwise, or when it is unset, the normal
		// colour applies.
		if (owner.state == 0 && owner.container.focusedFillPaint != -1L) {
			style.setColor((int) owner.container.focusedFillPaint);
			canDrawFill = true;
		} else if (owner.container.cellFillPaint != -1L) {
			style.setColor((int) owner.container.cellFillPaint);
			canDrawFill = true;
		}
		if (canDrawFill) {
			style.setStyle(Paint.Style.FILL);
			c.drawRoundRect(new RectF(owner.textX, owner.textY, owner.cellWidth, owner.container.cellHeight),
					owner.container.cellArcWidth, owner.container.cellArcHeight, style);
		}
		if (owner.image != null) {
			c.drawBitmap(owner.image, owner.textX + owner.minOffsetX, owner.textX + owner.maxOffsetY, null);
		} else if (owner.hasImage) {
			style.setColor(Color.RED);
			c.drawText("...", owner.textX + owner.minOffsetX, owner.textY + owner.maxOffsetY, style);
		}
		if (owner.state == 0) {
			if (owner.focusedImage != null) {
				c.drawBitmap(owner.focusedImage, owner.textX + owner.focusedOffsetX, owner.textY
						+ owner.focusedOffsetY, null);
			} else if (owner.hasFocusedImage) {
				style.setColor(Color.RED);
				c.drawText("...", owner.textX + owner.focusedOffsetX, owner.textY + owner.focusedOffsetY, style);
			}
		}
		boolean canDrawLines = false;
		if (owner.state == 0 && owner.container.focusedLinePaintStyle != -1L) {
			style.setColor((int) owner.container.focusedLinePaintStyle);
			canDrawLines = true;
		} else if (owner.container.linePaint != -1L) {
			style.setColor((int) owner.container.linePaint);
			canDrawLines = true;
		} else {
			style.setColor(Color.BLACK);
			canDrawLines = true;
		}
		if (canDrawLines && owner.lines != null) {
			int lineHeight = style.getFontMetricsInt(null);
			style.setTextAlign(Paint.Align.LEFT);
			int l = owner.lines.length;

			style.setStyle(Paint.Style.STROKE);
			style.setStrokeWidth(0);
			for (int i = 0; i < l; i++) {
				if (owner.lines[i] != null) {
					c.drawText(owner.lines[i], owner.textX + owner.lineX[i], owner.textY + owner.offsetY + i * lineHeight
							+ owner.container.scrollOffset, style);
				}
			}
		}

		float borderWidth = 0;
		boolean canDrawBorder = false;
		// A border needs both a colour and a width above zero; state 0 prefers the focused pair.
		if (owner.state == 0 && owner.container.focusedLinePaint != -1L && owner.container.focusedCellBorder > 0) {
			style.setColor((int) owner.container.focusedLinePaint);
			borderWidth = owner.container.focusedCellBorder;
			canDrawBorder = true;
		} else if (owner.container.cellLinePaint != -1L && owner.container.cellBorder > 0) {
			style.setColor((int) owner.container.cellLinePaint);
			borderWidth = owner.container.cellBorder;
			canDrawBorder = true;
		}
		if (canDrawBorder) {
			style.setStyle(Paint.Style.STROKE);
			style.setStrokeWidth(borderWidth);
			// The stroke is centred on the path, so insetting by half its width keeps it in the
			// view: a 4 px border in a 100 px cell runs on 2 to 98 and covers 0 to 100.
			c.drawRoundRect(new RectF((owner.textX + borderWidth / 2), (owner.textY + borderWidth / 2), (owner.cellWidth - borderWidth / 2),
					(owner.container.cellHeight - borderWidth / 2)), owner.container.cellArcWidth, owner.container.cellArcHeight, style);
		}
	}
}
