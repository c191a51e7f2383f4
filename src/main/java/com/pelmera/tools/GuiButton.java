package com.pelmera.tools;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

//a button contains the button box mesh, a highlight mesh (m_HightLightMesh) and a text mesh (m_Text)
//created from the Font object m_Font
public class GuiButton extends GuiGroup {

   protected LogOutput DebugLogOutput = null;

   protected GuiMesh m_HightLightMesh = null;

   protected Font m_Font = null;
   protected Font.Text m_Text = null;

   protected boolean m_TouchDown = false;
   protected Vector<String> m_Texts = new Vector<String>();
   public int m_LastText = -1; //index of last used text (to determine if rebuild is needed);
   public int m_CurrentText = -1; //index of currently displayed text (default makes first "move" result in index 0);                    
   public boolean m_RebuildNeeded = false; //if m_CurrentText changes, this gets set, until any call to render a frame is done
   protected int m_LineLength = 30; //number of characters after which texts are split into lines
  
  
   protected int m_Blinking = -1;  //-1 no blinking, otherwise counts up to blink_speed  
   protected int m_BlinkSpeed = 60; //30 mighty fast, 90 slowish

   protected boolean m_TextApearEffectEnabled = true;
   
   float m_TextureSquareSizePixels = 512f;
 

   public GuiButton(LogOutput DEBUGLOG_to_use,
                    PhoneAbilities phoneAbilities,
                    float texture_square_size_pixels,
                    Font textboxfont,
                    boolean textCentered,
                    GuiMeshBatch guiMeshBatch, 
                    GuiBase parent, 
                    float left, 
                    float top, 
                    float width, 
                    float height, 
                    float boxZ,
                    float alpha, 
                    boolean hasBorder
                   ) throws Exception {
      super( DEBUGLOG_to_use, 
             phoneAbilities,          
             texture_square_size_pixels, 
             guiMeshBatch, 
             parent,  
             left, 
             top, 
             width, 
             height, 
             boxZ,
             alpha, 
             hasBorder
           );
      
      m_TextureSquareSizePixels = texture_square_size_pixels;
      
      m_HightLightMesh = new GuiMesh(DEBUGLOG_to_use,phoneAbilities);   
      
      m_Font = textboxfont;
      //preparing the text meshs and initializing  
      m_Text = m_Font.newText(DEBUGLOG_to_use,m_GuiMeshBatch,phoneAbilities);
      
      m_Text.setTextArea(width, height);
      m_Text.setScale(parent.getBasisTextScale());
      
      m_Text.setTextColor(parent.getBasisTextColor().red,
                          parent.getBasisTextColor().green,
                          parent.getBasisTextColor().blue,
                          parent.getBasisTextColor().alpha);
      
      // Z layering is box, then highlight at +0.1, then text at +0.2, so text stays in front of
      // the highlight.
      float textZ = m_BoxZ + 0.2f;
      float centerX = m_Left + (width / 2);
      float centerY = m_Top + (height / 2);
      
      if (!textCentered) {
    	  
          float offset = 0.25f;  //handpicked
          
          // if the button is more than 1 tile wide (40), position text in uppercorner
          if (m_Right - m_Left <= 40) {
            m_Text.setPosition(m_Left + offset, m_Bottom - offset, textZ);
          } else {
            // On wider buttons the text sits 8.75 in from the left and 1.25 up from the bottom,
            // instead of 0.25 for both.
            m_Text.setPosition(m_Left + offset*35, m_Bottom - offset*5, textZ);
          }
          
          m_Text.setHorizontalAlign(Font.HorizontalAlign.Left);
          m_Text.setVerticalAlign(Font.VerticalAlign.Top);
      
      } else {
        //center the text  
        m_Text.setPosition(centerX, centerY, textZ);
        
        m_Text.setHorizontalAlign(Font.HorizontalAlign.Center);
        m_Text.setVerticalAlign(Font.VerticalAlign.Center);
        
      }

      //button highlight mesh setup 
     
      // left, top, z, right, bottom, u0, v0, u1, v1          
      
      //empty space around the texture
      float SIZE = 16.0f / m_TextureSquareSizePixels;  //how many "textels" to leave blank 
      
      m_HightLightMesh.setupArraysQuadFaces(1);  //only one quad
      m_HightLightMesh.addQuad(m_Left,m_Top,boxZ + 0.1f,m_Right,m_Bottom,1.0f - SIZE, 1.0f - SIZE, 1.0f, 1.0f - SIZE/2.0f); 
      ColorFloats currentColor = new ColorFloats(1.0f,0.8f,0.0f,0.35f);
      m_HightLightMesh.addColorsForLastQuad(currentColor,
                                            currentColor,
                                            currentColor,
                                            currentColor);
      
      m_HightLightMesh.convertArraysToBuffer();
      
      DebugLogOutput = DEBUGLOG_to_use;
   }

   public void setTextColor(float r,float g,float b,float a) {
      m_Text.setTextColor(r,g,b,a);
   }
   
  
   @Override
   public void onResume() {
      // dont forget to do this first !!!
      m_HightLightMesh.onResume();
      super.onResume();
   }
   
   // texts added afterwards are split into lines of at most this many characters
   public void setLineLength(int break_after_this_many_characters) {
      m_LineLength = break_after_this_many_characters;
   }
   
   public void setTextApearEffect(boolean enabled) {
      this.m_TextApearEffectEnabled = enabled;
   }
   
   public void setText(String new_text) {
     changeText(new_text);
    }  
   
   //replaces all texts; the text mesh is rebuilt in the next render pass 
   public void changeText(String new_text) {
      clearTextStack();
      addTextToStack(new_text);
   }
   
   public boolean changeText_onlyIfNecessary(String new_text) {
      // Returns false only when the displayed text already equals new_text. An empty stack always
      // gets replaced.
      if (m_CurrentText>=0) {
         if (m_Texts.elementAt(m_CurrentText).equals(new_text)) {
            return false;
         }
      }
      changeText(new_text);
      return true;
   }
   
   public void clearTextStack() {
    m_Texts.clear();
    
    m_LastText = -1;
    m_CurrentText = -1; 
   }
   
   public void addTextLine(String text) {
      // Appends to the displayed text with no separator added here. With no valid current text it
      // starts the stack instead.
      if (m_CurrentText>=0 && m_CurrentText<m_Texts.size()) {
         String addText = Tools.splitStringIntoLines(text, m_LineLength);
         String currentText = m_Texts.elementAt(m_CurrentText); 
         m_Texts.set(m_CurrentText,currentText.concat(addText));
         m_RebuildNeeded = true;
         setRedrawNeeded();
      } else {
        addTextToStack(text);
      }
   }
   
   public void addTextToStack(String[] text_array) {
      for (String text: text_array){
         addTextToStack(text);
      }  
   }
   
   public void addTextToStack(String text) {
      String actual_text = Tools.splitStringIntoLines(text, m_LineLength);
      m_Texts.add(actual_text);
      
      // Only the first text added to an empty stack becomes current. Later additions leave the
      // displayed text unchanged.
      if (m_CurrentText == -1) {
        //just init 
        advanceText();
      }
      
   }
   
   public int getCurrenTextIndex() {
      return m_CurrentText;
   }
   
   public int getTextMaxIndex() {
      return m_Texts.size()-1;
   }
   
   public void setTextIndex(int text_index) {
      m_CurrentText = text_index;
      checkTextIndex();
   }
   
   
   //returns true if the stack of texts was "rewound" 
   public boolean advanceText() {
      m_CurrentText++;
      return checkTextIndex();
   }
   
   //returns true if the stack of texts was "rewound" 
   private boolean checkTextIndex() {
    boolean stackRewound = false;
    
    // Any index at or past the end wraps to 0, which also happens when advancing from the last
    // text. An empty stack has no text 0, so it goes back to -1.
    if (m_CurrentText>=m_Texts.size()) {
       m_CurrentText = m_Texts.isEmpty() ? -1 : 0;
       stackRewound = true; 
    }

    // m_LastText starts at -1 after a clear, so the first index 0 always differs and forces a
    // rebuild.
    if (m_CurrentText!=m_LastText) {
     //only rebuild when the text index actually changed
     m_RebuildNeeded = true;
     m_LastText = m_CurrentText;
     setRedrawNeeded(); 
    }
      
    return stackRewound;
   }   

   @Override
   public boolean draw(GL10 gl) throws Exception {
     if (m_VisibleOnOrthoCamera) {
     
       //first draw Button to get dirty flag 
       m_RedrawNeeded = super.draw(gl); 
       
       // The blink counter only advances on frames where the button is not touched, because the
       // touch check short-circuits the call.
       if (m_TouchDown || isBlinkVisible()) {
        m_HightLightMesh.draw(gl); 
       }
   
       if (m_Texts.size() > 0) {   
               
         //rebuild when the current text changed
          if (m_RebuildNeeded) {
              // This is the only place the text mesh is rebuilt, so text changes appear on the
              // next draw.
              m_Text.setText_rebuildingMesh(m_Texts.elementAt(m_CurrentText));
              if (!m_TextApearEffectEnabled) m_Text.disableTextAppearEffect();
              m_RebuildNeeded = false;
           }     
          
          // render is called every visible frame before the OR, so it is never skipped by an
          // earlier true.
          boolean redrawnText = m_Text.render(gl);
          m_RedrawNeeded = redrawnText || m_RedrawNeeded;  
        }
     
     } else {
      // A hidden button draws nothing, including its children, and never requests a redraw.
      m_RedrawNeeded = false;
     }
    
     return m_RedrawNeeded;
    }

   
     @Override
     public boolean checkAndHandleTouchDown(float x_percentage,float y_percentage) {
     //overwriting to do our button checking...
     
     m_TouchDown = super.checkAndHandleTouchDown(x_percentage, y_percentage);
     
     // The button only claims the touch when no child already took it.
     if (m_TouchDown == false && m_Touchable && m_VisibleOnOrthoCamera) {
       
        // Maps screen fractions to ortho coordinates. For example, min 0, max 100 and 0.25 give
        // 25.
        float x = m_OrthoCameraMinX + (m_OrthoCameraMaxX-m_OrthoCameraMinX) * x_percentage;                          
        float y = m_OrthoCameraMinY + (m_OrthoCameraMaxY-m_OrthoCameraMinY) * y_percentage;   
        
        // Bounds are inclusive, with m_Top as the smaller y.
        if (x >= m_Left && x <= m_Right && y >= m_Top && y <= m_Bottom) {             
           m_TouchDown = true;
           setRedrawNeeded();
        }
      
      }
     return m_TouchDown; 
    }

   @Override
   public boolean checkAndHandleTouchUp(float x_percentage, float y_percentage) throws Exception {
    //overwriting to do our button checking...
    
    boolean touchUp = super.checkAndHandleTouchUp(x_percentage, y_percentage);
    
     if (DebugLogOutput.isCurrentLogLevelAtleast(1)) {
      String samplestring = "NOTEXT " + m_Left + ", " + m_Right + ", "+ m_Top + ", "+ m_Bottom;
      if (m_Texts.size()>0) {
        // The log shows at most the first 20 characters of the first text.
        samplestring = m_Texts.elementAt(0).substring(0, m_Texts.elementAt(0).length()<20 ? m_Texts.elementAt(0).length() : 20);
      }
      DebugLogOutput.log(3,"touchup: "+samplestring+" - super (children):"+touchUp);
    }
      
    // A release counts only if the press started on this button and no child handled the release.
    if (m_TouchDown && touchUp == false && m_Touchable && m_VisibleOnOrthoCamera) {
      
       float x = m_OrthoCameraMinX + (m_OrthoCameraMaxX-m_OrthoCameraMinX) * x_percentage;                          
       float y = m_OrthoCameraMinY + (m_OrthoCameraMaxY-m_OrthoCameraMinY) * y_percentage;   
       
       DebugLogOutput.log(3,"touchup - checking...");
       
       if (x >= m_Left && x <= m_Right && y >= m_Top && y <= m_Bottom) {
          DebugLogOutput.log(2,"touched up!");
          
          touchUp = true;
          setRedrawNeeded();
          // The text advances before handleTouchUp, so overrides see the new index.
          advanceText(); 
          //overwrite this 
          handleTouchUp();

       } 
     
     }
     
     // The press always ends here, even if the release was elsewhere, which removes the pressed
     // highlight.
     m_TouchDown = false;
     
     return touchUp; 
   }
   
   
  //overwrite for custom things 
  public void handleTouchUp() throws Exception {
   
  }
  
  @Override
  public int calculateDrawCalls() {
    if (m_VisibleOnOrthoCamera) {
      // One extra call is counted for the text and one for the pressed highlight.
      return super.calculateDrawCalls() + (m_Text==null?0:1) + (m_TouchDown?1:0);
    } else {
      return super.calculateDrawCalls(); //all children but us 
    }
  }
  
  
   private boolean isBlinkVisible() {
     if (m_Blinking>=0) {
        // With the default speed of 60 the counter cycles 0..59. It is visible on 31..59, so it is
        // lit for 29 of every 60 frames.
        m_Blinking = (m_Blinking+1) % m_BlinkSpeed;
     } 
     return (m_Blinking > (m_BlinkSpeed/2));        
  }
   
   public boolean isBlinkingActive() {
      return (m_Blinking> -1);
   }
   
   public void setBlinkSpeed(int new_speed) {
      m_BlinkSpeed = new_speed; 
   }
   
   public void setBlinking(boolean active) {
      if (active) {
         // Starting at half the speed means the very next frame (31 of 60) already shows the
         // highlight.
         m_Blinking = m_BlinkSpeed / 2;
      } else {
         m_Blinking = -1;
      }
   }
   
   public void update() {
      // override this for specific functionality 
      
   }   

}
