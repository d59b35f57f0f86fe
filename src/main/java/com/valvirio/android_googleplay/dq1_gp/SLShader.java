/*
 * Wraps one GLES 2.0 program built from vertex and fragment source. The constructor only stores
 * the source. initialize compiles and links the shaders on the thread that holds the GL context.
 * queryLocation caches attribute or uniform locations in numbered slots, getLocation reads them
 * back, and use binds the program for drawing.
 */
package com.valvirio.android_googleplay.dq1_gp;

import android.opengl.GLES20;

class SLShader extends SLObject {

	/**
	 * locations has eight slots, so the ids passed to queryLocation and getLocation must be 0 to
	 * 7.
	 */
	protected int vertexShader, fragmentShader, programId, locations[] = new int[8];
	protected String vertexSource, fragmentSource;

	public static int linkProgram(final int vertexShader, final int fragmentShader) {
		final int[] linkStatus = new int[1];
		int program = GLES20.glCreateProgram();

		if ( program != 0 ) {
			if ( vertexShader != 0 ) {
				GLES20.glAttachShader( program, vertexShader );
			}

			if ( fragmentShader != 0 ) {
				GLES20.glAttachShader( program, fragmentShader );
			}

			GLES20.glLinkProgram( program );
			GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, linkStatus, 0 );
			// When linking fails, the program is deleted and 0 is returned, so use then binds no
			// program.
			if ( linkStatus[0] != 1 ) {
				GLES20.glDeleteProgram( program );
				program = 0;
			}
		}
		return program;
	}

	/**
	 * The compile status is not queried here; linkProgram's link-status check is the only status
	 * check in this class.
	 */
	public static int compileShader(final int type, final String shaderCode) {
		int shader;

		shader = GLES20.glCreateShader( type );

		GLES20.glShaderSource( shader, shaderCode );
		GLES20.glCompileShader( shader );

		return shader;
	}

	/**
	 * Zeroing the ids means a second release deletes nothing, because GL ignores id 0.
	 */
	private void clearShaderIds() {
		for ( int i = 0; i < 8; ++i ) {
			locations[i] = 0;
		}
		programId = 0;
		vertexShader = 0;
		fragmentShader = 0;
	}

	public final int getLocation(int id) {
		return locations[id];
	}

	/**
	 * GL ignores delete calls with id 0, so this also works before initialize. It must run on the thread
	 * that holds the GL context.
	 */
	@Override
	public void release() {
		super.release();

		GLES20.glDeleteProgram( programId );
		GLES20.glDeleteShader( vertexShader );
		GLES20.glDeleteShader( fragmentShader );

		clearShaderIds();
	}

	public void queryLocation(int id, final String entity) {
		// Tries the name as an attribute first and falls back to a uniform; if neither exists, the
		// slot keeps -1.
		locations[id] = GLES20.glGetAttribLocation( programId, entity );
		if ( locations[id] == -1 ) {
			locations[id] = GLES20.glGetUniformLocation( programId, entity );
		}

		if ( locations[id] == -1 ) {
		}
	}

	public SLShader(final String vs, final String fs) {
		this.vertexSource = vs;
		this.fragmentSource = fs;
	}

	/**
	 * release runs first, so calling initialize again releases the previous GL objects before creating new
	 * ones.
	 */
	public void initialize() {
		release();

		vertexShader = SLShader.compileShader( GLES20.GL_VERTEX_SHADER, this.vertexSource );
		fragmentShader = SLShader.compileShader( GLES20.GL_FRAGMENT_SHADER, this.fragmentSource );
		programId = SLShader.linkProgram( this.vertexShader, this.fragmentShader );
	}

	public void use() {
		GLES20.glUseProgram( programId );
	}

}
