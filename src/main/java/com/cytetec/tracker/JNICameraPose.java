/*
 * Data holder filled by native code for one frame: nine floats, vertex and triangle arrays sized
 * at construction, and a state code.
 */
package com.cytetec.tracker;

public class JNICameraPose
{
    JNICameraPose(int no_vertices, int no_triangles)
    {
        vertices = new float[no_vertices];
        triangles = new int[no_triangles];
    }

    public float fx;
    public float fy;
    public float fz;
    public float ux;
    public float uy;
    public float uz;
    public float tx;
    public float ty;
    public float tz;

    public float []vertices;
    public int []triangles;
    public int state;
}
