package com.PrileTo.ChainReaction;

import android.os.Bundle;

/**
 * Holds the 3D board as a grid of atom cells, plus one undo copy and one redo copy. It keeps a
 * render object for each occupied cell in step with that cell's state.
 */
class Grid {
	class Atom {
		//FLAGS:[MASS][CRITICAL MASS]
		int flag[];
		int type;
		int owner;
		
		C_Object RenderObject;
		
		public static final int TYPE_EMPTY = 0;
		public static final int TYPE_ATOM = 1;
		public static final int TYPE_EXPLOSION = 2;
		
		public static final int FLAG_MASS = 0;
		public static final int FLAG_CMASS = 1;
		public static final int SLOW_ROT = 30;
		public static final int FAST_ROT = 240;
		
		public Atom(){
			flag = new int[2];
			flag[0] = 0;
			flag[1] = 0;
			type = TYPE_EMPTY;
			owner = 0;
			RenderObject = null;
		}

		public Atom(Atom old) {
			flag = new int[2];
			flag[0] = old.flag[0];
			flag[1] = old.flag[1];
			type = old.type;
			owner = old.owner;
			// A copy carries only the game state, never the render object. The undo and redo
			// buffers therefore never own scene objects, and killing a live cell's object cannot
			// affect them.
			RenderObject = null;
		}
	}
	
	private static final int SphereDetail = 14;
	private static final float SphereSize = 0.5f;
	public static final int ExplosionTime = 250;
	private static final int MaxTransientExplosionObjects = 256;					//The max number of transient explosion objects
	
	/**
	 * Indexed by electron count, 1 to 6; slot 0 is never filled.
	 */
	private C_Model[] model = new C_Model[7];
	private C_Object GridObject = null;
	
	private Atom[][][] cell = null;
	private Atom[][][] saved_cell = null;
	private Atom[][][] redo_cell = null;
	private CRVECTOR dimension;
	
	public static final int AtomSpacing = 2;
	
	
	public Grid(CRVECTOR r){
		dimension = new CRVECTOR();
		
		//Generate atom spheres to represent the number of electrons.
		model[1] = new C_Model();
		model[1].GenSpheres(SphereSize, SphereDetail, 1);
		model[2] = new C_Model();
		model[2].GenSpheres(SphereSize, SphereDetail, 2);
		model[3] = new C_Model();
		model[3].GenSpheres(SphereSize, SphereDetail, 3);
		model[4] = new C_Model();
		model[4].GenSpheres(SphereSize, SphereDetail, 4);
		model[5] = new C_Model();
		model[5].GenSpheres(SphereSize, SphereDetail, 5);
		model[6] = new C_Model();
		model[6].GenSpheres(SphereSize, SphereDetail, 6);
		
		GridObject = new C_Object();
		GridObject.setPos(new XYZ(0.0f, 0.0f, 0.0f));
		GridObject.setVel(new XYZ(0.0f, 0.0f, 0.0f));
		GridObject.setColour(new XYZ(1.0f, 1.0f, 1.0f));
		
		resizegrid(r);
	}
	
	/*Spawn an atom emitted from an exploding atom
	 * - Given a starting point, a velocity vector, a colour, and a player, spawn an atom in the scene.
	 */
	private void SpawnFlyingAtom(float x, float y, float z, float dx, float dy, float dz, int colour, C_Player porigin) {
		// Without a player there is no colour to give the atom, so nothing is spawned.
		if (porigin == null) {return;}
		
		if (CRRenderer.RenderQueue != null) {
			// Once 256 transient objects are live, flying atoms are dropped rather than queued.
			// This stops a large chain reaction from growing the render queue without bound.
			if (CRRenderer.RenderQueue.GetTransientCount() >= MaxTransientExplosionObjects) {
				return;
			}
		}
		
		try {
			C_Object sphere = new C_Object();
			
			//Set up the spawned atom 
			sphere.setPos(new XYZ(x, y, z));
			sphere.setVel(new XYZ(dx, dy, dz));
			sphere.AssignModel(model[1]);
			sphere.setColour(porigin.getColour(colour));
			
			// ExplosionTime is passed as the object's lifetime here, unlike the persistent atoms
			// added elsewhere.
			CRRenderer.RenderQueue.AddObject(sphere, ExplosionTime);
		}
		catch (OutOfMemoryError e){
			//Oops we couldn't spawn this atom, so don't display it.
		}
	}
	
	//Save a copy of the last grid config to the undo buffer.
	public void CreateUndoPoint() {
		for (int x = 0; x < dimension.x; x++) {
			for (int y = 0; y < dimension.y; y++) {
				for (int z = 0; z < dimension.z; z++) {
					// Overwrites the whole buffer, so only one undo step is kept.
					saved_cell[x][y][z] = new Atom(cell[x][y][z]);
				}
			}
		}
		
	}
	
	//Save a copy of the last grid config to the redo buffer
	public void CreateRedoPoint() {
		for (int x = 0; x < dimension.x; x++) {
			for (int y = 0; y < dimension.y; y++) {
				for (int z = 0; z < dimension.z; z++) {
					// Overwrites the whole buffer, so only one redo step is kept.
					redo_cell[x][y][z] = new Atom(cell[x][y][z]);
				}
			}
		}
	}
	
	//Store the grid data to the given bundle 
	public void SaveState(Bundle icicle){
		if (icicle == null) {
			return;
		}
		//store in an array.
		//[0] - Mass
		//[1] - CMass
		//[2] - type
		//[3] - owner
		final int gx = dimension.x;
		final int gy = dimension.y;
		final int gz = dimension.z;
		
		// Four ints per cell, in the order mass, critical mass, type, owner. LoadState reads them
		// back in that same order. Math.max keeps a negative product from reaching the array size.
		final int vol = Math.max(0, gx*gy*gz)*4;
		int[] data = new int[vol];
		int p = 0;
		for (int ix = 0; ix < gx; ++ix) {
			for (int iy = 0; iy < gy; ++iy) {
				for (int iz = 0; iz < gz; ++iz) {
					Atom a = cell[ix][iy][iz];
					if (a == null) {
						a = new Atom();
					}
					data[p++] = a.flag[Atom.FLAG_MASS];
					data[p++] = a.flag[Atom.FLAG_CMASS];
					data[p++] = a.type;
					data[p++] = a.owner;
				}
			}
		}
		
		icicle.putInt("Grid_dim_x", gx);
		icicle.putInt("Grid_dim_y", gy);
		icicle.putInt("Grid_dim_z", gz);
		icicle.putIntArray("Grid_cells_v2", data);
	}
	
	//Attempt to load a saved grid from the given bundle.
	
	public void LoadState(final Bundle icicle, final C_Player porigin){
		if (icicle == null) {
			return;
		}
		
		//Retrieve data first to get game size
		final int gx = icicle.getInt("Grid_dim_x", -1);
		final int gy = icicle.getInt("Grid_dim_y", -1);
		final int gz = icicle.getInt("Grid_dim_z", -1);
		final int[] data = icicle.getIntArray("Grid_cells_v2");
		
		// The packed array is used only when the saved dimensions equal this grid's and it holds
		// exactly 4 ints per cell. For a 3x4x2 grid that is 24 cells and 96 ints. Anything else
		// falls through to the per-cell keys below.
		if (data != null && gx == dimension.x && gy == dimension.y && gz == dimension.z && data.length == (dimension.x*dimension.y*dimension.z*4)) {
			int p = 0;
			for (int ix = 0; ix < dimension.x; ++ix) {
				for (int iy = 0; iy < dimension.y; ++iy) {
					for (int iz = 0; iz < dimension.z; ++iz) {
						cell[ix][iy][iz] = new Atom();
						cell[ix][iy][iz].flag[Atom.FLAG_MASS] = data[p++];
						cell[ix][iy][iz].flag[Atom.FLAG_CMASS] = data[p++];
						cell[ix][iy][iz].type = data[p++];
						cell[ix][iy][iz].owner = data[p++];
						
						//create an atom object for each valid atom we find.
						if (cell[ix][iy][iz].type == Atom.TYPE_ATOM){
							try {
								C_Object sphere = new C_Object();
								sphere.setPos(new XYZ(ix*AtomSpacing, iy*AtomSpacing, iz*AtomSpacing));
								sphere.setVel(new XYZ(0, 0, 0));
								// An atom one short of its critical mass spins fast. With critical
								// mass 4, mass 3 gets FAST_ROT while masses 1 and 2 get SLOW_ROT.
								if (cell[ix][iy][iz].flag[Atom.FLAG_MASS] == (cell[ix][iy][iz].flag[Atom.FLAG_CMASS] - 1)){
									sphere.setRotSpeed(Atom.FAST_ROT);
								} else {
									sphere.setRotSpeed(Atom.SLOW_ROT);
								}
								// Math.random() is below 1, so Math.random()%2 is the same value.
								// Each component is r1*(2*r2-1), which lies within -1 to 1 before
								// normalising to a random spin axis.
								sphere.setRotAxis((new XYZ(
										 (float)(Math.random()*((Math.random()%2)*2-1)),
										 (float)(Math.random()*((Math.random()%2)*2-1)),
										 (float)(Math.random()*((Math.random()%2)*2-1))
										)).normalize());
								if (cell[ix][iy][iz].flag[Atom.FLAG_MASS] >= 0 && cell[ix][iy][iz].flag[Atom.FLAG_MASS] < model.length) {
									sphere.AssignModel(model[cell[ix][iy][iz].flag[Atom.FLAG_MASS]]);
								}
								sphere.setColour(porigin.getColour(cell[ix][iy][iz].owner));
								CRRenderer.RenderQueue.AddObject(sphere);
								cell[ix][iy][iz].RenderObject = sphere;
							} catch (OutOfMemoryError e) {
								//We can't create an atom so don't.
								//Note we have already set the data so when created this atom should be part of the new workable grid.
								cell[ix][iy][iz].RenderObject = null;
							}
						}
					}
				}
			}
			
		}
		else {
		//attempt to load cell data from the bundle.
		for (int ix = 0; ix < dimension.x; ++ix) {
			for (int iy = 0; iy < dimension.y; ++iy) {
				for (int iz = 0; iz < dimension.z; ++iz) {
					cell[ix][iy][iz] = new Atom();
					
					String tag1 = "Grid_Cell_" + Integer.toString(ix) + "_" + Integer.toString(iy) + "_" + Integer.toString(iz) + "_Mass";
					String tag2 = "Grid_Cell_" + Integer.toString(ix) + "_" + Integer.toString(iy) + "_" + Integer.toString(iz) + "_CMass";
					String tag3 = "Grid_Cell_" + Integer.toString(ix) + "_" + Integer.toString(iy) + "_" + Integer.toString(iz) + "_Type";
					String tag4 = "Grid_Cell_" + Integer.toString(ix) + "_" + Integer.toString(iy) + "_" + Integer.toString(iz) + "_Owner";
					
					// Bundle.getInt returns 0 for an absent key. A cell with no saved keys
					// therefore loads as an empty atom with mass 0, critical mass 0 and owner 0.
					cell[ix][iy][iz].flag[Atom.FLAG_MASS] = icicle.getInt(tag1);
					cell[ix][iy][iz].flag[Atom.FLAG_CMASS] = icicle.getInt(tag2);
					cell[ix][iy][iz].type = icicle.getInt(tag3);
					cell[ix][iy][iz].owner = icicle.getInt(tag4);
					
					//create an atom object for each valid atom we find.
					if (cell[ix][iy][iz].type == Atom.TYPE_ATOM){
						try {
							C_Object sphere = new C_Object();
							sphere.setPos(new XYZ(ix*AtomSpacing, iy*AtomSpacing, iz*AtomSpacing));
							sphere.setVel(new XYZ(0, 0, 0));
							if (cell[ix][iy][iz].flag[Atom.FLAG_MASS] == (cell[ix][iy][iz].flag[Atom.FLAG_CMASS] - 1)){
								sphere.setRotSpeed(Atom.FAST_ROT);
							} else {
								sphere.setRotSpeed(Atom.SLOW_ROT);
							}
							sphere.setRotAxis((new XYZ(
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1))
									)).normalize());
							if (cell[ix][iy][iz].flag[Atom.FLAG_MASS] >= 0 && cell[ix][iy][iz].flag[Atom.FLAG_MASS] < model.length) {
								sphere.AssignModel(model[cell[ix][iy][iz].flag[Atom.FLAG_MASS]]);
							}
							sphere.setColour(porigin.getColour(cell[ix][iy][iz].owner));
							CRRenderer.RenderQueue.AddObject(sphere);
							cell[ix][iy][iz].RenderObject = sphere;
						} catch (OutOfMemoryError e) {
							//We can't create an atom so don't.
							//Note we have already set the data so when created this atom should be part of the new workable grid.
							cell[ix][iy][iz].RenderObject = null;
						}
					}
				}
			}
		}
		}
		
		// porigin must be non-null here and for every atom loaded above. The grid lines take half
		// the current player's colour.
		GridObject.setColour(porigin.getColour(porigin.getcurrentplayer()).multiply(0.5f));
		CRRenderer.RenderQueue.AddObject(GridObject);
	}
	
	//Restore the grid to the last saved index.
	public void Undo(final C_Player porigin) {
		//Replace every cell with its saved copy
		for (int x = 0; x < dimension.x; x++) {
			for (int y = 0; y < dimension.y; y++) {
				for (int z = 0; z < dimension.z; z++){
					//Tell our old RenderObject to destroy itself
					if (cell[x][y][z] != null && cell[x][y][z].RenderObject != null) {
						cell[x][y][z].RenderObject.setLife(0);
					}
					
					//Cell = copy of last saved version (empty atom if null)
					Atom tmp = null;
					if (saved_cell != null) {
						tmp = saved_cell[x][y][z];
					}
					
					if (tmp == null) {
						tmp = new Atom();
					}
					// Copy rather than reference the saved atom, so later moves on the live grid
					// do not alter the undo buffer. The old render object was already told to die
					// above.
					cell[x][y][z] = new Atom(tmp);
					
					if (cell[x][y][z].type == Atom.TYPE_ATOM){
						try {
							C_Object sphere = new C_Object();
							sphere.setPos(new XYZ(x*AtomSpacing, y*AtomSpacing, z*AtomSpacing));
							sphere.setVel(new XYZ(0, 0, 0));
							if (cell[x][y][z].flag[Atom.FLAG_MASS] == (cell[x][y][z].flag[Atom.FLAG_CMASS] - 1)){
								sphere.setRotSpeed(Atom.FAST_ROT);
							} else {
								sphere.setRotSpeed(Atom.SLOW_ROT);
							}
							sphere.setRotAxis((new XYZ(
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1))
									)).normalize());
							if (cell[x][y][z].flag[Atom.FLAG_MASS] >= 0 && cell[x][y][z].flag[Atom.FLAG_MASS] < model.length) {
								sphere.AssignModel(model[cell[x][y][z].flag[Atom.FLAG_MASS]]);
							}
							if (porigin != null) {
								sphere.setColour(porigin.getColour(cell[x][y][z].owner));
							}
							else {
								sphere.setColour(new XYZ(1.0f, 1.0f, 1.0f));
							}
							if (CRRenderer.RenderQueue != null) {CRRenderer.RenderQueue.AddObject(sphere);}
							cell[x][y][z].RenderObject = sphere;
						} catch (OutOfMemoryError e) {
							//We can't create an atom so don't.
							//Note we have already set the data so when created this atom should be part of the new workable grid.
							cell[x][y][z].RenderObject = null;
						}
					}
				}
			}
		}
	}
	
	//Redo an undo operation
	public void Redo(final C_Player porigin) {
		//Replace every cell with its redo copy
		for (int x = 0; x < dimension.x; x++) {
			for (int y = 0; y < dimension.y; y++) {
				for (int z = 0; z < dimension.z; z++){
					//Tell our old RenderObject to destroy itself
					if (cell[x][y][z] != null && cell[x][y][z].RenderObject != null) {
						cell[x][y][z].RenderObject.setLife(0);
					}
					
					//Cell = copy of redo version (empty atom if null)
					Atom tmp = null;
					if (redo_cell != null) {
						tmp = redo_cell[x][y][z];
					}
					
					if (tmp == null) {
						tmp = new Atom();
					}
					cell[x][y][z] = new Atom(tmp);
					
					if (cell[x][y][z].type == Atom.TYPE_ATOM){
						try {
							C_Object sphere = new C_Object();
							sphere.setPos(new XYZ(x*AtomSpacing, y*AtomSpacing, z*AtomSpacing));
							sphere.setVel(new XYZ(0, 0, 0));
							if (cell[x][y][z].flag[Atom.FLAG_MASS] == (cell[x][y][z].flag[Atom.FLAG_CMASS] - 1)){
								sphere.setRotSpeed(Atom.FAST_ROT);
							} else {
								sphere.setRotSpeed(Atom.SLOW_ROT);
							}
							sphere.setRotAxis((new XYZ(
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1))
									)).normalize());
							if (cell[x][y][z].flag[Atom.FLAG_MASS] >= 0 && cell[x][y][z].flag[Atom.FLAG_MASS] < model.length) {
								sphere.AssignModel(model[cell[x][y][z].flag[Atom.FLAG_MASS]]);
							}
							if (porigin != null) {
								sphere.setColour(porigin.getColour(cell[x][y][z].owner));
							}
							else {
								sphere.setColour(new XYZ(1.0f, 1.0f, 1.0f));
							}
							if (CRRenderer.RenderQueue != null) {CRRenderer.RenderQueue.AddObject(sphere);}
							cell[x][y][z].RenderObject = sphere;
						} catch (OutOfMemoryError e) {
							//We can't create an atom so don't.
							//Note we have already set the data so when created this atom should be part of the new workable grid.
							cell[x][y][z].RenderObject = null;
						}
					}
				}
			}
		}
	}
	
	//Wipe the game atoms and start a new game.
	public void NewGame() {
		for (int x = 0; x < dimension.x; x++) {
			for (int y = 0; y < dimension.y; y++) {
				for (int z = 0; z < dimension.z; z++){
					cell[x][y][z] = new Atom();
				}
			}
		}
		
		CRRenderer.RenderQueue.AddObject(GridObject);
	}
	
	private void resizegrid(CRVECTOR size) {
		dimension.x = size.x;
		dimension.y = size.y;
		dimension.z = size.z;
		
		// All three buffers start full of empty atoms. Undo and redo before any save point then
		// restore an empty grid instead of meeting nulls.
		cell = new Atom[size.x][size.y][size.z];
		saved_cell = new Atom[size.x][size.y][size.z];
		redo_cell = new Atom[size.x][size.y][size.z];
		for (int x = 0; x < dimension.x; x++) {
			for (int y = 0; y < dimension.y; y++) {
				for (int z = 0; z < dimension.z; z++){
					cell[x][y][z] = new Atom();
					saved_cell[x][y][z] = new Atom();
					redo_cell[x][y][z] = new Atom();
				}
			}
		}
		
		C_Model grid = new C_Model();
		// The grid model uses the same AtomSpacing as the atom positions, so its lines match the
		// spacing of the cells.
		grid.GenGrid(size, new XYZ(AtomSpacing, AtomSpacing, AtomSpacing), new XYZ(1.0f, 1.0f, 1.0f));
		GridObject.AssignModel(grid);
	}
	
	public void SetGridColour(XYZ colour) {
		GridObject.setColour(colour);
	}
	
	
	/*Grid request functions
	/ Provide some functions to retrieve information about the status of a given grid 
	/
	*/
	
	//GetAtomType
	public int GetAtomType(CRVECTOR v) {
		// No bounds check here: a position outside the grid throws ArrayIndexOutOfBoundsException.
		return cell[v.x][v.y][v.z].type;
	}
	
	//Return the owner of an atom
	public int GetAtomOwner(CRVECTOR v) {
		// Unlike the other getters, this one returns 0 for a null vector or a position outside the
		// grid instead of throwing.
		if (v == null || cell == null) {return 0;}
		if (v.x < 0 || v.x>=dimension.x ||
			v.y < 0 || v.y>=dimension.y || 
			v.z < 0 || v.z>=dimension.z) {
			return 0;
		}
		Atom result = cell[v.x][v.y][v.z];
		if (result == null) {return 0;}
		return(result.owner);
	}
	
	//Return a flag (mass or critical mass) of an atom
	public int GetAtomFlag(CRVECTOR v, int dim) {
		return cell[v.x][v.y][v.z].flag[dim];
	}
	
	//SetAtomType
	public void SetAtomType(CRVECTOR v, int type, C_Player porigin) {
		Atom cellRef = cell[v.x][v.y][v.z];
		
		switch (type) {
			case Atom.TYPE_EMPTY:				//Set to empty
				cellRef.type = type;
				if (cellRef.RenderObject != null) {cellRef.RenderObject.setLife(0);}
				cellRef.RenderObject = null;
				break;
			case Atom.TYPE_ATOM:				//Set to atom
				cellRef.type = type;
				try {
					cellRef.RenderObject = new C_Object();
					cellRef.RenderObject.setPos(new XYZ(v.x*AtomSpacing, v.y*AtomSpacing, v.z*AtomSpacing));
					cellRef.RenderObject.setVel(new XYZ(0, 0, 0));
					
					cellRef.RenderObject.setRotSpeed(Atom.SLOW_ROT);
									
					cellRef.RenderObject.setRotAxis(
							(new XYZ(
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1)),
									 (float)(Math.random()*((Math.random()%2)*2-1))
									 )).normalize());
					
					//Add the new render object to the queue
					CRRenderer.RenderQueue.AddObject(cellRef.RenderObject);
				}
				catch (OutOfMemoryError e){
					//We couldn't create this object due to insufficient memory. 
					cellRef.RenderObject = null;
				}
				break;
			case Atom.TYPE_EXPLOSION:																	//Set to 'exploding'.
				// The cell is stored as empty, not as TYPE_EXPLOSION; the explosion exists only as
				// the flying atoms. Edge and corner cells spawn fewer: a corner of a 3D grid
				// spawns 3, an inner cell 6.
				cellRef.type = Atom.TYPE_EMPTY;
				if (cellRef.RenderObject != null) {cellRef.RenderObject.setLife(0);}
				cellRef.RenderObject = null;
				
				//Retrieve colour.
				final int colour = cellRef.owner;
				// For example, cell (3,1,0) is drawn at world position (6,2,0).
				final float x = v.x*AtomSpacing;	//x, y, and z here are in grid units. Multiply up to world units.
				final float y = v.y*AtomSpacing;
				final float z = v.z*AtomSpacing;
				
				//Spawn an atom towards each neighbouring cell.
				if (v.x>0)						{SpawnFlyingAtom(x, y, z, -8.0f, 	0, 		0, colour, porigin);}
				if (v.x<dimension.x-1)			{SpawnFlyingAtom(x, y, z, 8.0f, 	0, 		0, colour, porigin);}
				if (v.y>0)						{SpawnFlyingAtom(x, y, z, 	0, -8.0f, 		0, colour, porigin);}
				if (v.y<dimension.y-1)			{SpawnFlyingAtom(x, y, z, 	0, 8.0f, 		0, colour, porigin);}
				if (v.z>0)						{SpawnFlyingAtom(x, y, z, 	0, 		0, -8.0f, colour, porigin);}
				if (v.z<dimension.z-1)			{SpawnFlyingAtom(x, y, z, 	0, 		0, 8.0f, colour, porigin);}
				
				break;
		}
	}
	
	private void EnsureRenderObject(CRVECTOR v) {
		if (cell[v.x][v.y][v.z].RenderObject != null){
			return;
		}
		// This also sets the cell type to TYPE_ATOM. No player is passed, so the colour is left to
		// the caller, as SetAtomOwner does.
		SetAtomType(v, Atom.TYPE_ATOM, null);
		
		Atom cellRef = cell[v.x][v.y][v.z];
		if (cellRef.RenderObject == null){
			return;
		}
		
		int mass = cellRef.flag[Atom.FLAG_MASS];
		if ((mass >= 0) && (mass < model.length)){
			cellRef.RenderObject.AssignModel(model[mass]);
		}
		
		if (cellRef.flag[Atom.FLAG_MASS] == (cellRef.flag[Atom.FLAG_CMASS] - 1)){
			cellRef.RenderObject.setRotSpeed(Atom.FAST_ROT);
			cellRef.RenderObject.setShake(new XYZ(0.05f, 0.05f, 0.05f));
		}
		else{
			cellRef.RenderObject.setRotSpeed(Atom.SLOW_ROT);
		}
	}
	
	//SetAtomOwner
	public void SetAtomOwner(CRVECTOR v, int owner, C_Player porigin) {
		Atom cellRef = cell[v.x][v.y][v.z];
		cellRef.owner = owner;
		// An owner of 0 or less is stored, but the render object and its colour are left
		// unchanged.
		if (owner > 0){
			if (cellRef.RenderObject == null){
				EnsureRenderObject(v);
			}
			if (cellRef.RenderObject != null && porigin != null){
				cellRef.RenderObject.setColour(porigin.getColour(owner));
			}
		}

	}
	
	//SetAtomFlag
	public void SetAtomFlag(CRVECTOR v, int dim, int val) {
		Atom cellRef = cell[v.x][v.y][v.z];
		cellRef.flag[dim] = val;
		if(dim == Atom.FLAG_MASS){
			if (cellRef.RenderObject == null){
				EnsureRenderObject(v);
			}
			if (cellRef.RenderObject == null){
				return;
			}
			if ((val >= 0) && (val < model.length)){
				cellRef.RenderObject.AssignModel(model[val]);
			}
			if (cellRef.flag[Atom.FLAG_MASS] == (cellRef.flag[Atom.FLAG_CMASS] - 1)){
				cellRef.RenderObject.setRotSpeed(Atom.FAST_ROT);
				cellRef.RenderObject.setShake(new XYZ(0.05f, 0.05f, 0.05f));
			}
		}
	}
	
	//Add atom
	public void Add_Atom(CRVECTOR v) {
		Atom cellRef = cell[v.x][v.y][v.z];
		// The mass is raised before the render object is made, so EnsureRenderObject picks the
		// model for the new count.
		cellRef.flag[Atom.FLAG_MASS]++;
		if (cellRef.RenderObject == null){
			EnsureRenderObject(v);
		}
		if (cellRef.RenderObject == null){
			return;
		}
		int mass = cellRef.flag[Atom.FLAG_MASS];
		if (mass >= 0 && mass < model.length){
			cellRef.RenderObject.AssignModel(model[mass]);
		}
		if (cellRef.flag[Atom.FLAG_MASS] == (cellRef.flag[Atom.FLAG_CMASS] - 1)){
			cellRef.RenderObject.setRotSpeed(Atom.FAST_ROT);
			cellRef.RenderObject.setShake(new XYZ(0.05f, 0.05f, 0.05f));
		}
	}
	
	public CRVECTOR GetGridSize() {
		// Returns a copy, so callers cannot change the grid's own dimensions.
		CRVECTOR result = new CRVECTOR();
		result.x = dimension.x;
		result.y = dimension.y;
		result.z = dimension.z;
		return result;
	}
}
