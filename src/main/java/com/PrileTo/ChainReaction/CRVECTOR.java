/*
 * Holds an integer 3D vector with public components. minus and plus each build a new vector
 * component by component and leave both operands unchanged, while setVals overwrites this vector
 * in place.
 */
package com.PrileTo.ChainReaction;

class CRVECTOR {

    public int x, y, z;

    //=======================================================================
    /** standard minus operator */
    public CRVECTOR minus(CRVECTOR elem){
        CRVECTOR diff = new CRVECTOR(0,0,0);

        // Example: (3,5,1) minus (1,2,1) gives (2,3,0); components follow Java int arithmetic, so
        // results outside the int range wrap around.
        diff.x = this.x - elem.x;
        diff.y = this.y - elem.y;
        diff.z = this.z - elem.z;

        return diff;
    }

    //=======================================================================
    /** standard plus operator */
    public CRVECTOR plus(CRVECTOR elem){
        CRVECTOR added = new CRVECTOR();

        added.x = this.x + elem.x;
        added.y = this.y + elem.y;
        added.z = this.z + elem.z;

        return added;
    }

    //=======================================================================
    public void setVals(int xx, int yy, int zz){
        x = xx;
        y = yy;
        z = zz;
    }

    //=======================================================================
    public CRVECTOR(int xx, int yy, int zz) {
        x = xx;
        y = yy;
        z = zz;
    }

    //=======================================================================
    public CRVECTOR() {
        x = 0;
        y = 0;
        z = 0;
    }
}
