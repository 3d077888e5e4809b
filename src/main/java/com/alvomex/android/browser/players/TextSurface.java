/*
 * Delegates painting to TextPlayer2.drawText. After the default measuring, it always reports the
 * player's viewSize as its size, which can be larger than its parent.
 */
package com.alvomex.android.browser.players;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class TextSurface extends View {
	final TextPlayer2 owner;
	
	public TextSurface(TextPlayer2 owner, Context context) {
		super(context);
		this.owner = owner;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		owner.drawText(canvas);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(owner.viewSize.x, owner.viewSize.y);
	}
	
}
