/*
 * Declares the per-frame callback that frame listeners implement and the Frame it receives: a
 * width, a height and separate Y, U and V plane arrays, all in public mutable fields.
 */
package com.cytetec.tracker;

public interface IVideoCameraListener {
    /**
     * Called once per preview frame, in registration order, with the frame split into planes.
     */
    void onFrame(Frame frame);

    class Frame
    {
        /**
         * Keeps the arrays as given: y is width*height bytes, u and v a quarter of that each.
         */
        public Frame(int width, int height, byte[] y, byte[] u, byte[] v)
        {
            this.width = width;
            this.height = height;
            this.y = y;
            this.u = u;
            this.v = v;
        }

        public int width;
        public int height;

        public byte []y;
        public byte []u;
        public byte []v;
    }
}
