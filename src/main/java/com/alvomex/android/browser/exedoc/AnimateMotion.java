package com.alvomex.android.browser.exedoc;

import java.lang.reflect.Array;
import java.util.Vector;

public final class AnimateMotion extends AnimateBase {
	
	private float motionValues[][];
	private float keyframes[][];
	
	protected AnimateMotion(ExeDocument d) {
		super(d, "AnimateMotion");		
	}
	
	/**
	 * Each entry is "x,y" in target coordinates, scaled to the canvas; for example 50,… on a
	 * 100-wide target and 200-wide canvas gives x 100. A part that fails to parse becomes 0.
	 */
	protected final void parseValues(Vector data) {		
		int count = data.size();
		motionValues = new float[count][2];
		for (int c = 0; c < count; c++) {
			String z = (String) data.elementAt(c);
			int commaIndex = z.indexOf(',');
			try {
				motionValues[c][0] = (Integer.parseInt(z.substring(0,
						commaIndex)) * owner.canvasWidth) / owner.targetWidth;
			} catch (Exception ee) {
				motionValues[c][0] = 0;
			}
			try {
				motionValues[c][1] = (Integer.parseInt(z
						.substring(commaIndex + 1)) * owner.canvasHeight)
						/ owner.targetHeight;
			} catch (Exception ee) {
				motionValues[c][1] = 0;
			}
		}		
	}

	/**
	 * findKeyIndex must return at least 1, since the segment used is frame-1 to frame.
	 */
	public final float[] interpolate(float time) {

		float result[] = new float[2];
		int frame = findKeyIndex(time);
		
		switch (calcMode) {
		case 0: // discrete	
			// Discrete mode returns the stored array itself, not a copy.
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
        	if (keyframes == null) {				
				float motionv[] = new float[2];
				motionv[0] = motionValues[frame - 1][0];
				motionv[1] = motionValues[frame][0];			
				result[0] = interpolateSegment(time, ktimes, motionv);
				motionv[0] = motionValues[frame-1][1];
				motionv[1] = motionValues[frame][1];			
				result[1] = interpolateSegment(time, ktimes, motionv);
			} else {
				// Cubic Bezier from the segment start through the two control points to its end; t
				// runs 0 to 1 across the key times, and results are truncated to whole pixels.
				double t = (time - ktimes[0]) / (ktimes[1] - ktimes[0]);
				float kp[] = {keyframes[frame - 1][0], keyframes[frame - 1][1]};
				float kq[] = {keyframes[frame - 1][2], keyframes[frame - 1][3]};
				float s[] = motionValues[frame - 1];
				float e[] = motionValues[frame];
				double nt = 1.0 - t;
				double nt2 = nt * nt;
				double nt3 = nt * nt2;
				double t2v = t * t;
				double t3v = t * t2v;
				double t2 = 3.0 * t2v * nt;
				double t3 = 3.0 * t * nt2;
				result[0] = (int)(s[0] * nt3 + kp[0] * t3 + kq[0] * t2 + e[0] * t3v);
				result[1] = (int)(s[1] * nt3 + kp[1] * t3 + kq[1] * t2 + e[1] * t3v);
			}
			break;
		}
		return result;
	}
	
	public void release(){
		super.release();
		keyframes = null;
		motionValues = null;
	}
	
	/**
	 * Points come in groups of four (x1,y1,x2,y2) per segment; a trailing partial group is
	 * ignored. Any parse failure discards all control points, returning to linear interpolation.
	 */
	protected final void parseCurveCtrlPoints(String z){
		int cnt = 0;
		if (!z.equals("")){			
			 Vector points = splitOnSpaces(z);
			 try{
				 keyframes = new float[cnt = (points.size()/4)][4];
				 for (int c = 0; c < cnt; c++) {
					for (int i = 0; i < 4; i++) {
						if (i == 0 || i == 2) {
							keyframes[c][i] = (Integer.parseInt((String) points
									.elementAt(c * 4 + i)) * owner.canvasWidth)
									/ owner.targetWidth;
						} else {
							keyframes[c][i] = (Integer.parseInt((String) points
									.elementAt(c * 4 + i)) * owner.canvasHeight)
									/ owner.targetHeight;
						}
					}
				}							
			 }catch(Exception e){
				e.printStackTrace();
				keyframes = null;
			 }			 
		}		
	}
	
	public final float[] getLastValue2(){
		return motionValues[motionValues.length-1];
	}
	
}
