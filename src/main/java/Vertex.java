/**
 * A 3D point with a colour index; mult returns a new vertex rotated by a RotationMatrix and leaves
 * this one unchanged.
 */
class Vertex {
  float posX;
  float posY;
  float posZ;
  float targetX;
  float targetY;
  float targetZ;
  float stepX;
  float stepY;
  float stepZ;

  int colorIndex;



  public Vertex mult(RotationMatrix m) {
    Vertex v = new Vertex();
    v.posX = (posX * m.m00) + (posY * m.m01) + (posZ * m.m02);
    v.posY = (posX * m.m10) + (posY * m.m11) + (posZ * m.m12);
    v.posZ = (posX * m.m20) + (posY * m.m21) + (posZ * m.m22);
    // Only position and colour are carried over, so the copy's target and step fields stay 0.
    v.colorIndex = colorIndex;

    return v;
  }


  private Vertex() {}
  public Vertex(float x, float y, float z, int color) {
    posX = x;
    posY = y;
    posZ = z;
    colorIndex = color;
  }
}
