/*
 * Holds a sequence of motion points, scaled from target coordinates to canvas coordinates, and
 * computes the point reached at a given time. parseValues fills the points from "x,y" strings, and
 * parseCurveCtrlPoints can add four control coordinates per segment. interpolate uses the
 * inherited findKeyIndex, calcMode and keyTimes to pick a segment, then holds a point, blends each
 * axis through interpolateSegment, or evaluates a cubic Bézier. parseValues must run before
 * interpolate or getLastPoint, and release clears both arrays.
 */
package com.alvomex.android.browser.exedoc;

import java.lang.reflect.Array;
import java.util.Vector;

public final class AnimateMotion extends AnimateBase {
	
	private float motionValues[][];
	private float controlPoints[][];
	
	protected AnimateMotion(ExeDocument document) {
		super(document, "AnimateMotion");		
	}
	
	/**
	 * Each entry is split at its first comma; x is scaled by canvasWidth/targetWidth and y by
	 * canvasHeight/targetHeight, so "100,50" with canvas 480x320 and target 240x160 gives (200,
	 * 100). A part that fails to parse sets that coordinate to 0; with no comma, x becomes 0 and y
	 * is read from the whole entry.
	 */
	protected final void parseValues(Vector data) {		
		int count = data.size();
		motionValues = new float[count][2];
		for (int c = 0; c < count; c++) {
			String entry = (String) data.elementAt(c);
			int commaIndex = entry.indexOf(',');
			try {
				motionValues[c][0] = (Integer.parseInt(entry.substring(0,
						commaIndex)) * owner.canvasWidth) / owner.targetWidth;
			} catch (Exception e) {
				motionValues[c][0] = 0;
			}
			try {
				motionValues[c][1] = (Integer.parseInt(entry
						.substring(commaIndex + 1)) * owner.canvasHeight)
						/ owner.targetHeight;
			} catch (Exception e) {
				motionValues[c][1] = 0;
			}
		}		
	}

	public final float[] interpolate(float time) {

		float result[] = new float[2];
		// frame is the end key of the current segment and frame - 1 is its start, so every branch
		// needs frame to be at least 1.
		int frame = findKeyIndex(time);
		
		switch (calcMode) {
		case 0: // discrete	
			// Returns the stored point array itself, not a copy.
			result = motionValues[frame-1];
			break;
		case 1: // linear
        case 2: //paced
        	// Past the last key time (or with a single one) the last point holds.
        	if (frame == keyTimes.length) {
        		result = motionValues[frame - 1];
        		break;
        	}
        	float ktimes[] = new float[2];
			ktimes[0] = keyTimes[frame - 1];
			ktimes[1] = keyTimes[frame];
        	if (controlPoints == null) {				
				float motionv[] = new float[2];
				motionv[0] = motionValues[frame - 1][0];
				motionv[1] = motionValues[frame][0];			
				result[0] = interpolateSegment(time, ktimes, motionv);
				motionv[0] = motionValues[frame-1][1];
				motionv[1] = motionValues[frame][1];			
				result[1] = interpolateSegment(time, ktimes, motionv);
			} else {
				// t is the fraction of the segment already passed, e.g. keys 1.0 and 3.0 at time
				// 2.0 give t = 0.5, where the four Bézier weights are 0.125, 0.375, 0.375 and
				// 0.125.
				double t = (time - ktimes[0]) / (ktimes[1] - ktimes[0]);
				// Row frame - 1 holds the first control x, y, then the second control x, y for
				// this segment.
				float firstCtrl[] = {controlPoints[frame - 1][0], controlPoints[frame - 1][1]};
				float secondCtrl[] = {controlPoints[frame - 1][2], controlPoints[frame - 1][3]};
				float start[] = motionValues[frame - 1];
				float end[] = motionValues[frame];
				double oneMinusT = 1.0 - t;
				double oneMinusTSquared = oneMinusT * oneMinusT;
				double oneMinusTCubed = oneMinusT * oneMinusTSquared;
				double tSquared = t * t;
				double tCubed = t * tSquared;
				double secondCtrlWeight = 3.0 * tSquared * oneMinusT;
				double firstCtrlWeight = 3.0 * t * oneMinusTSquared;
				// The int cast truncates toward zero, so curve positions land on whole units.
				result[0] = (int)(start[0] * oneMinusTCubed + firstCtrl[0] * firstCtrlWeight + secondCtrl[0] * secondCtrlWeight + end[0] * tCubed);
				result[1] = (int)(start[1] * oneMinusTCubed + firstCtrl[1] * firstCtrlWeight + secondCtrl[1] * secondCtrlWeight + end[1] * tCubed);
			}
			break;
		}
		return result;
	}
	
	public void release(){
		super.release();
		controlPoints = null;
		motionValues = null;
	}
	
	/**
	 * Values are read in groups of four, and any count beyond a multiple of four is ignored. One
	 * bad number discards all control points, so interpolate falls back to per-axis blending; an
	 * empty string leaves controlPoints as it was.
	 */
	protected final void parseCurveCtrlPoints(String value){
		int cnt = 0;
		if (!value.equals("")){			
			 Vector points = splitOnSpaces(value);
			 try{
				 controlPoints = new float[cnt = (points.size()/4)][4];
				 for (int c = 0; c < cnt; c++) {
					for (int i = 0; i < 4; i++) {
						if (i == 0 || i == 2) {
							controlPoints[c][i] = (Integer.parseInt((String) points
									.elementAt(c * 4 + i)) * owner.canvasWidth)
									/ owner.targetWidth;
						} else {
							controlPoints[c][i] = (Integer.parseInt((String) points
									.elementAt(c * 4 + i)) * owner.canvasHeight)
									/ owner.targetHeight;
						}
					}
				}							
			 }catch(Exception e){
				e.printStackTrace();
				controlPoints = null;
			 }			 
		}		
	}
	
	/**
	 * Returns the stored array of the final point.
	 */
	public final float[] getLastPoint(){
		return motionValues[motionValues.length-1];
	}
	
}
