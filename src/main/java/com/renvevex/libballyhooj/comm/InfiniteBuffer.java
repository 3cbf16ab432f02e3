/*
 * Holds incoming bytes in a circular array that a reader consumes tentatively: reads advance
 * readPos, reset rewinds to mark, and commit discards what was read. Writes go in at writePos and
 * double the array through grow when needed, so after a BufferUnderflowException a caller can
 * reset and retry once more bytes arrive.
 */
package com.renvevex.libballyhooj.comm;

import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Circular byte buffer that doubles its capacity whenever it would overflow.
 */
public class InfiniteBuffer
{
	private int capacity;
	private int mark;
	private int readPos;
	private int writePos;
	/**
	 * Bytes from mark to writePos, including ones read but not yet committed.
	 */
	private int count;
	private byte[] buffer = null;

	public InfiniteBuffer(int capacity)
	{
		this.capacity = capacity;
		this.buffer = new byte[capacity];
		mark = 0;
		readPos = 0;
		writePos = 0;
		count = 0;
	}

	/**
	 * Unrolls the data from mark to the front of the new array, in two copies when it wraps, and
	 * keeps readPos at the same offset from mark. With old capacity 8, mark 6, writePos 3, count 5
	 * and readPos 1, the new readPos is 5 - (3 - 1) = 3.
	 */
	private void grow()
	{
		byte[] oldBuffer = buffer;
		int oldCapacity = capacity;
		capacity *= 2;
		buffer = new byte[capacity];
		Timber.v("growing buffer from " + oldCapacity + " to " + capacity);
		if(mark <= writePos)
			System.arraycopy(oldBuffer, mark, buffer, 0, count);
		else
		{
			int lenToEnd = oldCapacity - mark;
			System.arraycopy(oldBuffer, mark, buffer, 0, lenToEnd);
			System.arraycopy(oldBuffer, 0, buffer, lenToEnd, writePos);
		}
		if(readPos >= mark)
			readPos = readPos - mark;
		else
		{
			int lenAvailable = writePos - readPos;
			int lenToEnd = count - lenAvailable;
			readPos = lenToEnd;
		}
		mark = 0;
		writePos = count;
	}

	/**
	 * count becomes the unread bytes, measured across the wrap when writePos is behind readPos.
	 */
	public void commit()
	{
		mark = readPos;
		if(writePos >= readPos)
			count = writePos - readPos;
		else
			count = (capacity - readPos) + writePos;
	}

	public byte getByte() throws BufferUnderflowException
	{
		byte[] bytes = getBytes(1);
		return bytes[0];
	}

	public byte[] getBytes(int num) throws BufferUnderflowException
	{
		if(num > count)
			throw new BufferUnderflowException();
		// When mark <= writePos the data is contiguous. Otherwise readPos sits in the tail after
		// mark or the head before writePos, and a tail read that reaches the end is copied in two
		// pieces.
		if(mark <= writePos)
		{
			if(readPos + num > writePos)
				throw new BufferUnderflowException();
			byte[] returnBuffer = Arrays.copyOfRange(buffer, readPos, readPos + num);
			readPos += num;
			if(readPos >= capacity)
				readPos = readPos - capacity;
			return returnBuffer;
		}
		else
		{
			if(readPos >= mark)
			{
				if(readPos + num < capacity)
				{
					byte[] returnBuffer = Arrays.copyOfRange(buffer, readPos, readPos + num);
					readPos += num;
					if(readPos >= capacity)
						readPos = readPos - capacity;
					return returnBuffer;
				}
				else
				{
					int lenToEnd = capacity - readPos;
					int remaining = num - lenToEnd;
					if(remaining > writePos)
						throw new BufferUnderflowException();
					byte[] returnBuffer = new byte[num];
					System.arraycopy(buffer, readPos, returnBuffer, 0, lenToEnd);
					System.arraycopy(buffer, 0, returnBuffer, lenToEnd, remaining);
					readPos = remaining;
					return returnBuffer;
				}
			}
			else
			{
				if(readPos + num > writePos)
					throw new BufferUnderflowException();
				byte[] returnBuffer = Arrays.copyOfRange(buffer, readPos, readPos + num);
				readPos += num;
				return returnBuffer;
			}
		}
	}

	public int getInt() throws BufferUnderflowException
	{
		byte[] bytes = getBytes(4);
		try
		{
			return ByteBuffer.wrap(bytes).getInt();
		} catch (NumberFormatException ex)
		{
			throw new BufferUnderflowException();
		}
	}

	public byte[] getTheRest()
	{
		try
		{
			// The unread length is count minus the bytes read since mark: capacity 8, mark 6,
			// readPos 1 and count 5 give 5 - 3 = 2.
			byte[] bytes = getBytes(count - ((readPos - mark + capacity) % capacity));
			return bytes;
		} catch (BufferUnderflowException ex)
		{
			return new byte[0];
		}
	}

	public void put(byte[] data)
	{
		put(data, 0, data.length);
	}

	public void put(byte[] data, int offset, int length)
	{
		// Growing already at equality keeps the array from ever filling, so writePos equals mark
		// only when the buffer is empty. The recursion doubles again until the data fits.
		if(count + length >= capacity)
		{
			grow();
			put(data, offset, length);
			return;
		}

		if(writePos >= mark)
		{
			if(writePos + length >= capacity)
			{
				int lenToEnd = capacity - writePos;
				System.arraycopy(data, offset, buffer, writePos, lenToEnd);
				System.arraycopy(data, offset + lenToEnd, buffer, 0, length - lenToEnd);
				writePos = length - lenToEnd;
			}
			else
			{
				System.arraycopy(data, offset, buffer, writePos, length);
				writePos += length;
			}
		}
		else
		{
			System.arraycopy(data, offset, buffer, writePos, length);
			writePos += length;
		}
		count += length;
	}

	public void reset()
	{
		readPos = mark;
	}

	public static class BufferUnderflowException extends Exception
	{
		public BufferUnderflowException()
		{
			super("Buffer Underflow");
		}
	}
}
