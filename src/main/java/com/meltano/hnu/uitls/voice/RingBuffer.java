/*
 * Fixed-size byte FIFO: write copies bytes in at wp and read copies them out at rp, and both wrap
 * to zero at size. One slot always stays empty so that rp == wp means empty, which leaves a
 * capacity of size - 1. Neither method blocks; each moves as many bytes as fit and returns that
 * count.
 */
package com.meltano.hnu.uitls.voice;

import android.util.Log;

public class RingBuffer {
	private int size, rp, wp;
	private byte buffer[];

	public RingBuffer(int size) {
		this.size = size;
		buffer = new byte[size];
		rp = wp = 0;
	}

	/**
	 * For size 8, rp 2 and wp 6, write space is 8 - 6 + 2 - 1 = 3 and read space is 4.
	 */
	private int checkSpace(boolean w) {
		int space;

		if (w) {
			if (wp > rp)
				space = size - wp + rp - 1;
			else if (wp < rp)
				space = rp - wp - 1;
			else
				space = size - 1;
		} else {
			if (wp > rp)
				space = wp - rp;
			else if (wp < rp)
				space = size - rp + wp;
			else
				space = 0;
		}

		return space;
	}

	public int read(byte data[], int len) {
		int carry = 0;

		int l = checkSpace(false);

		if (l == 0) // empty
			return 0;

		if (len > l)
			len = l;

		while (carry < len) {
			data[carry] = buffer[rp++];
			if (rp == size)
				rp = 0;
			carry++;
		}

		return len;
	}

	public int write(byte data[], int len) {
		int carry = 0;

		int l = checkSpace(true);
		if (l == 0) // full
		{
			Log.e(RingBuffer.class.getSimpleName(),
					"Buffer overrun. Data will not be written");
			return 0;
		}
		if (len > l)
			len = l;
		while (carry < len) {
			buffer[wp++] = data[carry];
			if (wp == size)
				wp = 0;
			carry++;
		}
		return len;
	}
}
