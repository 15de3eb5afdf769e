/*
 * A drawable instance of a shared C_Model with its own colour, position, velocity, spin, optional
 * random shake and optional lifetime. Render moves the object by td, then builds the modelview
 * matrix from identity, the camera, translation, jitter and rotation, and draws the model's
 * arrays. CheckDie counts the lifetime down by whatever delta it is given. C_Multi_Object passes
 * milliseconds to CheckDie and seconds to Render, so life is in milliseconds and velocity and
 * rotspeed are per second.
 */
package com.PrileTo.ChainReaction;

import javax.microedition.khronos.opengles.GL10;

class C_Object
{
	private XYZ colour = null;
	private XYZ position = null;

	private XYZ velocity = null;
	private XYZ shake = null;
	private float rotspeed = 0;
	private XYZ rotaxis = null;
	private float rotation = 0;

	private C_Model model = null;

	private int life = 0;
	private boolean gotlife = false;
	/**
	 * Precomputed in setShake, so Render need not test all three components each frame.
	 */
	private boolean shakes = false;

	
	public  C_Object()
	{
		position = new XYZ();
		colour = new XYZ();

		velocity = new XYZ();
		rotation = 0;
		rotspeed = 0;
		rotaxis = new XYZ();
		shake = new XYZ();
		life = 0;
		gotlife = false;
		shakes = false;
	}
	
	public synchronized void setColour(XYZ col)
	{
		colour = col;
	}
	
	/**
	 * The reference is stored, and Render changes it in place, so the caller's XYZ moves along
	 * with the object.
	 */
	public synchronized void setPos(XYZ pos)
	{
		position = pos;
	}

	public synchronized XYZ getPos()
	{
		return position;
	}

	public synchronized void setVel(XYZ vel)
	{
		velocity = vel;
	}

	public synchronized void setShake(XYZ _shake)
	{
		shake = _shake;
		if(shake == null)
		{
			shakes = false;
		}
		else
		{
			// An all-zero shake turns jitter off.
			shakes = !(shake.x == 0 && shake.y == 0 && shake.z == 0);
		}
	}
	
	/**
	 * Setting any life starts a countdown; objects never given a life are never killed by
	 * CheckDie.
	 */
	public synchronized void setLife(int _life)
	{
		life = _life;
		gotlife = true;
	}
	
	public synchronized void setRotSpeed(float speed)
	{
		rotspeed = speed;
	}

	public synchronized void setRotAxis(XYZ rotation_axis)
	{
		rotaxis = rotation_axis;
	}

	public synchronized void AssignModel(C_Model mod)
	{
		model = mod;
	}
	
	public synchronized void Render(GL10 gl,C_Camera camera,float td)
	{
		// Do nothing if missing model...
		if(model == null) return;

		// Fix Position
		position.x = position.x + velocity.x * td;
		// Simple per-frame step: velocity.y 2 with td 0.016 adds 0.032.
		position.y = position.y + velocity.y * td;
		position.z = position.z + velocity.z * td;

		// Fix Rotation
		rotation = rotation + rotspeed * td;

		// Resetting to identity first stops transforms from earlier objects stacking up. The
		// camera is applied before the object's own translation and rotation.
		gl.glLoadIdentity();

		camera.Render(gl);
		gl.glTranslatef(position.x,position.y,position.z);
		// Jitter is uniform within half the shake on each axis and is not added to position, so
		// the object shakes in place without drifting.
		if(shakes) gl.glTranslatef((float)((Math.random()-0.5)*shake.x),(float)((Math.random()-0.5)*shake.y),(float)((Math.random()-0.5)*shake.z));
		// glRotatef takes degrees, and the call is skipped while the accumulated angle is exactly
		// 0.
		if(rotation != 0) gl.glRotatef(rotation,rotaxis.x,rotaxis.y,rotaxis.z);

		gl.glColor4f(colour.x, colour.y, colour.z, 1.0f);

		
		// Draw model
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Rewound because another user of the shared model buffer may have moved its position.
		model.vertices.position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, model.vertices);
		if(model.normals != null)
		{	
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			model.normals.position(0);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, model.normals);
		}
		gl.glDrawArrays(model.drawmode, 0, model.numvertices);

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Turning the normal array off again keeps a later model without normals from reading this
		// model's normals.
		if(model.normals != null) gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
		
	}
	
	/**
	 * Example: life 40 with delta 16 gives 24, then 8, then -8, and that third call returns true.
	 * Clearing gotlife makes every later call return false.
	 */
	public synchronized boolean CheckDie(int delta)
	{
		boolean kill = false;
		
		if(gotlife)
		{
			life -= delta;
			if(life <= 0) 
			{
				kill = true;
				gotlife = false;
			}
		}
		
		return kill;
	}
}
