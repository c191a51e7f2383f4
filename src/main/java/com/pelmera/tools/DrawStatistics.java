/*
 * Per-frame render counters that resetForNewFrame zeroes while advancing the frame total.
 */
package com.pelmera.tools;

public class DrawStatistics 
{
    public long frames=0;
    public int realDraws=0;
    public int drawCalls=0;
    public long verticesDrawn=0;
    public int usedLights=0;

    public void addDrawCall(int drawn_vertices)
    {
    	drawCalls++;
    	verticesDrawn+=drawn_vertices;
    	if(drawn_vertices>0)
    		{
    			realDraws++;
    		}
    }
    
    public void resetForNewFrame()
    {
    	realDraws=0;
    	drawCalls=0;
    	verticesDrawn=0;
    	usedLights=0;
        frames++;
    }

    /**
     * Returns the index before incrementing, so lights are numbered 0, 1, 2 within a frame.
     */
    public int addLight()
    {
    	int current_light=usedLights;
    	usedLights++;
    	return current_light;
    }
}
