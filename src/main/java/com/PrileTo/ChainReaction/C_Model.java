/*
 * Builds vertex arrays, and for spheres also normal arrays, in direct native-order float buffers
 * for OpenGL ES fixed-function drawing. GenGrid fills a line list for a 3D lattice, and GenSpheres
 * fills triangle strips for one or more spheres placed at shifted centres. Each generator sets
 * drawmode, numvertices and the buffers together and rewinds them to position 0. C_Object.Render
 * then hands the buffers to glVertexPointer/glNormalPointer and draws numvertices vertices with
 * drawmode.
 */
package com.PrileTo.ChainReaction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

class C_Model
{
	
	final float PI = 3.14159265358979f;
	final float TWOPI = 2.0f*PI;
	final float PID2 = PI/2.0f;
	
	
	/**
	 * Until a generator runs, numvertices 0 means a draw call renders nothing.
	 */
	public int drawmode = GL10.GL_POINTS;
	public int numvertices = 0;
	public FloatBuffer vertices = null;
	public FloatBuffer normals = null;

	/**
	 * Each lattice line is one GL_LINES pair running the full extent of one axis. Example: dim
	 * (1,1,1) gives 4 lines per family, so 8 vertices per family and 24 in all. Offset is
	 * subtracted from every point, so an offset of half the extent centres the grid on the origin.
	 */
	void GenGrid(CRVECTOR dim,XYZ spacing,XYZ offset)
	{
		// Set drawmode
		drawmode = GL10.GL_LINES;
		
		//Set number of Vertices
		numvertices = (dim.x+1)*(dim.y+1)*2 +
						(dim.x+1)*(dim.z+1)*2 +
						(dim.y+1)*(dim.z+1)*2 ;
		
		// Allocate buffers
		normals = null;
		// Each vertex takes 3 floats of 4 bytes, so 24 vertices need 288 bytes; the direct,
		// native-order buffer is what GL reads from.
		vertices = ByteBuffer.allocateDirect(numvertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		XYZ tmp;
		for(int x=0;x<=dim.x;x++)
		{
			for(int y=0;y<=dim.y;y++)
			{
				// The two puts per iteration are the two ends of one segment along z; splitting or
				// reordering them would pair the wrong endpoints.
				tmp = new XYZ(spacing.x * x,spacing.y * y, 0);
				tmp = tmp.subtract(offset);
				
				vertices.put(tmp.x);
				vertices.put(tmp.y);
				vertices.put(tmp.z);

				tmp = new XYZ(spacing.x * x,spacing.y * y, spacing.z * dim.z);
				tmp = tmp.subtract(offset);
				
				vertices.put(tmp.x);
				vertices.put(tmp.y);
				vertices.put(tmp.z);
			}
		}

		// Second family: segments along y, one per (x,z) lattice point.
		for(int x=0;x<=dim.x;x++)
		{
			for(int z=0;z<=dim.z;z++)
			{
				tmp = new XYZ(spacing.x * x,0, spacing.z * z);
				tmp = tmp.subtract(offset);
				
				vertices.put(tmp.x);
				vertices.put(tmp.y);
				vertices.put(tmp.z);

				tmp = new XYZ(spacing.x * x,spacing.y * dim.y, spacing.z * z);
				tmp = tmp.subtract(offset);
				
				vertices.put(tmp.x);
				vertices.put(tmp.y);
				vertices.put(tmp.z);
			}
		}

		
		// Third family: segments along x, one per (y,z) lattice point.
		for(int y=0;y<=dim.y;y++)
		{
			for(int z=0;z<=dim.z;z++)
			{
				tmp = new XYZ(0,spacing.y * y, spacing.z * z);
				tmp = tmp.subtract(offset);
				
				vertices.put(tmp.x);
				vertices.put(tmp.y);
				vertices.put(tmp.z);

				tmp = new XYZ(spacing.x * dim.x,spacing.y * y, spacing.z * z);
				tmp = tmp.subtract(offset);
				
				vertices.put(tmp.x);
				vertices.put(tmp.y);
				vertices.put(tmp.z);
			}
		}	

	// Each put advanced the position to the end, so the buffer is rewound for GL to read from the
	// start.
	vertices.position(0);

	}
	/**
	 * Each sphere is sections/2 latitude bands, and each band is a strip of (sections+1)*2
	 * vertices. Example: sections 8 gives 4 bands of 18, so 72 vertices per sphere and 144 for
	 * case_count 2.
	 */
	void GenSpheres(float radius, int sections, int case_count)
	{
		XYZ temp = new XYZ();
		XYZ spherePos = new XYZ();
		
		double angle1,angle2;
		
		// set draw mode
		drawmode = GL10.GL_TRIANGLE_STRIP;

		// Enforce acceptable values
		if(radius < 0) radius = -radius;
		// A zero radius is replaced by a tiny one, so the sphere still has size.
		if(radius == 0) radius = 0.001f;
		if(sections < 0) sections = -sections;
		if(sections <4) sections = 4;

		// Calculate required vertices
		numvertices = ((sections+1)*(sections/2))*2 * case_count;
		
		// Allocate memory
		vertices = ByteBuffer.allocateDirect(numvertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		normals = ByteBuffer.allocateDirect(numvertices * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

		spherePos.x = 0;
		spherePos.y = 0;
		spherePos.z = 0;

		// Generate each case
		for(int h=0;h<case_count;h++)
		{
			// Centre changes build on the previous case because no case resets the other
			// coordinates. So h=0 is at (0,0,0), 1 at (r,0,0), 2 at (r,r,0), 3 at (r,r,r), 4 at
			// (0,r,r), 5 at (0,0,r), and h of 6 or more stays at (0,0,r).
			switch(h)
			{
			case 1:
				spherePos.x = radius;
				break;
			case 2:
				spherePos.y = radius;
				break;
			case 3:
				spherePos.z = radius;
				break;
			case 4:
				spherePos.x = 0;
				break;
			case 5:
				spherePos.y = 0;
				break;
			default:
				break;
			}
			for(int j=0;j<sections/2;j++)
			{
				// The latitude starts at -PI/2 and steps by TWOPI/sections. With sections 8 the
				// step is 45 degrees, giving bands starting at -90, -45, 0 and 45 and ending at
				// +90.
				angle1 = j * TWOPI / sections - PID2;
				angle2 = (j+1) * TWOPI/sections - PID2;
				for(int i=0;i<=sections;i++)
				{
					// This is a point on the unit sphere, so it also serves directly as the
					// outward normal. Only the vertex is scaled by radius and shifted by the
					// centre.
					temp.x = (float)Math.cos(angle1)*(float)Math.cos(i * TWOPI / sections);
					temp.y = (float)(Math.sin(angle1));
					temp.z = (float)Math.cos(angle1)*(float)Math.sin(i * TWOPI / sections);
					vertices.put(spherePos.x + temp.x * radius);
					vertices.put(spherePos.y + temp.y * radius);
					vertices.put(spherePos.z + temp.z * radius);
					normals.put(temp.x);
					normals.put(temp.y);
					normals.put(temp.z);
					temp.x = (float)Math.cos(angle2)*(float)Math.cos(i * TWOPI / sections);
					temp.y = (float)(Math.sin(angle2));
					temp.z = (float)Math.cos(angle2)*(float)Math.sin(i * TWOPI / sections);
					vertices.put(spherePos.x + temp.x * radius);
					vertices.put(spherePos.y + temp.y * radius);
					vertices.put(spherePos.z + temp.z * radius);
					normals.put(temp.x);
					normals.put(temp.y);
					normals.put(temp.z);
				}
			}
		}
		// Both buffers are rewound so GL reads them from the first vertex.
		vertices.position(0);
		normals.position(0);
	}	
}
