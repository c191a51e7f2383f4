package com.pelmera.tools;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

/**
 * Perspective camera looking from an eye point at a centre point, with the world's y axis as up.
 * Keeps the camera's screen-right (side) and screen-up vectors, unit length, for billboards.
 */
public class CameraPerspective
{
    private float m_FovDegrees = 90.0f;
    private float m_Aspect = 1.0f;
    private float m_Near = 0.01f;
    private float m_Far = 50.0f;

    private Vector3D m_Eye = new Vector3D();
    private Vector3D m_Center = new Vector3D(0.0f, 0.0f, -1.0f);
    private static final Vector3D WORLD_UP = new Vector3D(0.0f, 1.0f, 0.0f);

    public Vector3D m_CameraCurrentSide = new Vector3D(1.0f, 0.0f, 0.0f);
    public Vector3D m_CameraCurrentUp = new Vector3D(0.0f, 1.0f, 0.0f);

    public void setCamera(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ)
    {
        m_Eye = new Vector3D(eyeX, eyeY, eyeZ);
        m_Center = new Vector3D(centerX, centerY, centerZ);

        Vector3D forward = new Vector3D(m_Center);
        forward.substract(m_Eye);
        forward.normalize();
        m_CameraCurrentSide.crossProduct(forward, WORLD_UP);
        m_CameraCurrentSide.normalize();
        m_CameraCurrentUp.crossProduct(m_CameraCurrentSide, forward);
    }

    /** vertical field of view in degrees */
    public void setFov(float degrees) { m_FovDegrees = degrees; }

    public void setupViewPort(int width, int height) { m_Aspect = (float) width / (float) height; }

    public void setNearFar(float near, float far)
    {
        m_Near = near;
        m_Far = far;
    }

    /** Sets the perspective projection, then leaves MODELVIEW current holding the camera's view. */
    public void setupProjectionMatrix_ViaPerspectiveCamera(GL10 gl)
    {
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, m_FovDegrees, m_Aspect, m_Near, m_Far);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        GLU.gluLookAt(gl, m_Eye.x, m_Eye.y, m_Eye.z, m_Center.x, m_Center.y, m_Center.z,
                WORLD_UP.x, WORLD_UP.y, WORLD_UP.z);
    }
}
