package com.vivo.widget.gallery.cache;

import java.util.ArrayList;

/**
 * A small pool of reusable byte buffers, all of one size. A buffer whose array was replaced by a
 * different size is not taken back.
 */
public class BytesBufferPool {
    private final int mPoolSize;
    private final int mBufferSize;
    private final ArrayList<BytesBuffer> mList;

    public static class BytesBuffer {
        public byte[] data;
        public int offset;
        public int length;

        private BytesBuffer(int capacity) {
            this.data = new byte[capacity];
        }
    }

    public BytesBufferPool(int poolSize, int bufferSize) {
        mList = new ArrayList<>(poolSize);
        mPoolSize = poolSize;
        mBufferSize = bufferSize;
    }

    public synchronized BytesBuffer get() {
        int n = mList.size();
        return n > 0 ? mList.remove(n - 1) : new BytesBuffer(mBufferSize);
    }

    public synchronized void recycle(BytesBuffer buffer) {
        if (buffer.data.length != mBufferSize || mList.size() >= mPoolSize) {
            return;
        }
        buffer.offset = 0;
        buffer.length = 0;
        mList.add(buffer);
    }
}
