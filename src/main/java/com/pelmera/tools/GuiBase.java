/*
 * Forms a tree of GUI elements in which each node passes visibility, touch, draw and draw-call
 * counting on to its children in m_Children. updateVisiblity must run whenever the camera or
 * visibility changes, because it sets m_VisibleOnOrthoCamera, and draw, both touch handlers and
 * calculateDrawCalls return at once while that flag is false. Touch handling walks children in
 * reverse order and stops at the first one that reports true, while draw visits them in order and
 * merges their redraw results. Redraw requests climb upward through m_Parent links.
 */
package com.pelmera.tools;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * basic gui element class holding child elements and passing visibility,
 * touch and draw handling on to them
 */
public class GuiBase {

	/**
	 * Element bounds in camera coordinates; updateVisiblity treats m_Top as the upper edge and
	 * m_Bottom as the lower edge, since m_Top is tested against the maximum Y.
	 */
	float m_Left = 0.0f;
	float m_Right = 0.0f;
	float m_Top = 0.0f;
	float m_Bottom = 0.0f;
	float m_OrthoCameraMinX = 0.0f;
	float m_OrthoCameraMinY = 0.0f;
	float m_OrthoCameraMaxX = 0.0f;
	float m_OrthoCameraMaxY = 0.0f;

	boolean m_VisibleOnOrthoCamera = false;

	boolean m_AlwaysVisible = false;
	boolean m_VisibleAndUseable = true;

	boolean m_Touchable = true;

	public boolean m_RedrawNeeded = true;

	Vector<GuiBase> m_Children = new Vector<GuiBase>();
	// parent gets notified when a redraw is needed
	GuiBase m_Parent = null;

	protected float m_BasisTextScale = 0.017f;
	protected ColorFloats m_BasisTextColor = new ColorFloats(1.0f, 1.0f, 1.0f, 1.0f); 

	public void setBasisTextScale(float new_scale) {
		m_BasisTextScale = new_scale;
	}

	public float getBasisTextScale() {
		return m_BasisTextScale;
	}

	public void setBasisTextColor(float r, float g, float b) {
		m_BasisTextColor.red = r;
		m_BasisTextColor.green = g;
		m_BasisTextColor.blue = b;
	}

	public ColorFloats getBasisTextColor() {
		return m_BasisTextColor;
	}

	public void setRedrawNeeded() {
		m_RedrawNeeded = true;
		if (m_Parent != null) {
			m_Parent.setRedrawNeeded();
		}
	}

	public void onResume() {
		int size = m_Children.size();
		for (int i = 0; i < size; i++) {
			m_Children.elementAt(i).onResume();
		}
	}

	/**
	 * Rejects null with an exception; duplicates are not checked, so a child added twice is
	 * visited twice in every pass.
	 */
	public void addChild(GuiBase newChild) throws Exception {
		if (newChild == null) {
			throw new Exception("GuiBase::addChild() can't add NULL pointer!");
		}
		m_Children.add(newChild);
	}

	public boolean checkAndHandleTouchDown(float x_percentage, float y_percentage) {
		boolean touchDown = false;
		if (m_VisibleOnOrthoCamera == false) {
			return touchDown;
		}
		if (m_Touchable == true) {

			int size = m_Children.size();
			// iterate backwards so the children drawn last (on top) can handle
			// the touch first
			for (int i = size - 1; i >= 0; i--) {
				touchDown = m_Children.elementAt(i).checkAndHandleTouchDown(x_percentage, y_percentage);
				if (touchDown == true) {
					return touchDown;
				}
			}
		}
		return touchDown;
	}

	public boolean checkAndHandleTouchUp(float x_percentage, float y_percentage) throws Exception {
		boolean synchTouchUp = false;
		if (m_VisibleOnOrthoCamera == false) {
			return synchTouchUp;
		}
		if (m_Touchable == true) {
			int size = m_Children.size();
			// iterate backwards so the children drawn last (on top) can handle
			// the touch first
			for (int i = size - 1; i >= 0; i--) {
				synchTouchUp = m_Children.elementAt(i).checkAndHandleTouchUp(x_percentage, y_percentage);
				if (synchTouchUp == true) {
					return synchTouchUp;
				}
			}
		}
		return synchTouchUp;
	}

	/**
	 * Clears the flag first, then ORs in each child's result, so true comes back if any child
	 * still needs a redraw; with no children, or while not visible, it returns false.
	 */
	public boolean draw(GL10 gl) throws Exception {

		m_RedrawNeeded = false;

		if (m_VisibleOnOrthoCamera == false) {
			return m_RedrawNeeded;
		}

		int size = m_Children.size();
		for (int i = 0; i < size; i++) {
			m_RedrawNeeded = m_Children.elementAt(i).draw(gl) || m_RedrawNeeded;
		}
		return m_RedrawNeeded;
	}

	public boolean updateVisiblity(float orthoCameraMinX, float orthoCameraMinY, float orthoCameraMaxX, float orthoCameraMaxY) {
		m_OrthoCameraMinX = orthoCameraMinX;
		m_OrthoCameraMinY = orthoCameraMinY;
		m_OrthoCameraMaxX = orthoCameraMaxX;
		m_OrthoCameraMaxY = orthoCameraMaxY;

		// Hidden unless always visible or the bounds overlap the camera rectangle; for example,
		// m_Left 2 with camera max X 1 lies wholly to the right and is hidden. When hidden, the
		// children are not updated and keep their old flags, but the early returns stop them from
		// being reached through this node.
		if (m_VisibleAndUseable == false || (m_AlwaysVisible == false && (m_Left > orthoCameraMaxX || m_Right < orthoCameraMinX || m_Top > orthoCameraMaxY || m_Bottom < orthoCameraMinY))) {
			m_VisibleOnOrthoCamera = false;
		} else {
			m_VisibleOnOrthoCamera = true;
			int size = m_Children.size();
			for (int i = 0; i < size; i++) {
				m_Children.elementAt(i).updateVisiblity(orthoCameraMinX, orthoCameraMinY, orthoCameraMaxX, orthoCameraMaxY);
			}
		}
		return m_VisibleOnOrthoCamera;
	}

	/**
	 * A bare node adds no calls of its own, so the total is the sum over its children.
	 */
	public int calculateDrawCalls() {
		int calls = 0;
		if (m_VisibleOnOrthoCamera == false) {
			return 0;
		}
		int size = m_Children.size();
		for (int i = 0; i < size; i++) {
			calls += m_Children.elementAt(i).calculateDrawCalls();
		}
		return calls;
	}

	public boolean isVisibleOnOrthoCamera() {
		return m_VisibleOnOrthoCamera;
	}

	public void setAlwaysVisible(boolean visible) {
		this.m_AlwaysVisible = visible;
	}

	public boolean setVisibleAndUseable_alternate() {
		setVisibleAndUseable(m_VisibleAndUseable == false);
		return m_VisibleAndUseable;
	}

	public boolean isVisibleAndUseable() {
		return m_VisibleAndUseable;
	}

	public void setVisibleAndUseable(boolean visible) {
		this.m_VisibleAndUseable = visible;
		// Forces the node hidden until the next updateVisiblity recomputes the flag, even when it
		// is made visible again.
		m_VisibleOnOrthoCamera = false;
	}

	public void setTouchable(boolean touchable) {
		this.m_Touchable = touchable;
	}
}
