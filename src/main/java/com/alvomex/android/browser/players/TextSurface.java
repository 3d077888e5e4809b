package com.alvomex.android.browser.players;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

final class TextSurface extends View {
	final TextPlayer2 owner;
	
	public TextSurface(TextPlayer2 owner, Context c) {
		super(c);
		this.owner = owner;
	}

	@Override
	protected final void onDraw(Canvas pCanvas) {
		owner.drawText(pCanvas);
	}
	
	@Override
	protected final void onMeasure(int w, int h) {
	
		// The parent's measure specs are ignored; the size always comes from the layout computed
		// in the player.
		super.onMeasure(w, h);

		setMeasuredDimension(owner.viewSize.x, owner.viewSize.y);
	}
	
}
