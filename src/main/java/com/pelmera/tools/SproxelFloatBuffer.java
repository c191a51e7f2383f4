/*
 * Keeps a growable direct float buffer in native byte order that holds fixed-size elements, each a
 * set number of floats. Appends write after the last used element and grow the storage when it
 * would overflow, copying the old contents over. Every method leaves the buffer position at 0.
 * reset_as_empty only drops the count, so the storage is reused.
 */
package com.pelmera.tools;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SproxelFloatBuffer
{
	/**
	 * Elements in use: the first count times floats-per-element floats are valid.
	 */
	public int m_current_element_count = 0;
	private int m_floats_per_element = 0;
	private int m_total_element_count = 0;
	public FloatBuffer m_Buffer = null;

	public SproxelFloatBuffer(int initial_size_count, int element_size_factor)
	{
		m_floats_per_element = element_size_factor;
		expandCreateBuffer(initial_size_count);
	}

	public void reset_as_empty()
	{
		m_current_element_count = 0;
	}

	public int getByteSize()
	{
		// Bytes in use, not capacity: 10 elements of 3 floats give 10 * 3 * 4 = 120.
		return (m_current_element_count * m_floats_per_element * 4);
	}

	public void expandCreateBuffer(int new_total_element_count_to_add)
	{
		// Capacity grows by the argument rather than being set to it, e.g. 100 plus 800 gives 900
		// elements.
		m_total_element_count += new_total_element_count_to_add;
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(m_total_element_count * m_floats_per_element * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer newBuffer = byteBuf.asFloatBuffer();

		// copy the existing content into the larger buffer
		if (m_Buffer != null)
		{
			((Buffer) newBuffer).position(0);
			((Buffer) m_Buffer).position(0);
			// The old buffer's limit is its capacity, so positioning it at 0 copies every stored
			// float.
			newBuffer.put(m_Buffer);
		}
		m_Buffer = newBuffer;
		((Buffer) m_Buffer).position(0);
	}

	public void appendBuffer(FloatBuffer to_be_appended)
	{
		int append_element_count = to_be_appended.capacity() / m_floats_per_element;
		if (m_current_element_count + append_element_count > m_total_element_count)
		{
			// grow by a multiple of the appended size, so many small appends don't each trigger a reallocation
			expandCreateBuffer(append_element_count * 8);
		}
		((Buffer) to_be_appended).position(0);
		((Buffer) m_Buffer).position(m_current_element_count * m_floats_per_element);
		m_Buffer.put(to_be_appended);
		((Buffer) m_Buffer).position(0);
		m_current_element_count += append_element_count;
	}

	public void appendArray(float[] to_be_appended)
	{
		int append_element_count = to_be_appended.length / m_floats_per_element;
		if (m_current_element_count + append_element_count > m_total_element_count)
		{
			expandCreateBuffer(append_element_count * 8);
		}
		int target_start_offset = m_current_element_count * m_floats_per_element;
		((Buffer) m_Buffer).position(target_start_offset);
		m_Buffer.put(to_be_appended);

		((Buffer) m_Buffer).position(0);
		m_current_element_count += append_element_count;
	}

}
