/*
 * Animates a cloud of particles that morph between randomly chosen 3D formations, then rotates and
 * perspective-projects them into an int pixel buffer. prepareImage reads the applet parameters,
 * builds the particles and palette, and picks the first target. Each refreshPixels call advances
 * the morph and the rotation, then combines a fade-blur pass, particle drawing and an optional
 * background according to bufferState + bufferMode. Mouse drags freeze morphing and set the angles
 * by hand, and keys change fade, zoom, compositing mode and auto-rotation. Every placement routine
 * assumes the particles form 12 rows of rowLength entries.
 */
import java.awt.Event;

public final
class wupixels extends ImageApplet
{
    /**
     * Trail buffer used only when a background is shown (bufferState 3), so it is allocated in
     * prepareImage only in that case; the background in savedPixels is then never faded or
     * blurred.
     */
    private int prevPixels[];

    /**
     * Rounded down to a multiple of 12 so that the 12 rows of rowLength cover every particle
     * exactly.
     */
    private int particleCount;
    private int rowLength; // = particleCount / 12
    private Vertex[] particles;

    // Viewing
    private float zoom;
    /**
     * Used in the perspective divisor zoom / (viewDistance - rotC) in drawParticles.
     */
    private int viewDistance;

    /**
     * Angles in trig-table steps. The modulo in refreshPixels and the wrap in mouseDrag keep them
     * within one full circle.
     */
    private int rotX, rotY, rotZ;
    private RotationMatrix rotation;

    private boolean dragging;
    private boolean autoRotate = true;
    /**
     * Cycled through 0, 1 and 2 by the 'b' key and added to bufferState (0 or 3) to select the
     * compositing case in refreshPixels.
     */
    private int bufferMode;
    private int bufferState;
    /**
     * Frame counter modulo changeInterval: 0 picks a new formation, 1 to morphSteps-1 move the
     * particles, and the remaining frames hold them still.
     */
    private int morphStep;
    private int morphSteps;
    /**
     * Clamped to at least morphSteps so a morph always finishes before the next one starts.
     */
    private int changeInterval;

    private int paletteSize;
    private int lastX;
    private int lastY;
    private int speedX;
    private int speedY;
    private int speedZ;

    int paletteR[];
    int paletteG[];
    int paletteB[];

    /**
     * One-time setup. paletteSize must already be set by the constructor, and the trig tables and
     * particle array must exist before updateMorph runs, because its placement routines read both.
     */
    void prepareImage()
    {
	String hostName;
	try
	    {
		hostName = getDocumentBase().getHost();
	    }
	catch (SecurityException e)
	    {
		hostName = "";
	    }
	try
	    {
		String s = "";
		switch (s.length())
		    {
		    case 0: case 1: break;
		    default: s = "Hi Lamers";
		    }
	    }
	catch (Exception e) {}
	if (hostName.startsWith(decodeString("")))
	    {
		restricted = true;
	    }
        if (hostName.startsWith(decodeString("")))
            {
                restricted = true;
            }

	// The integer sum is halved before it becomes a float; for example, 320 + 200 gives a zoom of
	// 260.
	zoom = (bufferWidth + bufferHeight) / 2;

	{
	    String s = "";
	    try
		{
		    switch (s.length())
			{
			case 0: case 1: break;
			default: s = "Hi Lamers";
			}
		}
	    catch (Exception e) {}
	}

	paletteR = new int[paletteSize];
	paletteG = new int[paletteSize];
	paletteB = new int[paletteSize];

	rotation = new RotationMatrix();
	// Must come before updateMorph below, since the spiral, Lissajous and shape placements index
	// sinTable and cosTable.
	RotationMatrix.initTrigTables();

	String parameter;

	morphSteps = 75;
	if ((parameter = getParameter("morph")) != null && ! parameter.equals(""))
	    {
		// Out-of-range values are clamped (for example "10" becomes 20). Text that is not a number
		// throws NumberFormatException out of this method.
		morphSteps = clampInt(Integer.parseInt(parameter), 20, 1000);
	    }
	// The default of 150 is raised to morphSteps when the morph is longer; for example, morph=300
	// gives a change interval of 300.
	changeInterval = clampInt(150, morphSteps, 1000);
	if ((parameter = getParameter("change")) != null && ! parameter.equals(""))
	    {
		changeInterval = clampInt(Integer.parseInt(parameter), morphSteps, 1000);
	    }

	try
	    {
		String s = "";
		switch (s.length())
		    {
		    case 0: case 1: break;
		    default: s = "Hi Lamers";
		    }
	    }
	catch (Exception e) {}

	particleCount = 384;
	if ((parameter = getParameter("particles")) != null && ! parameter.equals(""))
	    {
		particleCount = clampInt(Integer.parseInt(parameter), 96, 6144);
	    }
	// For example, particles=100 becomes 96, giving rowLength 8.
	particleCount = particleCount / 12 * 12;
	particles = new Vertex[particleCount];
	rowLength = particleCount / 12;
	for (int i = 0 ; i < particleCount ; i ++)
	    {
		// Start positions are jittered within ±5 on each axis, and each particle keeps one fixed
		// palette index for its whole life.
		particles[i] = new Vertex(randomFloat(5.0f), randomFloat(5.0f), randomFloat(5.0f),
				         randomInt(paletteSize));
	    }
	// With morphStep still 0, this picks the first formation and the per-particle step vectors,
	// then advances morphStep to 1.
	updateMorph();

	bufferMode = 1;

	// A plain black background with no image draws straight into pixels (state 0). Otherwise the
	// particles accumulate in prevPixels and are added onto the saved background (state 3).
	if (backgroundColor == 0xff000000 && imageName == null)
	    {
		bufferState = 0;
	    }
	else
	    {
		if (imageName != null)
		    {
			loadPixels(getDocumentBase(), imageName, savedPixels, bufferWidth, bufferHeight);
		    }
		prevPixels = new int[pixelCount];
		bufferState = 3;
	    }
	System.gc();
	requestFocus();
	paused = false;
	imageReady = true;
    }

    private void randomizePalette()
    {
	for (int i = 0 ; i < paletteSize ; i ++)
	    {
		paletteR[i] = randomInt(256);
		paletteG[i] = randomInt(256);
		paletteB[i] = randomInt(256);
	    }
    }

    private void randomizeSpeeds()
    {
	// Added to the rotation angles on every frame in which autoRotate is on and no drag is in
	// progress.
	speedX = randomInt(15);
	speedY = randomInt(15);
	speedZ = randomInt(15);
    }

    /**
     * Targets are spread independently on each axis over [-max, max).
     */
    private void scatterRandom(float max)
    {
	for (int i = 0 ; i < particleCount ; i ++)
	    {
		particles[i].targetX = randomFloat(max);
		particles[i].targetY = randomFloat(max);
		particles[i].targetZ = randomFloat(max);
	    }
    }

    /**
     * Places row i along edge i of a cube of side size. Each 4-int record gives the axis the edge
     * runs along, then the sign of the coordinate on each axis. The running axis takes the
     * direction entry and the other two are fixed at ±half, so the 12 records cover the 12 cube
     * edges.
     */
    private void placeOnFaces(int size)
    {
	int faces[] = { 0, 1, -1, -1,  0, 1, 1, -1,  0, 1, -1, 1,  0, 1, 1, 1,
			1, -1, 1, -1,  1, 1, 1, -1,  1, -1, 1, 1,  1, 1, 1, 1,
			2, -1, -1, 1,  2, 1, -1, 1,  2, -1, 1, 1,  2, 1, 1, 1 };
	int half = size / 2;
	float pos;
	// Spacing that lets rowLength points span the edge. For example, size 30 with rowLength 32
	// gives inc 0.9375, so pos runs from 15 down to about -14.06.
	float inc = (float)size / rowLength; for (int i = 0 ; i < 12 ; i ++)
						     {
							 for (int j = 0 ; j < rowLength ; j ++)
							   { int k = i*rowLength + j;
							     if (faces[i*4+0] == 0)
							       { if (faces[i*4+1] == 1)
								   {
								     pos = (half - j*inc) + randomFloat(0.2f);
								   }
								 else
								   {
								     pos = (-half + j*inc) + randomFloat(0.2f);
								   }
								 particles[k].targetX = pos;
								 particles[k].targetY = faces[i*4+2]*half + randomFloat(0.2f);
								 particles[k].targetZ = faces[i*4+3]*half + randomFloat(0.2f);
							       }
							     else if (faces[i*4+0] == 1)
							       { if (faces[i*4+2] == 1)
								   {
								     pos = (half - j*inc) + randomFloat(0.2f);
								   }
								 else
								   {
								     pos = (-half + j*inc) + randomFloat(0.2f);
								   }
								 particles[k].targetX = faces[i*4+1]*half + randomFloat(0.2f);
								 particles[k].targetY = pos;
								 particles[k].targetZ = faces[i*4+3]*half + randomFloat(0.2f);
							       }
							     else
							       { if (faces[i*4+3] == 1)
								   {
								     pos = (half - j*inc) + randomFloat(0.2f);
								   }
								 else
								   {
								     pos = (-half + j*inc) + randomFloat(0.2f);
								   }
								 particles[k].targetX = faces[i*4+1]*half + randomFloat(0.2f);
								 particles[k].targetY = faces[i*4+2]*half + randomFloat(0.2f);
								 particles[k].targetZ = pos;
							       }
							   }
						     }
    }

    /**
     * Every row gets the same X positions at Y = Z = 0, so all 12 rows overlap, each spread across
     * one jittered line of length size.
     */
    private void placeOnGrid(int size)
    {
	int half = size / 2;
	float inc = (float)size / rowLength;
	for (int i = 0 ; i < 12 ; i ++)
	    {
		for (int j = 0 ; j < rowLength ; j ++)
		    {
			int k = i*rowLength + j;
			particles[k].targetX = (-half + j*inc) + randomFloat(0.2f);
			particles[k].targetY = 0.0f + randomFloat(0.2f);
			particles[k].targetZ = (0    + 0*inc) + randomFloat(0.2f);
		    }
	    }
    }

    private void placeOnSpiral(float radius)
    {
	// Spreads theta across the row so it covers one full circle of table steps without reaching
	// fullCircleSteps.
	float inc = RotationMatrix.fullCircleSteps / (float)rowLength;
	for (int i = 0 ; i < 12 ; i ++)
	    {
		for (int j = 0 ; j < rowLength ; j ++)
		    {
			int k = i*rowLength + j;
			int theta = (int)(inc*j);
			// The ring radius is scaled by sinTable at i*halfCircleSteps/11, an index that runs
			// from 0 for row 0 up to halfCircleSteps for row 11.
			particles[k].targetX = RotationMatrix.cosTable[theta] * RotationMatrix.sinTable[i*RotationMatrix.halfCircleSteps/11] * radius
                                           + randomFloat(0.2f);
			particles[k].targetY = RotationMatrix.sinTable[theta] * RotationMatrix.sinTable[i*RotationMatrix.halfCircleSteps/11] * radius
                                           + randomFloat(0.2f);
			particles[k].targetZ = radius * RotationMatrix.sinTable[900 + i*RotationMatrix.halfCircleSteps/11]
                                           + randomFloat(0.2f);
		    }
	    }
    }

    private void placeOnLissajous(float radius)
    {
	float inc = RotationMatrix.fullCircleSteps / (float)rowLength;
        // Per-row phase increments, drawn once per call as a random multiple of halfCircleSteps/11
        // for each of X and Y.
        float d = randomInt(5) * RotationMatrix.halfCircleSteps/11.0f;
        float e = randomInt(5) * RotationMatrix.halfCircleSteps/11.0f;
	for (int i = 0 ; i < 12 ; i ++)
	    {
                // Wrapped into the table because d*i can exceed one full circle.
                int dd = ((int)(d*i))%RotationMatrix.fullCircleSteps;
                int ee = ((int)(e*i))%RotationMatrix.fullCircleSteps;
		for (int j = 0 ; j < rowLength ; j ++)
		    {
			int k = i*rowLength + j;
			int theta = (int)(inc*j);
			particles[k].targetX = radius * RotationMatrix.cosTable[theta] * RotationMatrix.sinTable[dd]
                                           + randomFloat(0.2f);
			particles[k].targetY = radius * RotationMatrix.sinTable[theta] * RotationMatrix.sinTable[ee]
                                           + randomFloat(0.2f);
			particles[k].targetZ = radius * RotationMatrix.sinTable[900 + i*RotationMatrix.halfCircleSteps/11]
                                           + randomFloat(0.2f);
		    }
	    }
    }

    /**
     * Builds one curve of rowLength points, where x = dx + rx*cos, y = dy + ry*sin and z = dz +
     * rz*sin. The three angles sweep from 0 up to sx, sy and sz table steps across the row.
     * placeRotated then copies the curve into all 12 rows.
     */
    private void placeOnShape(float rx, float ry, float rz,
                              int sx, int sy, int sz, float dx, float dy, float dz)
    {
	float shape[][] = new float[rowLength][3];
	float incA = (float)sx / rowLength;
	float incB = (float)sy / rowLength;
	float incC = (float)sz / rowLength;
	for (int i = 0 ; i < rowLength ; i ++)
	    {
		// The modulo wraps sweeps longer than one circle; for example, sy = 3*halfCircleSteps
		// makes the Y angle go around one and a half times.
		shape[i][0] = dx + rx * RotationMatrix.cosTable[((int)(incA*i))%RotationMatrix.fullCircleSteps];
		shape[i][1] = dy + ry * RotationMatrix.sinTable[((int)(incB*i))%RotationMatrix.fullCircleSteps];
		shape[i][2] = dz + rz * RotationMatrix.sinTable[((int)(incC*i))%RotationMatrix.fullCircleSteps];
	    }
	placeRotated(shape);
    }

    /**
     * Row i is the same curve rotated by i*300 steps in the first rotation angle. It applies the
     * same matrix-index layout that drawParticles uses, plus jitter.
     */
    private void placeRotated(float shape[][])
    {
	RotationMatrix rot = new RotationMatrix();
	int angle = 0;
	for (int i = 0 ; i < 12 ; i ++)
	    {
		// The matrix is rebuilt for each row before the angle advances, so row 0 receives the
		// unrotated curve.
		rot.rot(angle, 0, 0);
		angle += 300;
		for (int j = 0 ; j < rowLength ; j ++)
		    {
			int k = i*rowLength + j;
			particles[k].targetX = rot.m00*shape[j][0]
                                                  + rot.m10*shape[j][1]
			                          + rot.m20*shape[j][2]
			                            + randomFloat(0.2f);
			particles[k].targetY = rot.m01*shape[j][0]
                                                  + rot.m11*shape[j][1]
			                          + rot.m21*shape[j][2]
			                            + randomFloat(0.2f);
			particles[k].targetZ = rot.m02*shape[j][0]
                                                  + rot.m12*shape[j][1]
			                          + rot.m22*shape[j][2]
			                            + randomFloat(0.2f);
		    }
	    }
    }


    /**
     * On step 0 it picks new colours, speeds and a formation, then sets each step to (target -
     * position) / morphSteps. Only morphSteps-1 of these steps are applied, so with 75 steps the
     * particles stop 74/75 of the way there. The next formation's steps start from wherever they
     * stopped.
     */
    private void updateMorph()
    {
	if (morphStep == 0)
	    {
		randomizePalette();
		randomizeSpeeds();
		// The same call appears under cases 5 and 6 and under cases 7 and 8, so those shapes take
		// two of the draws each.
		switch (randomInt(14))
		    {
		    case 0: placeOnFaces(20 + randomInt(20)); break;
		    case 1: placeOnGrid(50); break;
		    case 2: scatterRandom(30); break;
		    case 3: placeOnSpiral(25); break;
		    case 4: placeOnShape(8, 8, 0, RotationMatrix.fullCircleSteps, RotationMatrix.fullCircleSteps, 0, 0, 20, 0); break;
		    case 5: placeOnShape(20, 20, 0, RotationMatrix.halfCircleSteps,
                                                     (randomInt(4)+1) * RotationMatrix.halfCircleSteps, 0, 0, 0, 0); break;
		    case 6: placeOnShape(20, 20, 0, RotationMatrix.halfCircleSteps,
                                                     (randomInt(4)+1) * RotationMatrix.halfCircleSteps, 0, 0, 0, 0); break;
		    case 7: placeOnShape(randomFloat(20), randomFloat(20), randomFloat(20),
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                  0, randomFloat(20), randomFloat(20)); break;
		    case 8: placeOnShape(randomFloat(20), randomFloat(20), randomFloat(20),
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                  0, randomFloat(20), randomFloat(20)); break;
		    case 9: placeOnShape(randomFloat(20), randomFloat(20), randomFloat(20),
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                                     randomInt(5)*RotationMatrix.halfCircleSteps,
                                   randomFloat(20), randomFloat(20), randomFloat(20)); break;
		    case 10: placeOnShape(randomFloat(20), randomFloat(20), randomFloat(20),
                                                     randomInt(9)*RotationMatrix.halfCircleSteps,
                                                     randomInt(9)*RotationMatrix.halfCircleSteps,
                                                     randomInt(9)*RotationMatrix.halfCircleSteps,
                                   randomFloat(20), randomFloat(20), randomFloat(20)); break;
		    case 11: placeOnLissajous(20); break;
		    default: placeOnShape(randomFloat(20), randomFloat(20), randomFloat(20),
                                                     randomInt(13)*RotationMatrix.halfCircleSteps,
                                                     randomInt(13)*RotationMatrix.halfCircleSteps,
                                                     randomInt(13)*RotationMatrix.halfCircleSteps,
                                   0, randomFloat(20), randomFloat(20)); break;
		    }
		for (int i = 0 ; i < particleCount ; i ++)
		    {
			// Computed from the current position, not the old target, so any leftover gap from the
			// previous morph is absorbed here.
			particles[i].stepX = (particles[i].targetX - particles[i].posX) / morphSteps;
			particles[i].stepY = (particles[i].targetY - particles[i].posY) / morphSteps;
			particles[i].stepZ = (particles[i].targetZ - particles[i].posZ) / morphSteps;
		    }
	    }
	else if (morphStep < morphSteps)
	    {
		for (int i = 0 ; i < particleCount ; i ++)
		    {
			particles[i].posX += particles[i].stepX;
			particles[i].posY += particles[i].stepY;
			particles[i].posZ += particles[i].stepZ;
		    }
	    }
	// Wraps back to 0 after changeInterval frames; with 150, frames 0 to 149 repeat.
	morphStep = (morphStep + 1) % changeInterval;
    }

    void refreshPixels()
    {
	// While the mouse is held, both morphing and auto-rotation freeze, and mouseDrag controls the
	// angles.
	if (! dragging)
	    {
		updateMorph();
		if (autoRotate)
		    {
			rotX = (rotX + speedX) % RotationMatrix.fullCircleSteps;
			rotY = (rotY + speedY) % RotationMatrix.fullCircleSteps;
			rotZ = (rotZ + speedZ) % RotationMatrix.fullCircleSteps;
		    }
	    }

	// Cases 1 and 4 fade and then draw (sharp heads on trails), while 2 and 5 draw and then fade
	// (blurred particles). Cases 3 and the default redraw from savedPixels each frame with no
	// trails. Cases 4 and 5 keep trails in prevPixels so the background itself is never faded.
	switch (bufferState + bufferMode)
	    {
	    case 1: fadeBlur(pixels);
		    drawParticles(pixels);
		    break;

	    case 2: drawParticles(pixels);
		    fadeBlur(pixels);
		    break;

	    case 3: System.arraycopy(savedPixels, 0, pixels, 0, pixelCount);
		    drawParticles(pixels);
		    break;

	    case 4: fadeBlur(prevPixels);
		    drawParticles(prevPixels);
		    addSaturated(savedPixels, prevPixels, pixels);
		    break;

	    case 5: drawParticles(prevPixels);
		    fadeBlur(prevPixels);
		    addSaturated(savedPixels, prevPixels, pixels);
		    break;

	    default: System.arraycopy(savedPixels, 0, pixels, 0, pixelCount);
		    drawParticles(pixels);
		    break;
	    }
    }

    /**
     * Rotates each particle, projects it with perspective, and splats its colour additively over a
     * 2x2 pixel block using bilinear weights, saturating each channel at 255.
     */
    void drawParticles(int buffer[])
    {
	int width = bufferWidth;
	int maxX = bufferWidth - 1;
	int maxY = bufferHeight - 1;
	int palr[] = paletteR;
	int palg[] = paletteG;
	int palb[] = paletteB;

	int values[] = new int[4];
	int pos[] = new int[4];

	rotation.rot(rotX, rotY, rotZ);

	for (int i = 0 ; i < particleCount ; i ++)
	    {
		Vertex p = particles[i];
		float rotA = rotation.m00*p.posX
                           + rotation.m10*p.posY
                           + rotation.m20*p.posZ ;

		float rotB = rotation.m01*p.posX
                           + rotation.m11*p.posY
                           + rotation.m21*p.posZ ;

		float rotC = rotation.m02*p.posX
                           + rotation.m12*p.posY
                           + rotation.m22*p.posZ ;

		// For example, zoom 260, viewDistance 64 and rotC 0 give a scaling of about 4.06.
		float scaling = zoom / (viewDistance - rotC);
		float dx = rotA * scaling + halfBufferWidth;
		float dy = rotB * scaling + halfBufferHeight;
		int ix = (int)dx;
		int iy = (int)dy;

		// Strict bounds keep ix+1 and iy+1 inside the buffer. Because the int cast truncates
		// toward zero, values between -1 and 0 become 0, which this test also rejects.
		if (ix > 0 && ix < maxX && iy > 0 && iy < maxY)
		    {
			// Sub-pixel offsets in 1/256 units, so the four weights always sum to 65536. For
			// example, x=64 and y=0 give weights 49152 and 16384, so a red of 200 adds 150 and 50.
			int x = (int)(256*(dx - ix));
			int y = (int)(256*(dy - iy));
			values[0] = (256 - x)*(256 - y);
			values[1] = x*(256 - y);
			values[2] = (256 - x)*y;
			values[3] = x*y;
			pos[0] = iy*width + ix;
			pos[1] = pos[0] + 1;
			pos[2] = pos[0] + bufferWidth;
			pos[3] = pos[2] + 1;
			int red = palr[p.colorIndex];
			int gre = palg[p.colorIndex];
			int blu = palb[p.colorIndex];
			for (int j = 3 ; j >= 0 ; -- j)
			    {
				int color = buffer[pos[j]];
				int addR = (red * values[j] >> 16) + ((color & 0x00ff0000) >> 16);
				int addG = (gre * values[j] >> 16) + ((color & 0x0000ff00) >> 8);
				int addB = (blu * values[j] >> 16) +  (color & 0x000000ff);
				if (addR >255) addR=255;
				if (addG >255) addG=255;
				if (addB >255) addB=255;
				// Alpha is forced opaque, and each channel has already been clamped so it cannot
				// carry into its neighbour.
				buffer[pos[j]] = 0xff000000 | (addR << 16) | (addG << 8) | addB;
			    }
		    }
	    }
    }

    /**
     * Per-channel addition clamped to 255; for example, 200 + 100 in red gives 255.
     */
    private void addSaturated(int[] src1, int[] src2, int[] dest)
    {
	int c1, c2;
	int r, g, b;
	for (int i = pixelCount - 1 ; i >= 0 ; -- i)
	    {
		c1 = src1[i];
		c2 = src2[i];
		r = ((c1 & 0x00ff0000) >> 16) + ((c2 & 0x00ff0000) >> 16);
		g = ((c1 & 0x0000ff00) >> 8)  + ((c2 & 0x0000ff00) >> 8);
		b = ( c1 & 0x000000ff)        +  (c2 & 0x000000ff);
		if (r > 255) r = 255;
		if (g > 255) g = 255;
		if (b > 255) b = 255;
		dest[i] = 0xff000000 | (r << 16) | (g << 8) | b;
	    }
    }

    /**
     * Replaces each pixel, in place, with the average of its left, right, upper and lower
     * neighbours (not itself), then subtracts fadeAmount per channel, stopping at 0. The last
     * column and last row are cleared to black.
     */
    void fadeBlur(int buffer[])
    {
	int width = bufferWidth;
	int lastRow = bufferHeight - 1;
	int lastColumn = width - 1;
	int fade  = fadeAmount;
	int cache[] = new int[width];
	int x = 0;
	int y = 0;

	for (y = 0 ; y < lastRow ; ++ y)
	    {
		int prev = 0;
		int yw = y * width;
		int rowEnd = yw + lastColumn;

		for (x = yw ; x < rowEnd ; ++ x)
		    {
			// prev holds the original left pixel and cache holds the original row above, because
			// both have already been overwritten in the buffer. The right and lower neighbours are
			// still original. Row 0 and column 0 read zeros for their missing neighbours.
			int cx = prev; prev = buffer[x];
			// Masking clears the low two bits of each channel so that >>2 divides every channel by
			// 4 without borrowing from the channel above. For example, 0xFF becomes 63, and four
			// such neighbours sum to 252.
			int c = ((cx                & 0x00FCFCFC) >> 2);
			c +=    ((buffer[x + 1]     & 0x00FCFCFC) >> 2);
			c +=    ((cache[x - yw]     & 0x00FCFCFC) >> 2);
			c +=    ((buffer[width + x] & 0x00FCFCFC) >> 2);

			int rr = ((c & 0x00FF0000) >> 16);
			int gg = ((c & 0x0000FF00) >>  8);
			int bb = ( c & 0x000000FF);

			buffer[x] = 0xff000000 |
                                    (rr>fade ? ((rr-fade) << 16) : 0) |
                                    (gg>fade ? ((gg-fade) << 8) : 0)  |
                                    (bb>fade ? ((bb-fade)) : 0) ;

			cache[x - yw] = prev;
		    }
		// x stopped at rowEnd, so this blackens the last column, which has no right neighbour.
		buffer[x] = 0xff000000;
	    }
	// After the loop y equals lastRow, so this clears the bottom row, which has no row below.
	int begin = y*width;
	int end = begin + width;
	for (x = begin ; x < end ; ++ x)
	    {
		buffer[x] = 0xff000000;
	    }
    }

    public final boolean mouseDrag(Event evt, int x, int y)
    {
	// Three angle steps per pixel dragged. Java's % keeps the sign of the dividend, so for example
	// rotX 2 dragged up 5 pixels gives -13, which is then raised by fullCircleSteps.
	rotX = (rotX + (y - lastY)*3) % RotationMatrix.fullCircleSteps;
	rotY = (rotY + (x - lastX)*3) % RotationMatrix.fullCircleSteps;
	if (rotX < 0) rotX += RotationMatrix.fullCircleSteps;
	if (rotY < 0) rotY += RotationMatrix.fullCircleSteps;
	lastX = x;
	lastY = y;
	return true;
    }

    public final boolean mouseDown(Event evt, int x, int y)
    {
	// Records the press point so the first drag delta is measured from it, and sets dragging so
	// the morph and auto-rotation pause.
	lastX = x;
	lastY = y;
	dragging = true;
	return true;
    }

    public final boolean mouseUp(Event evt, int x, int y)
    {
	// Resumes the animation and gives the current particles a fresh set of colours.
	dragging = false;
	randomizePalette();
	return true;
    }


    // Keyboard controls
    public final synchronized boolean keyDown(Event evt, int key)
    {
      System.out.println(evt.key);
	switch (evt.key)
	    {
	    // A larger fadeAmount makes trails decay faster; it is kept within 0 to 32.
	    case Event.LEFT: fadeAmount = clampInt(fadeAmount + 1, 0, 32);
		    break;

	    case Event.RIGHT: fadeAmount = clampInt(fadeAmount - 1, 0, 32);
		    break;

	    // Switches between the fade-then-draw, draw-then-fade and no-trail compositing in
	    // refreshPixels.
	    case 'b':    bufferMode = (bufferMode + 1) % 3;
		    break;

	    // Each press scales the projection by 5%, clamped to the range 1 to 5000.
	    case Event.UP: zoom *= 1.05f;
		    zoom = clampFloat(zoom, 1, 5000);
		    break;

	    case Event.DOWN: zoom /= 1.05f;
		    zoom = clampFloat(zoom, 1, 5000);
		    break;

	    case 'r':   autoRotate = ! autoRotate;
		    break;

        }
	// Returns true for every key, including unhandled ones.
	return true;
    }

    static float randomFloat(float max)
                 // Random float centred on zero [-max,max)
    {
	// For example, nextFloat 0.75 with max 5 gives (1.5 - 1) * 5 = 2.5.
	return (rng.nextFloat()*2 - 1) * max;
    }

    public wupixels()
    {
	dragging = false;
	morphStep = 0;
	// Must be set before prepareImage, which sizes the palette arrays from it.
	paletteSize = 6;

	viewDistance = 64;

	rotX = 0;
	rotY = 0;
	rotZ = 0;
    }
}
