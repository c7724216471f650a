/**
 * Builds a 3x3 rotation matrix from integer angles given in tenths of a degree, using shared sine
 * and cosine tables. initTrigTables must run once before rot. rot fills the fields in place and
 * returns the same object.
 */
class RotationMatrix {
  // preprocessing constants
  static int tableSize = 3600;
  /**
   * 1800 steps span pi, so index i is i*pi/1800 radians; 900 is 90 degrees.
   */
  static int halfCircleSteps = tableSize / 2;
  // the modulus of table indices
  final static int fullCircleSteps = tableSize;

  // trig tables
  static float[] sinTable;
  static float[] cosTable;

  // instance variables
  float m00, m01, m02;
  float m10, m11, m12;
  float m20, m21, m22;

  public static void initTrigTables() {
    sinTable = new float[tableSize];
    cosTable = new float[tableSize];

    // sine and cosine in tenth-of-a-degree steps
    for (int i = 0; i < tableSize; i++) {
      sinTable[i] = (float) Math.sin(i * Math.PI / halfCircleSteps);
      cosTable[i] = (float) Math.cos(i * Math.PI / halfCircleSteps);
    }
  }

  /**
   * Angles index the tables directly, so each must lie in 0..3599; the result equals yaw about z
   * times pitch about y times roll about x.
   */
  public RotationMatrix rot(int roll, int pitch, int yaw) {
    m00 = cosTable[yaw] * cosTable[pitch];
    m10 = sinTable[yaw] * cosTable[pitch];
    m20 = -sinTable[pitch];

    m01 = (cosTable[yaw] * sinTable[pitch] * sinTable[roll]) - (sinTable[yaw] * cosTable[roll]);
    m11 = (sinTable[yaw] * sinTable[pitch] * sinTable[roll]) + (cosTable[roll] * cosTable[yaw]);
    m21 = sinTable[roll] * cosTable[pitch];

    m02 = (cosTable[yaw] * sinTable[pitch] * cosTable[roll]) + (sinTable[yaw] * sinTable[roll]);
    m12 = (sinTable[yaw] * sinTable[pitch] * cosTable[roll]) - (cosTable[yaw] * sinTable[roll]);
    m22 = cosTable[roll] * cosTable[pitch];

    return this;
  }
}
