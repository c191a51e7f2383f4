package com.pelmera.tools;

import android.view.KeyEvent;

// retrieves from OnKeyDown for direction keys an 2d coordinates cursor
public class SimpleCursor
{
    // Somebody can use this to check relevant changes in cursor values
    protected boolean m_CursorHasBeenUsed = false;

    // current cursor position
    public int m_CursorX = 0;
    public int m_CursorY = 0;

    // pre-init with cursor ranges
    private int m_CursorMinX = 0;
    private int m_CursorMinY = 0;
    private int m_CursorMaxX = 0;
    private int m_CursorMaxY = 0;

    // whether the cursor wraps around at the range limits instead of stopping there
    private boolean m_WrapAroundMode = false;

    // used for accepting keys from outside and moving cursor within the cursor ranges
    public boolean onKeyDown_MoveCursor( int keyCode ) 
    {
		boolean eventHasBeenHandled = false;
        
		// Left and up decrement and right and down increment. Past a limit the value clamps, or
		// jumps to the opposite limit in wrap mode.
		if( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ) // Left arrow
		{
            m_CursorX--;
			if( m_CursorX < m_CursorMinX ) 
			{
				if( m_WrapAroundMode )
					m_CursorX = m_CursorMaxX;			
				else
					m_CursorX = m_CursorMinX;			
			}
			
			eventHasBeenHandled = true;
        }
        else if( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) // Right arrow
		{
            m_CursorX++;
            if( m_CursorX > m_CursorMaxX ) 
			{
				if( m_WrapAroundMode )
					m_CursorX = m_CursorMinX;			
				else
					m_CursorX = m_CursorMaxX;			
			}

			eventHasBeenHandled = true;
        }
		else if( keyCode == KeyEvent.KEYCODE_DPAD_UP ) // Up arrow
		{
            m_CursorY--;
            if( m_CursorY < m_CursorMinY )
			{
				if( m_WrapAroundMode )
					m_CursorY = m_CursorMaxY;						
				else
					m_CursorY = m_CursorMinY;			
			}
			
			eventHasBeenHandled = true;
        }
        else if( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ) // Down arrow
		{
            m_CursorY++;
            if( m_CursorY > m_CursorMaxY )
			{
				if( m_WrapAroundMode )
					m_CursorY = m_CursorMinY;			
				else
					m_CursorY = m_CursorMaxY;			
			}
            
			eventHasBeenHandled = true;
        }
		
		// Overwritten on every call, so a non-direction key resets it to false.
		m_CursorHasBeenUsed = eventHasBeenHandled;
		return eventHasBeenHandled;
    }

	
	//----- -----------
	
	public SimpleCursor( int min_x, int min_y, int max_x, int max_y )
	{
        // The cursor starts at 0,0 whatever the range. Min values are expected to be no larger
        // than max values.
        m_CursorHasBeenUsed = false;
        
		m_CursorMinX = min_x;
		m_CursorMinY = min_y;
		m_CursorMaxX = max_x;
		m_CursorMaxY = max_y;
	}
}
