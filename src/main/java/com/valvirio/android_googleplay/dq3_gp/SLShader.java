/*
 * Wraps one OpenGL ES 2.0 program built from vertex and fragment source. init first deletes any
 * earlier objects through reset, then compiles both shaders and links them. use makes the program
 * current, and findLocation fills the eight-slot location table that getLocation reads. Every
 * GLES20 call here needs a current GL context on the calling thread.
 */
package com.valvirio.android_googleplay.dq3_gp;

import android.opengl.GLES20;

class SLShader extends SLObject {
	
	protected int programId;
	protected String vertexSource;
	protected String fragmentSource;
	protected int vertexShader;
	protected int fragmentShader;
	protected int[] locations = new int[8];
	
	public SLShader(String vertexSource, String fragmentSource) {
		super();
		this.vertexSource = vertexSource;
		this.fragmentSource = fragmentSource;
	}
	
	public static int linkProgram(int vertexShaderId, int fragmentShaderId) {
		int programId = 0;
		programId = GLES20.glCreateProgram();
		if (programId != 0) {
			if (vertexShaderId != 0)
				GLES20.glAttachShader(programId, vertexShaderId);
			if (fragmentShaderId != 0)
				GLES20.glAttachShader(programId, fragmentShaderId);
			
			GLES20.glLinkProgram(programId);
			int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
			// A failed link deletes the program and returns 0, so a programId of 0 means there is
			// no usable program.
			if (linkStatus[0] != 1)
			{
				GLES20.glDeleteProgram(programId);
				programId = 0;
			}
			
		}
		return programId;
	}
	
	public static int compileShader(int shaderType, String shaderSource) {
		int shaderId = 0;
		shaderId = GLES20.glCreateShader(shaderType);
		// Compile status is not queried here; linkProgram's link status is the only success check.
		GLES20.glShaderSource(shaderId, shaderSource);
		
		GLES20.glCompileShader(shaderId);
		return shaderId;
	}
	
	private void clearState() {
		for (int i = 0; i < 8; i++)
			locations[i] = 0;
		programId = 0;
		vertexShader = 0;
		fragmentShader = 0;
	}
	
	@Override
	public void reset() {
		super.reset();
		// GL ignores deletes of id 0, so reset may run before anything was created.
		GLES20.glDeleteProgram(programId);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		clearState();
	}
	
	public final int getLocation(int index) {
		return locations[index];
	}
	
	public void init() {
		// Resetting first means recompiling does not leave the previous program and shaders
		// allocated.
		reset();

		vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, this.vertexSource);
		fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, this.fragmentSource);
		programId = linkProgram(vertexShader, fragmentShader);
	}
	
	// Looks the name up as an attribute first, then as a uniform.
	public void findLocation(int index, String name) {
		this.locations[index] = GLES20.glGetAttribLocation(this.programId, name);
		if (this.locations[index] == -1) {
			this.locations[index] = GLES20.glGetUniformLocation(this.programId, name);
		}
		if (this.locations[index] != -1) {
			
		} else {

		}
	}
	
	public void use() {
		GLES20.glUseProgram(programId);
	}
}
