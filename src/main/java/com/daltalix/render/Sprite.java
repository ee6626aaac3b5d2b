package com.daltalix.render;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A 2D rectangle.
 */
public class Sprite {
	/**
	 * The buffer holding the vertices
	 */
	private FloatBuffer vertices = null;
	/**
	 * The buffer holding the indices
	 */
	private ShortBuffer indices = null;
	/**
	 * Our texture buffer for holding the rectangle texture coords
	 */
	private FloatBuffer texCoords;
	/**
	 * The number of indices
	 */
	private int indexCount = -1;

	private float[] color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
	/**
	 * The opengl texture id for the texture to load for this quad
	 */
	private int textureId = -1;
	/**
	 * The bitmap to use for the texture
	 */
	private Bitmap texture;
	
	private boolean textureDirty = false;
	
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;
	public float offsetZ = 0.0f;
	
	public float angleX = 0; 
	public float angleY = 0;
	public float angleZ = 0;
	
	public Sprite() {}

	/**
	 * Create a new rectangle between the corners (x1, y1) and (x2, y2).
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param invert whether texture coordinates are created
	 */
	public Sprite(float x1, float y1, float x2, float y2, boolean invert) {
		// flipped texture coords, only used when invert is set
		float texCoordArray[] = new float[] { 
				0.0f, 1.0f, 
				1.0f, 1.0f, 
				0.0f, 0.0f, 
				1.0f, 0.0f, 
		};
		
		// Vertices are 0=(x1,y1), 1=(x2,y1), 2=(x1,y2), 3=(x2,y2). When x1 < x2 and y1 < y2, both
		// triangles wind counterclockwise, which matches glFrontFace(GL_CCW) in draw().
		short[] indexArray = new short[] { 0, 1, 2, 1, 3, 2 };
		float[] vertexArray = new float[] { x1, y1, 0.0f, x2, y1, 0.0f,
				x1, y2, 0.0f, x2, y2, 0.0f };

		// short is 2 bytes, therefore we multiply the number of
		// shorts by 2

		ByteBuffer ibb = ByteBuffer.allocateDirect(indexArray.length
				* 2);
		// The GL pointer calls read these as direct buffers in native byte order. position(0)
		// makes reads start at the first element.
		ibb.order(ByteOrder.nativeOrder());
		indices = ibb.asShortBuffer();
		indices.put(indexArray);
		indices.position(0);
		indexCount = indexArray.length;

		// float has 4 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertexArray.length
				* 4);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
		vertices.put(vertexArray);
		vertices.position(0);
		
		// Without invert, texCoords stays null, so draw() never textures this sprite, even after
		// setTexture.
		if (invert) {
			// a float has 4 bytes so we allocate for each coordinate 4 bytes
			ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texCoordArray.length
					* 4);
			byteBuffer.order(ByteOrder.nativeOrder());

			// allocates the memory from the byte buffer
			texCoords = byteBuffer.asFloatBuffer();

			// fill the texBuffer with the texture coordinates
			texCoords.put(texCoordArray);

			// set the buffer to read the first coordinate
			texCoords.position(0);
		}
	}

	/**
	 * Replaces the vertex buffer with a new one for the new corners. The index buffer is kept,
	 * since the quad still has four vertices in the same order.
	 */
	public final void setRect(float x1, float y1, float x2, float y2) {
		float vertexArray[] = new float[] {
			x1, y1, 0.0f, x2, y1, 0.0f,
			x1, y2, 0.0f, x2, y2, 0.0f
		};
		this.uploadVertices(vertexArray);
	}
	
	/**
	 * The object own draw() method
	 * 
	 * @param gl
	 */
	public void draw(GL10 gl) {
		// A sprite made with the no-argument constructor has no buffers and keeps -1 here, so it
		// draws nothing.
		if (indexCount < 0) return;
		
		gl.glFrontFace(GL10.GL_CCW);

		// Enabled the vertices buffer for writing and to be used during
		// rendering.
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Specifies the location and data format of an array of vertex
		// coordinates to use when rendering.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
		gl.glColor4f(color[0], color[1], color[2], color[3]);

		// generate and upload the texture when a new bitmap was set
		if (this.textureDirty) {
			// The upload waits for draw() because only draw() has a GL handle. Each new bitmap
			// gets a new texture name that replaces textureId, whose texture is deleted.
			int[] textures = new int[] { textureId };
			if (textureId != -1) gl.glDeleteTextures(1, textures, 0);
			gl.glGenTextures(1, textures, 0);
			textureId = textures[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

			// Clamp to edge on both axes.
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,
					GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
			this.textureDirty = false;
		}

		// Texturing needs both an uploaded texture and texture coordinates.
		if (textureId != -1 && this.texCoords != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// Enable the texture state
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			// Point to our buffers
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, this.texCoords);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}

		// Draw the vertices as triangles based on the Index Buffer information
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount,
				GL10.GL_UNSIGNED_SHORT, indices);

		// Disable the vertices buffer.
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Same condition as the enable block, so every state turned on here is turned off again
		// before the next sprite draws.
		if (textureId != -1 && this.texCoords != null) {
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glDisable(GL10.GL_TEXTURE_2D);
		}
	}

	private void uploadVertices(float[] vertexArray) {
		// float has 4 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertexArray.length
				* 4);
		vbb.order(ByteOrder.nativeOrder());
		vertices = vbb.asFloatBuffer();
		vertices.put(vertexArray);
		vertices.position(0);
	}
	
	public final void setTexture(Bitmap bitmap) {
		this.texture = bitmap;
		this.textureDirty = true;
	}
	
	/**
	 * Copies the values rather than keeping the array, so shared colour constants are never
	 * changed through this sprite. rgba needs at least four entries.
	 */
	public final void setColor(float[] rgba) {
		this.color[0] = rgba[0];
		this.color[1] = rgba[1];
		this.color[2] = rgba[2];
		this.color[3] = rgba[3];
	}

	/**
	 * The new alpha lasts until the next setColor call.
	 */
	public final void setAlpha(float alpha) {
		this.color[3] = alpha;
	}
}
