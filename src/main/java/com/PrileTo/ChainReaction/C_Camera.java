package com.PrileTo.ChainReaction;

import android.opengl.GLU;

import javax.microedition.khronos.opengles.GL10;

class C_Camera {

	/* basic camera class
	 * keeps a position plus view, up and right vectors
	 */
	private XYZ Position; 
	
	/**
	 * These start perpendicular and unit length (view -Z, right +X, up +Y). The Get* methods and
	 * gluLookAt rely on that.
	 */
	private XYZ ViewDir; 
	private XYZ RightVector; 
	private XYZ UpVector;

	private float	Rotx, Roty, Rotz;
	final private float PI 	 = 3.1415927f;
	/**
	 * PI/180, which converts the degree angles passed to the Rotate methods into radians.
	 */
	final private float PID180 = 0.017453292f;
	
	public C_Camera()								////Constructor
	{										    
		Position 		= new XYZ();
		ViewDir 		= new XYZ();
		UpVector 	= new XYZ();	 
		
		RightVector 	= new XYZ(); 
		Position.setVals(0.0f, 0.0f,0.0f);		// Init the position to zero
	    ViewDir.setVals(0.0f,0.0f,-1.0f);	   	// Init the view to a std starting view
		UpVector.setVals(0.0f, 1.0f, 0.0f); 	// Init the up vector
		RightVector.setVals(1.0f, 0.0f,0.0f);	// Init the right vector
		Rotz = 0.0f;							// Init the rotation
		Roty = 0.0f;							// Init the rotation
		Rotx = 0.0f;							// Init the rotation
	}
	//=======================================================================
	//================================
	// Resets the camera 
	//================================
	public synchronized void Reset() {
		Position.setVals(0.0f,0.0f,0.0f);		// Init the position to zero
		ViewDir.setVals(0.0f,0.0f,-1.0f);     	// Init the view to a std starting view
		UpVector.setVals(0.0f, 1.0f,0.0f); 	// Init the up vector
		RightVector.setVals(1.0f,0.0f,0.0f);	// Init the right vector
		Rotz = 0.0f;						// Init the rotation
		Roty = 0.0f;						// Init the rotation
		Rotx = 0.0f;						// Init the rotation
	}
	//=======================================================================
	public  synchronized void Move(XYZ Direction) {
		
		//Sometimes vars are null pointers
		if (Direction == null) return;
		
		// Adds a world-space offset, while MoveForward, StrafeRight and MoveUpward move along the
		// camera axes.
		Position.x += Direction.x;
		Position.y += Direction.y;
		Position.z += Direction.z;
	}
	//=======================================================================
//==========================================
// Rotates the camera around it's position 
// Pitch (turn up and down)
//==========================================
public synchronized void RotateX(float Angle)
	{
		// Angle is in degrees. A positive angle tilts the view toward the up vector, and
		// RightVector is left unchanged.
		Rotx += Angle;		 // Rotate around the x-Axis
		
		/* Rotate viewdir and up vector around RightVector by "Angle" degrees.
		 The view direction is mixed with the up vector by cos/sin of the angle,
		 then the UpVector is recalculated as a cross product of the viewDir and
		 RightVector, giving an UpVector perpendicular to the viewDir.
		 */
			ViewDir = ViewDir.multiply((float) Math.cos(Angle * PID180)).add(UpVector.multiply((float) Math.sin(Angle * PID180))).normalize();
			UpVector = ViewDir.crossProduct(RightVector).negative();
	}
	//=======================================================================
	//==========================================
// Rotates the camera around it's position
	 //Yaw    ( left and right )
	//==========================================
	public  synchronized void RotateY(float Angle)
	{
		// Once the two negations cancel, View becomes cos(a)*View + sin(a)*Right. So a positive
		// angle turns the view toward the right vector, and UpVector is left unchanged.
		Roty -= Angle;//Rotate around the Y-Axis

			// Rotate viewdir and rightvector around UpVector by "Angle" degrees
	
			ViewDir = ViewDir.multiply((float) Math.cos(Angle * -PID180)).subtract(RightVector.multiply((float) Math.sin(Angle * -PID180))).normalize();
			// With the usual cross product, View x Up for (0,0,-1) and (0,1,0) is (1,0,0). So no
			// negation is needed here, while RotateX negates View x Right to get Up.
			RightVector = ViewDir.crossProduct(UpVector); // (No Negative here...)
	}
	//=======================================================================
	//==========================================
	// Rotates the camera around it's position
	// Roll
	//==========================================
	public synchronized void RotateZ(float Angle)
	{
		Rotz += Angle;              // Rotate around the z
		
			RightVector = RightVector.multiply((float) Math.cos(Angle * PID180)).add(UpVector.multiply((float) Math.sin(Angle * PID180))).normalize();
			UpVector = ViewDir.crossProduct(RightVector).negative();
		
	}
	//=======================================================================
    /** position viewer in world:
     *  looks from Position towards Position + ViewDir, with UpVector as up
     */
    public synchronized void Render(GL10 gl) {
			// The target is one unit along ViewDir. gluLookAt multiplies onto the current matrix,
			// so the caller must select modelview and set the base matrix first. ViewDir must not
			// be parallel to UpVector.
			float centerX = Position.x + ViewDir.x;
			float centerY = Position.y + ViewDir.y;
			float centerZ = Position.z + ViewDir.z;
	
		GLU.gluLookAt (gl, Position.x, Position.y, Position.z, centerX, centerY, centerZ, UpVector.x, UpVector.y, UpVector.z);
	}
	//=======================================================================
	//                Camera Movement functions:
	//-----------------------------------------------------------------------

public synchronized void MoveForward( float Distance )
{
	// Move along the view direction

	     Position.x += (ViewDir.x * (Distance));
	     Position.y += (ViewDir.y * (Distance));
	     Position.z += (ViewDir.z * (Distance));
}

//=======================================================================
public synchronized void StrafeRight (float Distance) {
	// Movement to the right of viewer
	     Position.x += (RightVector.x * (Distance));
	     Position.y += (RightVector.y * (Distance));
	     Position.z += (RightVector.z * (Distance));
}
//=======================================================================
public synchronized void MoveUpward (float Distance)
{
	// Move along the up vector

	     Position.x += (UpVector.x * (Distance));
	     Position.y += (UpVector.y * (Distance));
	     Position.z += (UpVector.z * (Distance));	 
}
//=======================================================================
// Each of the following returns the axis closest to a camera direction as a letter, its case giving the sign

    public synchronized char GetRight()
    {
        // The largest absolute component wins, and upper case means positive. A tie between X and
        // another axis goes to X; a Y-Z tie goes to Y. An all-zero vector gives 'x', and the start
        // vector (1,0,0) gives 'X'.
        char Return;
        float X = Math.abs(RightVector.x);
        float Y = Math.abs(RightVector.y);
        float Z = Math.abs(RightVector.z);
        if (Y > X)
        {
            if (Z > Y)
            {
                // Z Direction
                if (RightVector.z > 0) Return = 'Z';
                else Return = 'z';

            }
            else
            {
                // Y Direction
                if (RightVector.y > 0) Return = 'Y';
                else Return = 'y';



            }

        }
        else
        {
            // X Direction?

            if (Z > X)
            {
                // Z Direction
                if (RightVector.z > 0) Return = 'Z';
                else Return = 'z';



            }
            else
            {

                // X Direction
                if (RightVector.x > 0)  Return = 'X';
                else Return = 'x';


            }



        }
                return Return;
	}

//=======================================================================
//=======================================================================
	public synchronized char GetUp(){
		// Ties go X-Y to Y, Y-Z to Y, and X-Z to Z. The start vector (0,1,0) gives 'Y'.
		char Return;
        float X = Math.abs(UpVector.x);
        float Y = Math.abs(UpVector.y);
        float Z = Math.abs(UpVector.z);
        if (Z > Y)
        {
            if (X > Z)
            {
                // X Direction
                if (UpVector.x > 0) Return = 'X';
                else Return = 'x';


            }
            else
            {
                // Z Direction
                if (UpVector.z > 0) Return = 'Z';
                else Return = 'z';
            }

        }
        else
        {
            // X Direction?

            if (X > Y)
            {
                // X Direction
                if (UpVector.x > 0) Return =  'X';
                else Return = 'x';
            }
            else
            {

                // Y Direction
                if (UpVector.y > 0) Return = 'Y';
                else Return = 'y';
            }



        }
		return Return;
		
		
	}
	//=======================================================================
	//=======================================================================
	public synchronized char GetForward(){
		// Case is inverted here: upper case means the component is negative, so the start view
		// (0,0,-1) gives 'Z'. Ties go X-Z to Z, X-Y to X, and Y-Z to Z.
		char Return;
		 // returns which direction we are looking
    float X = Math.abs(ViewDir.x);
    float Y = Math.abs(ViewDir.y);
    float Z = Math.abs(ViewDir.z);
    if (X > Z)
    {
        if (Y > X)
        {

            // Y Direction
            if ( ViewDir.y < 0)  Return = 'Y';
            else  Return = 'y';
        }
        else
        {
        // x Direction
        if ( ViewDir.x < 0)  Return = 'X';
        else Return =  'x';
        }

    }
    else {

        // Z OR Y?
        if (Y > Z)
        {
        // Y Direction,
        if ( ViewDir.y < 0)  Return = 'Y';
        else  Return =  'y';



        }
        else
        {

            // z Direction
        if ( ViewDir.z < 0)  Return = 'Z';
        else Return =  'z';

        }

    }
		return Return;

		}
	//=======================================================================
	
	//=======================================================================
	public synchronized char GetLeft(){
	
		// Same tests as GetRight with the sign flipped: upper case when RightVector's component is
		// negative, so the start vector gives 'x'.
		char Return;
		// well get the opposite one
		  float X = Math.abs(RightVector.x);
	        float Y = Math.abs(RightVector.y);
	        float Z = Math.abs(RightVector.z);
	        if (Y > X)
	        {
	            if (Z > Y)
	            {
	                // Z Direction
	                if (RightVector.z < 0) Return = 'Z';
	                else Return = 'z';

	            }
	            else
	            {
	                // Y Direction
	                if (RightVector.y < 0) Return = 'Y';
	                else Return = 'y';



	            }

	        }
	        else
	        {
	            // X Direction?

	            if (Z > X)
	            {
	                // Z Direction
	                if (RightVector.z < 0) Return = 'Z';
	                else Return = 'z';



	            }
	            else
	            {

	                // X Direction
	                if (RightVector.x < 0) Return = 'X';
	                else Return = 'x';


	            }



	        }
	                return Return;
		}
	//=======================================================================
	//=======================================================================
	public synchronized char GetDown(){
		// GetUp with the sign flipped, so the start up vector gives 'y'.
		char Return;
		// well get the opposite one
		  float X = Math.abs(UpVector.x);
	        float Y = Math.abs(UpVector.y);
	        float Z = Math.abs(UpVector.z);
	        if (Z > Y)
	        {
	            if (X > Z)
	            {
			                // X Direction
			                if (UpVector.x < 0) Return = 'X';
			                else Return = 'x';


			            }
			            else
			            {
			                // Z Direction
			                if (UpVector.z < 0) Return = 'Z';
			                else Return = 'z';
			            }

			        }
			        else
			        {
			            // X Direction?

			            if (X > Y)
			            {
			                // X Direction
			                if (UpVector.x < 0) Return =  'X';
			                else Return = 'x';
			            }
			            else
			            {

			                // Y Direction
			                if (UpVector.y < 0) Return = 'Y';
			                else Return = 'y';
			            }



			        }
					return Return;
			
		}
	//=======================================================================
	//=======================================================================
	public synchronized char GetBackward(){
		  // returns the direction opposite to where we are looking
	    char Return;
		// Same ties as GetForward, but upper case for a positive component, so the start view
		// gives 'z'.
		float X = Math.abs(ViewDir.x);
	    float Y = Math.abs(ViewDir.y);
	    float Z = Math.abs(ViewDir.z);
	    if (X > Z)
	    {
	        if (Y > X)
	        {

	            // Y Direction
	            if ( ViewDir.y > 0)  Return = 'Y';
	            else Return = 'y';
	        }
	        else
	        {
	        // x Direction
	        if ( ViewDir.x > 0)  Return = 'X';
	        else Return = 'x';
	        }

	    }
	    else {

	        // Z OR Y?
	        if (Y > Z)
	        {
	        // Y Direction,
	        if ( ViewDir.y > 0)  Return =  'Y';
	        else Return =  'y';



	        }
	        else
	        {

	            // z Direction
	        if ( ViewDir.z > 0)  Return =  'Z';
	        else Return =  'z';

	        }

	    }
			return Return;

		}
	
} //endclass
