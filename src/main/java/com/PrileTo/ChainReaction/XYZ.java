/*
 * A mutable three-component float vector. Its arithmetic methods build and return a new XYZ and
 * leave both operands unchanged. Only setVals and direct field writes change an existing instance.
 */
package com.PrileTo.ChainReaction;

class XYZ {

    public float x;
    public float y;
    public float z;

    public XYZ(float xVal, float yVal, float zVal) {
        x = xVal;
        y = yVal;
        z = zVal;
    }

    /**
     * The ints widen to float, so values above 2^24 can lose precision.
     */
    public XYZ(int xVal, int yVal, int zVal) {
        x = xVal;
        y = yVal;
        z = zVal;
    }

    public XYZ() {
        x = 0;
        y = 0;
        z = 0;
    }

    public XYZ subtract(XYZ rightHand) {
        XYZ result = new XYZ();

        result.x = x - rightHand.x;
        result.y = y - rightHand.y;
        result.z = z - rightHand.z;

        return result;
    }

    public XYZ add(XYZ rightHand) {
        XYZ result = new XYZ();

        result.x = x + rightHand.x;
        result.y = y + rightHand.y;
        result.z = z + rightHand.z;

        return result;
    }

    public XYZ multiply(float scalar) {
        XYZ result = new XYZ();

        result.x = x * scalar;
        result.y = y * scalar;
        result.z = z * scalar;

        return result;
    }

    public XYZ negative() {
        return new XYZ(-x, -y, -z);
    }

    public XYZ crossProduct(XYZ right) {
        XYZ result = new XYZ();

        // Computes this × right in that order; swapping the operands negates the result. Example:
        // (1,0,0) × (0,1,0) gives (0,0,1).
        result.x = (y * right.z) - (right.y * z);
        result.y = (z * right.x) - (right.z * x);
        result.z = (x * right.y) - (y * right.x);

        return result;
    }

    public float dotProduct(XYZ right) {
        return (x * right.x) + (y * right.y) + (z * right.z);
    }

    public float getXYZ_Length() {
        // The length is the square root of the vector dotted with itself, so (3,4,0) gives
        // sqrt(25) = 5.
        return (float) (Math.sqrt(dotProduct(this)));
    }

    public XYZ normalize() {
        XYZ result = new XYZ();
        float length = getXYZ_Length();

        // A zero-length vector returns a new zero vector instead of dividing by zero, which would
        // give NaN components.
        if (length == 0) {
            return result;
        }

        result.x = x / length;
        result.y = y / length;
        result.z = z / length;

        return result;
    }

    boolean notEqualTo(XYZ right) {
        // Compares exact float values, so vectors that differ only by rounding still count as not
        // equal.
        return (x != right.x || y != right.y || z != right.z);
    }

    public void setVals(float xVal, float yVal, float zVal) {
        x = xVal;
        y = yVal;
        z = zVal;
    }

    public void setVals(int xVal, int yVal, int zVal) {
        x = xVal;
        y = yVal;
        z = zVal;
    }
}
