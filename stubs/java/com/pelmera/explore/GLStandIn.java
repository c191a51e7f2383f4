package com.pelmera.explore;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GPU (OpenGL ES 1.x through GL10 and GL11): draws nothing. It hands out fresh
 * texture and buffer names, reports a maximum texture size of 2048, answers plain strings, and
 * counts each call by method name.
 */
public class GLStandIn {

	public static final int MAX_TEXTURE_SIZE = 2048;

	public final Map<String, Integer> calls = new HashMap<String, Integer>();
	private int m_NextName = 1;

	public final GL11 gl = (GL11) Proxy.newProxyInstance(GLStandIn.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
				String name = method.getName();
				calls.merge(name, 1, Integer::sum);
				switch (name) {
				case "glGenTextures":
				case "glGenBuffers":
					int count = (Integer) args[0];
					for (int i = 0; i < count; i++) {
						if (args[1] instanceof IntBuffer)
							((IntBuffer) args[1]).put(((IntBuffer) args[1]).position() + i, m_NextName++);
						else
							((int[]) args[1])[(Integer) args[2] + i] = m_NextName++;
					}
					return null;
				case "glGetIntegerv":
					// Every query except the maximum texture size answers 8 in this stub, whereas
					// a real OpenGL ES driver writes the current value of the queried state, which
					// differs by name and device.
					int value = ((Integer) args[0]) == GL10.GL_MAX_TEXTURE_SIZE ? MAX_TEXTURE_SIZE : 8;
					if (args[1] instanceof IntBuffer)
						((IntBuffer) args[1]).put(((IntBuffer) args[1]).position(), value);
					else
						((int[]) args[1])[(Integer) args[2]] = value;
					return null;
				case "glGetString":
					return ((Integer) args[0]) == GL10.GL_EXTENSIONS ? "" : "GL stand-in";
				case "toString":
					return "GLStandIn";
				case "hashCode":
					return System.identityHashCode(proxy);
				case "equals":
					return proxy == args[0];
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return false;
				if (type == int.class)
					return 0;
				return null;
			});

	public int count(String method) {
		return calls.getOrDefault(method, 0);
	}
}
