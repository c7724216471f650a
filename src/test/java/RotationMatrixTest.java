/*
 * Checks that RotationMatrix builds proper rotations: after its trig tables are filled, a quarter
 * of fullCircleSteps has sine 1, zero angles give the identity, and other angle triples give
 * matrices whose rows are orthonormal.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RotationMatrixTest {
  static float[][] rows(RotationMatrix m) {
    return new float[][] { { m.m00, m.m01, m.m02 }, { m.m10, m.m11, m.m12 }, { m.m20, m.m21, m.m22 } };
  }

  @Test
  public void rotGivesARotation() {
    // Fills sinTable, which the next assertion reads, so it must run before anything here reads
    // sinTable.
    RotationMatrix.initTrigTables();
    // a quarter of a full circle is 90 degrees
    assertEquals(1, RotationMatrix.sinTable[RotationMatrix.fullCircleSteps / 4], 1e-6);

    float[][] identity = rows(new RotationMatrix().rot(0, 0, 0));
    assertArrayEquals(new float[] { 1, 0, 0 }, identity[0], 1e-6f);
    assertArrayEquals(new float[] { 0, 1, 0 }, identity[1], 1e-6f);
    assertArrayEquals(new float[] { 0, 0, 1 }, identity[2], 1e-6f);

    for (int[] angles : new int[][] { { 300, 1200, 2500 }, { 3599, 900, 45 } }) {
      float[][] r = rows(new RotationMatrix().rot(angles[0], angles[1], angles[2]));
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          // The dot product of rows i and j must be 1 when i equals j and 0 otherwise, so every
          // row has unit length and any two rows are at right angles.
          float dot = r[i][0] * r[j][0] + r[i][1] * r[j][1] + r[i][2] * r[j][2];
          assertEquals(i == j ? 1 : 0, dot, 1e-5);
        }
      }
    }
  }
}
