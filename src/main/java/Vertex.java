class Vertex {
  float posX;
  float posY;
  float posZ;
  float tempA;
  float tempB;
  float tempC;
  float tempD;
  float tempE;
  float tempF;

  int flags;



  public Vertex mult(RotationMatrix m) {
    Vertex v = new Vertex();
    v.posX = (posX * m.m00) + (posY * m.m01) + (posZ * m.m02);
    v.posY = (posX * m.m10) + (posY * m.m11) + (posZ * m.m12);
    v.posZ = (posX * m.m20) + (posY * m.m21) + (posZ * m.m22);
    v.flags = flags;

    return v;
  }


  private Vertex() {}
  public Vertex(float x, float y, float z, int vertexFlags) {
    posX = x;
    posY = y;
    posZ = z;
    flags = vertexFlags;
  }
}
